/*
 * Reads the current thread's stack trace to name methods as class#method.
 */
package live.sidian.corelib.thread;

public class ThreadUtil extends cn.hutool.core.thread.ThreadUtil {

    public static String getCurrentMethodFullName() {
        // Index 0 is getStackTrace and 1 this method, so 2 is the caller.
        StackTraceElement traceElement = Thread.currentThread().getStackTrace()[2];
        return traceElement.getClassName() + "#" + traceElement.getMethodName();
    }

    public static String getCurrentMethodName() {
        StackTraceElement traceElement = Thread.currentThread().getStackTrace()[2];
        return traceElement.getMethodName();
    }

    /**
     * When A.run calls LockUtil.lock, which calls this, the result is A#run.
     */
    public static String getUpperMethodFullName() {
        // Index 3: the caller of the method that invoked this one
        StackTraceElement traceElement = Thread.currentThread().getStackTrace()[3];
        return traceElement.getClassName() + "#" + traceElement.getMethodName();
    }


}
