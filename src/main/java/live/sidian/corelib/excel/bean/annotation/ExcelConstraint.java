package live.sidian.corelib.excel.bean.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Excel的除列约束以外的元数据信息
 *
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(ExcelConstraints.class)
public @interface ExcelConstraint {

    /**
     * 对应ExcelCol的metaGroup
     */
    String metaGroup() default "default";

    /**
     * 如果要求填写几个字段中的任一字段
     */
    String[] anyRequire() default {};

}
