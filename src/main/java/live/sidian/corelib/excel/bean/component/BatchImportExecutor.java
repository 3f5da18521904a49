package live.sidian.corelib.excel.bean.component;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import live.sidian.corelib.excel.bean.ReadResult;

/**
 * Excel批量导入执行器
 *
 * @param <T> Bean
 **/
public interface BatchImportExecutor<T> {

    /**
     * 获取excel名称
     * @param params 参数
     */
    String getExcelName(Map<String, Object> params);

    /**
     * 是否匹配模板
     */
    boolean matchTemplate(InputStream inputStream, Map<String, Object> params);

    /**
     * 导出模板
     * @param params 参数
     */
    void exportTemplate(OutputStream outputStream, Map<String, Object> params);

    /**
     * 校验数据
     * 校验完需要执行 {@code session.doneValidate(dataList, params)} 记录转换后的Bean的数据
     * @param params 参数
     */
    void validate(InputStream inputStream, ImportSession session, Map<String, Object> params);

    /**
     * 保存
     * 保存完需要执行{@code session.doneSave()}
     * @param dataList 校验后的数据
     * @param params 参数
     */
    void save(List<T> dataList, ImportSession session, Map<String, Object> params);

    /**
     * 导出错误数据的excel
     * @param failRows 错误数据
     * @param params 参数
     */
    void exportErrorExcel(OutputStream outputStream, List<ReadResult.FailRow> failRows,
                          ImportSession session, Map<String, Object> params);

}
