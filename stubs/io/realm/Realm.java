/*
 * Stand-in for Realm (io.realm), whose native library does not load on a desktop JVM: an in-memory
 * store per configuration name, kept for the life of the process. Objects are keyed by their
 * @PrimaryKey field; what goes in and what comes out are copies, as with Realm's unmanaged objects.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Map<String, Map<Class<?>, Map<Object, RealmObject>>> STORES = new HashMap<>();

    private final Map<Class<?>, Map<Object, RealmObject>> store;

    private Realm(Map<Class<?>, Map<Object, RealmObject>> store) {
        this.store = store;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            Map<Class<?>, Map<Object, RealmObject>> store = STORES.get(configuration.getName());
            if (store == null) {
                store = new HashMap<>();
                STORES.put(configuration.getName(), store);
            }
            return new Realm(store);
        }
    }

    /**
     * The store outlives its instances, so closing one has nothing to release.
     */
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Writes take effect at once, so a transaction only marks where they belong.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    /**
     * Stores a copy of the object, in place of the one with the same primary key if there is one.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        E copy = copy(object);
        synchronized (STORES) {
            Map<Object, RealmObject> table = store.get(object.getClass());
            if (table == null) {
                table = new LinkedHashMap<>();
                store.put(object.getClass(), table);
            }
            table.put(primaryKey(copy), copy);
        }
        return copy;
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add(copy(object));
        }
        return copies;
    }

    /**
     * Copies of the stored objects of this class, in the order they were first stored.
     */
    <E extends RealmObject> List<E> all(Class<E> clazz) {
        synchronized (STORES) {
            Map<Object, RealmObject> table = store.get(clazz);
            List<E> copies = new ArrayList<>();
            if (table != null) {
                for (RealmObject object : table.values()) {
                    copies.add(copy(clazz.cast(object)));
                }
            }
            return copies;
        }
    }

    static Object fieldValue(Object object, Field field) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object primaryKey(RealmObject object) {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return fieldValue(object, field);
            }
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no @PrimaryKey field");
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        try {
            Class<?> clazz = object.getClass();
            Object copy = clazz.getDeclaredConstructor().newInstance();
            for (Field field : clazz.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.set(copy, fieldValue(object, field));
                }
            }
            return (E) copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
