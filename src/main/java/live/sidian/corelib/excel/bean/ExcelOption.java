/*
 * Lombok builds getters and chained setters for one flag, cell trimming, which is on by default.
 */
package live.sidian.corelib.excel.bean;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ExcelOption {

    /**
     * 将单元格字段值去掉首尾空格
     */
    boolean trimCellValue = true;

}
