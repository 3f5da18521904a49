/*
 * Round-trips beans through BeanExcel, whose column layout comes from @ExcelCol and @GroupTitle.
 * Writing adds a notes row and a group-title row when any column has one, then a header row and
 * the data, plus a sheet listing each datasource. Reading converts cells back through the same
 * converters and datasources and applies the required, unique, type, datasource and anyRequire
 * rules. It collects good rows and located failures in a ReadResult keyed by zero-based sheet row.
 * Raw POI and hutool readers check the written cells independently.
 */
package live.sidian.corelib.excel;

import cn.hutool.poi.excel.ExcelReader;
import cn.hutool.poi.excel.ExcelUtil;
import java.io.*;
import java.nio.file.Path;
import java.util.*;
import live.sidian.corelib.basic.DateUtil;
import live.sidian.corelib.excel.bean.*;
import live.sidian.corelib.excel.bean.annotation.*;
import live.sidian.corelib.excel.bean.meta.*;
import live.sidian.corelib.excel.exception.ExcelException;
import lombok.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.apache.poi.ss.usermodel.*;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import static org.junit.jupiter.api.Assertions.*;

class BeanExcelTest {
    @TempDir
    Path dir;

    @Data @NoArgsConstructor @AllArgsConstructor
    @GroupTitle(value = "基本", sort = 1)
    public static class Person {
        /**
         * Placed first in the layout; require prefixes its header with *.
         */
        @ExcelCol(name = "姓名", require = true, note = "必填")
        String name;
        @ExcelCol(name = "年龄", sort = 1, groupTitle = "基本")
        int age;
        @ExcelCol(name = "生日", sort = 2, groupTitle = "基本", valueConverterClass = ValueConverter.DateConverter.class)
        Date birth;
        @ExcelCol(name = "会员", sort = 3, valueConverterClass = ValueConverter.BooleanToLabelConvert.class)
        Boolean vip;
        @ExcelCol(name = "状态", sort = 4, hasDatasource = true, datasourceMode = 3,
                datasourceClass = ExcelDatasource.WhetherDatasource.class)
        Integer status;
        @ExcelCol(name = "简介", sort = 5, cellNum = 2)
        String intro;
    }

    @Data
    @ExcelConstraint(anyRequire = {"num", "day"})
    public static class Item {
        @ExcelCol(name = "编码", require = true, unique = true)
        String code;
        @ExcelCol(name = "数量", sort = 1)
        Integer num;
        @ExcelCol(name = "启用", sort = 2, hasDatasource = true, datasourceClass = ExcelDatasource.WhetherDatasource.class)
        Integer on;
        @ExcelCol(name = "日期", sort = 3, valueConverterClass = ValueConverter.DateConverter.class)
        Date day;
    }

    @Data
    public static class Staff {
        @ExcelCol(name = "工号", require = true)
        String no;
        @ExcelCol(name = "邮箱", sort = 1, unique = true)
        String mail;
    }

    File file(String name) {
        return dir.resolve(name).toFile();
    }

