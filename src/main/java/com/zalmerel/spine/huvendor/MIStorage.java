/*
 * Keeps SDK state in a single shared instance with three maps. storage is serialized whole to a
 * file under the app's files directory, while settings and data are kept only in memory. storage
 * starts with an "objects" map, the cache of pending requests that cache, decache, cachedObject
 * and the flush methods work on. setContext must run before save or read, since finding the file
 * needs the context. read replaces storage with the file's contents, while setContext only writes
 * a file when none exists.
 */
package com.zalmerel.spine.huvendor;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MIStorage provides a file-backed storage for cached requests and SDK data
 */
public class MIStorage {
    private static MIStorage miStorage = null;

    private File file = null;
    /**
     * Static, so MIHTTPRequestManager can read it to build its cookie store.
     */
    public static Context context;

    // storage is persisted locally to a file
    public ConcurrentHashMap storage = null;
    // settings is a configuration for the SDK
    public ConcurrentHashMap settings = null;
    // data is an in-memory data store
    public ConcurrentHashMap data = null;

    /**
    * sharedManager
    *
    * Always getting this Singleton to operate
    */
    public static MIStorage sharedManager() {
        if (miStorage == null) {
            miStorage = new MIStorage();
            // The constructor already builds storage with an empty "objects" map; data and
            // settings are added here.
            miStorage.data = new ConcurrentHashMap();
            miStorage.settings = new ConcurrentHashMap();
        }
        return miStorage;
    }

    public void setContext(Context c) {
        context = c;
        ensureStorage();
    }

    // make sure we have the file
    private void ensureStorage() {
        File fileDir = context.getFilesDir();
        String debugTag = "debug.";
        // storage folder
        File storageDir = new File(fileDir, debugTag + "com.zalmerel.hu.spine");
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }

        // storage file
        file = new File(storageDir, debugTag + "mistorage.ser");

        try {
            // An existing file is left unread here; read() loads it.
            if (!file.exists()) {
                if (storage == null) {
                    initStorage();
                }

                file.createNewFile();

                try (FileOutputStream fo = new FileOutputStream(file);
                     ObjectOutputStream oo = new ObjectOutputStream(fo)) {
                    // set storage if exist, or init an empty
                    oo.writeObject(storage);
                }
            }
        } catch (IOException e) {
        }
    }

    public MIStorage() {
        // in case storage has not been initialized
        if (storage == null) {
            initStorage();
        }
    }

    private void initStorage() {
        storage = new ConcurrentHashMap();
        storage.put("objects", new ConcurrentHashMap());
    }

    /**
     * Rewrites the whole storage map on each call, and is synchronized so two saves don't write
     * the file at once. A value that isn't serializable makes writeObject throw, and that
     * IOException is dropped.
     */
    public synchronized void save() {
        if (file == null) {
            ensureStorage();
        }

        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            try (OutputStream ops = new BufferedOutputStream(new FileOutputStream(file));
                 ObjectOutputStream oo = new ObjectOutputStream(ops)) {
                oo.writeObject(storage);
            }
        } catch (IOException e) {
        }
    }

    /**
     * On a read error, storage keeps its current value; finally only covers the case where it is
     * still null.
     */
    public void read() {
        if (file == null) {
            ensureStorage();
        }

        try {
            if (file.exists()) {
                try (InputStream ips = new BufferedInputStream(new FileInputStream(file));
                     ObjectInputStream oi = new ObjectInputStream(ips)) {
                    // Only the top-level map is copied into a new ConcurrentHashMap; the nested
                    // "objects" map is used as deserialized.
                    storage = new ConcurrentHashMap((Map) oi.readObject());
                }
            } else {
                file.createNewFile();

                try (FileOutputStream fo = new FileOutputStream(file);
                     ObjectOutputStream oo = new ObjectOutputStream(fo)) {
                    oo.writeObject(storage);
                }
            }
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        } finally {
            // in case storage has not been initialized
            if (storage == null) {
                initStorage();
            }
        }
    }

    public void cache(String key, Object obj) {
        // Recreated here in case a file that was read lacked the entry.
        if (!storage.containsKey("objects")) {
            storage.put("objects", new ConcurrentHashMap());
        }

        ConcurrentHashMap objHash = (ConcurrentHashMap) storage.get("objects");

        // cache the obj with the mapped finished token
        objHash.put(key, obj);

        // cache back the objects
        storage.put("objects", objHash);
        // Every cache call rewrites the whole file, so the entry survives a restart once read()
        // loads it.
        save();
    }

    public void decache(String key) {
        if (!storage.containsKey("objects")) {
            storage.put("objects", new ConcurrentHashMap());
        }

        ConcurrentHashMap objHash = (ConcurrentHashMap) storage.get("objects");

        // decache the obj with the mapped finished token
        objHash.remove(key);

        // cache back the objects
        storage.put("objects", objHash);
        save();
    }

    public Object cachedObject(String key) {
        if (!storage.containsKey("objects")) {
            storage.put("objects", new ConcurrentHashMap());
        }
        ConcurrentHashMap objHash = (ConcurrentHashMap) storage.get("objects");

        // Returns the live cached object: changes to it stay in memory until something calls save,
        // as onFailure does through cache().
        return objHash.get(key);
    }

    public void flushCachedObjects() {
        if (!storage.containsKey("objects")) {
            storage.put("objects", new ConcurrentHashMap());
        }
        ConcurrentHashMap objHash = (ConcurrentHashMap)storage.get("objects");

        // Clears in memory only; the file keeps the old entries until the next save.
        objHash.clear();
    }


    public void flushCachedObjectsAndData() {
        if (!storage.containsKey("objects")) {
            storage.put("objects", new ConcurrentHashMap());
        }
        ConcurrentHashMap objHash = (ConcurrentHashMap) storage.get("objects");

        MIUtils.log("HUSpine",String.valueOf(objHash.size()) + " cached objects cleared.");
        // Same as flushCachedObjects plus the save; the data map is not touched.
        objHash.clear();

        // cache back the objects
        save();
    }
}
// end class
