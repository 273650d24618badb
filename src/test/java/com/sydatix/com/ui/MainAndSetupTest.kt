/*
 * Tests MainActivity's hand-off to PositionSetupActivity and back, the setup screen's placement
 * rules and completion check, the mapping of touches to squares with and without a flipped board,
 * and the about screen's copy button. board() and button() find views by walking the view tree.
 * tap() computes where a square's centre falls on screen and sends a touch there. A finished setup
 * returns its position as a FEN extra in the result intent.
 */
package com.sydatix.com.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import com.sydatix.com.R
import com.sydatix.com.chess.PositionSetup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainAndSetupTest {
    private fun setup(fen: String) = Robolectric.buildActivity(
        PositionSetupActivity::class.java,
        Intent().putExtra(PositionSetupActivity.EXTRA_FEN, fen)
    ).setup().get()

    /**
     * Depth-first search that returns the first ChessBoardView found. The !! fails the test if
     * there is none.
     */
    private fun Activity.board(): ChessBoardView = (window.decorView.rootView as android.view.ViewGroup).let { root ->
        fun find(view: android.view.View): ChessBoardView? = view as? ChessBoardView
            ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(root)!!
    }

    private fun Activity.button(label: String): Button {
        // Matches a Button by its exact text and returns the first match in depth-first order.
        fun find(view: android.view.View): Button? = (view as? Button)?.takeIf { it.text == label }
            ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(window.decorView)!!
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Squares are numbered 0–89 row by row, nine to a row, with row 0 as the top FEN rank. Square
     * 85 is row 9, column 4, where "4K4" puts the red king. On a flipped board the square is drawn
     * at 89 − square, so 85 appears at 4.
     */
    private fun tap(view: ChessBoardView, square: Int, flipped: Boolean) {
        // The cell size is the smaller of the width and height fits, and the grid is centred. For
        // a 900×1200 view, size = min(100, 120) = 100 and the y offset is (1200 − 1000) / 2 = 100.
        // Square 85 is then touched at x = 4.5 × 100 = 450 and y = 100 + 9.5 × 100 = 1050.
        val size = minOf(view.width / 9f, view.height / 10f)
        val shown = if (flipped) 89 - square else square
        val x = (view.width - size * 9) / 2 + (shown % 9 + 0.5f) * size
        val y = (view.height - size * 10) / 2 + (shown / 9 + 0.5f) * size
        val time = SystemClock.uptimeMillis()
        // A down and an up at the same point and time make a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun mainShowsOpeningAndTakesNewRecordFromPositionSetup() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertEquals("开局", main.findViewById<TextView>(R.id.current_move).text.toString())
        main.findViewById<Button>(R.id.position_setup).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(PositionSetupActivity::class.java.name, started.intent.component!!.className)
        assertEquals(PositionSetup.STANDARD, started.intent.getStringExtra(PositionSetupActivity.EXTRA_FEN))

        val fen = "4k4/9/9/9/9/9/9/9/9/4K4 w - - 0 1"
        // Hands the setup result to MainActivity as if PositionSetupActivity had returned it.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(PositionSetupActivity.EXTRA_FEN, fen))
        assertEquals("新棋谱", main.findViewById<TextView>(R.id.game_title).text.toString())
        main.findViewById<Button>(R.id.next_move).performClick()
        // A record started from a position has no moves, so the next-move button leaves the label
        // at the opening.
        assertEquals("开局", main.findViewById<TextView>(R.id.current_move).text.toString())
    }

    @Test
    fun positionSetupRefusesBadPlacementListsErrorsAndReturnsFen() {
        val activity = setup(PositionSetup.STANDARD)
        val board = activity.board()
        // A red king outside the palace is refused with the model's message.
        activity.button("帅").performClick()
        tap(board, 0, flipped = false)
        // Square 0, the top-left corner, is outside the red palace. The toast must match the
        // model's own placementError text.
        assertEquals(PositionSetup(PositionSetup.STANDARD).placementError(0, 'K'), ShadowToast.getTextOfLatestToast())

        activity.button("清空棋盘").performClick()
        confirm()
        activity.button("完成").performClick()
        val errors = ShadowDialog.getLatestDialog() as AlertDialog
        val message = shadowOf(errors).message.toString()
        // An empty board fails the completion check, and the errors are listed in a dialog rather
        // than a toast.
        assertTrue(message, message.contains("必须有且只有一个将／帅"))
        errors.dismiss()

        activity.button("帅").performClick()
        tap(board, 85, flipped = false)
        activity.button("将").performClick()
        // Square 3 is the top row, column 3, which gives "3k5". Square 85 gives "4K4" on the last
        // rank.
        tap(board, 3, flipped = false)
        activity.button("完成").performClick()
        confirm()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("3k5/9/9/9/9/9/9/9/9/4K4 w - - 0 1", shadowOf(activity).resultIntent.getStringExtra(PositionSetupActivity.EXTRA_FEN))
    }

    @Test
    fun boardTapsMapToCellsWithAndWithoutFlip() {
        val activity = setup("3k5/9/9/9/9/9/9/9/9/4K4 w - - 0 1")
        val board = activity.board()
        // Move the red king one square up, on a plain board and on a flipped one.
        tap(board, 85, flipped = false)
        // Tapping the king and then the square one row up moves it: 85 becomes 76, and after the
        // flip 76 becomes 67. Square 67 is row 7, column 4, which is the eighth FEN rank "4K4".
        tap(board, 76, flipped = false)
        activity.button("翻转").performClick()
        assertTrue(board.flipped)
        tap(board, 76, flipped = true)
        tap(board, 67, flipped = true)
        activity.button("完成").performClick()
        confirm()
        assertEquals("3k5/9/9/9/9/9/9/4K4/9/9 w - - 0 1", shadowOf(activity).resultIntent.getStringExtra(PositionSetupActivity.EXTRA_FEN))
    }

    @Test
    fun aboutCopiesContactToClipboard() {
        val activity = Robolectric.buildActivity(AboutYuejiaActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.copy_qq).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard must hold the contact_qq_number string resource exactly.
        assertEquals(activity.getString(R.string.contact_qq_number), clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