    // beans written and read back, appended after a datasource sheet, with a primitive field
    @Test
    void writeAndReadBeans() throws Exception {
        Date d = DateUtil.parse("2024-01-02");
        // The intro is longer than the 32767 characters one Excel cell can hold, yet reading it
        // back must return the whole text.
        Person p1 = new Person("张三", 30, d, true, 1, "x".repeat(40000));
        Person p2 = new Person("李四", 0, null, false, 0, "短");
        Person p3 = new Person("王五", 5, d, null, null, "");
        BeanMeta meta = BeanExcel.getMeta(Person.class);
        // Ungrouped columns come first by sort (姓名, 会员 3, 状态 4, 简介 5), and the 基本 group (年龄 1, 生日
        // 2) follows them.
        assertEquals(List.of("*姓名", "会员", "状态", "简介", "年龄", "生日"),
                meta.getFieldMetas().stream().map(FieldMeta::getRealColName).toList());
        FieldMeta intro = meta.getFieldMetas().get(3);
        // 简介 spans cellNum 2 columns, 3 and 4, which pushes 年龄 to column 5 and 生日 to column 6.
        assertEquals(List.of(3, 4), List.of(intro.getStartIndex(), intro.getEndIndex()));
        assertTrue(meta.haveNote() && meta.haveGroupTitle());
        assertEquals(30, BeanExcel.getDataList(List.of(p1)).get(0).get("age"));
        try (BeanExcel excel = new BeanExcel(new FileOutputStream(file("p.xlsx")))) {
            excel.writeSheet("人员", Person.class, List.of(p1, p2));
            // A second write to the same sheet name appends p3 after the existing rows instead of
            // replacing them.
            excel.writeSheet("人员", Person.class, List.of(p3));
        }
        ExcelReader raw = ExcelUtil.getReader(file("p.xlsx"), "人员");
        // Row 0 holds the notes, row 1 the group titles and row 2 the headers, with 简介 repeated
        // across its two cells; data starts at row 3.
        assertEquals(List.of("必填"), raw.readRow(0).subList(0, 1));
        assertEquals("基本", raw.readCellValue(5, 1));
        assertEquals(List.of("*姓名", "会员", "状态", "简介", "简介", "年龄", "生日"), raw.readRow(2));
        // In p2's row, false becomes 否 through the label converter and status 0 becomes 否 through
        // the datasource; the short intro fills both cells and age 0 reads back as a Long.
        assertEquals(Arrays.asList("李四", "否", "否", "短", "短", 0L), raw.readRow(4).subList(0, 6));
        // readCellValue takes the column, then the row; the date is written as yyyy-MM-dd.
        assertEquals("2024-01-02", raw.readCellValue(6, 3));
        DataValidation dv = raw.getSheet().getDataValidations().get(0);
        assertArrayEquals(new String[]{"是", "否"}, dv.getValidationConstraint().getExplicitListValues());
        assertEquals(2, dv.getRegions().getCellRangeAddress(0).getFirstColumn());
        ExcelReader ds = ExcelUtil.getReader(file("p.xlsx"), "人员-状态");
        assertEquals(List.of(List.of("名称", "编码"), List.of("是", "1"), List.of("否", "0")), ds.read());
        raw.close();
        ds.close();
        try (BeanExcel excel = new BeanExcel(new FileInputStream(file("p.xlsx")))) {
            assertEquals(List.of(p1, p2, p3), excel.readSheet("人员", Person.class));
        }
    }

