/*
 * Per-thread context holding a tenant id, kept in a ThreadLocal.
 */
package live.sidian.corelib.thread;

import lombok.Data;

/**
 * 当前线程的上下文（租户等），线程池任务会复制提交线程的上下文
 */
@Data
public class AppContext {

    /**
     * withInitial gives each thread its own empty context on first access.
     */
    private static final ThreadLocal<AppContext> CONTEXT = ThreadLocal.withInitial(AppContext::new);

    /**
     * 租户id
     */
    Long tenantId;

    /**
     * 获取当前线程的上下文，首次使用时创建
     *
     * @return 当前线程的上下文
     */
    public static AppContext current() {
        return CONTEXT.get();
    }

    /**
     * 设置当前线程的上下文
     *
     * @param context 上下文
     */
    public static void set(AppContext context) {
        CONTEXT.set(context);
    }

    /**
     * 清除当前线程的上下文
     */
    public static void reset() {
        // After removal, the next current() on this thread creates a fresh empty context.
        CONTEXT.remove();
    }
}
