/*
 * Tests bookmarks, history and database upgrades against the real history.db. Each test writes an
 * older database file by hand with raw SQLite, launches MainActivity, and reads results back
 * through HistoryViewModel callbacks or COUNT queries on a separate connection. The view model
 * loads off the main thread and posts back, so every read is wrapped in idleUntil. Both setUp and
 * tearDown reset the shared static state, so one test's repository and settings never reach the
 * next. The schema strings copy how versions 202006 and 202007 stored the tables, and the version
 * written by makeDb decides which upgrade the app runs on open.
 */
package twitch.angelandroidapps.sushuoweb

import twitch.angelandroidapps.sushuoweb.AppTestSupport.html
import twitch.angelandroidapps.sushuoweb.AppTestSupport.submit
import twitch.angelandroidapps.sushuoweb.AppTestSupport.waitForTitle
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem
import twitch.angelandroidapps.sushuoweb.AppTestSupport.idle
import twitch.angelandroidapps.sushuoweb.AppTestSupport.idleUntil
import twitch.angelandroidapps.sushuoweb.AppTestSupport.page
import twitch.angelandroidapps.sushuoweb.animation.Coroutines
import twitch.angelandroidapps.sushuoweb.animation.UrlHelper
import twitch.angelandroidapps.sushuoweb.core.model.table.TableBookmark
import twitch.angelandroidapps.sushuoweb.viewmodel.HistoryViewModel
import java.io.File

/** Bookmarks, history and back, and the database upgrade. */
@RunWith(RobolectricTestRunner::class)
class BookmarkHistoryTest {
    @Before
    fun setUp() = AppTestSupport.newProcess()

    @After
    fun tearDown() = AppTestSupport.newProcess()

    /**
     * In version 202006 every column is NOT NULL and Url is the key.
     */
    private val history202006 = "CREATE TABLE TableHistory (Url TEXT NOT NULL, Title TEXT NOT NULL, Date INTEGER NOT NULL, " +
            "Speech TEXT NOT NULL, Voice TEXT NOT NULL, PRIMARY KEY(Url))"
    private val bookmark202006 = "CREATE TABLE TableBookmark (Url TEXT NOT NULL, Title TEXT NOT NULL, LastUrl TEXT NOT NULL, " +
            "Description TEXT NOT NULL, Date INTEGER NOT NULL, Speech TEXT NOT NULL, Voice TEXT NOT NULL, PRIMARY KEY(Url))"
    /**
     * The replace puts a Wildcard column just before the key clause, making it the last column.
     * That is why the bookmark INSERT in the first test has eight values.
     */
    private val bookmark202007 = bookmark202006.replace(", PRIMARY", ", Wildcard TEXT NOT NULL, PRIMARY")

    /**
     * This is the same file the app opens, in the application's databases directory.
     */
    private fun dbFile(): File = RuntimeEnvironment.getApplication().getDatabasePath("history.db")

    /** Writes history.db at [version] as an earlier install of the app left it. */
    private fun makeDb(version: Int, vararg statements: Pair<String, Array<Any?>>) {
        // The databases directory may not exist yet in a fresh test sandbox.
        dbFile().parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(dbFile(), null).use { db ->
            db.beginTransaction()
            // All statements run in one transaction, which also keeps the 1002 history inserts
            // fast.
            statements.forEach { (sql, args) -> db.execSQL(sql, args) }
            db.setTransactionSuccessful()
            db.endTransaction()
            // Setting version writes SQLite's user_version. The app compares it with its own
            // version when it opens the file, to decide whether to upgrade.
            db.version = version
        }
    }

    /**
     * Pairs a statement with its bind arguments. With no arguments the array is empty and the SQL
     * runs as it is.
     */
    private fun sql(sql: String, vararg args: Any?) = sql to arrayOf(*args)

