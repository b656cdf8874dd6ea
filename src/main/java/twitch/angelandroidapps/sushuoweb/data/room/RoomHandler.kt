/*
 * Stores the browser's history and bookmarks in the Room database "history.db" and moves older
 * schemas forward through two chained migrations. Callers use RoomHandler's methods, and each one
 * hands its DAO work to Coroutines.ioThenMain or ioThenMainLaunch. Results and errors come back
 * through the callbacks each caller passes in. Adding a history entry also touches the matching
 * bookmark, and reading history also starts a delete of older rows.
 */
package twitch.angelandroidapps.sushuoweb.data.room

import android.content.Context
import android.util.Log
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import twitch.angelandroidapps.sushuoweb.animation.Coroutines
import twitch.angelandroidapps.sushuoweb.animation.UrlHelper.extractHost
import twitch.angelandroidapps.sushuoweb.core.model.table.TableBookmark
import twitch.angelandroidapps.sushuoweb.core.model.table.TableHistory

class RoomHandler(context: Context)  {

    /**
     * The application context is used, so the handler holds no Activity. Room runs
     * MIGRATION_201810_202006 and then MIGRATION_202007 to bring a version 201810 file up to
     * 202007.
     */
    private val database = Room.databaseBuilder(
        context.applicationContext,
        TableRoom::class.java, "history.db"
    )
        .addMigrations(MIGRATION_201810_202006,MIGRATION_202007)
        .build()

