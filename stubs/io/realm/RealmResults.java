// Stand-in for Realm's query results (see Realm.java): a list of the objects found, in store order.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final List<E> mObjects;

    RealmResults(List<E> objects) {
        mObjects = objects;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        // Null field values throw here, while Realm sorts them.
        Comparator<E> comparator = Comparator.comparing(object -> (Comparable) RealmQuery.value(object, fieldName));
        List<E> sorted = new ArrayList<>(mObjects);
        sorted.sort(sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
        return new RealmResults<>(sorted);
    }

    public E first() {
        if (mObjects.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return mObjects.get(0);
    }

    public boolean deleteAllFromRealm() {
        // Needs no write transaction here, unlike Realm, which throws outside one.
        for (E object : mObjects) object.deleteFromRealm();
        boolean deleted = !mObjects.isEmpty();
        mObjects.clear();
        return deleted;
    }

    @Override
    public E get(int location) {
        return mObjects.get(location);
    }

    @Override
    public int size() {
        return mObjects.size();
    }
}
