/*
 * Keeps one list per class, in order of first use. Each commit writes every list as JSON built by
 * reflection over non-static fields, and the constructor rebuilds objects from the class names, so
 * the file is JSON, not Realm's own format.
 */
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Realm's database, whose Android library has a native core that does not load on a
 * JVM. It keeps the objects of each class in memory, hands out the stored objects themselves, and
 * writes them all to default.realm in the app's files directory on every commit; init reads that
 * file back, so the data survives a restart.
 */
public class Realm {

    private static Realm defaultInstance;

    private final File file;
    private final Map<Class<?>, List<Object>> objects = new LinkedHashMap<>();

    /** Opens the default instance on the app's files directory. */
    public static synchronized void init(Context context) {
        defaultInstance = new Realm(new File(context.getFilesDir(), "default.realm"));
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultInstance == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm.");
        }
        return defaultInstance;
    }

    private Realm(File file) {
        this.file = file;
        if (file.exists()) {
            load();
        }
    }

    /**
     * Empty here, unlike Realm, which opens a write transaction and rejects changes to stored
     * objects made outside one. Here edits take effect at once and reach the file only on the next
     * commit.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
        save();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            final E object = clazz.getDeclaredConstructor().newInstance();
            stored(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't create " + clazz.getName(), e);
        }
    }

    List<Object> stored(Class<?> clazz) {
        return objects.computeIfAbsent(clazz, key -> new ArrayList<>());
    }

    static List<Field> fields(Class<?> clazz) {
        final List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private void save() {
        try {
            final JSONObject root = new JSONObject();
            for (Map.Entry<Class<?>, List<Object>> entry : objects.entrySet()) {
                final JSONArray rows = new JSONArray();
                for (Object object : entry.getValue()) {
                    final JSONObject row = new JSONObject();
                    for (Field field : fields(entry.getKey())) {
                        row.put(field.getName(), field.get(object));
                    }
                    rows.put(row);
                }
                root.put(entry.getKey().getName(), rows);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException | IllegalAccessException e) {
            throw new IllegalStateException("Can't write " + file, e);
        }
    }

    private void load() {
        try {
            final JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> names = root.keys(); names.hasNext(); ) {
                final String name = names.next();
                final Class<?> clazz = Class.forName(name);
                final JSONArray rows = root.getJSONArray(name);
                for (int i = 0; i < rows.length(); i++) {
                    final JSONObject row = rows.getJSONObject(i);
                    final Object object = clazz.getDeclaredConstructor().newInstance();
                    for (Field field : fields(clazz)) {
                        if (row.has(field.getName())) {
                            field.set(object, read(row, field));
                        }
                    }
                    stored(clazz).add(object);
                }
            }
        } catch (IOException | JSONException | ReflectiveOperationException e) {
            throw new IllegalStateException("Can't read " + file, e);
        }
    }

    private static Object read(JSONObject row, Field field) throws JSONException {
        final String name = field.getName();
        final Class<?> type = field.getType();
        if (type == int.class) {
            return row.getInt(name);
        } else if (type == long.class) {
            return row.getLong(name);
        } else if (type == float.class) {
            return (float) row.getDouble(name);
        } else if (type == boolean.class) {
            return row.getBoolean(name);
        }
        return row.getString(name);
    }
}
