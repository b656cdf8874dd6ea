/*
 * Declares the Room database that holds TableHistory and TableBookmark rows and hands out its DAO.
 */
package twitch.angelandroidapps.sushuoweb.data.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import twitch.angelandroidapps.sushuoweb.core.model.table.TableBookmark;
import twitch.angelandroidapps.sushuoweb.core.model.table.TableHistory;

/**
 * The history.db database: version 202007 is the schema RoomHandler's migrations lead to.
 */
@Database(entities = {TableHistory.class, TableBookmark.class}, version = 202007)
public abstract class TableRoom extends RoomDatabase {
    // Room generates the implementation; every table read and write goes through this DAO.
    public abstract TableDao getTableDao();
}
