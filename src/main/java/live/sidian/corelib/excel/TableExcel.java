/*
 * Reads and writes a sheet as a grid addressed by zero-based column x and row y, one cell at a
 * time through a hutool reader or writer. The InputStream constructor builds only the reader and
 * the OutputStream constructors build only the writer, so read methods go through the former and
 * write methods through the latter. Row and column writes loop over a list and hand each element
 * to a single-cell write. Row and column reads clip the requested length to the sheet's extent.
 * The index-map methods turn a header row or column into name-to-position lookups.
 */
package live.sidian.corelib.excel;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.poi.excel.ExcelUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.sidian.corelib.basic.CollUtil;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;

/**
 * 类似表格形状的excel文档读写
 */
public class TableExcel extends AbstractExcel {

    /**
     * Keeps an instance from being built with neither a reader nor a writer.
     */
    private TableExcel() {
    }

    public TableExcel(OutputStream outputStream) {
        // Defaults to the plain in-memory writer rather than the streaming one.
        this(outputStream, false);
    }

    public TableExcel(InputStream inputStream) {
        this.inputStream = inputStream;
        // The workbook is opened here in the constructor, not on the first read.
        reader = ExcelUtil.getReader(inputStream);
    }

    /**
     * @param outputStream outputStream 输出流。用以输出excel内容
     * @param bigWrite 若为true, 将使用流写模式写excel
     */
    public TableExcel(OutputStream outputStream, boolean bigWrite) {
        //创建 BigExcelWriter 或 ExcelWriter
        writer = bigWrite ? ExcelUtil.getBigWriter() : ExcelUtil.getWriter(true);
        // Both writers are created without a target file; the stream is only stored here.
        this.outputStream = outputStream;
    }

