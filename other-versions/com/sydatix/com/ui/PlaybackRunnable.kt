/*
 * Wraps one playback step as a Runnable so it can be queued, passing every captured value
 * unchanged to MainActivity.runPlaybackStep when it runs.
 */
package com.sydatix.com.ui

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

class PlaybackRunnable(private val boardView: ChessBoardView, private val scene: MainActivity.PlaybackScene, private val firstRef: Ref.ObjectRef<ChessMove>, private val index: Int, private val count: Int, private val secondRef: Ref.ObjectRef<ChessMove>, private val latch: CountDownLatch, private val activity: MainActivity, private val text: String, private val sequence: Int) : Runnable {

    /**
     * The move refs and latch are shared objects, so any change runPlaybackStep makes to them is
     * seen by whoever built this runnable.
     */
    public override fun run() { MainActivity.runPlaybackStep(boardView, scene, firstRef, index, count, secondRef, latch, activity, text, sequence) }
}
