// Stand-in for Realm's configuration (see Realm.java): the store has one file and no settings.
package io.realm;

public class RealmConfiguration {

    public static class Builder {
        /**
         * Ignored here, unlike Realm, which records it.
         */
        public Builder allowWritesOnUiThread(boolean allow) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