    /**
     * 写一个值到x,y下标的单元格
     *
     * @param x 第x列（从0开始）
     * @param y 第y行（从0开始）
     * @param value 值
     * @return TableExcel
     */
    @SuppressWarnings("UnusedReturnValue")
    public TableExcel write(int x, int y, Object value) {
        // Hutool takes the column first and the row second, matching this method's x, y order.
        writer.writeCellValue(x, y, value);
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    @Override
    public TableExcel writeCell(int x, int y, Object value, CellStyle cellStyle) {
        // Casts the parent's result so styled writes chain like the rest; the cast holds only as
        // long as the parent returns a TableExcel.
        return (TableExcel) super.writeCell(x, y, value, cellStyle);
    }

    /**
     * 写一行值，从第0列(A列)开始
     *
     * @param y 第y行（从0开始）
     * @param values 列表
     * @return TableExcel
     */
    @SuppressWarnings("UnusedReturnValue")
    public TableExcel writeRow(int y, List<?> values) {
        return writeRow(0, y, values);
    }

    public TableExcel writeRow(int y, List<?> values, CellStyle cellStyle) {
        return writeRow(0, y, values, cellStyle);
    }

    /**
     * 写一行值到x,y下标的单元格
     * 例如：writeRow(8, 1, java.util.Arrays.asList("嘉庆", "道光", "咸丰"));
     * 写完后，第1行从第8列起（I2,J2,K2）有新的三个值（嘉庆，道光，咸丰）
     *
     * @param x 第x列（从0开始）
     * @param y 第y行（从0开始）
     * @param values 列表
     * @return TableExcel
     */
    @SuppressWarnings("UnusedReturnValue")
    public TableExcel writeRow(int x, int y, List<?> values) {
        // An empty list writes nothing and returns the same object, so chaining still works.
        if (CollUtil.isEmpty(values)) {
            return this;
        }
        for (int i = 0; i < values.size(); i++) {
            // Element i lands in column x + i of row y; e.g. x 2, y 0 with three values fills C1,
            // D1 and E1.
            write(x + i, y, values.get(i));
        }
        return this;
    }

    public TableExcel writeRow(int x, int y, List<?> values, CellStyle cellStyle) {
        if (CollUtil.isEmpty(values)) {
            return this;
        }
        for (int i = 0; i < values.size(); i++) {
            // Every cell receives the same CellStyle object.
            writeCell(x + i, y, values.get(i), cellStyle);
        }
        return this;
    }

    /**
     * 写一列值，从第0行(第1行)开始
     *
     * @param x 第x列（从0开始）
     * @param values 列表
     * @return TableExcel
     */
    @SuppressWarnings("UnusedReturnValue")
    public TableExcel writeCol(int x, List<?> values) {
        return writeCol(x, 0, values);
    }

    @SuppressWarnings("UnusedReturnValue")
    public TableExcel writeCol(int x, int y, List<?> values) {
        if (CollUtil.isEmpty(values)) {
            return this;
        }
        for (int i = 0; i < values.size(); i++) {
            // Element i lands in row y + i of column x; e.g. x 1, y 2 with three values fills B3,
            // B4 and B5.
            write(x, y + i, values.get(i));
        }
        return this;
    }

    public Object read(int x, int y) {
        // This class adds no trimming or conversion of its own to the reader's value.
        return reader.readCellValue(x, y);
    }
    /**
     * Reads at most up to the row's last cell, so a large length is cut down; e.g. lastCellNum 5,
     * x 2, length 10 gives 3 values. If x is past the end, the length goes negative and an empty
     * list comes back, as it does for a row missing from the sheet (a blank row).
     */
    public List<Object> readRow(int x, int y, int length) {
        List<Object> result = new ArrayList<>();
        Row row = reader.getSheet().getRow(y);
        int lastCellNum = row == null ? 0 : row.getLastCellNum();
        length = Math.min(lastCellNum - x, length);
        for (int i = 0; i < length; i++) {
            Object val = read(x + i, y);
            result.add(val);
        }
        return result;
    }

    /**
     * Pairs each cell of row y with the text in the same column of header row hy; columns whose
     * header is blank are dropped, and a repeated header keeps the later column's value.
     */
    public Map<String, Object> readRowWithHeader(int x, int y, int length, int hy) {
        Map<String, Object> result = new HashMap<>();
        Row row = reader.getSheet().getRow(y);
        int lastCellNum = row == null ? 0 : row.getLastCellNum();
        // The length is clipped by row y's last cell, not the header row's, so headers past the
        // data row's end are never read; e.g. a header row with 6 cells, a data row with
        // lastCellNum 4 and x 0 give at most 4 entries.
        length = Math.min(lastCellNum - x, length);
        for (int i = 0; i < length; i++) {
            String colName = Convert.toStr(read(x + i, hy));
            Object val = read(x + i, y);
            if (StrUtil.isNotBlank(colName)) {
                result.put(colName, val);
            }
        }
        return result;
    }
    public List<Object> readRow(int x, int y) {
        // Integer.MAX_VALUE lets the clipping in readRow decide the length, so this reads from x
        // to the row's last cell.
        return readRow(x, y, Integer.MAX_VALUE);
    }

    public Map<String, Object> readRowWithHeader(int x, int y, int hy) {
        // Reads from x to the end of row y, keyed by header row hy.
        return readRowWithHeader(x, y, Integer.MAX_VALUE, hy);
    }

    public List<Object> readRow(int y) {
        return readRow(0, y);
    }

    public List<Object> readCol(int x, int y, int length) {
        List<Object> result = new ArrayList<>();
        int lastRowNum = reader.getSheet().getLastRowNum();
        // getLastRowNum is the last row's zero-based index, hence the + 1; e.g. lastRowNum 9 and y
        // 3 give at most 7 values. Unlike readRow, this is bounded by the sheet, not by the
        // column's own cells.
        length = Math.min(lastRowNum + 1 - y, length);
        for (int i = 0; i < length; i++) {
            Object val = read(x, y + i);
            result.add(val);
        }
        return result;
    }

    public List<Object> readCol(int x, int y) {
        return readCol(x, y, Integer.MAX_VALUE);
    }

    public List<Object> readCol(int x) {
        return readCol(x, 0);
    }

    public List<List<Object>> readAll() {
        List<List<Object>> result = new ArrayList<>();
        // getRowNum() is evaluated again on each pass. Each row is read from column 0 to its own
        // last cell, so the result can be jagged, and a missing row gives an empty list.
        for (int i = 0; i < getRowNum(); i++) {
            List<Object> row = readRow(i);
            result.add(row);
        }
        return result;
    }

    /**
     * 获取第0组rowcell名字到index映射
     * @return String index map
     */
    public Map<String, Integer> getFistRowIndexMap() {
        return getRowIndexMap(0, 0, Integer.MAX_VALUE);
    }

    /**
     * Maps each trimmed, non-blank cell text of row y to its absolute column index; a repeated
     * name keeps the rightmost column.
     */
    public Map<String, Integer> getRowIndexMap(int x, int y, int length) {
        Map<String, Integer> map = new HashMap<>();
        List<Object> list = readRow(x, y, length);
        for (int i = 0; i < list.size(); i++) {
            String val = Convert.toStr(list.get(i));
            if (StrUtil.isBlank(val))
                continue;
            // i + x turns the list position back into a sheet column; e.g. x 2 with values "id"
            // and " name " gives id to 2 and name to 3.
            map.put(val.trim(), i + x);
        }
        return map;
    }

    /**
     * 获取第0组colcell名字到index映射
     * @return String index map
     */
    public Map<String, Integer> getFistColIndexMap() {
        return getColIndexMap(0, 0, Integer.MAX_VALUE);
    }

    /**
     * Works like getRowIndexMap but down column x, mapping names to absolute row indexes; a
     * repeated name keeps the occurrence furthest down.
     */
    public Map<String, Integer> getColIndexMap(int x, int y, int length) {
        Map<String, Integer> map = new HashMap<>();
        List<Object> list = readCol(x, y, length);
        for (int i = 0; i < list.size(); i++) {
            String val = Convert.toStr(list.get(i));
            if (StrUtil.isBlank(val))
                continue;
            // i + y restores the sheet row; the values cover rows y through the sheet's last row.
            map.put(val.trim(), i + y);
        }
        return map;
    }
}
