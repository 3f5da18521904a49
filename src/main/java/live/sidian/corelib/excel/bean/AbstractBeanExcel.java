/*
 * Maps annotated bean classes to spreadsheet sheets in both directions. getBeanMeta reads the
 * ExcelCol, ExcelConstraint and GroupTitle annotations for one meta group into a BeanMeta, and
 * preHandle sorts its fields, assigns column ranges and checks multi-cell rules before any read or
 * write. Writing turns beans into field-name maps and converts values, turning datasource codes
 * into labels. It then lays out an optional note row, a one- or two-row header, the data rows,
 * dropdown lists and extra datasource sheets, and keeps a SheetInfo per sheet name so later calls
 * append below earlier ones. Reading checks the header and collects each data row by header text,
 * joining same-named columns. Each row is then checked for constraints, type, required values,
 * datasource membership and uniqueness, and the outcome goes into a ReadResult; subclasses supply
 * datasources for columns that name no datasource class.
 */
package live.sidian.corelib.excel.bean;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;
import cn.hutool.poi.excel.ExcelUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import live.sidian.corelib.basic.Assert;
import live.sidian.corelib.basic.BeanUtil;
import live.sidian.corelib.basic.CollUtil;
import live.sidian.corelib.basic.ConvertUtil;
import live.sidian.corelib.basic.JSONUtil;
import live.sidian.corelib.basic.Pair;
import live.sidian.corelib.basic.ReflectUtil;
import live.sidian.corelib.basic.TryUtil;
import live.sidian.corelib.excel.AbstractExcel;
import live.sidian.corelib.excel.bean.annotation.ExcelCol;
import live.sidian.corelib.excel.bean.annotation.ExcelCols;
import live.sidian.corelib.excel.bean.annotation.ExcelConstraint;
import live.sidian.corelib.excel.bean.annotation.ExcelConstraints;
import live.sidian.corelib.excel.bean.annotation.GroupTitle;
import live.sidian.corelib.excel.bean.annotation.GroupTitles;
import live.sidian.corelib.excel.bean.meta.BeanMeta;
import live.sidian.corelib.excel.bean.meta.FieldMeta;
import live.sidian.corelib.excel.bean.meta.GroupTitleMeta;
import live.sidian.corelib.excel.exception.ExcelException;

