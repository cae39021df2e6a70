/* Stand-in for Realm: a small object store kept as JSON (Gson) in one file, saved at commit. */
package io.realm;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Gson GSON = new Gson();
    private static final Map<RealmConfiguration, Realm> INSTANCES = new HashMap<>();
    private static RealmConfiguration defaultConfig;

    private final RealmConfiguration config;
    private final Map<String, List<Object>> objects = new HashMap<>();
    private boolean inTransaction;

    private Realm(RealmConfiguration config) {
        this.config = config;
        if (config.file.exists()) {
            load();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration config) {
        defaultConfig = config;
    }

    /**
     * Returns one cached instance to any thread here, while Realm's instances are confined to the
     * thread that opened them.
     */
    public static Realm getDefaultInstance() {
        return INSTANCES.computeIfAbsent(defaultConfig, Realm::new);
    }

    public String getPath() {
        return config.file.getAbsolutePath();
    }

    public void beginTransaction() {
        inTransaction = true;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Drops the changes made since beginTransaction by reading the saved file back. */
    public void cancelTransaction() {
        objects.clear();
        if (config.file.exists()) {
            load();
        }
        inTransaction = false;
    }

    /** Nothing native to release: the instance stays cached for the next getDefaultInstance. */
    public void close() {
    }

    /**
     * Nothing checks for an open transaction here, unlike Realm, which throws
     * IllegalStateException.
     */
    public void commitTransaction() {
        inTransaction = false;
        Map<String, Object> root = new HashMap<>();
        root.put("schemaVersion", config.schemaVersion);
        root.put("objects", objects);
        try (Writer w = new FileWriter(config.file)) {
            GSON.toJson(root, w);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Works outside a transaction here, where Realm throws IllegalStateException.
     */
    public <E extends RealmObject> E createObject(Class<E> cls) {
        try {
            E obj = cls.getDeclaredConstructor().newInstance();
            list(cls.getName()).add(obj);
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> cls) {
        return new RealmQuery<>(this, cls);
    }

    List<Object> list(String className) {
        return objects.computeIfAbsent(className, k -> new ArrayList<>());
    }

    private void load() {
        try (Reader r = new FileReader(config.file)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            if (root.get("schemaVersion").getAsLong() != config.schemaVersion
                    && config.deleteIfMigrationNeeded) {
                config.file.delete();
                return;
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("objects").entrySet()) {
                Class<?> cls = Class.forName(e.getKey());
                List<Object> list = list(e.getKey());
                for (JsonElement el : e.getValue().getAsJsonArray()) {
                    list.add(GSON.fromJson(el, cls));
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
