// Stand-in for the framework's aging table: a map whose entries disappear once they are older
// than the aging window (milliseconds). Null values are accepted.
package com.hp.jcore.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AgingHashtable {
    private static final class Entry {
        final Object m_value;
        final long m_time;
        Entry(Object value, long time) { m_value = value; m_time = time; }
    }

    private final long m_window;
    // insertion order == age order, because put re-inserts the key
    private final LinkedHashMap<Object, Entry> m_map = new LinkedHashMap<>();

    public AgingHashtable(long window) {
        m_window = window;
    }

    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    private void expire() {
        long now = now();
        for (Iterator<Entry> it = m_map.values().iterator(); it.hasNext(); ) {
            if (now - it.next().m_time < m_window)
                break;
            it.remove();
        }
    }

    /** Stores value under key with a fresh age; returns the previous live value. */
    public synchronized Object put(Object key, Object value) {
        expire();
        Entry old = m_map.remove(key);
        m_map.put(key, new Entry(value, now()));
        return old == null ? null : old.m_value;
    }

    public synchronized boolean containsKey(Object key) {
        expire();
        return m_map.containsKey(key);
    }
}
