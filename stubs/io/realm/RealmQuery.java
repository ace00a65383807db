/*
 * Stand-in for Realm (io.realm), whose native library does not load on a desktop JVM: a query over
 * the objects of one class in an io.realm.Realm store.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        try {
            fields.add(clazz.getDeclaredField(fieldName));
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + clazz.getName(), e);
        }
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        for (E object : realm.all(clazz)) {
            if (matches(object)) {
                results.add(object);
            }
        }
        return results;
    }

    /**
     * The first match, or null when nothing matches.
     */
    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private boolean matches(E object) {
        for (int i = 0; i < fields.size(); i++) {
            Object value = Realm.fieldValue(object, fields.get(i));
            if (value == null ? values.get(i) != null : !value.equals(values.get(i))) {
                return false;
            }
        }
        return true;
    }
}
