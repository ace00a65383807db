/*
 * Stand-in for Realm (io.realm), whose native library does not load on a desktop JVM: names the
 * in-memory store that io.realm.Realm opens.
 */
package io.realm;

public class RealmConfiguration {
    private final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * The store holds objects in memory only, so there is nothing to migrate.
         */
        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
