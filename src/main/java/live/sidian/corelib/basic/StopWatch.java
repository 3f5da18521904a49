/*
 * Extends hutool's StopWatch with a table printout of each task's time and share. The watch
 * helpers time a single call as one task and print that table to standard output.
 */
package live.sidian.corelib.basic;

import java.text.NumberFormat;
import java.util.function.Supplier;

public class StopWatch extends cn.hutool.core.date.StopWatch {
    public String prettyPrint() {
        StringBuilder sb = new StringBuilder(shortSummary());
        sb.append(cn.hutool.core.io.FileUtil.getLineSeparator());

        // Reads the inherited private field taskList reflectively; when it is null, only the
        // summary line and a note that no task info is kept are printed.
        if (null == ReflectUtil.getFieldValue(this, "taskList")) {
            sb.append("No task info kept");
        } else {
            sb.append("---------------------------------------------").append(cn.hutool.core.io.FileUtil.getLineSeparator());
            sb.append("ns         %     Task name").append(cn.hutool.core.io.FileUtil.getLineSeparator());
            sb.append("---------------------------------------------").append(cn.hutool.core.io.FileUtil.getLineSeparator());

            // Nanoseconds are padded to at least nine integer digits with grouping, and each
            // task's share of the total is shown as a percent with at least three integer digits
            // and no grouping.
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMinimumIntegerDigits(9);
            nf.setGroupingUsed(true);

            NumberFormat pf = NumberFormat.getPercentInstance();
            pf.setMinimumIntegerDigits(3);
            pf.setGroupingUsed(false);

            for (TaskInfo task : getTaskInfo()) {
                sb.append(nf.format(task.getTimeNanos())).append("  ");
                sb.append(pf.format((double) task.getTimeNanos() / getTotalTimeNanos())).append("  ");
                sb.append(task.getTaskName()).append(cn.hutool.core.io.FileUtil.getLineSeparator());
            }
        }

        return sb.toString();
    }

    /**
     * @description 工具方法
     */
    public static <T> T watch(String title, Supplier<T> func) {
        // 创建计时器
        StopWatch stopWatch = new StopWatch();

        // 开始计时
        stopWatch.start(title);

        // The finally block stops the watch and prints the table even when func throws, and the
        // exception still propagates to the caller.
        try {
            return func.get();
        } finally {
            // 结束计时
            stopWatch.stop();
            // 打印结果。格式为：耗时纳秒、耗时占比、任务名
            System.out.println(stopWatch.prettyPrint());
        }
    }

    /**
     * @description 工具方法
     */
    public static <T> void watch(String title, Runnable func) {
        // 创建计时器
        StopWatch stopWatch = new StopWatch();

        // 开始计时
        stopWatch.start(title);

        try {
            func.run();
        } finally {
            // 结束计时
            stopWatch.stop();
            // 打印结果。格式为：耗时纳秒、耗时占比、任务名
            System.out.println(stopWatch.prettyPrint());
        }
    }
}
