package live.sidian.corelib.excel.bean;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Chained accessors let setters return this, so options can be built in one expression.
 */
@Data
@Accessors(chain = true)
public class WriteOption {

    /**
     * 字段导出前，是否根据注解{@code type} 或字段类型{@code field.getType()} 校验字段类型
     */
    boolean checkFieldType = true;

    /**
     * 是否转换字段值。即，是否用转化器{@code converter}转化后导出字段值
     */
    boolean convertValue = true;

}
