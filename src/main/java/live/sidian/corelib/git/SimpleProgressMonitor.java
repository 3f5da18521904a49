/*
 * JGit progress monitor that writes progress to standard output, one line per task. A new task
 * name starts a new line, and later updates to the same task are appended to it. Counts are
 * printed when the total is unknown, and percentages when it is known.
 */
package live.sidian.corelib.git;

import java.util.Objects;

import org.eclipse.jgit.lib.BatchingProgressMonitor;

public class SimpleProgressMonitor extends BatchingProgressMonitor {

    /**
     * Name of the task whose output line is currently open; null until the first update arrives.
     */
    String curTask;

    @Override
    protected void onUpdate(String taskName, int workCurr) {
        print(taskName,String.valueOf(workCurr));
    }

    @Override
    protected void onEndTask(String taskName, int workCurr) {
        print(taskName,String.valueOf(workCurr));
    }

    @Override
    protected void onUpdate(String taskName, int workCurr, int workTotal, int percentDone) {
        print(taskName, percentDone + "%");
    }

    @Override
    protected void onEndTask(String taskName, int workCurr, int workTotal, int percentDone) {
        print(taskName, percentDone + "%");
    }

    /**
     * For example, updates 10 and then 20 for task A print a newline, then "A : 10", then "  20".
     */
    private void print(String taskName, String desc) {
        if (Objects.equals(curTask, taskName)) {
            System.out.print("  " + desc);
        } else {
            curTask = taskName;
            System.out.print("\n" + curTask + " : " + desc);
        }
    }

}
