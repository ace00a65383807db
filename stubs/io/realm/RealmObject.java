/*
 * Stand-in for Realm (io.realm), whose native library does not load on a desktop JVM: the base
 * class of the objects that io.realm.Realm stores.
 */
package io.realm;

public abstract class RealmObject {
}
