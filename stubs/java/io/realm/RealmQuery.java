/* Stand-in for Realm's RealmQuery: filters the store's objects of one class by a field's value. */
package io.realm;

import java.lang.reflect.Field;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> cls;
    private Field field;
    private String value;

    RealmQuery(Realm realm, Class<E> cls) {
        this.realm = realm;
        this.cls = cls;
    }

    /**
     * A second equalTo replaces the first here; Realm combines chained conditions with AND.
     */
    public RealmQuery<E> equalTo(String field, String value) {
        try {
            this.field = cls.getDeclaredField(field);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(e);
        }
        this.field.setAccessible(true);
        this.value = value;
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(realm, cls.getName());
        try {
            for (Object o : realm.list(cls.getName())) {
                if (field == null || Objects.equals(value, field.get(o))) {
                    results.add(cls.cast(o));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }
}
