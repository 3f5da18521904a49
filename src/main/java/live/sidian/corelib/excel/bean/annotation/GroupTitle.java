package live.sidian.corelib.excel.bean.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Excel的字段组标题元数据信息
 *
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(GroupTitles.class)
public @interface GroupTitle {

    /**
     * 对应ExcelCol的metaGroup
     */
    String metaGroup() default "default";

    /**
     * 标题名称
     */
    String value();

    /**
     * 排序
     */
    int sort() default 0;

    /**
     * 标题字体颜色（颜色索引）
     */
    short foreColor() default 8;

    /**
     * 标题背景颜色（颜色索引）
     */
    short backColor() default 22;

}
