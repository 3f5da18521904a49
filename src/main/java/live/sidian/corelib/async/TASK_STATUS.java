/*
 * These are the status values AsyncUtil writes into a task record.
 */
package live.sidian.corelib.async;

public interface TASK_STATUS {
    String RUN = "run";
    String SUCCESS = "success";
    String FAIl = "fail";
}
