/*
 * Runs Excel batch imports over REST, handing each step to an executor looked up by code: export a
 * template, upload a file, validate, save, download an error workbook and poll the status. Upload
 * stores an ImportSession in Redis under a key built from the caller's session id, and each later
 * call loads it again by that id. So upload must come first, and the later steps must follow
 * within the expiry. Validate also stores the request params in Redis, and save and the error
 * export, which take no params, read them back from there.
 */
package live.sidian.corelib.excel.bean.component;

import cn.hutool.core.io.IoUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.fasterxml.jackson.core.type.TypeReference;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import live.sidian.corelib.async.AsyncUtil;
import live.sidian.corelib.basic.Assert;
import live.sidian.corelib.cache.RedisUtil;
import live.sidian.corelib.excel.exception.ExcelException;
import live.sidian.corelib.other.OssUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 批量导入组件
 **/
@Api(tags = "批量导入组件")
@RestController
@RequestMapping("/api/other/excel/batch-import")
public class BatchImporter {

    /**
     * Spring fills this map with every BatchImportExecutor bean, keyed by bean name, so a bean's
     * name is the code clients pass. With required=false and no such beans, the empty HashMap
     * stays, and register can still add entries.
     */
    @Autowired(required = false)
    Map<String, BatchImportExecutor> executorMap = new HashMap<>(); // <executorCode, Executor>

    /**
     * Used for both the session key and the params key, so both live one hour (3600 s) from their
     * last write.
     */
    static final long EXPIRE = 3600; // Redis中session数据的过期时间，单位：秒
    static final String EXCEL_SUFFIX = ".xlsx";
    static final String BACKEND_EXPORT = "export/";

    /**
     * 注册Executor，可手动执行
     */
    public static <T> void register(String code, BatchImportExecutor<T> executor) {
        // Needs a running Spring context to find this controller's bean. A code that is already
        // present is replaced by the new executor.
        SpringUtil.getBean(BatchImporter.class).executorMap.put(code, executor);
    }

    /**
     * 导出模板
     */
    @GetMapping("/export-template")
    @ApiOperation("导出模板")
    public String exportTemplate(@ApiParam("执行器编码") @RequestParam String code,
                                 @RequestParam(required = false) Map<String, Object> params) {
        BatchImportExecutor<Object> executor = getExecutor(code);
        // A copy is needed because the lambda below may only capture effectively final variables.
        // The null check lets executors rely on a non-null map.
        Map<String, Object> finalParams = params == null ? new HashMap<>() : params;
        // The executor writes the template straight into the upload stream. For an executor named
        // "Order", the object is "export/Order模板.xlsx".
        OssUtil.OssFile ossFile = OssUtil.upload(OssUtil.OssFile.of(BACKEND_EXPORT,
                executor.getExcelName(finalParams) + "模板" + EXCEL_SUFFIX),
                outputStream -> executor.exportTemplate(outputStream, finalParams));
        return ossFile.getTempUrl();
    }

    /**
     * 上传
     */
    @PostMapping("/upload/with-excel")
    @ApiOperation(value = "上传", notes = "Excel上传到服务端")
    public Boolean upload(@ApiParam("执行器编码") @RequestParam String code,
                       @ApiParam("会话id") @RequestParam String sessionId,
                       @ApiParam("文件") @RequestPart MultipartFile file,
                       @RequestParam(required = false) Map<String, Object> params) throws IOException {
        // The executor is looked up before the file is uploaded, so an unknown code fails without
        // storing anything in OSS.
        BatchImportExecutor<Object> executor = getExecutor(code);

        //文件上传到OSS
        OssUtil.OssFile ossFile = OssUtil.upload(OssUtil.OssFile.of(BACKEND_EXPORT, file.getOriginalFilename()),
                file.getInputStream());

        //验证文件类型
        boolean match;
        // The file is read back from OSS rather than from the multipart stream, because that
        // stream was already consumed by the upload.
        try (InputStream inputStream = OssUtil.read(ossFile)) {
            match = executor.matchTemplate(inputStream, params == null ? new HashMap<>() : params);
        }

        //会话创建
        RedisUtil.setEx(getSessionKey(sessionId), new ImportSession()
                        .setExecutorCode(code)
                        .setSessionId(sessionId)
                        .setOssFile(ossFile),
                EXPIRE, TimeUnit.SECONDS);

        // The session is written even when match is false, so the caller must check this result
        // before going on to validate.
        return match;
    }

    /**
     * Same as the multipart upload, except that the client has already put the file in OSS and
     * only its path is sent.
     */
    @PostMapping("/upload/by-oss")
    @ApiOperation(value = "上传", notes = "前端上传到OSS")
    public Boolean upload(@ApiParam("执行器编码") @RequestParam String code,
                       @ApiParam("会话id") @RequestParam String sessionId,
                       @ApiParam("文件OSS路径") @RequestParam String filePath,
                       @RequestParam(required = false) Map<String, Object> params) throws IOException {

        //文件路径获取
        OssUtil.OssFile ossFile = OssUtil.OssFile.ofPath(filePath);
        BatchImportExecutor<Object> executor = getExecutor(code);

        //验证文件类型
        boolean match;
        try (InputStream inputStream = OssUtil.read(ossFile)) {
            match = executor.matchTemplate(inputStream, params == null ? new HashMap<>() : params);
        }

        //会话创建
        RedisUtil.setEx(getSessionKey(sessionId), new ImportSession()
                        .setExecutorCode(code)
                        .setSessionId(sessionId)
                        .setOssFile(ossFile),
                EXPIRE, TimeUnit.SECONDS);

        return match;
    }

