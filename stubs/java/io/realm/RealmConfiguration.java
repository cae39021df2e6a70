/* Stand-in for Realm's RealmConfiguration: store file, schema version and migration policy. */
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {
    File file;
    long schemaVersion;
    boolean deleteIfMigrationNeeded;

    public static class Builder {
        private final RealmConfiguration c = new RealmConfiguration();

        public Builder(Context context) {
            c.file = new File(context.getFilesDir(), "default.realm");
        }

        /**
         * Keeps negative values; Realm rejects them with IllegalArgumentException.
         */
        public Builder schemaVersion(long version) {
            c.schemaVersion = version;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            c.deleteIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return c;
        }
    }
}
