/*
 * Robolectric tests open each record source from main's import dialog and check what comes back.
 * The sources are the built-in library, the event library served by AppServerStandIn, a local
 * folder library served through DocumentsStandIn, and the bundled vschess page. Each test starts
 * the source activity with the intent main started, then feeds that activity's result intent back
 * to main with receiveResult. It then checks the title, annotation and move shown as the user
 * steps through the game. importFrom picks the source by its position in the dialog, so positions
 * 0 to 3 follow the dialog's item order. Background loads are awaited with waitFor, which idles
 * the main looper between polls.
 */
package com.sydatix.com.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ProviderInfo
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.sydatix.com.R
import com.sydatix.com.cloud.EventChessClient
import com.sydatix.com.standin.AppServerStandIn
import com.sydatix.com.standin.DocumentsStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordsAndLibrariesTest {
    /**
     * A fresh folder per test; localLibrary uses it as the storage root behind the documents
     * provider.
     */
    @get:Rule val temp = TemporaryFolder()

    /**
     * Polls every 10 ms for up to 10 s and idles the main looper each round, so results posted
     * from background threads reach the views. A condition already true returns without idling. On
     * timeout check throws with the latest toast text, which usually shows why the wait failed.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what: ${ShadowToast.getTextOfLatestToast()}" }
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Walks the activity's window depth-first from the decor view, including the decor view
     * itself. Dialogs have their own windows, so their views are not in this list.
     */
    private fun Activity.allViews(): List<View> {
        fun walk(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(window.decorView)
    }

    /**
     * Tests call single() on the result, so a screen with zero or several views of that type fails
     * the test.
     */
    private inline fun <reified T : View> Activity.views(): List<T> = allViews().filterIsInstance<T>()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Main's import button, then the source at [which]; returns the activity main started. */
    private fun importFrom(main: MainActivity, which: Int): Intent {
        // The click shows the source dialog; the latest dialog is then taken to be that one.
        main.findViewById<Button>(R.id.import_record).performClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(which)
        // Lets the item click's posted work run, so main has started the next activity before it
        // is read.
        ShadowLooper.idleMainLooper()
        return shadowOf(main).nextStartedActivity
    }

    /**
     * Fires the list's item-click listener with no row view and id 0, then idles so anything the
     * listener posts runs before the next assertion.
     */
    private fun ListView.click(position: Int) {
        performItemClick(null, position, 0)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun builtinGameChosenInFoldersIsSteppedOnMain() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = importFrom(main, 0)
        // Passing main's intent gives the library the same extras main sent.
        val library = Robolectric.buildActivity(BuiltinLibraryActivity::class.java, started).setup().get()
        val list = library.views<ListView>().single()
        // The index loads in the background; the list is empty until it arrives.
        waitFor("the index") { list.adapter.count > 0 }
        // The filter applies at once, with no idling, and "双车" matches a single entry; clearing it
        // below restores the full index before the clicks.
        library.views<EditText>().single().setText("双车")
        assertEquals(1, list.adapter.count)
        library.views<EditText>().single().setText("")
        // Each click at position 0 goes one level deeper; the third reaches a game and sets the
        // result carrying its id.
        list.click(0) // 开局
        list.click(0) // 中炮
        list.click(0) // 中炮对屏风马
        assertEquals("kj001", shadowOf(library).resultIntent.getStringExtra(BuiltinLibraryActivity.EXTRA_GAME_ID))
        // Delivers the library's result to main as the answer to the request that started it.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(library).resultIntent)

        assertEquals("中炮对屏风马", main.text(R.id.game_title))
        assertEquals("中炮对屏风马是最常见的布局之一。", main.text(R.id.annotation_text))
        // Two steps forward reach move 2; last_position then jumps to move 8, and one step back
        // shows move 7 with that move's annotation.
        main.findViewById<Button>(R.id.next_move).performClick()
        assertEquals("1. 炮二平五", main.text(R.id.current_move))
        assertEquals("红方架中炮，瞄准中卒。", main.text(R.id.annotation_text))
        main.findViewById<Button>(R.id.next_move).performClick()
        assertEquals("2. 马８进７", main.text(R.id.current_move))
        main.findViewById<Button>(R.id.last_position).performClick()
        assertEquals("8. 卒７进１", main.text(R.id.current_move))
        main.findViewById<Button>(R.id.previous_move).performClick()
        assertEquals("7. 兵七进一", main.text(R.id.current_move))
        assertEquals("红方挺七兵，活通马路。", main.text(R.id.annotation_text))
    }

    @Test
    fun eventGameReachedThroughSecondPageIsShownOnMain() {
        val server = AppServerStandIn().start()
        try {
            // The client reads this shared address, so it must be set before any screen makes a
            // request.
            EventChessClient.BASE_URL = server.address
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val started = importFrom(main, 1)
            val events = Robolectric.buildActivity(EventLibraryActivity::class.java, started).setup().get()
            val list = events.views<ListView>().single()
            // The wait also requires isEnabled, so the test waits until the list accepts clicks,
            // not only until rows appear.
            waitFor("the events") { list.adapter.count == 2 && list.isEnabled }
            list.click(0) // 2024象棋团体联赛, 7 games
            // The event holds 7 games. The first page shows 6 rows, of which position 5 is the
            // load-more row, so 5 games are shown. After the second page all 7 games fill 7 rows.
            waitFor("the first page") { list.adapter.count == 6 && list.isEnabled }
            // Back while a download is still on its way keeps the screen open and says why.
            list.performItemClick(null, 0, 0)
            events.onBackPressed()
            waitFor("the download after back") { ShadowToast.getTextOfLatestToast() == "赛事目录已经失效" }
            assertFalse(events.isFinishing)
            // Back returned the list to the event level rather than closing the screen.
            waitFor("the events again") { list.adapter.count == 2 && list.isEnabled }
            list.click(0)
            waitFor("the first page again") { list.adapter.count == 6 && list.isEnabled }
            list.click(5) // 加载更多
            waitFor("the second page") { list.adapter.count == 7 && list.isEnabled }
            list.click(6)
            // The activity finishes only after the chosen game has downloaded and its result is
            // set.
            waitFor("the download") { events.isFinishing }
            shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(events).resultIntent)
            // The title joins the event name with the two players.
            assertEquals("2024象棋团体联赛：陈东 对 赵刚", main.text(R.id.game_title))
            main.findViewById<Button>(R.id.last_position).performClick()
            assertEquals("4. 马８进７", main.text(R.id.current_move))
        } finally {
            // Runs even when an assertion fails, so the server never outlives the test.
            server.stop()
        }
    }

    /**
     * Builds a documents-provider library on disk: a folder with a manifest listing two games,
     * their two game files, and an empty sibling folder for the failure test. The second game's
     * move list has one digit fewer than the first's. It returns the tree URI of the library
     * folder.
     */
    private fun localLibrary(): android.net.Uri {
        val folder = temp.newFolder("storage")
        DocumentsStandIn.folder = folder
        Robolectric.buildContentProvider(DocumentsStandIn::class.java).create(ProviderInfo().apply {
            authority = DocumentsStandIn.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
        File(folder, "我的棋库/games").mkdirs()
        File(folder, "我的棋库/library.json").writeText(
            """{"complete": true, "name": "我的棋库", "games": [
              {"file": "games/001.ubb", "title": "飞相局", "red": "张三", "black": "李四", "event": "友谊赛"},
              {"file": "games/002.ubb", "title": "残缺的棋谱", "red": "王五", "black": "赵六", "event": "友谊赛"}]}"""
        )
        File(folder, "我的棋库/games/001.ubb").writeText(
            "[DhtmlXQ][DhtmlXQ_movelist]69471242[/DhtmlXQ_movelist][/DhtmlXQ]"
        )
        File(folder, "我的棋库/games/002.ubb").writeText("[DhtmlXQ][DhtmlXQ_movelist]6947124[/DhtmlXQ_movelist][/DhtmlXQ]")
        File(folder, "空目录").mkdirs()
        // The document id is the path under the provider's root.
        return DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, "root/我的棋库")
    }

    @Test
    fun localLibraryOpensSearchesShowsAGameAndStopsAtReorder() {
        val tree = localLibrary()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val picker = importFrom(main, 2)
        // Source 2 first asks for a folder through the document-tree picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        // Answering the picker with the tree makes main start the library screen, passing the URI
        // as a string extra.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree))
        val started = shadowOf(main).nextStartedActivity
        assertEquals(tree.toString(), started.getStringExtra(CblLibraryActivity.EXTRA_LIBRARY_URI))

        val library = Robolectric.buildActivity(CblLibraryActivity::class.java, started).setup().get()
        val list = library.views<ListView>().single()
        // Both games listed in library.json appear once the manifest has been read in the
        // background.
        waitFor("library.json") { list.adapter.count == 2 }
        assertTrue(library.views<TextView>().any { it.text == "我的棋库" })
        // Only 001 has 李四 as a player, so one row is left. The next line builds that row and
        // clicks its child 1, which opens the game and sets the result.
        library.views<EditText>().single().setText("李四")
        assertEquals(1, list.adapter.count)
        ((list.adapter.getView(0, null, list) as ViewGroup).getChildAt(1)).performClick()
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(library).resultIntent)
        // The title comes from the game file's name (001), not from the manifest's title field.
        assertEquals("001", main.text(R.id.game_title))
        main.findViewById<Button>(R.id.next_move).performClick()
        assertEquals("1. 相三进五", main.text(R.id.current_move))

        // The kept library reopens directly. Reordering writes library.json with the hidden
        // (blank) mode and fails there, leaving the order as it was.
        val again = Robolectric.buildActivity(CblLibraryActivity::class.java, importFrom(main, 2)).setup().get()
        val rows = again.views<ListView>().single()
        // The button row is child 3 of the list's parent. Clicking its child 2 (delete) is
        // refused, because main passed on the game it has open.
        waitFor("library.json") { rows.adapter.count == 2 }
        // Main hands the open game on, so its delete is refused.
        ((rows.parent as ViewGroup).getChildAt(3) as ViewGroup).getChildAt(2).performClick()
        assertEquals("当前棋谱正在打开", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_title_text).text)
        // Selects row 0; the next click on the button row's child 1 reorders.
        rows.click(0)
        ((rows.parent as ViewGroup).getChildAt(3) as ViewGroup).getChildAt(1).performClick()
        // The write runs in the background; the first toast marks its end.
        waitFor("the write") { ShadowToast.shownToastCount() > 0 }
        assertEquals("Bad mode: ", ShadowToast.getTextOfLatestToast())
        val manifest = File(DocumentsStandIn.folder, "我的棋库/library.json").readText()
        // The failed write left library.json unchanged, so 001.ubb is still listed before 002.ubb.
        assertTrue(manifest.indexOf("001.ubb") < manifest.indexOf("002.ubb"))

        // A malformed game is refused with a message; the shown record stays.
        ((rows.adapter.getView(1, null, rows) as ViewGroup).getChildAt(1)).performClick()
        // The click on row 1 opens 002, whose move list is one digit short; main rejects it on
        // receipt and keeps the game already shown.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(again).resultIntent)
        assertEquals("棋谱读取失败：棋谱的着法列表无法读取", ShadowToast.getTextOfLatestToast())
        assertEquals("001", main.text(R.id.game_title))
    }

    @Test
    fun folderWithoutLibraryBringsBackTheSourceChoice() {
        localLibrary()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val picker = importFrom(main, 2)
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, "root/空目录")))
        val started = shadowOf(main).nextStartedActivity
        val library = Robolectric.buildActivity(CblLibraryActivity::class.java, started).setup().get()
        // Reading the manifest fails, and the screen finishes by itself with a toast.
        waitFor("the failure") { library.isFinishing }
        assertEquals("棋库中找不到文件：library.json", ShadowToast.getTextOfLatestToast())
        val dialogs = ShadowDialog.getShownDialogs().size
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(library).resultIntent)
        // Main answers the failed library by showing the source dialog again, one more than
        // before.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)
        // The failed folder is not kept, so the local source asks for a folder again.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(2)
        // Choosing the local source again opens the folder picker instead of reopening the failed
        // folder.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun vschessPageOpensFromAssetsAndGoesBack() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = Robolectric.buildActivity(VschessActivity::class.java, importFrom(main, 3)).setup().get()
        // The page is loaded from the app's assets, and the asset must be a real HTML file.
        assertEquals("file:///android_asset/vschess/index.html", shadowOf(page.findViewById<WebView>(R.id.vschess_webview)).lastLoadedUrl)
        assertTrue(page.assets.open("vschess/index.html").use { it.readBytes().decodeToString() }.contains("<html"))
        page.findViewById<View>(R.id.vschess_back).performClick()
        assertTrue(page.isFinishing)
    }
}
