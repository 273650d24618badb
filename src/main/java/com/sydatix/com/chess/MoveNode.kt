/*
 * Holds one node of a move tree, and each node owns a mutable list of its child nodes.
 */
package com.sydatix.com.chess

/**
 * Generated equals and hashCode include children, so comparing two nodes also compares their whole
 * subtrees.
 */
data class MoveNode(
    val id: Int,
    val move: String,
    val moveName: String,
    val fen: String,
    var comment: String,
    val depth: Int,
    var defaultIndex: Int,
    val children: MutableList<MoveNode>,
    var voiceFile: String = "",    // 语音文件路径
    var imageFile: String = "",    // 图片文件路径
    var spokenText: String = ""    // 语音里读的文字
)
