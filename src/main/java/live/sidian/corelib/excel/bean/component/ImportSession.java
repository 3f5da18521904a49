/*
 * Holds the state of one batch import and writes itself back to Redis after every change, under a
 * key derived from sessionId with the expiry from BatchImporter. Validation failures are recorded
 * with update, then doneValidate stores the converted rows under a separate data key and marks the
 * session, and doneSave marks completion.
 */
package live.sidian.corelib.excel.bean.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import live.sidian.corelib.cache.RedisUtil;
import live.sidian.corelib.excel.bean.ReadResult;
import live.sidian.corelib.other.OssUtil;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 批量导入会话
 *  - 存储在Redis中，每次请求重新加载，每次变更后重新保存
 **/
@Data
@Accessors(chain = true)
public class ImportSession {
    /**
     * 执行器编码
     */
    String executorCode;

    /**
     * 会话id
     */
    String sessionId;

    /**
     * 导入的文件
     */
    OssUtil.OssFile ossFile;

    /**
     * 是否已完成校验
     */
    boolean doneValidate;

    /**
     * 是否已完成保存
     */
    boolean doneSave;

    /**
     * 校验失败的行
     */
    List<ReadResult.FailRow> failRows = new ArrayList<>();

    /**
     * 更新校验结果（失败的行）
     */
    public void update(ReadResult readResult) {
        // Takes the read result's own list, not a copy, replacing any earlier failures.
        this.failRows = readResult.getFailData();
        save();
    }

    /**
     * 校验完成，记录转换后的Bean的数据
     */
    public void doneValidate(List<?> data, Map<String, Object> params) {
        // Data is written before the flag is saved, so a stored session marked validated always
        // has its data written first.
        RedisUtil.setEx(BatchImporter.getDataKey(sessionId), data, BatchImporter.EXPIRE, TimeUnit.SECONDS);
        this.doneValidate = true;
        save();
    }

    /**
     * 保存完成
     */
    public void doneSave() {
        this.doneSave = true;
        save();
    }

    /**
     * sessionId must be set before any save, since both Redis keys derive from it.
     */
    private void save() {
        RedisUtil.setEx(BatchImporter.getSessionKey(sessionId), this, BatchImporter.EXPIRE, TimeUnit.SECONDS);
    }
}
