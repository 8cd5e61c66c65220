/*
 * Data-access contract for ClientConfig rows: batch insert, batch update by uid, and read all.
 */
package com.calletro.ocvpnaio;

import java.util.List;

public interface ClientConfigDao {
    void insertAll(ClientConfig... clientConfigList);
    void updateAll(ClientConfig... clientConfigList);
    List<ClientConfig> getAll();
}
