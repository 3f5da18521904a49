/*
 * Lombok builds getters and chained setters for one flag, failing the whole read on a bad row,
 * which is on by default.
 */
package live.sidian.corelib.excel.bean;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ReadOption {

    /**
     * 遇到某一行失败时，整个读取任务宣告失败
     */
    boolean exitWhenRowFail = true;

}
