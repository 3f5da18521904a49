/*
 * MyBatis-Plus entity for the meta_info table: one row per code, holding a text value and an
 * enable flag.
 */
package live.sidian.corelib.basic.meta;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 元数据表实体，表结构见 resources/sql/meta_info.sql
 */
@Data
@TableName("meta_info")
public class MetaInfoDo {
    /**
     * The id is filled by the database's auto-increment on insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    /**
     * 唯一编码
     */
    private String code;
    /**
     * 存储的值（文本）
     */
    private String realValue;
    /**
     * 是否启用，为false时视为已删除；用包装类型，update时null字段不写入
     */
    private Boolean enable;
}
