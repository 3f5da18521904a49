package live.sidian.corelib.async;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 异步任务，状态记录在redis中
 *
 * @param <T> 任务结果类型
 */
@Data
@Accessors(chain = true)
public class Task<T> {
    /**
     * 任务key
     */
    String key;

    /**
     * 任务状态 {@link TASK_STATUS}
     */
    String status;

    /**
     * 任务结果
     */
    T result;

    /**
     * 失败信息
     */
    String failMsg;
}
