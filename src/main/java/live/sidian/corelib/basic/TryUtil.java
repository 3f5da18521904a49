/*
 * Runs a task and maps any failure to one of three outcomes: swallowing it (returning null for
 * value tasks), rethrowing it as RuntimeException with the same message and cause, or wrapping it
 * in a caller-chosen RuntimeException subclass. Each mode has a void overload and a
 * value-returning overload.
 */
package live.sidian.corelib.basic;

import live.sidian.corelib.function.Runnable;
import live.sidian.corelib.function.Runnable2;

public class TryUtil {
    public static void ignoreException(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
        }
    }

    public static <T> T ignoreException(Runnable2<T> runnable) {
        try {
            return runnable.run();
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void castToRuntime(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            // RuntimeExceptions from the task are caught too, so callers always see a new outer
            // exception.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> T castToRuntime(Runnable2<T> runnable) {
        try {
            return runnable.run();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static void castEx(Runnable runnable, Class<? extends RuntimeException> exClazz) {
        try {
            runnable.run();
        } catch (Exception e) {
            // exClazz is instantiated through ReflectUtil with the caught exception as its
            // argument.
            throw ReflectUtil.newInstance(exClazz, e);
        }
    }

    public static <T> T castEx(Runnable2<T> runnable, Class<? extends RuntimeException> exClazz) {
        try {
            return runnable.run();
        } catch (Exception e) {
            throw ReflectUtil.newInstance(exClazz, e);
        }
    }

}
