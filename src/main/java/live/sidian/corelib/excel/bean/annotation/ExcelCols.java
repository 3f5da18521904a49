package live.sidian.corelib.excel.bean.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 多个Excel列元数据信息
 *
 **/
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcelCols {

    /**
     * 列元数据信息
     */
    ExcelCol[] value();

}
