/*
 * Supplies subclasses a fresh Realm configuration for one named database file at schema version 1.
 */
package com.renledor.facedance2.facedance.cached;

import io.realm.RealmConfiguration;

public class BaseRealm {
    protected static RealmConfiguration getConfig() {
        return new RealmConfiguration.Builder()
                .name("myrealm.realm")
                .schemaVersion(1)
                .build();
    }
}
