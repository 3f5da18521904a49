/*
 * Wraps a Hutool ExcelWriter and/or ExcelReader, with their streams, behind one API for sheet
 * switching, styles, cell writes, merges, borders, row heights and drop-down validation lists.
 * Subclasses fill the protected fields, and the methods below check canWrite or canRead to choose
 * a side. When the needed side is absent, most return null, -1 or nothing; getSheet throws.
 * Drop-down creation picks an inline list or a hidden-sheet formula list by text length. Call
 * close last: it writes the workbook into the output stream before closing the writer and both
 * streams.
 */
package live.sidian.corelib.excel;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.poi.excel.ExcelReader;
import cn.hutool.poi.excel.ExcelWriter;
import cn.hutool.poi.excel.RowUtil;
import cn.hutool.poi.excel.StyleSet;
import cn.hutool.poi.excel.WorkbookUtil;
import cn.hutool.poi.excel.cell.CellUtil;
import cn.hutool.poi.excel.style.StyleUtil;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import live.sidian.corelib.basic.Assert;
import live.sidian.corelib.basic.TryUtil;

import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;

public abstract class AbstractExcel implements Closeable {
    protected OutputStream outputStream;// 输出
    protected ExcelWriter writer;

    protected InputStream inputStream;// 输入
    protected ExcelReader reader;

    /**
     * The first setSheet renames the writer's initial sheet instead of adding a new one, so the
     * workbook is not left with an empty default sheet.
     */
    boolean firstChangeSheet = true;
    /**
     * Maps a drop-down name to its hidden sheet name, so repeated calls with the same name reuse
     * one hidden sheet instead of adding another.
     */
    Map<String, String> dropdownMap = new HashMap<>();

    public boolean canWrite() {
        return getWriter() != null;
    }

    public boolean canRead() {
        return getReader() != null;
    }

    /**
     * When both a writer and a reader are present, both switch to the named sheet.
     */
    public void setSheet(String sheetName) {
        if (canWrite()) {
            if (firstChangeSheet) {// 第一次
                firstChangeSheet = false;
                getWriter().renameSheet(sheetName);
            } else {
                getWriter().setSheet(sheetName);
            }
        }
        if (canRead()) {
            getReader().setSheet(sheetName);
        }
    }

    /**
     * The writer's sheet takes precedence; with neither side present there is no sheet to return,
     * so it throws IllegalStateException.
     */
    public Sheet getSheet() {
        if (canWrite()) {
            return getWriter().getSheet();
        }
        if (canRead()) {
            return getReader().getSheet();
        }

        throw new IllegalStateException();
    }

    public void useDefaultStyle() {
        if (!canWrite()) {
            return;
        }
        // A fresh StyleSet built on the writer's own workbook replaces the current one, discarding
        // any customised default styles.
        StyleSet styleSet = new StyleSet(getWriter().getWorkbook());
        getWriter().setStyleSet(styleSet);
    }

    public CellStyle createDefaultTextStyle() {
        if (!canWrite()) {
            return null;
        }
        return StyleUtil.createDefaultCellStyle(getWriter().getWorkbook());
    }

    public CellStyle createDefaultHeadStyle() {
        if (!canWrite()) {
            return null;
        }
        return StyleUtil.createHeadCellStyle(getWriter().getWorkbook());
    }

    public CellStyle cloneCellStyle(CellStyle cellStyle) {
        if (!canWrite()) {
            return null;
        }
        return StyleUtil.cloneCellStyle(getWriter().getWorkbook(), cellStyle);
    }

    public Font createFont(short color, short fontSize) {
        if (!canWrite()) {
            return null;
        }
        return StyleUtil.createFont(getWriter().getWorkbook(), color, fontSize, null);
    }

    public Font createFont(short color) {
        if (!canWrite()) {
            return null;
        }
        // The font size is the default row height in points minus 2; a 15-point default row gives
        // a 13-point font.
        return createFont(color, (short) (getDefaultRowHeight() - 2));
    }

    public StyleSet getStyleSet() {
        if (!canWrite()) {
            return null;
        }
        return getWriter().getStyleSet();
    }

    /**
     * Counts come from the writer when both sides exist; -1 signals that neither is present.
     */
    public int getRowNum() {
        if (canWrite()) {
            return getWriter().getRowCount();
        }
        if (canRead()) {
            return getReader().getRowCount();
        }
        return -1;
    }

    /**
     * Static so it can run before any instance exists; the name is URL-encoded in full and ".xlsx"
     * is appended, so pass it without an extension.
     */
    public static void setFileName(HttpServletResponse response, String name) {
        Assert.isTrue(StrUtil.isNotBlank(name), "文件名不能为空", IllegalArgumentException.class);
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=utf-8");
        response.setHeader("Content-Disposition", String.format("attachment;filename=%s.xlsx", URLUtil.encodeAll(name)));
    }