    /**
     * A separate read-only connection shows what the app has committed to disk, not its in-memory
     * lists. The where text is spliced into the SQL, and args bind its ? marks.
     */
    private fun count(where: String, vararg args: String): Int =
        SQLiteDatabase.openDatabase(dbFile().path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT COUNT(*) FROM TableHistory WHERE $where", args).use { it.moveToFirst(); it.getInt(0) }
        }

    /**
     * The view model is scoped to the activity, so the test reads the same instance the activity
     * holds.
     */
    private fun vm(activity: MainActivity) = ViewModelProvider(activity).get(HistoryViewModel::class.java)

    /** The stored bookmarks, read through the view model's own callback. */
    private fun bookmarks(activity: MainActivity): List<TableBookmark> {
        // result stays null until the callback runs. The callback's list is copied so later
        // changes to it do not reach the test.
        var result: List<TableBookmark>? = null
        vm(activity).loadBookmarks { result = ArrayList(it) }
        idleUntil { result != null }
        return result!!
    }

    /**
     * single fails the test if no bookmark, or more than one, has the url.
     */
    private fun bookmark(activity: MainActivity, url: String) = bookmarks(activity).single { it.url == url }

    /** Opens the bookmarks panel from the menu and returns the row showing [url]. */
    private fun bookmarkRow(activity: MainActivity, url: String): View {
        // Calls the fragment's menu handler with a fake item instead of opening the overflow menu.
        AppTestSupport.mainFragment(activity).onOptionsItemSelected(RoboMenuItem(R.id.action_bookmark))
        val list = activity.findViewById<RecyclerView>(R.id.rv_bookmarks)
        var row: View? = null
        // Rows appear only after the list loads and lays out, so the search repeats until a row's
        // shown URL matches.
        idleUntil {
            row = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.tv_url).text.toString() == url }
            row != null
        }
        return row!!
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun bookmarksAddListOpenEditDeleteAndSurviveARestart() {
        val urlA = page("/bm/a", html("Page A", "<p>A text.</p>"))
        val urlB = page("/bm/b", html("Page B", "<p>B text.</p>"))
        // Bookmark B is seeded with date 5, speech de-DE, voice de-voice and an empty wildcard.
        // Opening it must raise the date and fill the wildcard.
        makeDb(202007, sql(history202006), sql(bookmark202007),
            sql("INSERT INTO TableBookmark VALUES (?, 'Mark B', ?, '', 5, 'de-DE', 'de-voice', '')", urlB, urlB))
        val controller = AppTestSupport.launch()
        val activity = controller.get()

        // open from the bookmarks panel: the page loads with the bookmark's language and voice,
        // and the load marks the bookmark read (date, wildcard)
        bookmarkRow(activity, urlB).performClick()
        waitForTitle(activity, "Page B")
        val settings = vm(activity).settings
        assertEquals("de-DE" to "de-voice", settings.ttsLanguage to settings.ttsVoice)
        // A date above the seeded 5 shows that the load rewrote the row.
        idleUntil { bookmark(activity, urlB).date > 5 }
        assertEquals(UrlHelper.extractHost(urlB), bookmark(activity, urlB).wildcard)

        // the bookmark button opens the edit panel filled from the current page
        activity.findViewById<View>(R.id.iv_add_bookmark).performClick()
        idle(500)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bookmark_container).visibility)
        assertEquals("Page B", text(activity, R.id.et_title))
        assertEquals(urlB, text(activity, R.id.et_link))
        // an empty link shows the error and saves nothing; a link saves a new bookmark
        activity.findViewById<EditText>(R.id.et_link).setText("")
        activity.findViewById<View>(R.id.btn_save).performClick()
        // The error is checked right after the click, without idling, so it is set on the click
        // path itself.
        assertNotNull(activity.findViewById<EditText>(R.id.et_link).error)
        activity.findViewById<EditText>(R.id.et_title).setText("Mark A")
        activity.findViewById<EditText>(R.id.et_link).setText(urlA)
        activity.findViewById<View>(R.id.btn_save).performClick()
        // The save runs off the main thread, so the test waits until two bookmarks exist.
        idleUntil { bookmarks(activity).size == 2 }
        assertEquals("Mark A", bookmark(activity, urlA).title)

        // edit changes that bookmark, its link too: the old one goes
        val urlC = page("/bm/c", html("Page C", "<p>C text.</p>"))
        // The edit button belongs to row A, so the panel opens filled from A, not from the current
        // page.
        bookmarkRow(activity, urlA).findViewById<View>(R.id.btn_edit).performClick()
        idle(500)
        assertEquals("Mark A", text(activity, R.id.et_title))
        activity.findViewById<EditText>(R.id.et_title).setText("Renamed A")
        activity.findViewById<EditText>(R.id.et_link).setText(urlC)
        activity.findViewById<View>(R.id.btn_save).performClick()
        idleUntil { bookmarks(activity).any { it.title == "Renamed A" } }
        // Changing the link replaces the row: the set holds B and C but not A, and the size check
        // rules out a leftover copy.
        assertEquals(setOf(urlB, urlC), bookmarks(activity).map { it.url }.toSet())
        assertEquals(2, bookmarks(activity).size)

        // loading a bookmarked page updates its date, voice and wildcard
        submit(activity, urlC)
        waitForTitle(activity, "Page C")
        idleUntil { bookmark(activity, urlC).voice == "de-voice" }
        assertTrue(bookmark(activity, urlC).date > 0)
        assertEquals("de-DE", bookmark(activity, urlC).speech)
        assertEquals(UrlHelper.extractHost(urlC), bookmark(activity, urlC).wildcard)

        // delete removes it
        bookmarkRow(activity, urlC).findViewById<View>(R.id.btn_delete).performClick()
        idleUntil { bookmarks(activity).size == 1 }

        // the bookmarks are kept across a restart
        controller.pause().stop().destroy()
        val again = AppTestSupport.launch().get()
        assertEquals(listOf(urlB), bookmarks(again).map { it.url })
    }

    @Test
    fun aFailedDatabaseWriteReachesItsErrorCallback() {
        var message: String? = null
        // The first block throws off the main thread. The second block gets the exception's
        // message back, and the wait is in real time because the throw happens on another thread.
        Coroutines.ioThenMainLaunch<Unit>({ throw IllegalStateException("disk full") }, { message = it })
        idleUntil { message != null }
        assertEquals("disk full", message)
    }

    @Test
    fun historyRecordsPagesGoesBackAndOpensAnEntryWithItsVoice() {
        val old = page("/h/old", html("Old Page", "<p>Old.</p>"))
        // Seeds 1002 rows dated 1 to 1002. Only the newest, dated 1002, uses a URL the server
        // answers; the others are placeholder addresses.
        val rows = (1..1002).map { i ->
            sql("INSERT INTO TableHistory VALUES (?, ?, ?, 'ja-JP', 'ja-voice')", if (i == 1002) old else "http://old/$i", "Old Page", i)
        }
        makeDb(202007, sql(history202006), sql(bookmark202007), *rows.toTypedArray())
        val activity = AppTestSupport.launch().get()
        val history = vm(activity).historyList

        // the newest 1000 are kept, newest first
        idleUntil { history.size == 1000 && count("1") == 1000 }
        // Newest first: the row dated 1002 is the served old page.
        assertEquals(old, history[0].url)
        assertEquals(0, count("Date < 3"))

        // each loaded page is recorded, newest first
        val (a, b, c) = listOf("A", "B", "C").map { page("/h/$it", html("Page $it", "<p>$it.</p>")) }
        // Each page must show its title before the next is submitted, so the history gets a
        // defined order.
        for ((url, title) in listOf(a to "Page A", b to "Page B", c to "Page C")) {
            submit(activity, url)
            waitForTitle(activity, title)
        }
        // C's row on disk shows that the last insert was committed before the list order is
        // checked.
        idleUntil { count("Url = ?", c) == 1 }
        assertEquals(listOf(c, b, a, old), history.take(4).map { it.url })

        // previous, then the back key: each goes to the previous page and drops the current one
        activity.findViewById<View>(R.id.iv_previous).performClick()
        waitForTitle(activity, "Page B")
        activity.onBackPressedDispatcher.onBackPressed()
        waitForTitle(activity, "Page A")
        // Going back deletes the pages left behind from disk as well as from the list.
        idleUntil { count("Url IN (?, ?)", b, c) == 0 }
        assertEquals(listOf(a, old), history.take(2).map { it.url })

        // a long press on previous lists the history; a tap opens the entry with its language and voice
        assertNotEquals("ja-JP", vm(activity).settings.ttsLanguage)
        activity.findViewById<View>(R.id.iv_previous).performLongClick()
        idle(500)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.page_links_container).visibility)
        val list = activity.findViewById<RecyclerView>(R.id.rv_links)
        // After going back the list is A then old, so position 1 is old.
        val second = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Old Page", second.findViewById<TextView>(R.id.tv_title).text.toString())
        second.performClick()
        waitForTitle(activity, "Old Page")
        val settings = vm(activity).settings
        assertEquals("ja-JP" to "ja-voice", settings.ttsLanguage to settings.ttsVoice)
    }

    @Test
    fun databasesOfVersions201810And202006OpenMigratedWithTheirRows() {
        // Version 201810 has nullable columns and no speech or voice columns. NULL titles and
        // dates must come out as an empty string and 0.
        val old201810 = arrayOf(
            sql("CREATE TABLE TableHistory (Url TEXT, Title TEXT, Date INTEGER, PRIMARY KEY(Url))"),
            sql("CREATE TABLE TableBookmark (Url TEXT, Title TEXT, LastUrl TEXT, Description TEXT, Date INTEGER, PRIMARY KEY(Url))"),
            sql("INSERT INTO TableHistory VALUES ('http://old/one', 'One', 20)"),
            sql("INSERT INTO TableHistory VALUES ('http://old/two', NULL, NULL)"),
            sql("INSERT INTO TableBookmark VALUES ('http://old/mark', 'Mark', NULL, NULL, NULL)"))
        // Version 202006 already has NOT NULL columns and speech and voice, but no Wildcard
        // column.
        val old202006 = arrayOf(sql(history202006), sql(bookmark202006),
            sql("INSERT INTO TableHistory VALUES ('http://old/one', 'One', 20, 'en-US', 'v1')"),
            sql("INSERT INTO TableHistory VALUES ('http://old/two', '', 0, '', '')"),
            sql("INSERT INTO TableBookmark VALUES ('http://old/mark', 'Mark', '', '', 0, '', '')"))
        // Each round writes a fresh file, opens it through the app, checks it, then deletes it so
        // the next version starts from nothing.
        for ((version, statements) in listOf(201810 to old201810, 202006 to old202006)) {
            makeDb(version, *statements)
            val controller = AppTestSupport.launch()
            val activity = controller.get()
            // Newest first: one, dated 20, comes before two, whose date is NULL or 0.
            idleUntil { vm(activity).historyList.size == 2 }
            assertEquals(listOf("http://old/one" to "One", "http://old/two" to ""), vm(activity).historyList.map { it.url to it.title })
            // Both versions give the same bookmark: missing fields become empty or 0, and the
            // added Wildcard column holds the bookmark's own URL.
            assertEquals(listOf(TableBookmark("http://old/mark", "Mark", "", "", 0, "", "", "http://old/mark")), bookmarks(activity))
            controller.pause().stop().destroy()
            // Without this delete, the next makeDb would open the upgraded file and its CREATE
            // TABLE statements would meet tables that already exist.
            RuntimeEnvironment.getApplication().deleteDatabase("history.db")
        }
    }
}
