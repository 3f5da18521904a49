package live.sidian.corelib.thread;

public class LockUtil {

    /**
     * The key is scoped to the calling method, so the same key from two different methods does not
     * share a lock.
     */
    public static void lock(String key, Runnable task) {
        // Interned so that equal keys from the same caller share one monitor
        String realKey = (ThreadUtil.getUpperMethodFullName() + "#" + key).intern();
        synchronized (realKey) {
            task.run();
        }
    }

}
