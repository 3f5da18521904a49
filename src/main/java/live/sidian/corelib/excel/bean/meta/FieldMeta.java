/*
 * Describes how one bean field maps to Excel columns: column name, sort, required and unique
 * flags, converter and data source classes, note colours and the column span set by layout.
 */
package live.sidian.corelib.excel.bean.meta;

import java.lang.reflect.Field;

import live.sidian.corelib.excel.bean.ExcelDatasource;
import live.sidian.corelib.excel.bean.ValueConverter;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * 字段的excel元数据，默认值同 {@link live.sidian.corelib.excel.bean.annotation.ExcelCol}
 */
@Data
@Accessors(chain = true)
public class FieldMeta {
    String fieldName;
    Class<?> type;
    /**
     * 列名
     */
    String colName;
    double sort = 0;
    boolean require = false;
    boolean unique = false;
    Class<? extends ValueConverter> valueConverterClass = ValueConverter.VoidConverter.class;
    ValueConverter valueConverter;
    boolean hasDatasource = false;
    Class<? extends ExcelDatasource> datasourceClass = ExcelDatasource.VoidDatasource.class;
    /**
     * 数据源模式，按位组合：1 下拉框（展示标签，值按 标签<->编码 转换），2 单独的数据源sheet（"sheet名-列名"）
     */
    int datasourceMode = 1;
    /**
     * 所属类
     */
    Class<?> belongClass;
    /**
     * 填写说明
     */
    String note = "";
    short noteForeColor = IndexedColors.RED.getIndex();
    short noteBackColor = IndexedColors.WHITE.getIndex();
    Field field;
    /**
     * 列的组名
     */
    String groupTitle = "";
    /**
     * 列数
     */
    int cellNum = 1;
    /**
     * 占据的列范围（含两端），由布局计算
     */
    int startIndex;
    int endIndex;

    /**
     * 表头文字，必填列前加 *
     */
    public String getRealColName() {
        // E.g. a required column "姓名" becomes "*姓名".
        return require ? "*" + colName : colName;
    }

    public boolean needSelect() {
        // Bit 1 of datasourceMode, only when the field has a data source; mode 3 sets both this
        // and the data source sheet, mode 2 only the sheet.
        return hasDatasource && (datasourceMode & 1) != 0;
    }

    public boolean needDatasourceSheet() {
        // Bit 2 of datasourceMode, again only when the field has a data source.
        return hasDatasource && (datasourceMode & 2) != 0;
    }

    /**
     * 是否在 标签<->编码 之间转换值
     */
    public boolean needConvertDsVal() {
        // Tests the same bit as needSelect, so label-code conversion happens exactly when a
        // dropdown is used.
        return hasDatasource && (datasourceMode & 1) != 0;
    }
}