    companion object {
        // Rebuilds both tables, because SQLite cannot add NOT NULL or a primary key to existing
        // columns in place. Each table is copied into a _Temp table with the new columns, then
        // swapped in.
        private val MIGRATION_201810_202006: Migration = object : Migration(201810, 202006) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    Log.d("Angel:RoomH", "202006:adding DB columns");
                    // NULLs are replaced first because the INSERT into the NOT NULL temp table
                    // would fail on any row still holding one. For example, a bookmark with a NULL
                    // Description is copied with ''.
                    database.execSQL("UPDATE TableBookmark SET LastUrl='' WHERE LastUrl is NULL");
                    database.execSQL("UPDATE TableBookmark SET Description='' WHERE Description is NULL");
                    database.execSQL("UPDATE TableBookmark SET Title='' WHERE Title is NULL");
                    database.execSQL("UPDATE TableBookmark SET Url='' WHERE Url is NULL");
                    database.execSQL("UPDATE TableBookmark SET Date=0 WHERE Date is NULL");
                    // create the temporary table TableBookmark_Temp with the NEW format
                    database.execSQL(
                        "CREATE TABLE TableBookmark_Temp ( " +
                                "Url TEXT NOT NULL, " +
                                "Title TEXT NOT NULL, " +
                                "LastUrl TEXT NOT NULL, " +
                                "Description TEXT NOT NULL, " +
                                "Date INTEGER NOT NULL, " +
                                "Speech TEXT NOT NULL, " +
                                "Voice TEXT NOT NULL, " +
                                "PRIMARY KEY(Url) " +
                                ")"
                    );
                    // Speech and Voice did not exist before, so every copied row gets '' for both.
                    database.execSQL(
                        "INSERT INTO TableBookmark_Temp (" +
                                "Url, " +
                                "Title, " +
                                "LastUrl, " +
                                "Description , " +
                                "Date, Speech, Voice) " +
                                "SELECT " +
                                "Url, " +
                                "Title, " +
                                "LastUrl, " +
                                "Description , " +
                                "Date, '', '' " +
                                "FROM TableBookmark "
                    );
                    // delete old table
                    database.execSQL("DROP TABLE TableBookmark");
                    // rename temporary table
                    database.execSQL("ALTER TABLE TableBookmark_Temp RENAME TO TableBookmark");

                    // PART 2: History
                    database.execSQL("UPDATE TableHistory SET Title='' WHERE Title is NULL");
                    // These are the same NULL clean-ups as for bookmarks, so that the copy into
                    // TableHistory_Temp cannot hit a NOT NULL failure.
                    database.execSQL("UPDATE TableHistory SET Url='' WHERE Url is NULL");
                    database.execSQL("UPDATE TableHistory SET Date=0 WHERE Date is NULL");
                    // create the temporary table TableHistory_Temp with the NEW format
                    database.execSQL(
                        "CREATE TABLE TableHistory_Temp ( " +
                                "Url TEXT NOT NULL, " +
                                "Title TEXT NOT NULL, " +
                                "Date INTEGER NOT NULL, " +
                                "Speech TEXT NOT NULL, " +
                                "Voice TEXT NOT NULL, " +
                                "PRIMARY KEY(Url) " +
                                ")"
                    );
                    // As with bookmarks, each existing history row gets '' for Speech and Voice.
                    database.execSQL(
                        "INSERT INTO TableHistory_Temp (" +
                                " Url, " +
                                "Title, " +
                                "Date, Speech, Voice) " +
                                "SELECT " +
                                "Url, " +
                                "Title, " +
                                "Date, '', '' " +
                                "FROM TableHistory"
                    );
                    // delete old table
                    database.execSQL("DROP TABLE TableHistory");
                    // rename temporary table
                    database.execSQL("ALTER TABLE TableHistory_Temp RENAME TO TableHistory");
                } catch (e: Exception) {
                    // Any failure in either part falls back to dropping both tables and recreating
                    // them empty in the 202006 layout, so all stored history and bookmarks are
                    // lost.
                    Log.d(
                        "Angel.RoomH",
                        "error migrating database $e -> killing all! "
                    )
                    database.execSQL("DROP TABLE TableHistory");
                    database.execSQL("DROP TABLE TableBookmark");

                    // This must match the 202006 layout built in the try block, because
                    // MIGRATION_202007 then adds its column to it.
                    database.execSQL(
                        "CREATE TABLE TableHistory ( " +
                                "Url TEXT NOT NULL, " +
                                "Title TEXT NOT NULL, " +
                                "Date INTEGER NOT NULL, " +
                                "Speech TEXT NOT NULL, " +
                                "Voice TEXT NOT NULL, " +
                                "PRIMARY KEY(Url) " +
                                ")"
                    );
                    database.execSQL(
                        "CREATE TABLE TableBookmark ( " +
                                "Url TEXT NOT NULL, " +
                                "Title TEXT NOT NULL, " +
                                "LastUrl TEXT NOT NULL, " +
                                "Description TEXT NOT NULL, " +
                                "Date INTEGER NOT NULL, " +
                                "Speech TEXT NOT NULL, " +
                                "Voice TEXT NOT NULL, " +
                                "PRIMARY KEY(Url) " +
                                ")"
                    );
                }
            }
        }

        // Adds the Wildcard column that updateBookmarkIfNeeded writes through updateBookmark.
        private val MIGRATION_202007: Migration = object : Migration(202006, 202007) {
            // Right after ADD COLUMN, every existing row holds the default '', so the UPDATE sets
            // each bookmark's Wildcard to its full Url.
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d("Angel:RoomH", "202006:adding TableBookmark wildcard");

                // adding column wildcard to bookmarks
                database.execSQL(
                    "ALTER TABLE TableBookmark  ADD COLUMN Wildcard TEXT NOT NULL DEFAULT('')"
                );

                // existing bookmarks take their url as wildcard
                database.execSQL(
                    "UPDATE TableBookmark  SET Wildcard = Url WHERE Wildcard is ''"
                );
            }
        }
    }

    /**
     * Releases the database handles; the stored bookmarks and history are kept.
     */
    fun close(){
        database.close()
    }

    // History
    fun deleteHistory(url: String, onError: (result: String) -> Unit ) =
        Coroutines.ioThenMainLaunch(
            { database.tableDao.deleteHistory(url) },
            { onError("Error: $it") }
    )

    /**
     * onResult gets an empty list when the IO block yields null. Errors reach onError with an
     * "Error: " prefix.
     */
    fun getAllHistory(count: Int, onResult: (list: List<TableHistory>) -> Unit, onError: (result: String)-> Unit )=
        Coroutines.ioThenMain(
            {
                // The DAO is given count; this list decides the cut-off date used just below.
                val history =database.tableDao.getHistory(count)
                if (history.isNotEmpty()){
                    // The last row's date is the cut-off passed to deleteHistoryBefore. For
                    // example, dates [500, 400, 300] give 300. Its onResult is ignored, and its
                    // errors go to this method's onError.
                    deleteHistoryBefore(history[history.size-1].date,{},{onError("Error: $it") })
                }
                // The list is returned as read, without waiting for the delete started above.
                history
            },
             { onResult(it ?: listOf()) },
            { onError("Error: $it") }
        )

    /**
     * The date is in epoch seconds, as getAllHistory passes it.
     */
    private fun deleteHistoryBefore(date: Int, onResult: (result: Int) -> Unit, onError: (result: String)-> Unit )=
        Coroutines.ioThenMain(
            { database.tableDao.deleteHistoryOlderThan(date) },
            { onResult(it?:0) },
            { onError("Error: $it") }
    )

    /**
     * Only addHistory calls this.
     */
    private fun insertHistory(history: TableHistory, onError: (result: String) -> Unit )=
        Coroutines.ioThenMainLaunch(
            { database.tableDao.insertHistory(history) },
            { onError("Error: $it") }
    )

    // bookmarks
    fun getAllBookmark(
        onResult: (list: List<TableBookmark>) -> Unit,
        onError: (result: String)-> Unit
    )=
        Coroutines.ioThenMain(
            { database.tableDao.getBookmarks() },
            { onResult(it ?: listOf()) },
            { onError("Error: $it") }
        )
    /**
     * As with insertBookmark, nothing is reported on success; only errors reach onError, prefixed
     * with "Error: ".
     */
    fun deleteBookmark(bookmark: TableBookmark, onError: (result: String) -> Unit)=
        Coroutines.ioThenMainLaunch(
            { database.tableDao.deleteBookmark(bookmark) },
            { onError("Error: $it") }
        )
    fun insertBookmark(bookmark: TableBookmark, onError: (result: String) -> Unit)=
        Coroutines.ioThenMainLaunch(
            { database.tableDao.insertBookmark(bookmark) },
            { onError("Error: $it") }
        )
    /**
     * Both writes run in the same IO block: the old bookmark is deleted first, then the new one
     * inserted.
     */
    fun replaceBookmark(newBookmark: TableBookmark, oldBookmark: TableBookmark, onError: (result: String) -> Unit) =
        Coroutines.ioThenMainLaunch(
            {
                // If deleteBookmark throws, insertBookmark is not reached in this block, so the
                // new bookmark is not written.
                database.tableDao.deleteBookmark(oldBookmark)
                database.tableDao.insertBookmark(newBookmark)
                              },
            { onError("Error: $it") }
        )

    /**
     * Bookmark update and history insert are started separately, each reporting to the same
     * onError. Language is stored as the Speech value in both.
     */
    fun addHistory(url:String, title:String, language: String, voice: String, onError: (result: String) -> Unit) : TableHistory{
        //we update the bookmark date
        updateBookmarkIfNeeded(url, language, voice, onError)

        // add a element to history
        val now = (System.currentTimeMillis()/1000).toInt()
        // The timestamp is in epoch seconds: 12_345_678 ms becomes 12_345 after the division. This
        // is the same unit that getAllHistory later uses as its cut-off.
        val tableHistory = TableHistory(url, title, now, language, voice)
        insertHistory(tableHistory,onError)
        // The row built here is returned to the caller right away, whatever the outcome of the
        // launched insert.
        return tableHistory
    }

    /**
     * Refreshes the bookmark for this url with the current date, the host-based wildcard, speech
     * and voice. The DAO decides whether any row matches.
     */
    private fun updateBookmarkIfNeeded(url: String, speech: String, voice: String, onError: (result: String) -> Unit) {
        val now = (System.currentTimeMillis()/1000).toInt()
        // extractHost reduces the url to its host, and that value is stored as the bookmark's
        // Wildcard.
        val wildcard =  extractHost(url)
        Log.d("Angel: RoomH", "URL: $url")
        Log.d("Angel: RoomH", "Trimmed URL: $wildcard")

        // Unlike the other methods, the error text is forwarded to onError without the "Error: "
        // prefix.
        Coroutines.ioThenMainLaunch(
            { database.tableDao.updateBookmark(url, now, wildcard, speech, voice) },
            { onError(it) }
        )
    }

}
