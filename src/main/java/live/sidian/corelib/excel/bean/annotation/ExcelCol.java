package live.sidian.corelib.excel.bean.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import live.sidian.corelib.excel.bean.ExcelDatasource;
import live.sidian.corelib.excel.bean.ValueConverter;

/**
 * Excel的列元数据信息
 *
 **/
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(ExcelCols.class)
public @interface ExcelCol {

    /**
     * 列名
     */
    String name();

    /**
     * 排序
     */
    double sort() default 0;

    /**
     * 是否必填
     */
    boolean require() default false;

    /**
     * 是否唯一
     */
    boolean unique() default false;

    /**
     * Excel格式值转为当前类型属性的转换器
     */
    Class<? extends ValueConverter> valueConverterClass() default ValueConverter.VoidConverter.class;

    /**
     * 是否有数据源
     */
    boolean hasDatasource() default false;

    /**
     * 数据源模式
     */
    int datasourceMode() default 1;

    /**
     * 数据源类
     */
    Class<? extends ExcelDatasource> datasourceClass() default ExcelDatasource.VoidDatasource.class;

    /**
     * 填写说明
     */
    String note() default "";

    /**
     * 注释文字颜色（颜色索引）
     */
    short noteForeColor() default 10;

    /**
     * 注释背景颜色（颜色索引）
     */
    short noteBackColor() default 9;

    /**
     * 列的组名
     */
    String groupTitle() default "";

    /**
     * 对应ExcelConstraint的metaGroup
     */
    String metaGroup() default "default";

    /**
     * 列数
     */
    int cellNum() default 1;

}
