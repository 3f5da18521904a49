/*
 * Holds one group title for the Excel header: its text, the field names it spans, a sort value,
 * and POI indexed colours, which default to black text on 25% grey.
 */
package live.sidian.corelib.excel.bean.meta;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * excl头部分组标题
 *
 */
@Data
@Accessors(chain = true)
public class GroupTitleMeta {
    /**
     * 标题名称
     */
    String value;
    /**
     * 包含的字段
     */
    List<String> fieldNames = new ArrayList<>();
    /**
     * 排序
     */
    int sort = 0;
    /**
     * 前景色
     */
    short foreColor = IndexedColors.BLACK.getIndex();
    /**
     * 背景色
     */
    short backColor = IndexedColors.GREY_25_PERCENT.getIndex();

    int startIndex;
    int endIndex;
}
