// Stand-in for Realm (io.realm), whose native core runs only on Android devices and needs its Gradle
// bytecode plugin. A small working store with the members this app calls: objects per class, one
// store per process shared by every instance, saved to a file in the app's files folder after each
// transaction and loaded by the first instance.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static File sFile;
    private static Map<Class<?>, List<RealmObject>> sStore;

    private boolean mClosed = false;

    public static synchronized void init(Context context) {
        File file = new File(context.getApplicationContext().getFilesDir(), "default.realm");
        if (!file.equals(sFile)) {
            sFile = file;
            sStore = null;
        }
    }

    /**
     * Ignores the configuration in this stub, unlike Realm, which makes it the one
     * getDefaultInstance opens.
     */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    public static synchronized Realm getDefaultInstance() {
        if (sFile == null) throw new IllegalStateException("Call Realm.init(Context) first.");
        if (sStore == null) sStore = load(sFile);
        return new Realm();
    }

    /**
     * Has no rollback in this stub: unlike Realm, which cancels the transaction when execute
     * throws, changes made before the throw stay in memory and are not saved.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (Realm.class) {
            transaction.execute(this);
            save(sFile);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (Realm.class) {
            return new RealmQuery<>(new ArrayList<>((List<E>) objects(clazz)));
        }
    }

    /** Sets the @PrimaryKey field to primaryKey; a key that is already stored is refused. */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKey) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field field : fields(clazz)) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    if (where(clazz).equalTo(field.getName(), ((Number) primaryKey).longValue()).count() > 0) {
                        throw new IllegalArgumentException("Primary key value already exists: " + primaryKey);
                    }
                    field.set(object, ((Number) primaryKey).longValue());
                }
            }
            objects(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Only sets a flag here; unlike Realm, calls on a closed instance still work.
     */
    public void close() {
        mClosed = true;
    }

    public boolean isClosed() {
        return mClosed;
    }

    static synchronized List<RealmObject> objects(Class<?> clazz) {
        return sStore.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    static synchronized void remove(RealmObject object) {
        objects(object.getClass()).remove(object);
    }

    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /** The file holds, per class name, a list of objects, each as a map of field name to value. */
    private static void save(File file) {
        Map<String, List<Map<String, Object>>> data = new HashMap<>();
        try {
            for (Map.Entry<Class<?>, List<RealmObject>> entry : sStore.entrySet()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (RealmObject object : entry.getValue()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (Field field : fields(entry.getKey())) row.put(field.getName(), field.get(object));
                    rows.add(row);
                }
                data.put(entry.getKey().getName(), rows);
            }
            file.getParentFile().mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(data);
            }
        } catch (IOException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Class<?>, List<RealmObject>> load(File file) {
        Map<Class<?>, List<RealmObject>> store = new HashMap<>();
        if (!file.exists()) return store;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) in.readObject();
            for (Map.Entry<String, List<Map<String, Object>>> entry : data.entrySet()) {
                Class<?> clazz = Class.forName(entry.getKey());
                List<RealmObject> objects = new ArrayList<>();
                for (Map<String, Object> row : entry.getValue()) {
                    RealmObject object = (RealmObject) clazz.getDeclaredConstructor().newInstance();
                    for (Field field : fields(clazz)) field.set(object, row.get(field.getName()));
                    objects.add(object);
                }
                store.put(clazz, objects);
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return store;
    }
}
