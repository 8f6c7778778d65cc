// Stand-in for io.realm.RealmConfiguration (Realm Java 5.x): only the name selects the store.
package io.realm;

public class RealmConfiguration {
    final String name;

    RealmConfiguration(String name) {
        this.name = name;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder() {
        }

        /**
         * The name is not checked here, unlike Realm, which throws IllegalArgumentException for a
         * null or empty filename.
         */
        public Builder name(String filename) {
            this.name = filename;
            return this;
        }

        /** Nothing to migrate in memory. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
