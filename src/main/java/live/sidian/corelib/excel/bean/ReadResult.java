/*
 * Collects the outcome of reading one sheet: rows that passed, keyed by row index in insertion
 * order, and rows that failed as FailRow entries. bizFail lets later business checks demote a
 * passed row, carrying its raw row into the failure. A FailRow is built with of and then filled
 * with row or cell position, each fill rewriting errorMsg to include that position.
 */
package live.sidian.corelib.excel.bean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import live.sidian.corelib.basic.Assert;

import lombok.Data;

/**
 * 读取结果
 */
@Data
public class ReadResult {
    /**
     * sheet名称
     */
    String sheetName;
    /**
     * 成功的行：行索引 -> 字段值（原始行在 {@code _raw} 下），按行顺序
     */
    Map<Integer, Map<String, Object>> successData = new LinkedHashMap<>();
    /**
     * 失败的行
     */
    List<FailRow> failData = new ArrayList<>();

    /**
     * 业务校验失败：将成功的行移入失败的行
     *
     * @param rowIndex 行索引
     * @param reason 失败原因
     */
    @SuppressWarnings("unchecked")
    public void bizFail(int rowIndex, String reason) {
        // Removing first means a row can be demoted only once; a second call for the same index
        // finds nothing and fails the assertion.
        Map<String, Object> row = successData.remove(rowIndex);
        // The message shows the row 1-based, e.g. index 4 is reported as row 5.
        Assert.notNull(row, "成功的行中没有第" + (rowIndex + 1) + "行", IllegalArgumentException.class);
        // The raw row stored under the raw field name becomes the failure's rawRow.
        failData.add(FailRow.of("biz", reason).fillRowInfo(sheetName, rowIndex,
                (Map<String, Object>) row.get(AbstractBeanExcel.RAW_FIELD_NAME)));
    }

    /**
     * 失败的行（经Redis传输，须为普通Bean）
     */
    @Data
    public static class FailRow {
        /**
         * 失败类型
         */
        String type;
        /**
         * 失败原因
         */
        String reason;
        String sheetName;
        /**
         * 行索引（从0开始）
         */
        Integer rowIndex;
        /**
         * 列索引（从0开始），整行失败时为null
         */
        Integer colIndex;
        String colName;
        /**
         * 单元格的值
         */
        Object value;
        /**
         * 原始行：列名 -> 值
         */
        Map<String, Object> rawRow;
        /**
         * 带位置的错误信息
         */
        String errorMsg;

        public static FailRow of(String type, String reason) {
            FailRow failRow = new FailRow();
            failRow.type = type;
            failRow.reason = reason;
            // Until a fill method runs, errorMsg is just the reason.
            failRow.errorMsg = reason;
            return failRow;
        }

        /**
         * 填充行信息
         */
        public FailRow fillRowInfo(String sheetName, int rowIndex, Map<String, Object> rawRow) {
            this.sheetName = sheetName;
            this.rowIndex = rowIndex;
            this.rawRow = rawRow;
            // E.g. sheet "S1", index 4, reason "bad" gives "S1 第5行：bad".
            this.errorMsg = String.format("%s 第%d行：%s", sheetName, rowIndex + 1, reason);
            return this;
        }

        /**
         * 填充单元格信息（读取）
         */
        public FailRow fillCellInfo(String sheetName, int rowIndex, Integer colIndex, Map<String, Object> rawRow,
                                    String colName, Object value) {
            // Sets sheet, row and raw row first; the row-level errorMsg it builds is then replaced
            // by the cell-level one below.
            fillRowInfo(sheetName, rowIndex, rawRow);
            this.colIndex = colIndex;
            this.colName = colName;
            this.value = value;
            // E.g. index 4, column 2, name "年龄" gives "S1 第5行第3列（年龄）：bad"; both positions are
            // shown 1-based.
            this.errorMsg = String.format("%s 第%d行第%d列（%s）：%s", sheetName, rowIndex + 1, colIndex + 1, colName,
                    reason);
            return this;
        }

        /**
         * 填充单元格信息（写入）
         */
        public FailRow fillCellInfo(String sheetName, int rowIndex, int colIndex, String colName, Object value) {
            // Write-side variant: no raw row is recorded.
            return fillCellInfo(sheetName, rowIndex, colIndex, null, colName, value);
        }
    }
}