    @Override
    public void close() {
        // The workbook is written to the stream before the writer closes; the stream itself is
        // closed afterwards and any IOException is rethrown unchecked. A reader held beside the
        // writer is closed too.
        if (canWrite()) {
            getWriter().flush(getOutputStream());
            getWriter().close();

            TryUtil.castToRuntime(() -> getOutputStream().close());
        }
        if (canRead()) {
            getReader().close();

            TryUtil.castToRuntime(() -> getInputStream().close());
        }
    }

    /**
     * 创建下拉列表，有255限制问题</br>
     * {@link #createDropDownList(Sheet, String[], int, int, int, int)}
     */
    public void createDropDownList(Sheet sheet, String[] values, int firstRow, int lastRow, int firstCol, int lastCol) {
        // A null name means an over-long list gets a generated key and therefore its own hidden
        // sheet on every call.
        createDropDownList(sheet, null, values, firstRow, lastRow, firstCol, lastCol);
    }

    /**
     * 创建下拉列表，有255限制问题</br>
     * <p>
     * 当超过255时：</br>
     * 1、创建一个隐藏的sheet，sheet的名称为hiddenSheet加序号，其中存放下拉数据</br>
     * 2、对values创建下拉选择列表时，设置sourcebook使用隐藏的sheet</br>
     * {@link #createComplexDropDownList(Sheet, String, String[], int, int, int, int)}</br>
     */
    public void createDropDownList(Sheet sheet, String name, String[] values, int firstRow, int lastRow, int firstCol, int lastCol) {
        // Null or empty values add no validation at all.
        if (ArrayUtil.isEmpty(values)) {
            return;
        }
        // Length is measured on the comma-joined values: 50 values of 5 characters give 50*5 + 49
        // = 299, which exceeds 255 and takes the hidden-sheet route.
        if (String.join(",", values).length() > 255) {// 对应超过sheet上单元格内容的限制
            // IdUtil.objectId yields a fresh unique key each call, so unnamed long lists never
            // share a hidden sheet.
            name = name != null ? name : IdUtil.objectId();
            createComplexDropDownList(sheet, name, values, firstRow, lastRow, firstCol, lastCol);
        } else {
            createSimpleDropDownList(sheet, values, firstRow, lastRow, firstCol, lastCol);
        }
    }

