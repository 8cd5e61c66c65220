/*
 * Abstract Room database whose clientDao() returns a new ClientConfigDaoImpl bound to this
 * instance on every call.
 */
package com.calletro.ocvpnaio;

import android.arch.persistence.room.RoomDatabase;

/**
 * The "aio" database: one ClientConfig table. Room builds it through ClientDatabase_Impl.
 */
public abstract class ClientDatabase extends RoomDatabase {

    public ClientConfigDao clientDao() {
        return new ClientConfigDaoImpl(this);
    }
}
