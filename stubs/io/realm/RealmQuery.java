// Stand-in for Realm's query (see Realm.java): filters the objects of one class by field name.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final List<E> mObjects;

    RealmQuery(List<E> objects) {
        mObjects = objects;
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        // A null value throws NullPointerException here, unlike Realm, which matches null fields.
        mObjects.removeIf(object -> !value.equals(value(object, fieldName)));
        return this;
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        mObjects.removeIf(object -> {
            Date date = (Date) value(object, fieldName);
            return date == null || !date.after(value);
        });
        return this;
    }

    public Number max(String fieldName) {
        Number max = null;
        for (E object : mObjects) {
            Number number = (Number) value(object, fieldName);
            // A null field throws NullPointerException here, unlike Realm, which skips nulls.
            if (max == null || number.doubleValue() > max.doubleValue()) max = number;
        }
        return max;
    }

    public Number min(String fieldName) {
        Number min = null;
        for (E object : mObjects) {
            Number number = (Number) value(object, fieldName);
            if (min == null || number.doubleValue() < min.doubleValue()) min = number;
        }
        return min;
    }

    public long count() {
        return mObjects.size();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(new ArrayList<>(mObjects));
    }

    public E findFirst() {
        return mObjects.isEmpty() ? null : mObjects.get(0);
    }

    static Object value(RealmObject object, String fieldName) {
        for (Field field : Realm.fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                try {
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Invalid field name: " + fieldName);
    }
}
