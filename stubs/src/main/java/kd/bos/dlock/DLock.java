// Stand-in for the kd.bos platform: a named lock, held in process.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public synchronized boolean tryLock() {
        if (!locked && HELD.add(key)) {
            locked = true;
            return true;
        }
        return false;
    }

    public synchronized void unlock() {
        if (locked) {
            locked = false;
            HELD.remove(key);
        }
    }
}