import lombok.Data;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public abstract class AbstractBeanExcel extends AbstractExcel {

  /**
   * Meta group used by every overload that takes none; annotations are matched with Objects.equals
   * against their metaGroup, so only annotations whose metaGroup equals this string are picked up
   * by those overloads.
   */
  public static final String DEFAULT = "default";
  /**
   * Key under which handleRow stores the row exactly as read, including columns that map to no
   * field and values before trimming, so the caller can still see the whole row.
   */
  public static final String RAW_FIELD_NAME = "_raw";

  /**
   * Read by handleRow for the trim setting; the constructors that take an ExcelOption replace this
   * default after the stream constructor has run.
   */
  ExcelOption option = new ExcelOption();

  /**
   * Keyed by sheet name; lets repeated writeSheet calls on the same sheet append rows instead of
   * rewriting the note, header, dropdowns and datasource sheets.
   */
  Map<String, SheetInfo> sheetInfoMap = new HashMap<>();

  // 最大单元格内容长度
  public static final int MAX_CELL_TEXT_LENGTH =
      Objects.requireNonNull(
              CollUtil.min(
                  CollUtil.newArrayList(SpreadsheetVersion.values()),
                  SpreadsheetVersion::getMaxTextLength))
          .getMaxTextLength();

  /**
   * Creates neither writer nor reader.
   */
  protected AbstractBeanExcel() {}

  // 写
  public AbstractBeanExcel(OutputStream outputStream) {
    // The true argument makes the hutool writer produce an xlsx workbook; only the writer is set
    // here, so this instance is meant for writing only.
    this.writer = ExcelUtil.getWriter(true);
    this.outputStream = outputStream;
  }

  public AbstractBeanExcel(OutputStream outputStream, ExcelOption option) {
    // Delegates first so the writer exists, then replaces the default option.
    this(outputStream);
    this.option = option;
  }

  // 读
  public AbstractBeanExcel(InputStream inputStream) {
    // Empty rows are kept in what the reader returns; read() and handleRow decide for themselves
    // which rows to skip.
    this.reader = ExcelUtil.getReader(inputStream).setIgnoreEmptyRow(false);
    this.inputStream = inputStream;
  }

  public AbstractBeanExcel(InputStream inputStream, ExcelOption option) {
    // Delegates first so the reader exists, then replaces the default option.
    this(inputStream);
    this.option = option;
  }

  public <T> void writeSheet(String sheetName, Class<T> clazz, List<? extends T> objs) {
    this.writeSheet(sheetName, clazz, DEFAULT, objs);
  }

  public <T> void writeSheet(
      String sheetName, Class<T> clazz, String metaGroup, List<? extends T> objs) {
    // Metadata comes from clazz, but toDataList builds its maps from the runtime class of the
    // first element, so both must expose the same annotated fields.
    this.writeSheet(sheetName, getBeanMeta(clazz, metaGroup), toDataList(objs, metaGroup));
  }

  public void writeSheet(String sheetName, BeanMeta beanMeta, List<Map<String, Object>> objs) {
    this.writeSheet(sheetName, beanMeta, objs, new WriteOption());
  }

  /**
   * Order matters here. Metadata is prepared first, then datasources are loaded, then types are
   * checked on the raw values before conversion. On the first write of a sheet, the note and
   * header rows come before the data and the dropdowns after it. The next row is recorded before
   * the datasource sheets are written, because those sheets move the writer elsewhere.
   */
  public void writeSheet(
      String sheetName, BeanMeta beanMeta, List<Map<String, Object>> objs, WriteOption writeOption) {
    List<FieldMeta> fieldMetas = beanMeta.getFieldMetas();

    // sheet必须可写
    Assert.isTrue(canWrite(), "不可写", IllegalStateException.class);

    // The BeanMeta may come straight from a caller, so column indices and group ranges are
    // recomputed here rather than trusted.
    preHandle(beanMeta);

    CollUtil.filter(objs, Objects::nonNull);

    // 查询数据源
    Map<String, List<DatasourceItem>> datasourceMap = new HashMap<>();
    // Datasources are fetched only when some field declares one; otherwise the map stays empty and
    // the later lookups find nothing.
    if (CollUtil.contains(fieldMetas, FieldMeta::isHasDatasource)) {
      datasourceMap = this._getDatasources(fieldMetas);
    }

    // A new SheetInfo starts with firstWrite true and rowNum 0, so the first call on a sheet
    // writes from the top.
    SheetInfo sheetInfo = this.sheetInfoMap.computeIfAbsent(sheetName, v -> new SheetInfo());

    // 字段类型和对象类型检查
    if (writeOption.isCheckFieldType()) {
      // Runs before value conversion, so it checks the values exactly as they were taken from the
      // beans.
      this.checkFieldType(fieldMetas, objs);
    }

    // 值转换器
    if (writeOption.isConvertValue()) {
      // Converts in place: each map gets the converted value back under the field name, and a
      // field missing from a map receives whatever convertValue returns for null.
      for (Map<String, Object> obj : objs) {
        for (FieldMeta fieldMeta : fieldMetas) {
          Object value = this.convertValue(fieldMeta, obj.get(fieldMeta.getFieldName()), datasourceMap);
          obj.put(fieldMeta.getFieldName(), value);
        }
      }
    }

    setSheet(sheetName);

    // Resumes below the rows written by earlier calls for this sheet.
    this.writer.setCurrentRow(sheetInfo.rowNum);

    // The note row is written before the header, which is the row order getDataRowIndex assumes
    // when the sheet is read back.
    if (sheetInfo.firstWrite) {
      this.writeNote(fieldMetas);
      this.writeHeader(beanMeta);
    }

    this.write(fieldMetas, objs);

    // Dropdowns are added once, on the first write, starting at the first data row, so rows
    // appended later fall inside the same list range.
    if (sheetInfo.firstWrite) {
      // 设置下拉框
      this.writeSelect(beanMeta, datasourceMap);
    }

    // Store where the next write to this sheet starts, before the datasource sheets move the writer.
    sheetInfo.setRowNum(this.writer.getRowCount());

    // 写数据源 sheet
    if (sheetInfo.firstWrite) {
      // Each such field gets its own sheet named "<sheet>-<column name>", written through the bean
      // overload with DatasourceItem. That nested call has its own SheetInfo, so its note, header
      // and dropdown logic runs independently of this sheet.
      for (FieldMeta fieldMeta :
          CollUtil.filter2(fieldMetas, FieldMeta::needDatasourceSheet)) {
        List<DatasourceItem> datasourceItems = datasourceMap.get(fieldMeta.getFieldName());
        this.writeSheet(
            sheetName + "-" + fieldMeta.getColName(), DatasourceItem.class, datasourceItems);
      }
    }

    // Cleared only at the end, so every first-write branch above runs during the whole first call.
    sheetInfo.firstWrite = false;
  }

  /**
   * Writes at most one note row, and only when some field has a non-blank note. Fields without a
   * note leave their cells empty, and the writer moves past the note row only when it is written.
   */
  private void writeNote(List<FieldMeta> fieldMetas) {
    // 是否有备注
    boolean haveNote = CollUtil.findOne(fieldMetas, it -> StrUtil.isNotBlank(it.getNote())) != null;
    if (!haveNote) {
      return;
    }

    int currentRow = this.writer.getCurrentRow();

    for (FieldMeta fieldMeta : fieldMetas) {
      if (StrUtil.isBlank(fieldMeta.getNote())) {
        continue;
      }

      CellStyle cellStyle = this.createDefaultTextStyle();
      cellStyle.setFillForegroundColor(fieldMeta.getNoteBackColor());
      cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

      // Note text is italic and slightly smaller than the default row height, in the note's own
      // colors.
      Font font = createFont(fieldMeta.getNoteForeColor(), (short) (this.getDefaultRowHeight() - 4));
      font.setItalic(true);
      cellStyle.setFont(font);

      this.write(fieldMeta, currentRow, fieldMeta.getNote(), cellStyle);
    }

    this.writer.setCurrentRow(currentRow + 1);
  }

  /**
   * Picks one of three paths. A long string in a multi-cell field is split across the field's
   * cells. A long string in a single-cell field is rejected. Anything else goes into one cell
   * merged over the field's range with the given style. The rejection uses the same FailRow format
   * as read errors, carrying sheet, row, column and value.
   */
  private void write(FieldMeta fieldMeta, int rowIndex, Object value, CellStyle cellStyle) {
    // 单元格内容长度超出限制处理
    if (value instanceof String
        && ((String) value).length() > MAX_CELL_TEXT_LENGTH
        && fieldMeta.getCellNum() > 1) {
      // Splits into pieces of at most MAX_CELL_TEXT_LENGTH characters; a string of length 2 × MAX
      // + 1 gives 3 parts, which fits a field whose cellNum is 3 or more.
      String[] parts = StrUtil.split((String) value, MAX_CELL_TEXT_LENGTH);
      if (parts.length > fieldMeta.getCellNum()) {
        throw new ExcelException(
            ReadResult.FailRow.of(
                    "cell", fieldMeta.getRealColName() + " 的内容太大，长度超出")
                .fillCellInfo(this.getSheet().getSheetName(), rowIndex, fieldMeta.getStartIndex(),
                    fieldMeta.getRealColName(), value));
      }
      // Each part goes into its own unmerged cell from startIndex onward, without the cell style.
      // On reading, read() joins the same-named columns back into one string.
      for (int i = 0; i < parts.length; i++) {
        this.writeCell(fieldMeta.getStartIndex() + i, rowIndex, parts[i]);
      }
    } else if (value instanceof String && ((String) value).length() > MAX_CELL_TEXT_LENGTH) {
      throw new ExcelException(
          ReadResult.FailRow.of(
                  "cell", fieldMeta.getRealColName() + " 的内容太大，长度超出")
              .fillCellInfo(this.getSheet().getSheetName(), rowIndex, fieldMeta.getStartIndex(),
                  fieldMeta.getRealColName(), value));
    } else {
      this.merge(
          rowIndex, rowIndex, fieldMeta.getStartIndex(), fieldMeta.getEndIndex(), value, cellStyle);
    }
  }

  /**
   * Adds a dropdown list of datasource labels on the first column of each field that needs one,
   * starting at the first data row. Labels are what convertValue writes and what handleCell maps
   * back to codes.
   */
  private void writeSelect(BeanMeta beanMeta, Map<String, List<DatasourceItem>> datasourceMap) {
    int dataRowIndex = getDataRowIndex(beanMeta);
    for (FieldMeta fieldMeta : beanMeta.getFieldMetas()) {
      if (!fieldMeta.needSelect()) {
        continue;
      }
      List<String> options =
          CollUtil.map(datasourceMap.get(fieldMeta.getFieldName()), DatasourceItem::getLabel);
      this.createDropDownList(
          fieldMeta.getFieldName(),
          options.toArray(new String[] {}),
          dataRowIndex,
          fieldMeta.getStartIndex(),
          1L,
          32767L);
    }
  }

  /**
   * Applies the field's converter first, keeping the original value when the converter returns
   * null. It then replaces a datasource code with its label by comparing each item's code to the
   * value's string form. Example: value 1 with an item whose code is "1" and label "Yes" becomes
   * "Yes"; a value with no matching code is written unchanged.
   */
  private Object convertValue(
      FieldMeta fieldMeta, Object value, Map<String, List<DatasourceItem>> datasourceMap) {
    if (fieldMeta.getValueConverterClass() != ValueConverter.VoidConverter.class) {
      Object val =
          fieldMeta
              .getValueConverter()
              .formatCellValue(Convert.toStr(value), value, fieldMeta.getType(), fieldMeta);
      if (val != null) {
        value = val;
      }
    }

    if (fieldMeta.needConvertDsVal()) {
      Object finalValue = value;
      DatasourceItem datasourceItem =
          CollUtil.findOne(
              datasourceMap.get(fieldMeta.getFieldName()),
              it -> Objects.equals(it.getCode(), Convert.toStr(finalValue)));
      if (datasourceItem != null) {
        value = datasourceItem.getLabel();
      }
    }

    return value;
  }

  /**
   * Returns only rows that passed every check; failed rows are dropped without notice.
   */
  public <T> List<T> readSheet(String sheetName, Class<T> clazz) {
    return this.readSheet(sheetName, clazz, DEFAULT);
  }

  public <T> List<T> readSheet(String sheetName, Class<T> clazz, String metaGroup) {
    BeanMeta beanMeta = this.getBeanMeta(clazz, metaGroup);
    List<Map<String, Object>> rows = this.readSheet(sheetName, beanMeta);
    return CollUtil.map(
        rows,
        row -> {
          // Each successful row map is copied into a fresh instance of clazz by property name.
          T obj = ReflectUtil.newInstanceIfPossible(clazz);
          return BeanUtil.copyProperties(row, obj);
        });
  }

  public <T> Map<Integer, T> readSheetMap(String sheetName, Class<T> clazz) {
    return this.readSheetMap(sheetName, clazz, DEFAULT);
  }

  /**
   * Same as readSheet for beans, but keyed by the zero-based sheet row index of each successful
   * row.
   */
  public <T> Map<Integer, T> readSheetMap(String sheetName, Class<T> clazz, String metaGroup) {
    BeanMeta beanMeta = this.getBeanMeta(clazz, metaGroup);
    Map<Integer, Map<String, Object>> rows = this.readSheetMap(sheetName, beanMeta);
    return CollUtil.mapValue(
        rows,
        row -> {
          T obj = ReflectUtil.newInstanceIfPossible(clazz);
          return BeanUtil.copyProperties(row, obj);
        });
  }

  public List<Map<String, Object>> readSheet(String sheetName, BeanMeta beanMeta) {
    // Keeps only the row values, dropping the row indices.
    return CollUtil.newArrayList(this.readSheetMap(sheetName, beanMeta).values());
  }

  public Map<Integer, Map<String, Object>> readSheetMap(String sheetName, BeanMeta beanMeta) {
    // Uses a default ReadOption and returns only the success data, so failures recorded in the
    // ReadResult are discarded here.
    return this.readSheet(sheetName, beanMeta, new ReadOption()).getSuccessData();
  }

  /**
   * Checks the header first, then reads every non-blank data row and passes it through handleRow.
   * Successes land in the result's success data keyed by row index, and failures are either
   * collected or thrown, depending on readOption.
   */
  public ReadResult readSheet(String sheetName, BeanMeta beanMeta, ReadOption readOption) {
    Assert.isTrue(canRead(), "不可读", IllegalStateException.class);

    ReadResult result = new ReadResult();
    result.setSheetName(sheetName);

    preHandle(beanMeta);

    // colMetaMap matches sheet columns by their header text; fieldMetaMap resolves the field names
    // used in anyRequire constraints.
    Map<String, FieldMeta> colMetaMap =
        CollUtil.toMap(beanMeta.getFieldMetas(), FieldMeta::getRealColName);
    Map<String, FieldMeta> fieldMetaMap =
        CollUtil.toMap(beanMeta.getFieldMetas(), FieldMeta::getFieldName);
    // Loaded even when no field declares a datasource, in which case _getDatasources returns an
    // empty map.
    Map<String, List<DatasourceItem>> datasourceMap =
        this._getDatasources(beanMeta.getFieldMetas());
    // One set per unique field, shared across all rows of this read. The first row holding a value
    // wins, and later rows with the same value fail.
    Map<String, Set<Object>> uniqueMap = this.buildUniqueMap(beanMeta);

    this.reader.setSheet(sheetName);

    // A wrong template fails before any data row is read.
    this.validateHeader(beanMeta);

    Map<Integer, Map<String, Pair<Integer, Object>>> rows =
        this.read(this.getHeaderRowIndex(beanMeta), this.getDataRowIndex(beanMeta));

    for (Map.Entry<Integer, Map<String, Pair<Integer, Object>>> entry : rows.entrySet()) {
      Integer rowIndex = entry.getKey();
      // Splits each (column index, value) pair into two maps with the same key order: values for
      // validation, indices for error reporting.
      Map<String, Object> row =
          CollUtil.mapValue(entry.getValue(), Pair::getRight, false, LinkedHashMap::new);
      Map<String, Integer> colIndexMap =
          CollUtil.mapValue(entry.getValue(), Pair::getLeft, false, LinkedHashMap::new);
      this.handleRow(
          sheetName,
          beanMeta,
          readOption,
          result,
          colMetaMap,
          fieldMetaMap,
          datasourceMap,
          uniqueMap,
          row,
          colIndexMap,
          rowIndex);
    }

    return result;
  }

  /**
   * Returns, for each non-blank data row, a map from header text to a pair of column index and
   * cell value; blank rows get no entry at all.
   */
  private Map<Integer, Map<String, Pair<Integer, Object>>> read(
      int headerRowIndex, int dataRowIndex) {
    Sheet sheet = this.getSheet();
    List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
    // Finds the merged region, if any, that covers a given cell; only used when several columns
    // share a header.
    BiFunction<Integer, Integer, CellRangeAddress> findMergedRegion =
        (rowNum, colIndex) -> {
          return CollUtil.findOne(
              mergedRegions,
              region -> region.containsRow(rowNum) && region.containsColumn(colIndex));
        };

    Map<String, List<Integer>> headerMap = this.readHeader(headerRowIndex);

    // 行索引
    Map<Integer, Map<String, Pair<Integer, Object>>> result = new LinkedHashMap<>();
    // getLastRowNum is the index of the last row, so the bound is inclusive.
    for (int rowIndex = dataRowIndex; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
      List<Object> row = this.reader.readRow(rowIndex);
      Map<Integer, Object> colMap = CollUtil.toMap(row, false);
      if (!CollUtil.isBlank(row)) {
        int finalRowIndex = rowIndex;
        Map<String, Pair<Integer, Object>> rowData =
            CollUtil.mapValue2(
                headerMap,
                (colName, indices) -> {
                  if (indices.size() == 1) {
                    Integer index = CollUtil.getFirst(indices);
                    return Pair.of(index, colMap.get(index));
                  } else {
                    // 同名多列：拼接各列的值，同一合并区域只取一次
                    List<String> colNames = new ArrayList<>();
                    Map<Integer, String> cellMap =
                        CollUtil.toMap(
                            indices,
                            Function.identity(),
                            (index) -> Convert.toStr(colMap.get(index)),
                            LinkedHashMap::new);
                    Set<CellRangeAddress> existedRange = new HashSet<>();
                    cellMap.forEach(
                        (colIndex, cellValue) -> {
                          CellRangeAddress range = findMergedRegion.apply(finalRowIndex, colIndex);
                          if (range == null) {
                            colNames.add(cellValue);
                          } else if (!existedRange.contains(range)) {
                            colNames.add(cellValue);
                            existedRange.add(range);
                          }
                        });
                    return Pair.of(CollUtil.min(indices), CollUtil.join(colNames, ""));
                  }
                },
                LinkedHashMap::new);
        result.put(rowIndex, rowData);
      }
    }

    return result;
  }

  /**
   * Maps each non-blank header text to the column indices where it appears, left to right, so a
   * multi-cell field written under one header name collects all its columns.
   */
  private Map<String, List<Integer>> readHeader(int rowIndex) {
    Map<String, List<Integer>> result = new LinkedHashMap<>();
    List<String> row = CollUtil.map(this.reader.readRow(rowIndex), Convert::toStr, false);
    for (int i = 0; i < row.size(); i++) {
      String cell = row.get(i);
      if (!StrUtil.isBlank(cell)) {
        result.computeIfAbsent(cell, (t) -> new ArrayList<>()).add(i);
      }
    }
    return result;
  }

  /**
   * Processes one row in order. The raw row is kept, unknown columns are dropped, fully blank rows
   * are skipped without an error, then values are trimmed, row constraints are checked and each
   * cell goes through handleCell. The first failure ends the row, so each row reports at most one
   * error. That error is either thrown, when exitWhenRowFail is set, or added to the fail data.
   */
  private void handleRow(
      String sheetName,
      BeanMeta beanMeta,
      ReadOption readOption,
      ReadResult result,
      Map<String, FieldMeta> colMetaMap,
      Map<String, FieldMeta> fieldMetaMap,
      Map<String, List<DatasourceItem>> datasourceMap,
      Map<String, Set<Object>> uniqueMap,
      Map<String, Object> row,
      Map<String, Integer> colIndexMap,
      int rowIndex) {
    Map<String, Object> target = new HashMap<>();
    target.put(RAW_FIELD_NAME, row);
    // 过滤掉多余的列
    row = CollUtil.filter(row, (k, v) -> colMetaMap.containsKey(k));

    // 全为空跳过该行
    boolean isEmpty = row.values().stream().allMatch(StrUtil::isBlankIfStr);
    // A row whose known columns are all blank or null is ignored, counted neither as success nor
    // as failure.
    if (isEmpty) {
      return;
    }
    // 去掉前后空格（保留空单元格，以便必填校验）
    if (this.option.isTrimCellValue()) {
      // Only strings are trimmed; a blank string becomes empty but stays in the map, so required
      // checks still see the column.
      row =
          CollUtil.mapValue(
              row,
              value -> {
                if (value instanceof String) {
                  return StrUtil.trim((String) value);
                }
                return value;
              },
              false,
              LinkedHashMap::new);
    }

    // 约束校验行
    try {
      validate(beanMeta, row, fieldMetaMap);
    } catch (ExcelException e) {
      ReadResult.FailRow failRow = e.getFailRow().fillRowInfo(sheetName, rowIndex, row);
      if (readOption.isExitWhenRowFail()) {
        throw new ExcelException(failRow.getErrorMsg(), failRow, e);
      } else {
        result.getFailData().add(failRow);
        return; // 跳过行
      }
    }

    // Each remaining column is known to colMetaMap because of the filter above; the result is
    // keyed by field name, not header text.
    for (Map.Entry<String, Object> colEntry : row.entrySet()) {
      String colName = colEntry.getKey();
      Object value = colEntry.getValue();
      Integer colIndex = colIndexMap.get(colName);

      try {
        FieldMeta fieldMeta = colMetaMap.get(colName);
        Object resultValue = handleCell(fieldMeta, colName, value, datasourceMap, uniqueMap);
        target.put(fieldMeta.getFieldName(), resultValue);
      } catch (ExcelException e) {
        ReadResult.FailRow failRow =
            e.getFailRow().fillCellInfo(sheetName, rowIndex, colIndex, row, colName, value);
        if (readOption.isExitWhenRowFail()) {
          throw new ExcelException(failRow.getErrorMsg(), failRow, e);
        } else {
          result.getFailData().add(failRow);
          return; // 跳过行
        }
      }
    }

    // Reached only when the constraints and every cell passed.
    result.getSuccessData().put(rowIndex, target);
  }

  /**
   * Handles a non-blank value in three steps. A datasource label is turned back into its code. The
   * result is converted to the field type, by the field's converter or by ConvertUtil, and a null
   * result is a type error. A blank value becomes null for non-String fields and stays as is for
   * String fields. After that come the required, datasource and uniqueness checks. Example: an
   * Integer field with item ("1", "Yes") turns "Yes" into code "1" and then into 1, and that 1 is
   * checked against the datasource and the unique set.
   */
  private Object handleCell(
      FieldMeta fieldMeta,
      String colName,
      Object value,
      Map<String, List<DatasourceItem>> datasourceMap,
      Map<String, Set<Object>> uniqueMap) {
    Object rawValue = value;
    // 非空值转换类型，空值在非字符串类型时转null
    if (!StrUtil.isBlankIfStr(value)) {
      // 反转
      if (fieldMeta.needConvertDsVal()) {
        Object finalValue = value;
        DatasourceItem datasourceItem =
            CollUtil.findOne(
                datasourceMap.get(fieldMeta.getFieldName()),
                it -> Objects.equals(it.getLabel(), Convert.toStr(finalValue)));
        if (datasourceItem != null) {
          value = datasourceItem.getCode();
        }
      }

      if (fieldMeta.getValueConverterClass() != ValueConverter.VoidConverter.class) {
        value = fieldMeta.getValueConverter().parseCellValue(Convert.toStr(value), fieldMeta.getType(), fieldMeta);
      } else {
        value = ConvertUtil.convert(fieldMeta.getType(), value);
      }

      if (value == null) {
        throw new ExcelException(
            ReadResult.FailRow.of(
                "type", String.format("%s 的类型与值 %s 不匹配", colName, Convert.toStr(rawValue))));
      }

    } else if (!String.class.isAssignableFrom(fieldMeta.getType())) {
      value = null;
    }

    // 必填校验
    if (fieldMeta.isRequire() && StrUtil.isBlankIfStr(value)) {
      throw new ExcelException(
          ReadResult.FailRow.of("require", String.format("%s 没有值", colName)));
    }

    // 数据源校验
    if (fieldMeta.isHasDatasource() && !StrUtil.isBlankIfStr(value)) {
      List<DatasourceItem> datasourceItems = datasourceMap.get(fieldMeta.getFieldName());
      if (!this.validateValueInDatasource(fieldMeta, datasourceItems, Convert.toStr(value))) {
        throw new ExcelException(
            ReadResult.FailRow.of("datasource", String.format("%s 的值不在数据源中", colName)));
      }
    }

    // 唯一性校验（空值不算重复）
    if (fieldMeta.isUnique() && !StrUtil.isBlankIfStr(value)) {
      Set<Object> values = uniqueMap.get(fieldMeta.getFieldName());
      if (values.contains(value)) {
        throw new ExcelException(
            ReadResult.FailRow.of(
                "col_unique",
                String.format("%s 列的值 %s 不唯一，请检查", colName, Convert.toStr(rawValue))));
      } else {
        uniqueMap.get(fieldMeta.getFieldName()).add(value);
      }
    }

    return value;
  }

  /**
   * Only unique fields get a set, which matches the only case where handleCell looks one up.
   */
  private Map<String, Set<Object>> buildUniqueMap(BeanMeta beanMeta) {
    return beanMeta.getFieldMetas().stream()
        .filter(FieldMeta::isUnique)
        .collect(Collectors.toMap(FieldMeta::getFieldName, (it) -> new HashSet<>()));
  }

  /**
   * Tolerates missing columns unless a missing one is required or every field is missing. Example:
   * of three optional fields, two missing passes and all three missing fails.
   */
  public void validateHeader(BeanMeta beanMeta) {
    Map<String, List<Integer>> headerMap = this.readHeader(this.getHeaderRowIndex(beanMeta));
    List<FieldMeta> lackFieldMetas = new ArrayList<>();
    // 列名校验
    for (FieldMeta fieldMeta : beanMeta.getFieldMetas()) {
      if (!headerMap.containsKey(fieldMeta.getRealColName())) {
        lackFieldMetas.add(fieldMeta);
      }
    }

    if (CollUtil.isNotEmpty(lackFieldMetas)) {
      this.handleHeaderError(lackFieldMetas, beanMeta);
    }
  }

  private void handleHeaderError(List<FieldMeta> lackFieldMetas, BeanMeta beanMeta) {
    boolean haveRequire = CollUtil.contains(lackFieldMetas, FieldMeta::isRequire);
    Assert.isTrue(!haveRequire, "文件模版有误，请检查", ExcelException.class);
    Assert.isTrue(
        lackFieldMetas.size() < beanMeta.getFieldMetas().size(), "文件模版有误，请检查", ExcelException.class);
  }

  /**
   * Row layout written by writeSheet: an optional note row, an optional group-title row, then the
   * column-name row. Example: with notes and group titles, data starts at row 3 and the header is
   * row 2; with neither, data starts at row 1.
   */
  private int getDataRowIndex(BeanMeta beanMeta) {
    return 1 + (beanMeta.haveNote() ? 1 : 0) + (beanMeta.haveGroupTitle() ? 1 : 0);
  }

  private int getHeaderRowIndex(BeanMeta beanMeta) {
    return this.getDataRowIndex(beanMeta) - 1;
  }

  /**
   * Checks only item codes, so a code must equal the string form of the converted cell value to
   * match.
   */
  protected boolean validateValueInDatasource(
      FieldMeta fieldMeta, List<DatasourceItem> datasourceItems, String value) {
    return CollUtil.contains(datasourceItems, item -> Objects.equals(item.getCode(), value));
  }

  /**
   * Each anyRequire group needs at least one non-blank value among its fields, looked up by header
   * text in the trimmed row; a column absent from the row counts as blank.
   */
  private void validate(BeanMeta beanMeta, Map<String, Object> row, Map<String, FieldMeta> fieldMetaMap) {
    for (List<String> anyRequire : beanMeta.getAnyRequire()) {
      if (CollUtil.isEmpty(anyRequire)) {
        continue;
      }
      boolean anyMatch =
          anyRequire.stream()
              .anyMatch(
                  (fieldName) -> {
                    Object value = row.get(fieldMetaMap.get(fieldName).getRealColName());
                    return !StrUtil.isBlankIfStr(value);
                  });
      if (!anyMatch) {
        throw new ExcelException(
            ReadResult.FailRow.of(
                "constraint",
                String.format(
                    "（%s）列中必须有一列存在值",
                    CollUtil.join(
                        CollUtil.map(
                            anyRequire, (fieldName) -> fieldMetaMap.get(fieldName).getRealColName()),
                        "，"))));
      }
    }
  }

  public BeanMeta getBeanMeta(Class<?> clazz) {
    return this.getBeanMeta(clazz, DEFAULT);
  }

  /**
   * Builds the metadata in stages. Only fields with an ExcelCol for this group are kept,
   * constraints with a non-empty anyRequire are collected, and group titles are gathered, both
   * declared ones and ones implied by the fields. preHandle then fixes order and column ranges.
   */
  public BeanMeta getBeanMeta(Class<?> clazz, String metaGroup) {
    BeanMeta beanMeta = new BeanMeta();
    List<Field> fields =
        CollUtil.filter(ReflectUtil.getFields2(clazz), (field) -> this.getExcelCol(field, metaGroup) != null);
    List<FieldMeta> fieldMetas = CollUtil.map(fields, (field) -> this.getFieldMeta(clazz, field, metaGroup));
    beanMeta.setFieldMetas(fieldMetas);

    for (ExcelConstraint constraint : getConstraints(clazz, metaGroup)) {
      if (ArrayUtil.isNotEmpty(constraint.anyRequire())) {
        beanMeta.getAnyRequire().add(CollUtil.newArrayList(constraint.anyRequire()));
      }
    }

    beanMeta.setGroupTitles(
        getGroupTiles(clazz, metaGroup, beanMeta.getFieldMetas()));

    preHandle(beanMeta);

    return beanMeta;
  }

  /**
   * A direct ExcelCol annotation for the group is preferred; otherwise the first matching entry of
   * the ExcelCols container is used, and null means the field is not mapped in this group.
   */
  protected ExcelCol getExcelCol(Field field, String metaGroup) {
    ExcelCol excelCol = field.getAnnotation(ExcelCol.class);
    if (excelCol != null && Objects.equals(metaGroup, excelCol.metaGroup())) {
      return excelCol;
    }

    ExcelCols excelCols = field.getAnnotation(ExcelCols.class);
    if (excelCols == null) {
      return null;
    }
    for (ExcelCol col : excelCols.value()) {
      if (Objects.equals(metaGroup, col.metaGroup())) {
        return col;
      }
    }
    return null;
  }

  /**
   * Order is required. sort fixes the field order, which fill needs because it assigns column
   * indices in list order. filter runs after fill because it tests the field names fill adds to
   * each group title. validate runs last.
   */
  private static void preHandle(BeanMeta beanMeta) {
    sort(beanMeta);

    fill(beanMeta);

    filter(beanMeta);

    validate(beanMeta);
  }

  /**
   * A field spanning several cells must be a String without a datasource, because only strings are
   * split on write and joined on read.
   */
  private static void validate(BeanMeta beanMeta) {
    for (FieldMeta fieldMeta : beanMeta.getFieldMetas()) {
      if (fieldMeta.getCellNum() == 1) {
        continue;
      }
      Assert.isTrue(
          String.class.isAssignableFrom(fieldMeta.getType()) && !fieldMeta.isHasDatasource(),
          "cellNum字段只能用于字符串场景，且不能有数据源",
          ExcelException.class);
    }
  }

  private static void filter(BeanMeta beanMeta) {
    CollUtil.filter(beanMeta.getGroupTitles(), (item) -> CollUtil.isNotEmpty(item.getFieldNames()));
  }

  /**
   * Gives each field a contiguous column range in list order and creates its value converter.
   * Example: cellNum 1, 3, 1 yields [0,0], [1,3], [4,4]. Each group title then spans from its
   * fields' smallest start to their largest end and records their field names.
   */
  private static void fill(BeanMeta beanMeta) {
    List<FieldMeta> fieldMetas = beanMeta.getFieldMetas();
    int colIndex = 0;
    for (FieldMeta fieldMeta : fieldMetas) {
      fieldMeta.setValueConverter(
              ReflectUtil.newInstanceIfPossible(fieldMeta.getValueConverterClass()));
      fieldMeta.setStartIndex(colIndex);
      fieldMeta.setEndIndex(colIndex + fieldMeta.getCellNum() - 1);
      colIndex += fieldMeta.getCellNum();
    }

    Map<String, GroupTitleMeta> groupMap =
        CollUtil.toMap(beanMeta.getGroupTitles(), GroupTitleMeta::getValue);
    Map<String, List<FieldMeta>> fieldMetaGroup =
        fieldMetas.stream()
            .filter(it -> StrUtil.isNotBlank(it.getGroupTitle()))
            .collect(Collectors.groupingBy(FieldMeta::getGroupTitle));
    fieldMetaGroup.forEach(
        (group, metas) -> {
          // Every non-blank group title of a field has a GroupTitleMeta, because getGroupTiles
          // adds one for any group not declared on the class.
          GroupTitleMeta groupMeta = groupMap.get(group);
          groupMeta.setStartIndex(Objects.requireNonNull(CollUtil.min(metas, FieldMeta::getStartIndex)).getStartIndex());
          groupMeta.setEndIndex(Objects.requireNonNull(CollUtil.max(metas, FieldMeta::getEndIndex)).getEndIndex());
          groupMeta.getFieldNames().addAll(CollUtil.map(metas, FieldMeta::getFieldName));
        });
  }

  /**
   * Fields are ordered by their own sort, then by their group's sort, with ungrouped fields first
   * because they rank as Integer.MIN_VALUE. Example: a with no group, b in group G (sort 5) and c
   * in group H (sort 1) end up as a, c, b, keeping each group's columns adjacent for merged
   * titles.
   */
  private static void sort(BeanMeta beanMeta) {
    // 排序
    List<FieldMeta> fieldMetas = beanMeta.getFieldMetas();
    // 先按 sort 排序
    CollUtil.sort(fieldMetas, Comparator.comparingDouble(FieldMeta::getSort));
    // 再按 groupTitle的sort分组
    Map<String, GroupTitleMeta> groupMap =
        CollUtil.toMap(beanMeta.getGroupTitles(), GroupTitleMeta::getValue);
    CollUtil.sort(
        fieldMetas,
        Comparator.comparingInt(
            (field) -> {
              if (StrUtil.isBlank(field.getGroupTitle())) {
                return Integer.MIN_VALUE;
              }
              return groupMap.get(field.getGroupTitle()).getSort();
            }));
    CollUtil.sort(beanMeta.getGroupTitles(), Comparator.comparingInt(GroupTitleMeta::getSort));
  }

  /**
   * Starts from the titles declared for the group. Any group named on a field but not declared is
   * added with sort Integer.MAX_VALUE, black on 25% grey, so undeclared groups sort after declared
   * ones; the names set adds each such group only once.
   */
  protected static List<GroupTitleMeta> getGroupTiles(
      Class<?> clazz, String metaGroup, List<FieldMeta> fieldMetas) {
    List<GroupTitle> titles = getGroupTitles(clazz, metaGroup);
    List<GroupTitleMeta> result =
        CollUtil.map(
            titles,
            (title) ->
                new GroupTitleMeta()
                    .setValue(title.value())
                    .setSort(title.sort())
                    .setForeColor(title.foreColor())
                    .setBackColor(title.backColor()));
    Set<String> names = CollUtil.mapToSet(result, GroupTitleMeta::getValue);
    CollUtil.forEach(
        fieldMetas,
        (fieldMeta, index) -> {
          if (StrUtil.isBlank(fieldMeta.getGroupTitle())) {
            return;
          }
          if (names.contains(fieldMeta.getGroupTitle())) {
            return;
          }

          result.add(
              new GroupTitleMeta()
                  .setValue(fieldMeta.getGroupTitle())
                  .setSort(Integer.MAX_VALUE)
                  .setForeColor(IndexedColors.BLACK.index)
                  .setBackColor(IndexedColors.GREY_25_PERCENT.index));
          names.add(fieldMeta.getGroupTitle());
        });
    return result;
  }

  /**
   * Collects titles from both the container annotation and a single annotation, then keeps those
   * for the requested group.
   */
  private static List<GroupTitle> getGroupTitles(Class<?> clazz, String metaGroup) {
    List<GroupTitle> titles = new ArrayList<>();
    GroupTitles titlesAnnotation = clazz.getAnnotation(GroupTitles.class);
    if (titlesAnnotation != null && ArrayUtil.isNotEmpty(titlesAnnotation.value())) {
      titles.addAll(CollUtil.newArrayList(titlesAnnotation.value()));
    }

    GroupTitle titleAnnotation = clazz.getAnnotation(GroupTitle.class);
    if (titleAnnotation != null) {
      titles.add(titleAnnotation);
    }

    return CollUtil.filter2(titles, item -> Objects.equals(metaGroup, item.metaGroup()));
  }

  /**
   * Copies the annotation's settings into a FieldMeta; column indices and the converter instance
   * are filled in later by fill.
   */
  protected FieldMeta getFieldMeta(Class<?> clazz, Field field, String metaGroup) {
    ExcelCol excelCol = this.getExcelCol(field, metaGroup);
    if (excelCol == null) {
      return null;
    }
    return new FieldMeta()
        .setFieldName(field.getName())
        .setType(field.getType())
        .setColName(excelCol.name())
        .setSort(excelCol.sort())
        .setRequire(excelCol.require())
        .setUnique(excelCol.unique())
        .setValueConverterClass(excelCol.valueConverterClass())
        .setHasDatasource(excelCol.hasDatasource())
        .setDatasourceClass(excelCol.datasourceClass())
        .setDatasourceMode(excelCol.datasourceMode())
        .setBelongClass(clazz)
        .setNote(excelCol.note())
        .setNoteForeColor(excelCol.noteForeColor())
        .setNoteBackColor(excelCol.noteBackColor())
        .setField(field)
        .setGroupTitle(excelCol.groupTitle())
        .setCellNum(excelCol.cellNum());
  }

  public List<Map<String, Object>> toDataList(List<?> objs) {
    return this.toDataList(objs, DEFAULT);
  }

  public List<Map<String, Object>> toDataList(List<?> objs, String metaGroup) {
    return this.toDataList(objs, metaGroup, (obj, map) -> {});
  }

  /**
   * Reads each listed field reflectively into a map keyed by field name, then lets postHandler add
   * or change entries. Metadata comes from the first element's class, a null element maps to null,
   * and an empty or null list gives an empty list.
   */
  public <T> List<Map<String, Object>> toDataList(
      List<T> objs, String metaGroup, BiConsumer<T, Map<String, Object>> postHandler) {
    if (CollUtil.isEmpty(objs)) {
      return new ArrayList<>();
    }
    Class<?> clazz = objs.get(0).getClass();
    List<FieldMeta> fieldMetas = getBeanMeta(clazz, metaGroup).getFieldMetas();

    return CollUtil.map(
        objs,
        (obj) -> {
          if (obj == null) {
            return null;
          }
          Map<String, Object> map =
              CollUtil.toMap(
                  fieldMetas,
                  FieldMeta::getFieldName,
                  (fieldMeta -> ReflectUtil.getFieldValue(obj, fieldMeta.getFieldName())));
          postHandler.accept(obj, map);
          return map;
        });
  }

  /**
   * Null values are skipped; any other value whose class is not assignable to the configured field
   * type throws with the whole object as JSON in the message.
   */
  private void checkFieldType(List<FieldMeta> fieldMetas, List<Map<String, Object>> objs) {
    for (Map<String, Object> obj : objs) {
      for (FieldMeta fieldMeta : fieldMetas) {
        Object value = obj.get(fieldMeta.getFieldName());
        if (value == null) {
          continue;
        }
        Assert.isTrue(
            ClassUtil.isAssignable(fieldMeta.getType(), value.getClass()),
            String.format(
                "对象的字段（%s）与配置的类型（%s）不一致，对象：%s",
                fieldMeta.getFieldName(),
                fieldMeta.getType().getCanonicalName(),
                JSONUtil.toJsonStr(obj)),
            ExcelException.class);
      }
    }
  }

  /**
   * Gathers constraints from the container and the single annotation, keeping those whose
   * metaGroup equals the requested one.
   */
  static <T> List<ExcelConstraint> getConstraints(Class<T> clazz, String metaGroup) {
    List<ExcelConstraint> result = new ArrayList<>();
    ExcelConstraints excelConstraints = clazz.getAnnotation(ExcelConstraints.class);
    if (excelConstraints != null && ArrayUtil.isNotEmpty(excelConstraints.value())) {
      result.addAll(Arrays.asList(excelConstraints.value()));
    }

    ExcelConstraint excelConstraint = clazz.getAnnotation(ExcelConstraint.class);
    if (excelConstraint != null) {
      result.add(excelConstraint);
    }

    return CollUtil.filter2(result, (item) -> Objects.equals(metaGroup, item.metaGroup()));
  }

  /**
   * Builds the datasource items for each datasource field, keyed by field name. A field with an
   * explicit datasource class uses a Spring bean of that class, with lookup exceptions ignored, or
   * a new reflective instance when none is found. Fields without a class are passed to the
   * subclass through getDatasources. The subclass result is merged last, so its entries replace
   * any with the same key.
   */
  Map<String, List<DatasourceItem>> _getDatasources(List<FieldMeta> fieldMetas) {
    Map<String, List<DatasourceItem>> result = new HashMap<>();
    // 数据源列
    List<FieldMeta> list = CollUtil.filter2(fieldMetas, FieldMeta::isHasDatasource);
    if (CollUtil.isEmpty(list)) {
      return new HashMap<>();
    }

    CollUtil.filter2(
            list, (item) -> item.getDatasourceClass() != ExcelDatasource.VoidDatasource.class)
        .forEach(
            (fieldMeta) -> {
              ExcelDatasource datasource =
                  TryUtil.ignoreException(
                      () -> SpringUtil.getBean(fieldMeta.getDatasourceClass()));
              if (datasource == null) {
                datasource = ReflectUtil.newInstanceIfPossible(fieldMeta.getDatasourceClass());
              }
              result.put(fieldMeta.getFieldName(), datasource.get(fieldMeta));
            });

    Map<String, List<DatasourceItem>> datasourceMap =
        this.getDatasources(
            CollUtil.filter2(
                list,
                item -> item.getDatasourceClass() == ExcelDatasource.VoidDatasource.class));
    result.putAll(datasourceMap);
    return result;
  }

  // 由子类提供未指定数据源类的列的数据源
  protected abstract Map<String, List<DatasourceItem>> getDatasources(
      List<FieldMeta> fieldMetas);

  /**
   * Writes one row per map, starting at the writer's current row, and leaves the writer just below
   * the last row. Date values are written as converted strings, and every cell uses the default
   * cell style.
   */
  private void write(List<FieldMeta> fieldMetas, List<Map<String, Object>> objs) {
    if (CollUtil.isEmpty(objs)) {
      return;
    }
    int currentRow = this.writer.getCurrentRow();

    for (Map<String, Object> obj : objs) {
      for (FieldMeta fieldMeta : fieldMetas) {
        Object cellValue = obj.get(fieldMeta.getFieldName());
        if (cellValue instanceof Date) {
          cellValue = ConvertUtil.convert(String.class, cellValue);
        }
        this.write(fieldMeta, currentRow, cellValue, this.getStyleSet().getCellStyle());
      }
      currentRow++;
    }

    this.writer.setCurrentRow(currentRow);
  }

  /**
   * A group-title header takes two rows, a plain one a single row, which getDataRowIndex accounts
   * for.
   */
  private void writeHeader(BeanMeta beanMeta) {
    if (beanMeta.haveGroupTitle()) {
      this.writeComplexHeader(beanMeta);
    } else {
      this.writeSimpleHeader(beanMeta);
    }
  }

  // 复杂表头
  private void writeComplexHeader(BeanMeta beanMeta) {
    int currentRow = this.writer.getCurrentRow();

    // 先写顶部组标题
    for (GroupTitleMeta groupTitle : beanMeta.getGroupTitles()) {
      CellStyle cellStyle = this.createDefaultHeadStyle();
      cellStyle.setFillForegroundColor(groupTitle.getBackColor());
      cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
      cellStyle.setFont(createFont(groupTitle.getForeColor()));

      this.merge(
          currentRow,
          currentRow,
          groupTitle.getStartIndex(),
          groupTitle.getEndIndex(),
          groupTitle.getValue(),
          cellStyle);
    }
    currentRow++;

    for (FieldMeta fieldMeta : beanMeta.getFieldMetas()) {
      this.merge(
          StrUtil.isBlank(fieldMeta.getGroupTitle()) ? currentRow - 1 : currentRow,
          currentRow,
          fieldMeta.getStartIndex(),
          fieldMeta.getEndIndex(),
          fieldMeta.getRealColName(),
          this.getStyleSet().getHeadCellStyle());
    }
    currentRow++;

    this.writer.setCurrentRow(currentRow);
  }

  // 简单表头
  private void writeSimpleHeader(BeanMeta beanMeta) {
    int currentRow = this.writer.getCurrentRow();
    Map<Integer, String> colNameMap = new HashMap<>();
    for (FieldMeta fieldMeta : beanMeta.getFieldMetas()) {
      this.write(fieldMeta, currentRow, fieldMeta.getRealColName(), this.getStyleSet().getHeadCellStyle());
      CollUtil.range(
          fieldMeta.getStartIndex(), fieldMeta.getEndIndex(), index -> colNameMap.put(index, fieldMeta.getRealColName()));
    }
    // 调整列宽
    colNameMap.forEach((colIndex, colName) -> {
      int width = colName.getBytes().length;
      width = Math.min(width, 255);
      this.writer.setColumnWidth(colIndex, width);
    });
    // 调整行高
    this.setRowHeight2(currentRow, 2.0);

    this.writer.setCurrentRow(currentRow + 1);
  }

  /**
   * Per-sheet write state kept in sheetInfoMap: whether the sheet still needs its one-time parts,
   * and the row where the next write starts.
   */
  @Data
  static class SheetInfo {
    boolean firstWrite = true;

    int rowNum = 0;
  }
}
