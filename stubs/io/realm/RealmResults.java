/*
 * Stand-in for Realm (io.realm), whose native library does not load on a desktop JVM: the objects
 * that a RealmQuery found, as copies.
 */
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {
}
