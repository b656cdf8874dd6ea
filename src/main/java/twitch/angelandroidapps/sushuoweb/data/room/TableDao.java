/*
 * Room data access for the TableHistory and TableBookmark tables. History is read newest first up
 * to a limit and pruned by date or by address. Bookmarks are listed newest first, and both inserts
 * replace a row they conflict with.
 */
package twitch.angelandroidapps.sushuoweb.data.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import twitch.angelandroidapps.sushuoweb.core.model.table.TableBookmark;
import twitch.angelandroidapps.sushuoweb.core.model.table.TableHistory;

@Dao
public interface TableDao {
    /**
     * The newest entries first, at most count of them.
     */
    @Query("SELECT * FROM TableHistory ORDER BY Date DESC LIMIT :count")
    List<TableHistory> getHistory(int count);

    /**
     * The cutoff is strict: a row whose Date equals it is kept. Returns the number of rows
     * removed.
     */
    @Query("DELETE FROM TableHistory WHERE Date < :date")
    int deleteHistoryOlderThan(int date);

    @Query("DELETE FROM TableHistory WHERE Url = :url")
    int deleteHistory(String url);

    /**
     * On a key conflict, REPLACE deletes the existing row and inserts this one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertHistory(TableHistory history);

    @Query("SELECT * FROM TableBookmark ORDER BY Date DESC")
    List<TableBookmark> getBookmarks();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertBookmark(TableBookmark bookmark);

    @Delete
    void deleteBookmark(TableBookmark bookmark);

    /**
     * Marks the bookmark of this url as just read, with the language and voice it was read with.
     */
    @Query("UPDATE TableBookmark SET Date = :date, Wildcard = :wildcard, Speech = :speech, Voice = :voice WHERE Url = :url")
    int updateBookmark(String url, int date, String wildcard, String speech, String voice);
}
