package org.cylerix.dk.qrdog.shared;

import java.util.HashMap;

/**
 * Keeps objects in memory under int keys, so that only the key goes into a Bundle.
 */
public class MemoryStorage {
    private static MemoryStorage instance;
    private final HashMap<Integer, Object> objects = new HashMap<>();
    private int nextKey = 1;

    public static synchronized MemoryStorage getInstance() {
        if (instance == null) {
            instance = new MemoryStorage();
        }
        return instance;
    }

    public synchronized int store(Object object) {
        int key = nextKey++;
        objects.put(key, object);
        return key;
    }

    public synchronized Object retrieve(int key) {
        return objects.get(key);
    }
}
