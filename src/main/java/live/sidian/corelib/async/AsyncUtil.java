/*
 * Runs a Supplier on a thread pool and tracks it through a task record in Redis, keyed by the
 * option's key. A run record is written before scheduling, then overwritten with success and the
 * result, or with fail and the message, when the supplier ends. getTask reads the same record,
 * which is how callers and AsyncApi poll progress.
 */
package live.sidian.corelib.async;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import live.sidian.corelib.cache.RedisUtil;
import live.sidian.corelib.exception.UnexpectedException;
import live.sidian.corelib.thread.ThreadPoolUtil;

import lombok.extern.slf4j.Slf4j;

/**
 * <pre>
 * 异步工具
 *  - 借用redis记录任务状态，实现简单的前后端交互
 * </pre>
 *
 */
@Slf4j
public class AsyncUtil {

    public static <T> String start(Supplier<T> taskHandler) {
        return start(taskHandler, false);
    }

    public static <T> String start(Supplier<T> taskHandler, boolean newThread) {
        return start(taskHandler, newThread, new AsyncOption());
    }

    public static <T> String start(Supplier<T> taskHandler, boolean newThread, AsyncOption option) {
        // 校验
        option.validate();

        // 分配任务key
        String key = option.getTaskKey();

        // 当前任务在执行中时再次提交的情况
        Task<T> existedTask = getTask(key);
        // Only a record still in run status brings the strategy into play: ignore returns the
        // existing key without starting anything, and new_task goes on and overwrites the record.
        if (existedTask != null && TASK_STATUS.RUN.equals(existedTask.getStatus())) {
            switch (option.getExecuteStrategy()) {
                case AsyncOption.EXECUTE_STRATEGY.NEW_TASK:
                    break;
                case AsyncOption.EXECUTE_STRATEGY.IGNORE:
                    return key;
                default:
                    throw new UnexpectedException();
            }
        }

        // 初始化状态
        Task<T> task = new Task<T>().setKey(key).setStatus(TASK_STATUS.RUN);
        // This record is written before the runnable is queued, so a poll made right after start
        // returns run rather than nothing.
        updateTask(task);

        // 跑起来哦
        Runnable runnable = () -> {
            try {
                T t = taskHandler.get();
                task.setStatus(TASK_STATUS.SUCCESS).setResult(t);
                updateTask(task);
            } catch (Exception e) {
                task.setStatus(TASK_STATUS.FAIl).setFailMsg(e.getMessage());
                updateTask(task);
                log.warn("异步任务失败：" + e.getMessage(), e);
            }
        };

        if (newThread) {
            ThreadPoolUtil.executeInNewThread(runnable);
        } else {
            ThreadPoolUtil.execute(runnable);
        }

        return key;
    }

    public static <T> Task<T> getTask(String key) {
        return RedisUtil.get(key, new TypeReference<Task<T>>() {
        });
    }

    public static <T> void updateTask(Task<T> task) {
        // Each update rewrites the whole record and sets its one-day expiry again.
        RedisUtil.setEx(task.getKey(), task, 1L, TimeUnit.DAYS);
    }

}