    /**
     * The values are embedded directly in the validation constraint, which is why the
     * 255-character check precedes this path.
     */
    private void createSimpleDropDownList(Sheet sheet, String[] values, int firstRow, int lastRow, int firstCol, int lastCol) {
        if (!canWrite()) {
            return;
        }

        //加载下拉列表内容
        DataValidationHelper helper = sheet.getDataValidationHelper();
        //设置数据有效性加载在哪个单元格上,四个参数分别是：起始行、终止行、起始列、终止列
        CellRangeAddressList addressList = new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol);
        //数据有效性对象
        DataValidationConstraint constraint = helper.createExplicitListConstraint(values);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        //处理Excel兼容性问题
        if (dataValidation instanceof HSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(false);
        } else {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        }
        sheet.addValidationData(dataValidation);
    }

    /**
     * 实现下拉列表超过255字符,隐藏sourcesheet</br>
     * <p>
     * 目的：由于Excel的一个单元格最多只能输入255个字符，现在想要在一个单元格中放更多的内容这就需要用到隐藏工作表</br>
     */
    private void createComplexDropDownList(Sheet sheet, String name, String[] values, int firstRow, int lastRow, int firstCol, int lastCol) {
        if (!canWrite()) {
            return;
        }
        ExcelWriter writer = getWriter();
        Workbook workbook = writer.getWorkbook();

        // computeIfAbsent runs the lambda before inserting, so the size is the count of earlier
        // names: the first name gets hiddenSheet0, the second hiddenSheet1.
        String hiddenSheetName = dropdownMap.computeIfAbsent(name, t -> "hiddenSheet" + dropdownMap.size());// Sheet名
        Sheet hiddenSheet = WorkbookUtil.getOrCreateSheet(workbook, hiddenSheetName);
        // With x = 0 and y = i, the values run down column A from the first row, overwriting what
        // an earlier call with the same name wrote there.
        for (int i = 0; i < values.length; i++) {
            writeCell(hiddenSheet, 0, i, values[i]);
        }
        int sheetIndex = workbook.getSheetIndex(hiddenSheet);
        workbook.setSheetHidden(sheetIndex, true);

        // The formula reaches row 65535 of column A regardless of how many values were written, so
        // the list covers any length that fits.
        String strFormula = hiddenSheetName + "!$A$1:$A$65535";
        //加载下拉列表内容
        DataValidationHelper helper = hiddenSheet.getDataValidationHelper();
        //设置数据有效性加载在哪个单元格上,四个参数分别是：起始行、终止行、起始列、终止列
        CellRangeAddressList addressList = new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol);
        //数据有效性对象
        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        //处理Excel兼容性问题
        if (dataValidation instanceof HSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(false);
        } else {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        }
        sheet.addValidationData(dataValidation);
    }

    /**
     * x is the column and y the row, the reverse of POI's row-then-column order; a null row yields
     * a null cell.
     */
    private Cell getOrCreateCell(Sheet sheet, int x, int y) {
        Row row = RowUtil.getOrCreateRow(sheet, y);
        if (row == null) {
            return null;
        }
        return CellUtil.getOrCreateCell(row, x);
    }

    /**
     * 向Excel页面的指定单元格中写入值
     *
     * @param x     <p>列号，从0开始</p>
     * @param y     <p>行号，从0开始</p>
     * @param value 写入对象
     */
    protected void writeCell(Sheet sheet, int x, int y, Object value) {
        Cell cell = getOrCreateCell(sheet, x, y);
        // Styling comes from the writer's style set, which is null when this instance has no
        // writer.
        CellUtil.setCellValue(cell, value, getStyleSet(), false);
    }

    /**
     * 向Excel页面的指定单元格中写入值
     *
     * @param x     <p>列号，从0开始</p>
     * @param y     <p>行号，从0开始</p>
     * @param value 写入对象
     */
    protected void writeCell(int x, int y, Object value) {
        Cell cell = getOrCreateCell(getSheet(), x, y);
        CellUtil.setCellValue(cell, value, getStyleSet(), false);
    }

    /**
     * 向excel工作表的指定单元格写值
     *
     * @param x         >横坐标，从0开始计数
     * @param y         >纵坐标，从0开始计数
     * @param value     >待写值
     * @param cellStyle >单元格样式
     * @return this
     */
    protected AbstractExcel writeCell(int x, int y, Object value, CellStyle cellStyle) {
        // Writes into the writer's current sheet via the field directly; a null style falls back
        // to the style set's default cell style.
        Cell cell = writer.getOrCreateCell(x, y);
        cell.setCellStyle(Optional.ofNullable(cellStyle).orElse(getStyleSet().getCellStyle()));
        CellUtil.setCellValue(cell, value);
        return this;
    }

    /**
     * 创建下拉列表，有255限制问题</br>
     * {@link #createDropDownList(Sheet, String[], int, int, int, int)}
     */
    public void createDropDownList(String[] values, int firstRow, int lastRow, int firstCol, int lastCol) {
        // Targets the writer's current sheet regardless of which sheet the reader points at.
        createDropDownList(getWriter().getSheet(), values, firstRow, lastRow, firstCol, lastCol);
    }

    /**
     * 创建下拉列表，有255限制问题</br>
     * {@link #createDropDownList(Sheet, String[], int, int, int, int)}
     */
    public void createDropDownList(String name, String[] values, int firstRow, int lastRow, int firstCol, int lastCol) {
        createDropDownList(getWriter().getSheet(), name, values, firstRow, lastRow, firstCol, lastCol);
    }

    /**
     * 创建下拉列表，有255限制问题</br>
     * {@link #createDropDownList(Sheet, String[], int, int, int, int)}
     */
    public void createDropDownList(String[] values, int startRow, int startCol, long width, long height) {
        // Width and height become inclusive end indices capped at 32767: startRow 2 with height 10
        // gives lastRow 11.
        createDropDownList(values, startRow, (int) Math.min(startRow + height - 1, 32767L), startCol, (int) Math.min(startCol + width - 1, 32767L));
    }

    /**
     * 创建下拉列表，有255限制问题</br>
     * {@link #createDropDownList(Sheet, String[], int, int, int, int)}
     */
    public void createDropDownList(String name, String[] values, int startRow, int startCol, long width, long height) {
        createDropDownList(name, values, startRow, (int) Math.min(startRow + height - 1, 32767L), startCol, (int) Math.min(startCol + width - 1, 32767L));
    }

    /**
     * 合并单元格并写入内容
     *
     * @param firstRow     起始行
     * @param lastRow      终止行
     * @param firstColumn  起始列
     * @param lastColumn   结束列
     * @param content      合并内容
     * @param cellStyle    样式
     */
    public void merge(int firstRow, int lastRow, int firstColumn, int lastColumn, Object content, CellStyle cellStyle) {
        if (!canWrite()) {
            return;
        }
        // A 1x1 region is written as a plain styled cell instead of a merged region.
        if (firstRow == lastRow && firstColumn == lastColumn) {
            writeCell(firstColumn, firstRow, content, cellStyle);// 等效
            return;
        }

        ExcelWriter writer = getWriter();
        writer.merge(firstRow, lastRow, firstColumn, lastColumn, content, cellStyle);
    }

    public void merge(int startRow, int startCol, long width, long height, Object content, CellStyle cellStyle) {
        // Width and height become inclusive ends, and the sums are truncated to int.
        merge(startRow, (int) (startRow + height - 1), startCol, (int) (startCol + width - 1), content, cellStyle);
    }

    public void merge(int startRow, int startCol, long width, long height, Object content) {
        // Uses the style set's default cell style, so this overload needs a writer.
        merge(startRow, (int) (startRow + height - 1), startCol, (int) (startCol + width - 1), content, getStyleSet().getCellStyle());
    }

    /**
     * 自动行高 </br>
     * <p>
     * 按文本行数乘以默认行高设置</br>
     */
    public void autoRowHeight(int row, String text) {
        // Height is line count times the default row height; "a\nb\nc" counts 3 lines, and
        // trailing newlines add nothing because split drops trailing empty strings.
        setRowHeight2(row, text.split("\n").length);
    }

    /**
     * 设置指定行的高度
     *
     * @param row    行号
     * @param height 单位磅（一磅为1/72英寸）
     */
    public void setRowHeight(int row, int height) {
        if (!canWrite()) {
            return;
        }
        getWriter().setRowHeight(row, height);
    }

    /**
     * 设置指定行的高度
     *
     * @param row  行号
     * @param rate 行高比率
     */
    public void setRowHeight2(int row, double rate) {
        if (!canWrite()) {
            return;
        }
        // The product is truncated to whole points: a rate of 2.5 with a 15-point default sets 37.
        setRowHeight(row, (int) ((rate) * getWriter().getSheet().getDefaultRowHeightInPoints()));
    }

    /**
     * @return 默认行高 单位：磅
     */
    public int getDefaultRowHeight() {
        if (canWrite()) {
            // Fractional default heights are truncated toward zero.
            return (int) getWriter().getSheet().getDefaultRowHeightInPoints();
        }
        if (canRead()) {
            return (int) getReader().getSheet().getDefaultRowHeightInPoints();
        }
        return -1;
    }

    /**
     * 清除边框</br>
     */
    public void setBorder(int startRow, int startCol, long width, long height) {
        // Applying BorderStyle.NONE clears borders, but it also replaces each cell's style with a
        // plain default text style.
        setBorder(startRow, startCol, width, height, BorderStyle.NONE);
    }

    /**
     * @param borderStyle 边框样式
     */
    public void setBorder(int startRow, int startCol, long width, long height, BorderStyle borderStyle) {
        setBorder(startRow, startCol, width, height, borderStyle, null);
    }

    /**
     * @param borderStyle 边框样式
     * @param color       边框颜色
     */
    public void setBorder(int startRow, int startCol, long width, long height, BorderStyle borderStyle, Short color) {
        if (!canWrite()) {
            return;
        }
        // One new style is created and shared by every cell in the region, replacing whatever
        // style each cell had, such as fonts or fills.
        CellStyle cellStyle = createDefaultTextStyle();
        if (borderStyle != null) {
            cellStyle.setBorderBottom(borderStyle);
            cellStyle.setBorderTop(borderStyle);
            cellStyle.setBorderLeft(borderStyle);
            cellStyle.setBorderRight(borderStyle);
        }
        if (color != null) {
            cellStyle.setBottomBorderColor(color);
            cellStyle.setTopBorderColor(color);
            cellStyle.setLeftBorderColor(color);
            cellStyle.setRightBorderColor(color);
        }

        // Covers rows startRow to startRow + height - 1 and the matching columns; a zero or
        // negative width or height touches no cells.
        for (int row = startRow; row < startRow + height; row++) {
            for (int col = startCol; col < startCol + width; col++) {
                Cell cell = getWriter().getOrCreateCell(col, row);
                cell.setCellStyle(cellStyle);
            }
        }
    }

    /**
     * 自适应列宽度</br>
     */
    public void autoSizeColumn(int index) {
        writer.getSheet().autoSizeColumn(index);// 适应机制实际操作过程，还有一定偏差
        int columnWidth = writer.getSheet().getColumnWidth(index);
        // POI column widths are in 1/256ths of a character, so adding 512 widens the auto-sized
        // column by about two characters.
        writer.getSheet().setColumnWidth(index, columnWidth + 512);
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * canWrite and canRead go through this getter and getReader, so an override changes every
     * capability check.
     */
    public ExcelWriter getWriter() {
        return writer;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public ExcelReader getReader() {
        return reader;
    }
}
