/*
 * One option of an Excel data source: the label shown in the sheet and the code stored in the
 * field, both exported as columns.
 */
package live.sidian.corelib.excel.bean;

import live.sidian.corelib.excel.bean.annotation.ExcelCol;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 数据源项
 */
@Data
@Accessors(chain = true)
public class DatasourceItem {
    /**
     * 标签，excel中展示的值
     */
    @ExcelCol(name = "名称")
    String label;
    /**
     * 编码，字段的实际值
     */
    @ExcelCol(name = "编码")
    String code;

    /**
     * Shorthand for the two chained setters.
     */
    public static DatasourceItem of(String label, String code) {
        return new DatasourceItem().setLabel(label).setCode(code);
    }
}