    /**
     * 校验
     */
    @PostMapping("/validate")
    @ApiOperation("校验")
    public String validate(@ApiParam("会话id") @RequestParam String sessionId,
                           @RequestParam(required = false) Map<String, Object> params) {
        //获取会话
        ImportSession session = getSession(sessionId);
        // The executor comes from the code saved at upload, not from a request param, so a session
        // stays tied to one executor.
        BatchImportExecutor<Object> executor = getExecutor(session.getExecutorCode());

        //参数存储
        params = params == null ? new HashMap<>() : params;
        // This write also renews the one-hour expiry for the params, but not for the session key.
        RedisUtil.setEx(getParamKey(sessionId), params, EXPIRE, TimeUnit.SECONDS);

        //校验操作
        InputStream inputStream = OssUtil.read(session.getOssFile());
        Map<String, Object> finalParams = params;
        // The stream is opened on the request thread but closed in the async task's finally block.
        // The task owns it, so nothing here may close it before the task runs.
        return AsyncUtil.start(() -> {
            try {
                executor.validate(inputStream, session, finalParams);
            } finally {
                IoUtil.close(inputStream);
            }
            return null;
        }, true);
    }

    /**
     * 保存
     */
    @PostMapping("/save")
    @ApiOperation("保存")
    public String save(@ApiParam("会话id") @RequestParam String sessionId) {
        ImportSession session = getSession(sessionId);
        // doneValidate is read from the session as stored in Redis, so save is refused until
        // validation has finished and its result is saved to the session.
        Assert.isTrue(session.doneValidate, "校验完成后才能保存", ExcelException.class);
        BatchImportExecutor<Object> executor = getExecutor(session.getExecutorCode());

        return AsyncUtil.start(() -> {
            // Data and params are read inside the async task, at run time, from their Redis keys,
            // not when the request arrives.
            executor.save(getData(sessionId), session, getParams(sessionId));
            return null;
        }, true);
    }

    /**
     * 获取错误的excel
     */
    @PostMapping("/error-excel")
    @ApiOperation("导出错误数据的excel")
    public String getErrorExcel(@ApiParam("会话id") @RequestParam String sessionId) {
        ImportSession session = getSession(sessionId);
        // The failed rows come from the session saved by validation, so this is only useful after
        // validate has finished.
        Assert.isTrue(session.doneValidate, "校验完成后才能下载错误数据Excel", ExcelException.class);

        //构造错误数据的导出参数
        BatchImportExecutor<Object> executor = getExecutor(session.getExecutorCode());
        // Params stored during validate are reused, so the file name and columns match those of
        // the validated import.
        Map<String, Object> params = getParams(sessionId);

        OssUtil.OssFile ossFile = OssUtil.upload(OssUtil.OssFile.of(BACKEND_EXPORT,
                executor.getExcelName(params) + "错误数据" + EXCEL_SUFFIX),
                outputStream ->
                        executor.exportErrorExcel(outputStream, session.failRows, session, params));
        return ossFile.getTempUrl();
    }

    /**
     * 获得导入状态
     */
    @GetMapping("/import-status")
    @ApiOperation("获取导入状态")
    public ImportSession getImportStatus(@ApiParam("会话id") @RequestParam String sessionId) {
        return getSession(sessionId);
    }

    static String getSessionKey(String sessionId) {
        return String.format("excel:batch-import:session:%s", sessionId);
    }

    static String getDataKey(String sessionId) {
        return String.format("excel:batch-import:data:%s", sessionId);
    }

    static String getParamKey(String sessionId) {
        return String.format("excel:batch-import:param:%s", sessionId);
    }

    /**
     * An unknown code is rejected through Assert with ExcelException as the error type.
     */
    private BatchImportExecutor<Object> getExecutor(String code) {
        BatchImportExecutor<Object> executor = executorMap.get(code);
        Assert.notNull(executor, "无对应批导执行器的实现", ExcelException.class);
        return executor;
    }

    private ImportSession getSession(String sessionId) {
        // A missing or expired session gives the "please import again" error instead of a null
        // session.
        ImportSession session = RedisUtil.get(getSessionKey(sessionId), ImportSession.class);
        Assert.notNull(session, "会话不存在或已失效，请重新导入", ExcelException.class);
        return session;
    }

    private List<Object> getData(String sessionId) {
        // Unchecked cast. The caller gets whatever list was stored under the data key.
        return (List<Object>) RedisUtil.get(getDataKey(sessionId));
    }

    private static Map<String, Object> getParams(String sessionId) {
        // The TypeReference keeps the generic Map type when the JSON is read back.
        return RedisUtil.get(getParamKey(sessionId), new TypeReference<Map<String, Object>>() {});
    }


}
