/*
 * Supplies the list of allowed label/value items for a field, given its FieldMeta. There are three
 * built-ins: one that throws when asked, and two that build fixed yes/no lists.
 */
package live.sidian.corelib.excel.bean;

import java.util.List;

import live.sidian.corelib.basic.CollUtil;
import live.sidian.corelib.excel.bean.meta.FieldMeta;

/**
 * 数据源
 */
public interface ExcelDatasource {

    /**
     * 根据 {@code fieldMeta} 获取数据源
     * @param fieldMeta 字段扩展元数据
     * @return 数据源
     */
    List<DatasourceItem> get(FieldMeta fieldMeta);

    /**
     * 空数据源，调用时抛出 {@link UnsupportedOperationException}
     */
    class VoidDatasource implements ExcelDatasource {

        @Override
        public List<DatasourceItem> get(FieldMeta fieldMeta) {
            // Throws UnsupportedOperationException on every call, whatever fieldMeta holds.
            throw new UnsupportedOperationException();
        }

    }

    /**
     * 二元数据源（是、否）
     */
    class WhetherDatasource implements ExcelDatasource {

        @Override
        public List<DatasourceItem> get(FieldMeta fieldMeta) {
            // Ignores fieldMeta and builds a new list on each call, pairing 是 with "1" and 否 with
            // "0".
            return CollUtil.newArrayList(DatasourceItem.of("是", "1"), DatasourceItem.of("否", "0"));
        }

    }

    /**
     * 二元数据源
     */
    class Whether2Datasource implements ExcelDatasource {

        @Override
        public List<DatasourceItem> get(FieldMeta fieldMeta) {
            // Uses the same labels as WhetherDatasource, but the values are "true" and "false".
            return CollUtil.newArrayList(DatasourceItem.of("是", "true"), DatasourceItem.of("否", "false"));
        }

    }

}
