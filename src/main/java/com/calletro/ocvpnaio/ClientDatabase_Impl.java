/*
 * Supplies Room's open helper for schema version 1. It creates or drops the single ClientConfig
 * table, keyed by an integer uid with a nullable text server_cache column. When the database opens
 * it wires up the invalidation tracker.
 */
package com.calletro.ocvpnaio;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;

/**
 * The database class that Room.databaseBuilder looks up by name: creates the ClientConfig table.
 */
public class ClientDatabase_Impl extends ClientDatabase {

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 1 is the schema version that RoomOpenHelper compares with the version stored in the
        // database file.
        RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `ClientConfig` (`uid` INTEGER NOT NULL, `server_cache` TEXT, PRIMARY KEY(`uid`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `ClientConfig`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Room needs mDatabase set and the tracker initialised on each open so change
                // observers on ClientConfig get notified.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase db) {
            }
        };
        SupportSQLiteOpenHelper.Configuration helperConfig = SupportSQLiteOpenHelper.Configuration
                .builder(configuration.context)
                .name(configuration.name)
                .callback(new RoomOpenHelper(configuration, delegate, "aio-client-config-1"))
                .build();
        return configuration.sqliteOpenHelperFactory.create(helperConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "ClientConfig");
    }

    @Override
    public void clearAllTables() {
        // Deletes every row but keeps the table.
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `ClientConfig`");
    }
}
