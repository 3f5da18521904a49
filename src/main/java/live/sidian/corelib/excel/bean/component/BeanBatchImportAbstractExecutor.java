/*
 * Gives a base BatchImportExecutor that reads and writes sheets through BeanExcel from a BeanMeta
 * that subclasses supply per request. Template matching checks only the header, and template
 * export writes a sheet with no rows. Validation reads the whole sheet, records read failures in
 * the session, then lets the subclass turn the good rows into beans while it reports business
 * failures. Error export writes each failed raw row again, with added status and reason columns.
 */
package live.sidian.corelib.excel.bean.component;

import cn.hutool.core.util.StrUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import live.sidian.corelib.basic.BeanUtil;
import live.sidian.corelib.basic.CollUtil;
import live.sidian.corelib.excel.BeanExcel;
import live.sidian.corelib.excel.bean.ReadOption;
import live.sidian.corelib.excel.bean.ReadResult;
import live.sidian.corelib.excel.bean.WriteOption;
import live.sidian.corelib.excel.bean.meta.BeanMeta;
import live.sidian.corelib.excel.bean.meta.FieldMeta;
import live.sidian.corelib.excel.exception.ExcelException;

/**
 * Bean方式的批量导入执行器
 *
 * @param <T> Bean
 **/
public abstract class BeanBatchImportAbstractExecutor<T> implements BatchImportExecutor<T> {

    /**
     * Field names for the two extra columns in the error workbook. They are used as keys in each
     * row map.
     */
    static final String STATUS = "_status";
    static final String REASON = "_reason";

    @Override
    public boolean matchTemplate(InputStream inputStream, Map<String, Object> params) {
        BeanMeta beanMeta = getBeanMeta(params);
        try (BeanExcel excel = new BeanExcel(inputStream)) {
            excel.setSheet(getSheetName());
            // Only ExcelException, the header mismatch error, gives false. Any other exception
            // reaches the caller.
            excel.validateHeader(beanMeta);
            return true;
        } catch (ExcelException e) {
            return false;
        }
    }

    @Override
    public void exportTemplate(OutputStream outputStream, Map<String, Object> params) {
        try (BeanExcel excel = new BeanExcel(outputStream)) {
            excel.writeSheet(getSheetName(), getBeanMeta(params), new ArrayList<>());
        }
    }

    @Override
    public void exportErrorExcel(OutputStream outputStream, List<ReadResult.FailRow> failRows,
                                 ImportSession session, Map<String, Object> params) {
        BeanMeta beanMeta = getBeanMeta(params);
        //新增2个列：导入状态/失败原因
        beanMeta.getFieldMetas().add(new FieldMeta().setFieldName(STATUS).setType(String.class)
                .setColName("导入状态").setSort(Integer.MIN_VALUE));
        // Both added columns get the lowest sort value, Integer.MIN_VALUE. The colIndex+3 offset
        // below counts them as sitting ahead of the data columns.
        beanMeta.getFieldMetas().add(new FieldMeta().setFieldName(REASON).setType(String.class)
                .setColName("失败原因").setSort(Integer.MIN_VALUE));

        //realColName -> fieldName的映射
        Map<String, String> nameMap = CollUtil.toMap(beanMeta.getFieldMetas(), FieldMeta::getRealColName,
                FieldMeta::getFieldName);

        List<Map<String, Object>> dataList = CollUtil.map(failRows, failRow -> {
            //实际colName -> fieldName
            Map<String, Object> rowData = CollUtil.mapKey(failRow.getRawRow(), key -> {
                // Raw rows are keyed by the header as read. Known headers become field names,
                // headers that are already field names are kept, and any other header maps to
                // null.
                String fieldName = nameMap.get(key);
                if (StrUtil.isNotBlank(fieldName)) { //正常读取
                    return fieldName;
                } else if (nameMap.containsValue(key)) { //使用fieldName读取
                    return key;
                } else { //自定义列名
                    return null;
                }
            });
            //状态和失败原因
            rowData.put(STATUS, "失败");
            // colIndex is zero-based. One is added for 1-based counting and two for the extra
            // columns, so colIndex 0 gives "第3列，" before the reason.
            rowData.put(REASON, (failRow.getColIndex() != null ?
                    String.format("第%d列，", failRow.getColIndex() + 1 + 2) : "")
                    + failRow.getReason());
            return rowData;
        });

        try (BeanExcel excel = new BeanExcel(outputStream)) {
            // Rows hold the raw cell strings, so type checks and value conversion are turned off.
            // Otherwise the invalid values could fail again on write.
            excel.writeSheet(getSheetName(), beanMeta, dataList,
                    //数据为原始值，不校验字段类型，也不转换值
                    new WriteOption().setCheckFieldType(false).setConvertValue(false));
        }
    }

    @Override
    public void validate(InputStream inputStream, ImportSession session, Map<String, Object> params) {
        ReadResult readResult;
        try (BeanExcel excel = new BeanExcel(inputStream)) {
            readResult = excel.readSheet(getSheetName(), getBeanMeta(params),
                    new ReadOption().setExitWhenRowFail(false)); //一次性读取全部错误行
            session.update(readResult); //更新会话
        }
        // With no readable rows, the subclass validate is skipped, and validation finishes with an
        // empty list, so save can still proceed.
        if (CollUtil.isEmpty(readResult.getSuccessData())) {
            session.doneValidate(new ArrayList<>(), params);
            return;
        }

        //转换为List<Bean>
        List<T> dataList = validate(ReadResultDecorator.of(readResult, session), params);
        //转换后数据存储
        session.doneValidate(dataList, params);
    }

    /**
     * 具体的校验逻辑（必须）
     */
    protected abstract List<T> validate(ReadResult readResult, Map<String, Object> params);

    @Override
    public void save(List<T> dataList, ImportSession session, Map<String, Object> params) {
        // If the subclass save throws, doneSave is not reached, and the session does not record a
        // completed save.
        save(dataList, params);
        session.doneSave();
    }

    /**
     * 保存操作（必须）
     */
    protected abstract void save(List<T> dataList, Map<String, Object> params);

    /**
     * 获取BeanMeta（必须）
     */
    protected abstract BeanMeta getBeanMeta(Map<String, Object> params);

    /**
     * 获取sheetName（必须）
     */
    protected abstract String getSheetName();

    //  业务校验，实时更新ImportSession
    private static class ReadResultDecorator extends ReadResult {
        ImportSession session;

        static ReadResultDecorator of(ReadResult readResult, ImportSession session) {
            // Copies the read result's properties into a new decorator. The session is attached
            // after the copy.
            ReadResultDecorator wrapper = BeanUtil.copyProperties(readResult, ReadResultDecorator.class);
            wrapper.session = session;
            return wrapper;
        }

        @Override
        public void bizFail(int index, String reason) {
            // The failure is recorded first, then the session is updated from this result, so it
            // reflects each business failure as it is added.
            super.bizFail(index, reason);
            this.session.update(this);
        }
    }

}