    // each rule gives a located FailRow; bizFail moves a row; validateHeader
    @Test
    void readWithValidation() throws Exception {
        BeanMeta meta = BeanExcel.getMeta(Item.class);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String[] r : new String[][]{{"A", "1", "是", "2024-01-02"}, {"", "2", "", ""}, {"B", "abc", "", ""},
                {"C", "3", "7", ""}, {"A", "4", "", ""}, {"D", "", "", "abc"}, {"F", "", "", ""}, {"E", "5", "否", ""}}) {
            rows.add(Map.of("code", r[0], "num", r[1], "on", r[2], "day", r[3]));
        }
        try (BeanExcel excel = new BeanExcel(new FileOutputStream(file("i.xlsx")))) {
            // Type checks and conversion are off, so the raw strings, invalid ones included, land
            // in the file as written.
            excel.writeSheet("物品", meta, rows, new WriteOption().setCheckFieldType(false).setConvertValue(false));
        }
        try (BeanExcel excel = new BeanExcel(new FileInputStream(file("i.xlsx")))) {
            // Reading continues past failures so that every rule is reported; only A at row 1 and
            // E at row 8 pass.
            ReadResult r = excel.readSheet("物品", meta, new ReadOption().setExitWhenRowFail(false));
            assertEquals(List.of(1, 8), new ArrayList<>(r.getSuccessData().keySet()));
            Map<String, Object> ok = r.getSuccessData().get(1);
            // Read values are converted: 1 becomes a number, 是 becomes its code 1 through the
            // datasource, and the date text becomes a Date.
            assertEquals(List.of("A", 1, 1, DateUtil.parse("2024-01-02")), List.of(ok.get("code"), ok.get("num"), ok.get("on"), ok.get("day")));
            // _raw keeps the row's original text keyed by header, with the * included.
            assertEquals("A", ((Map<?, ?>) ok.get("_raw")).get("*编码"));
            r.bizFail(8, "已存在");
            // Expected failures in row order are a blank code, abc as a number, 7 not in the
            // datasource, A repeated from row 1, abc as a date, F with neither 数量 nor 日期, and then
            // the row moved by bizFail; messages count rows and columns from 1.
            assertEquals(List.of(
                    "物品 第3行第1列（*编码）：*编码 没有值",
                    "物品 第4行第2列（数量）：数量 的类型与值 abc 不匹配",
                    "物品 第5行第3列（启用）：启用 的值不在数据源中",
                    "物品 第6行第1列（*编码）：*编码 列的值 A 不唯一，请检查",
                    "物品 第7行第4列（日期）：不正确的日期格式",
                    "物品 第8行：（数量，日期）列中必须有一列存在值",
                    "物品 第9行：已存在"), r.getFailData().stream().map(ReadResult.FailRow::getErrorMsg).toList());
            ReadResult.FailRow f = r.getFailData().get(1);
            // The FailRow stores zero-based indices, 3 and 1, while its message says 第4行第2列.
            assertEquals(List.of("type", 3, 1, "abc"), List.of(f.getType(), f.getRowIndex(), f.getColIndex(), f.getValue()));
            assertNull(r.getFailData().get(6).getColIndex());
            assertEquals("E", r.getFailData().get(6).getRawRow().get("*编码"));
        }
        try (BeanExcel excel = new BeanExcel(new FileInputStream(file("i.xlsx")))) {
            // With default options, reading stops at the first failing row and throws it as an
            // ExcelException.
            ExcelException e = assertThrows(ExcelException.class, () -> excel.readSheet("物品", Item.class));
            assertEquals("物品 第3行第1列（*编码）：*编码 没有值", e.getMessage());
            assertEquals("require", e.getFailRow().getType());
        }
        try (BeanExcel excel = new BeanExcel(new FileInputStream(file("i.xlsx")))) {
            excel.setSheet("物品");
            // The file has Item's headers, so checking them against Person's layout fails.
            ExcelException e = assertThrows(ExcelException.class, () -> excel.validateHeader(BeanExcel.getMeta(Person.class)));
            assertEquals("文件模版有误，请检查", e.getMessage());
        }
    }

    // a cell never typed has no cell: a required one still fails, blank unique ones are no duplicates
    @Test
    void untypedCells() throws Exception {
        // Rows 1 and 2 have no mail cell at all, and row 3 has no 工号 cell.
        String[][] cells = {{"*工号", "邮箱"}, {"1"}, {"2"}, {null, "c@x"}};
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file("s.xlsx"))) {
            Sheet sheet = wb.createSheet("员工");
            for (int i = 0; i < cells.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < cells[i].length; j++) {
                    if (cells[i][j] != null) {
                        row.createCell(j).setCellValue(cells[i][j]);
                    }
                }
            }
            wb.write(out);
        }
        try (BeanExcel excel = new BeanExcel(new FileInputStream(file("s.xlsx")))) {
            ReadResult r = excel.readSheet("员工", BeanExcel.getMeta(Staff.class), new ReadOption().setExitWhenRowFail(false));
            assertEquals(List.of(1, 2), new ArrayList<>(r.getSuccessData().keySet()));
            assertEquals(List.of("员工 第4行第1列（*工号）：*工号 没有值"),
                    r.getFailData().stream().map(ReadResult.FailRow::getErrorMsg).toList());
        }
    }

    // a Long timestamp is written as date and time, and reads back to itself
    @Test
    void longToDateTimeStr() {
        ValueConverter c = new ValueConverter.LongToDateTimeStrConverter();
        // The value is passed both as cell text and as the Long; parsing the formatted text must
        // give back the same number.
        Object text = c.formatCellValue("1704159000000", 1704159000000L, Long.class, null);
        assertEquals(1704159000000L, c.parseCellValue((String) text, Long.class, null));
    }
}
