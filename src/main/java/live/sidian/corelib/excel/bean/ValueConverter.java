/*
 * Converts between a field's value and what appears in a cell, in both directions, given the
 * field's type and FieldMeta. formatCellValue turns a field into an export value, and
 * parseCellValue turns cell text back into a field value. VoidConverter throws on both methods.
 * Each other converter maps blank or unusable input to null when formatting and returns null for a
 * blank cell when parsing. The date-based converters throw an ExcelException carrying a FailRow
 * tagged "converter" when the text is not a date.
 */
package live.sidian.corelib.excel.bean;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;

import java.util.Date;

import live.sidian.corelib.basic.DateUtil;
import live.sidian.corelib.excel.bean.meta.FieldMeta;
import live.sidian.corelib.excel.exception.ExcelException;

import org.springframework.lang.Nullable;

/**
 * 格式化/解析 单元格的值
 */
public interface ValueConverter {

    /**
     * 私有数据转换为导出excel向用户间展示的数据
     *
     * @param fieldValue 字段值的字符串形式
     * @param rawValue 原始值
     * @param type 字段类型
     * @param fieldMeta 字段扩展元数据
     * @return 导出至excel的值
     */
    Object formatCellValue(@Nullable String fieldValue, @Nullable Object rawValue, Class<?> type, FieldMeta fieldMeta);

    /**
     * 从单元格的值解析出私有数据
     *
     * @param cellValue 单元格的值
     * @param type 字段类型
     * @param fieldMeta 字段扩展元数据
     * @return 私有数据
     * @throws ExcelException 单元格的值无法解析时抛出
     */
    Object parseCellValue(@Nullable String cellValue, Class<?> type, FieldMeta fieldMeta);

    /**
     * 空转换器，调用时抛出 {@link UnsupportedOperationException}
     */
    class VoidConverter implements ValueConverter {

        @Override
        public Object formatCellValue(String fieldValue, @Nullable Object rawValue, Class<?> type, FieldMeta fieldMeta) {
            // Both methods fail the same way, so a VoidConverter never produces a value.
            throw new UnsupportedOperationException();
        }

        @Override
        public Object parseCellValue(String cellValue, Class<?> type, FieldMeta fieldMeta) {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Date字段，将Date转为日期字符串
     */
    class DateConverter implements ValueConverter {

        @Override
        public Object formatCellValue(String fieldValue, @Nullable Object rawValue, Class<?> type, FieldMeta fieldMeta) {
            // Reads rawValue, not fieldValue; null or any non-Date object gives a null cell.
            if (!(rawValue instanceof Date)) {
                return null;
            }
            return DateUtil.formatDate((Date) rawValue);
        }

        @Override
        public Object parseCellValue(String cellValue, Class<?> type, FieldMeta fieldMeta) {
            if (StrUtil.isBlank(cellValue)) {
                return null;
            }
            // A null from DateUtil.toDate is the only sign of unparseable text here; the exception
            // carries a FailRow rather than a plain message.
            Date date = DateUtil.toDate(cellValue);
            if (date == null) {
                throw new ExcelException(ReadResult.FailRow.of("converter", "不正确的日期格式"));
            }
            return date;
        }

    }

    /**
     * Long字段作为日期，将Long型日期时间戳转为日期字符串
     */
    class LongToDateStrConverter implements ValueConverter {

        @Override
        public Object formatCellValue(@Nullable String fieldValue, @Nullable Object rawValue, Class<?> type, FieldMeta fieldMeta) {
            if (StrUtil.isBlank(fieldValue)) {
                return null;
            }
            // fieldValue holds the timestamp as text; text that Convert.toLong can't read, e.g.
            // "abc", yields null instead of an exception.
            Long dateTs = Convert.toLong(fieldValue);
            if (dateTs == null) {
                return null;
            }
            // new Date(long) treats the number as milliseconds since the epoch.
            return DateUtil.formatDate(new Date(dateTs));
        }

        @Override
        public Object parseCellValue(@Nullable String cellValue, Class<?> type, FieldMeta fieldMeta) {
            if (StrUtil.isBlank(cellValue)) {
                return null;
            }
            Date date = DateUtil.toDate(cellValue);
            if (date == null) {
                throw new ExcelException(ReadResult.FailRow.of("converter", "不正确的日期格式"));
            }
            // getTime gives milliseconds since the epoch, the same unit formatCellValue turns back
            // into a Date.
            return date.getTime();
        }

    }

    /**
     * Long字段作为日期时间，将Long型日期时间戳转为日期时间字符串
     */
    class LongToDateTimeStrConverter implements ValueConverter {

        @Override
        public Object formatCellValue(@Nullable String fieldValue, @Nullable Object rawValue, Class<?> type, FieldMeta fieldMeta) {
            if (StrUtil.isBlank(fieldValue)) {
                return null;
            }
            Long dateTs = Convert.toLong(fieldValue);
            if (dateTs == null) {
                return null;
            }
            // Differs from LongToDateStrConverter only in calling DateUtil.formatDateTime instead
            // of formatDate.
            return DateUtil.formatDateTime(new Date(dateTs));
        }

        @Override
        public Object parseCellValue(@Nullable String cellValue, Class<?> type, FieldMeta fieldMeta) {
            if (StrUtil.isBlank(cellValue)) {
                return null;
            }
            Date date = DateUtil.toDate(cellValue);
            if (date == null) {
                throw new ExcelException(ReadResult.FailRow.of("converter", "不正确的日期格式"));
            }
            // Parses the same way as LongToDateStrConverter and returns epoch milliseconds.
            return date.getTime();
        }

    }

    /**
     * Boolean字段，将布尔值转为文字标签，如 “是” “否”
     */
    class BooleanToLabelConvert implements ValueConverter {

        @Override
        public Object formatCellValue(@Nullable String fieldValue, @Nullable Object rawValue, Class<?> type, FieldMeta fieldMeta) {
            if (StrUtil.isBlank(fieldValue)) {
                return null;
            }
            // Convert.toBool yields null for text it can't read as a boolean, which leaves the
            // cell empty.
            Boolean bool = Convert.toBool(fieldValue);
            if (bool == null) {
                return null;
            }
            return bool ? "是" : "否";
        }

        @Override
        public Object parseCellValue(@Nullable String cellValue, Class<?> type, FieldMeta fieldMeta) {
            if (StrUtil.isBlank(cellValue)) {
                return null;
            }
            // Returns Convert.toBool's result directly, so unlike the date converters it never
            // throws ExcelException itself.
            return Convert.toBool(cellValue);
        }

    }

}
