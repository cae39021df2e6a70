/* Stand-in for Realm's RealmObject: base class of objects kept in the file-backed Realm store. */
package io.realm;

public abstract class RealmObject {
}
