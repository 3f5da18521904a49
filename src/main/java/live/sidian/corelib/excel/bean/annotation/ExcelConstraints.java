package live.sidian.corelib.excel.bean.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Excel的除列约束以外的元数据信息
 *
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExcelConstraints {

    /**
     * 元数据信息
     */
    ExcelConstraint[] value() default {};

}
