/*
 * Runs a task and re-runs it after each exception until it succeeds or the retry budget is spent,
 * logging every retry and optionally sleeping between attempts.
 */
package live.sidian.corelib.basic;

import java.util.function.Supplier;

import live.sidian.corelib.thread.ThreadUtil;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SchedulerUtil {

    /**
     * 重试任务
     * @param num 重试次数，-1为持续重试
     * @param intervalTime 重试间隔，-1为不需要间隔
     * @param task 任务实体，抛出异常时重试
     */
    public static <T> T retry(String tag, int num, long intervalTime, Supplier<T> task) {
        int doneTryNum = 0;
        while (true) {
            try {
                return task.get();
            } catch (Exception e) {
                // num counts retries beyond the first call, so num 2 allows up to three calls and
                // the third failure is rethrown as is. Only Exception is caught, so an Error ends
                // the loop at once.
                if (num != -1 && doneTryNum == num) {
                    throw e;
                } else {
                    doneTryNum++;
                    String realTag = StrUtil.isNotBlank(tag) ? String.format("[%s]", tag) : "";
                    log.info(String.format("执行%s失败：%s，开始第%d次重试", realTag, e.getMessage(), doneTryNum));
                    if (intervalTime != -1)
                        ThreadUtil.sleep(intervalTime);
                }
            }
        }
    }
}
