// Stand-in for Realm's ordered collection (see Realm.java).
package io.realm;

import java.util.List;

/**
 * Declares nothing beyond List in this stub, unlike Realm's interface, which adds sort and first.
 */
public interface OrderedRealmCollection<E> extends List<E> {
}
