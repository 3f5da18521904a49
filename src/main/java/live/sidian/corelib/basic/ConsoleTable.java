/*
 * Builds text tables for console output from lists of objects, on top of the hutool ConsoleTable.
 * The general of takes a field filter, an integer sort key, a header label and a cell renderer. It
 * uses them to turn the class's fields into columns and each row object into one body line. The
 * two-argument of supplies these functions from the Col annotation, and addBody turns nulls into
 * empty strings so every cell has text.
 */
package live.sidian.corelib.basic;

import cn.hutool.core.convert.Convert;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * 控制台输出表格
 */
public class ConsoleTable extends cn.hutool.core.lang.ConsoleTable {

    /**
     * 表格列
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Col {

        /**
         * 列名称
         */
        String name() default "";

        /**
         * 列顺序
         */
        int order() default 999;

        /**
         * 列类型， 如时间类型： dateTime、date
         */
        String type() default "";
    }
    /**
     * Fills a new array rather than editing the caller's, turning each null into "" before the
     * parent stores the row.
     */
    @SuppressWarnings({"NullableProblems"})
    @Override
    public cn.hutool.core.lang.ConsoleTable addBody(String... values) {
        String[] vals = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            if (value == null) {
                value = "";
            }
            vals[i] = value;
        }
        return super.addBody(vals);
    }

    /**
     * 将列表转换为表格
     */
    public static <T> ConsoleTable of(
            Class<T> clazz,
            List<T> rows,
            Predicate<Field> filter,
            Function<Field, Integer> sorter,
            Function<Field, String> labelGetter,
            BiFunction<T, Field, String> valGetter
    ) {
        ConsoleTable table = new ConsoleTable();
        List<Field> fields = ReflectUtil.getFields2(clazz);

        // 过滤
        CollUtil.filter(fields, filter::test);
        // 排序
        CollUtil.sort(fields, Comparator.comparingInt(sorter::apply));

        // 生成表头
        List<String> colNames = CollUtil.map(fields, labelGetter);
        // Header labels and body cells both come from this one filtered and sorted field list, so
        // cell i of every row lines up with header i.
        table.addHeader(colNames.toArray(new String[0]));

        // 生成体
        for (T row : rows) {
            List<String> rowData = new ArrayList<>();
            for (Field field : fields) {
                String val = valGetter.apply(row, field);
                rowData.add(val);
            }
            table.addBody(rowData.toArray(new String[0]));
        }

        return table;
    }

    /**
     * 将列表转换为表格
     */
    public static <T> ConsoleTable of(Class<T> clazz, List<T> rows) {
        // The sorter and both getters call getAnnotation(Col.class) without a null check, so they
        // depend on the filter having dropped unannotated fields first. Fields without an explicit
        // order sort with the default 999, after any lower order.
        return of(
                clazz,
                rows,
                field -> field.getAnnotation(Col.class) != null,
                field -> field.getAnnotation(Col.class).order(),
                field -> {
                    String name = field.getAnnotation(Col.class).name();
                    if (cn.hutool.core.util.StrUtil.isNotBlank(name)) {
                        return name;
                    }
                    return field.getName();
                },
                (obj, field) -> {
                    // Types "dateTime" and "date" convert the value to Date and format it; any
                    // other type, including the empty default, uses Convert.toStr.
                    String type = field.getAnnotation(Col.class).type();
                    Object value = ReflectUtil.getFieldValue(obj, field);
                    if ("dateTime".equals(type)) {
                        return DateUtil.formatDateTime(Convert.toDate(value));
                    }
                    if ("date".equals(type)) {
                        return DateUtil.formatDate(Convert.toDate(value));
                    }
                    return Convert.toStr(value);
                }
        );
    }

    /**
     * 将列表转换为表格
     */
    public static <T> ConsoleTable of(Class<T> clazz, T row) {
        // A null row gives an empty list, so the table has only its header.
        return of(clazz, row == null ? new ArrayList<>() : CollUtil.newArrayList(row));
    }

    /**
     * Holds a single blank header cell and a single blank body cell.
     */
    public static ConsoleTable empty() {
        ConsoleTable consoleTable = new ConsoleTable();
        consoleTable.addHeader("");
        consoleTable.addBody("");
        return consoleTable;
    }

}
