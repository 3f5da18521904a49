/*
 * Writes a two-sheet workbook with TableExcel and reopens it with POI to check merges, dropdowns,
 * borders and row height, then checks the download headers that setFileName puts on a response.
 * Positions are given as row, column, width in columns and height in rows, all zero-based.
 */
package live.sidian.corelib.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;
import org.apache.poi.ss.usermodel.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletResponse;
import static org.junit.jupiter.api.Assertions.*;

class AbstractExcelTest {
    @TempDir
    Path dir;

    // sheets, merge, dropdowns (short and through the hidden sheet), borders, row height, file name
    @Test
    void sheetOperations() throws Exception {
        File f = dir.resolve("a.xlsx").toFile();
        // A hundred options, which the second createDropDownList writes to a hidden sheet and
        // references by formula.
        String[] many = IntStream.range(0, 100).mapToObj(i -> "选项" + i).toArray(String[]::new);
        // Closing the TableExcel must write the workbook to the file before it is reopened below.
        try (TableExcel excel = new TableExcel(new FileOutputStream(f))) {
            excel.setSheet("甲");
            excel.merge(0, 0, 3L, 2L, "标题");
            excel.createDropDownList(new String[]{"a", "b"}, 2, 0, 1L, 10L);
            excel.createDropDownList("长", many, 2, 1, 1L, 10L);
            // Borders the 2x2 block C3:D4; the check below reads D4.
            excel.setBorder(2, 2, 2L, 2L, BorderStyle.THIN, IndexedColors.RED.index);
            // Called without a style, it resets C3 alone to no border.
            excel.setBorder(2, 2, 1L, 1L); // 清除边框
            excel.setRowHeight2(3, 2.0);
            excel.setSheet("乙");
            excel.write(0, 0, "x");
        }
        try (Workbook wb = WorkbookFactory.create(f)) {
            // The hidden option sheet appears second, before 乙.
            assertEquals(List.of("甲", "hiddenSheet0", "乙"), List.of(wb.getSheetName(0), wb.getSheetName(1), wb.getSheetName(2)));
            assertTrue(wb.isSheetHidden(1));
            assertEquals("选项99", wb.getSheetAt(1).getRow(99).getCell(0).getStringCellValue());
            Sheet s = wb.getSheet("甲");
            assertEquals("A1:C2", s.getMergedRegion(0).formatAsString());
            assertEquals("标题", s.getRow(0).getCell(0).getStringCellValue());
            List<? extends DataValidation> dvs = s.getDataValidations();
            assertArrayEquals(new String[]{"a", "b"}, dvs.get(0).getValidationConstraint().getExplicitListValues());
            assertEquals("A3:A12", dvs.get(0).getRegions().getCellRangeAddress(0).formatAsString());
            // The second validation reads its options from column A of the hidden sheet down to
            // row 65535.
            assertEquals("hiddenSheet0!$A$1:$A$65535", dvs.get(1).getValidationConstraint().getFormula1());
            assertEquals("B3:B12", dvs.get(1).getRegions().getCellRangeAddress(0).formatAsString());
            CellStyle st = s.getRow(3).getCell(3).getCellStyle();
            assertEquals(BorderStyle.THIN, st.getBorderLeft());
            assertEquals(IndexedColors.RED.index, st.getTopBorderColor());
            CellStyle cleared = s.getRow(2).getCell(2).getCellStyle();
            assertEquals(List.of(BorderStyle.NONE, BorderStyle.NONE), List.of(cleared.getBorderTop(), cleared.getBorderLeft()));
            // A factor of 2.0 doubles the sheet's default row height, compared in whole points.
            assertEquals((int) (2 * s.getDefaultRowHeightInPoints()), (int) s.getRow(3).getHeightInPoints());
            assertEquals("x", wb.getSheet("乙").getRow(0).getCell(0).getStringCellValue());
        }
        MockHttpServletResponse resp = new MockHttpServletResponse();
        AbstractExcel.setFileName(resp, "报表");
        // The name is UTF-8 percent-encoded and .xlsx is appended.
        assertEquals("attachment;filename=%E6%8A%A5%E8%A1%A8.xlsx", resp.getHeader("Content-Disposition"));
        assertTrue(resp.getContentType().startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
    }
}
