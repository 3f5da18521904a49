/*
 * Excel metadata for a bean: per-field column metadata, groups of fields where at least one must
 * have a value, and group titles.
 */
package live.sidian.corelib.excel.bean.meta;

import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Bean的excel元数据
 */
@Data
public class BeanMeta {
    /**
     * 字段元数据
     */
    List<FieldMeta> fieldMetas = new ArrayList<>();
    /**
     * 每组字段中至少一个有值（字段名）
     */
    List<List<String>> anyRequire = new ArrayList<>();
    /**
     * 分组标题
     */
    List<GroupTitleMeta> groupTitles = new ArrayList<>();

    /**
     * 是否有备注
     */
    public boolean haveNote() {
        // True when any field has a non-blank note; blank notes count as none.
        return fieldMetas.stream().anyMatch(it -> StrUtil.isNotBlank(it.getNote()));
    }

    /**
     * 是否有分组标题
     */
    public boolean haveGroupTitle() {
        return !groupTitles.isEmpty();
    }
}
