/*
 * Holds one remote game's id and title with its ubb text.
 */
package com.sydatix.com.cloud

data class RemoteGameDetail(
    val id: Long,
    val title: String,
    val ubb: String
)
