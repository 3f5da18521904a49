/*
 * A concrete AbstractBeanExcel that supplies no remote datasources. Its public constructors hand a
 * stream to the superclass for writing or reading. Its static helpers create a short-lived
 * instance in try-with-resources to read bean metadata or turn objects into row maps, so callers
 * need no instance of their own.
 */
package live.sidian.corelib.excel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import live.sidian.corelib.excel.bean.AbstractBeanExcel;
import live.sidian.corelib.excel.bean.DatasourceItem;
import live.sidian.corelib.excel.bean.meta.BeanMeta;
import live.sidian.corelib.excel.bean.meta.FieldMeta;

/**
 * @see AbstractBeanExcel
 */
public class BeanExcel extends AbstractBeanExcel {
    /**
     * Used only by the static helpers below, which need metadata and conversion but no stream.
     */
    private BeanExcel() {
    }

    public BeanExcel(OutputStream outputStream) {
        super(outputStream);
    }

    public BeanExcel(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    protected Map<String, List<DatasourceItem>> getDatasources(List<FieldMeta> fieldMetas) {
        // An empty map means no field receives datasource items from this subclass.
        return new HashMap<>();// 不需要远程数据源
    }

    public static BeanMeta getMeta(Class<?> clazz) {
        // try-with-resources closes the throwaway instance once the metadata has been obtained.
        try (BeanExcel excel = new BeanExcel()) {
            return excel.getBeanMeta(clazz);
        }
    }

    public static BeanMeta getMeta(Class<?> clazz, String metaGroup) {
        try (BeanExcel excel = new BeanExcel()) {
            return excel.getBeanMeta(clazz, metaGroup);
        }
    }

    /**
     * Uses the superclass's default metadata group; the overloads below take a group name or a
     * per-object post-handler.
     */
    public static List<Map<String, Object>> getDataList(List<?> objs) {
        try (BeanExcel excel = new BeanExcel()) {
            return excel.toDataList(objs);
        }
    }

    public static List<Map<String, Object>> getDataList(List<?> objs, String metaGroup) {
        try (BeanExcel excel = new BeanExcel()) {
            return excel.toDataList(objs, metaGroup);
        }
    }

    public static <T> List<Map<String, Object>> getDataList(List<T> objs, String metaGroup, BiConsumer<T, Map<String, Object>> postHandler) {
        try (BeanExcel excel = new BeanExcel()) {
            return excel.toDataList(objs, metaGroup, postHandler);
        }
    }

    public static <T> List<Map<String, Object>> getDataList(List<T> objs, BiConsumer<T, Map<String, Object>> postHandler) {
        try (BeanExcel excel = new BeanExcel()) {
            // Passes the literal group "default" so that the post-handler overload can be reached
            // without naming a group.
            return excel.toDataList(objs, "default", postHandler);
        }
    }
}
