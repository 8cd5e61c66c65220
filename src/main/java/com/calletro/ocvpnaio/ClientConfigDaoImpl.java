/*
 * Room-style data access for the ClientConfig table, built on the RoomDatabase passed in. The
 * constructor prepares one statement adapter each for insert, delete and update. insertAll and
 * updateAll each run their whole batch inside one transaction, and getAll maps every row of a
 * plain SELECT back into ClientConfig objects.
 */
package com.calletro.ocvpnaio;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ClientConfigDaoImpl implements ClientConfigDao {
    private final android.arch.persistence.room.RoomDatabase __db;

    private final android.arch.persistence.room.EntityInsertionAdapter<ClientConfig> __insertionAdapterOfClientConfig;

    private final android.arch.persistence.room.EntityDeletionOrUpdateAdapter<ClientConfig> __deletionAdapterOfClientConfig;

    private final android.arch.persistence.room.EntityDeletionOrUpdateAdapter<ClientConfig> __updateAdapterOfClientConfig;

    public ClientConfigDaoImpl(android.arch.persistence.room.RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfClientConfig = new android.arch.persistence.room.EntityInsertionAdapter<ClientConfig>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR ABORT makes a duplicate uid fail the statement instead of replacing
                // the existing row.
                return "INSERT OR ABORT INTO `ClientConfig`(`uid`,`server_cache`) VALUES (?,?)";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, ClientConfig value) {
                stmt.bindLong(1, value.getUid());
                // A null serverCache is bound as SQL NULL, so the column accepts missing values.
                if (value.getServerCache() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getServerCache());
                }
            }
        };
        this.__deletionAdapterOfClientConfig = new android.arch.persistence.room.EntityDeletionOrUpdateAdapter<ClientConfig>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `ClientConfig` WHERE `uid` = ?";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, ClientConfig value) {
                stmt.bindLong(1, value.getUid());
            }
        };
        this.__updateAdapterOfClientConfig = new android.arch.persistence.room.EntityDeletionOrUpdateAdapter<ClientConfig>(__db) {
            @Override
            public String createQuery() {
                // Rows are matched by uid, which is bound both as the new value and in the WHERE
                // clause, so the key itself never changes. A uid with no row updates nothing.
                return "UPDATE OR ABORT `ClientConfig` SET `uid` = ?,`server_cache` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, ClientConfig value) {
                stmt.bindLong(1, value.getUid());
                if (value.getServerCache() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getServerCache());
                }
                stmt.bindLong(3, value.getUid());
            }
        };
    }

    @Override
    public void insertAll(ClientConfig... clientConfigList) {
        // setTransactionSuccessful is reached only if every row goes in. An exception such as a
        // duplicate uid skips it, and endTransaction in finally then rolls the whole batch back.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfClientConfig.insert(clientConfigList);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void updateAll(ClientConfig... clientConfigList) {
        this.__db.beginTransaction();
        try {
            // handleMultiple runs the update statement once for each object, all inside the
            // transaction opened above.
            this.__updateAdapterOfClientConfig.handleMultiple(clientConfigList);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<ClientConfig> getAll() {
        final String _sql = "SELECT * FROM clientconfig";
        // The query has no bind arguments, hence a count of zero. The pooled statement must be
        // released in finally, together with the cursor.
        final android.arch.persistence.room.RoomSQLiteQuery _statement = android.arch.persistence.room.RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column indexes are looked up once by name, before the loop. A missing column throws
            // IllegalArgumentException.
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfServerCache = _cursor.getColumnIndexOrThrow("server_cache");
            final List<ClientConfig> _result = new ArrayList<ClientConfig>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ClientConfig _item;
                _item = new ClientConfig();
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final String _tmpServerCache;
                // getString returns null for a NULL server_cache, and that null is passed on
                // unchanged.
                _tmpServerCache = _cursor.getString(_cursorIndexOfServerCache);
                _item.setServerCache(_tmpServerCache);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
