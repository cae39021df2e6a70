/* Stand-in for Realm's RealmResults: a list of query results that can delete them from the store. */
package io.realm;

import java.util.ArrayList;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;
    private final String className;

    RealmResults(Realm realm, String className) {
        this.realm = realm;
        this.className = className;
    }

    /**
     * Unlike Realm, this runs without a write transaction.
     */
    public void deleteAllFromRealm() {
        realm.list(className).removeIf(o -> stream().anyMatch(e -> e == o));
        clear();
    }
}
