/*
 * Writes lists of maps as rows of an xlsx workbook. setSheet with columns writes a header row of
 * titles and records each key's column index. write then places each map's values under those
 * columns, starting at the writer's current row. The workbook reaches the stream when close runs.
 */
package live.sidian.corelib.excel;

import cn.hutool.poi.excel.ExcelUtil;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.sidian.corelib.basic.Assert;
import live.sidian.corelib.basic.CollUtil;
import live.sidian.corelib.basic.Pair;

public class RowExcel extends AbstractExcel {
    Map<String, Integer> columnMap;// 缓存性质，简化数据填充

    private RowExcel() {
    }

    public RowExcel(OutputStream outputStream) {
        this(outputStream, false);
    }

    public RowExcel(OutputStream outputStream, boolean bigWrite) {
        // Chooses between Hutool's big (streaming) writer and an ordinary writer for the xlsx
        // format.
        this.writer = bigWrite ? ExcelUtil.getBigWriter() : ExcelUtil.getWriter(true);// 谨慎混用
        this.outputStream = outputStream;
    }

    public void setSheet(String sheetName, List<Pair<String, String>> columns) {
        setSheet(sheetName);// 预设置表名

        // Pair's right side is the header text, and its left side is the map key used by write.
        writer.writeHeadRow(CollUtil.map(columns, Pair::getRight));// 写入标题

        // 缓存性质，简化数据填充
        columnMap = new HashMap<>();
        // [("name","Name"),("age","Age")] gives name→0 and age→1; a repeated key keeps its last
        // index.
        for (int i = 0; i < columns.size(); i++) {
            columnMap.put(columns.get(i).getLeft(), i);
        }
    }

    public void write(List<Map<String, ?>> rows) {
        // write depends on the column map, so setSheet with columns must be called first.
        Assert.notNull(columnMap, "写前必须设置标题", IllegalStateException.class);
        // The header row already advanced the current row, so data starts just below it; a key
        // missing from a map writes null.
        int currentRow = writer.getCurrentRow();// 从当前行开始
        for (Map<String, ?> row : rows) {
            for (Map.Entry<String, Integer> entry : columnMap.entrySet()) {
                Object val = row.get(entry.getKey());
                this.writer.writeCellValue(entry.getValue(), currentRow, val);
            }
            currentRow++;
        }
        // Storing the advanced row lets the next write call continue where this one stopped.
        writer.setCurrentRow(currentRow);
    }
}
