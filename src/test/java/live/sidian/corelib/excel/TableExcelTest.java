/*
 * Writes cells into a temporary xlsx with TableExcel by row, by column, at an offset and into one
 * cell. It then reopens the file and checks whole-sheet, row, column and header-keyed reads, plus
 * the index maps built from the first row and the first column.
 */
package live.sidian.corelib.excel;

import java.io.*;
import java.nio.file.Path;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.*;

class TableExcelTest {
    @TempDir
    Path dir;

    // grid, row, column written and read back; a blank middle row reads as empty
    @Test
    void writeAndReadGrid() throws Exception {
        File f = dir.resolve("t.xlsx").toFile();
        try (TableExcel excel = new TableExcel(new FileOutputStream(f))) {
            excel.writeRow(0, List.of("名称", "数量"));
            excel.writeRow(1, List.of("苹果", 3));
            excel.writeCol(2, List.of("备注", "红"));
            // Together these put 梨 at the start of row 3 and 5 beside it, so row 2 stays blank.
            excel.writeRow(0, 3, List.of("梨")).write(1, 3, 5);
        }
        try (TableExcel excel = new TableExcel(new FileInputStream(f))) {
            assertEquals(List.of(List.of("名称", "数量", "备注"), List.of("苹果", 3L, "红"), List.of(), List.of("梨", 5L)),
                    excel.readAll());
            // One entry per row: the blank row 2 and the short row 3 give null.
            assertEquals(Arrays.asList("备注", "红", null, null), excel.readCol(2));
            assertEquals(List.of(3L), excel.readRow(1, 1, 1));
            assertEquals(Map.of("名称", "苹果", "数量", 3L, "备注", "红"), excel.readRowWithHeader(0, 1, 0));
            // The blank row 2 gives an empty map.
            assertEquals(Map.of(), excel.readRowWithHeader(0, 2, 0));
            assertEquals(Map.of("名称", 0, "数量", 1, "备注", 2), excel.getFistRowIndexMap());
            // The first-column map skips the blank row 2, so its values are rows 0, 1 and 3.
            assertEquals(Map.of("名称", 0, "苹果", 1, "梨", 3), excel.getFistColIndexMap());
        }
    }
}
