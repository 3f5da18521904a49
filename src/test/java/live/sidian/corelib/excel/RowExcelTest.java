/*
 * Checks that RowExcel writes maps as rows under a header built from key and title pairs, across
 * two write calls, and reads the sheet back with Hutool to compare titles, values and blanks.
 */
package live.sidian.corelib.excel;

import cn.hutool.poi.excel.ExcelReader;
import cn.hutool.poi.excel.ExcelUtil;
import java.io.*;
import java.util.*;
import live.sidian.corelib.basic.Pair;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

class RowExcelTest {

    // keyed rows below a header, appended over two calls; writing needs the header first
    @Test
    void writeKeyedRows() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (RowExcel excel = new RowExcel(out)) {
            assertThrows(IllegalStateException.class, () -> excel.write(List.of(Map.of("name", "甲"))));
            excel.setSheet("行", List.of(Pair.of("name", "姓名"), Pair.of("age", "年龄")));
            excel.write(List.of(Map.of("name", "甲", "age", 1)));
            // The second call appends below the first row. Its map has no name key, so that cell
            // reads back as an empty string, and age 2 reads back as the Long 2.
            excel.write(List.of(Map.of("age", 2)));
        }
        ExcelReader reader = ExcelUtil.getReader(new ByteArrayInputStream(out.toByteArray()), "行");
        assertEquals(List.of(List.of("姓名", "年龄"), List.of("甲", 1L), List.of("", 2L)), reader.read());
        reader.close();
    }
}
