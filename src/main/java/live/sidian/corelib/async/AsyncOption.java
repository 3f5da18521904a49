/*
 * Holds the options for one async submission: which key strategy names the task record, and what
 * to do when a task under that key is still running. AsyncUtil calls validate, then getTaskKey
 * once, and uses that key to read and write the record.
 */
package live.sidian.corelib.async;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Objects;

import live.sidian.corelib.basic.Assert;
import live.sidian.corelib.exception.BizException;
import live.sidian.corelib.exception.UnexpectedException;
import live.sidian.corelib.thread.AppContext;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 异步任务选项
 */
@Data
@Accessors(chain = true)
public class AsyncOption {
    static final String KEY_PREFIX = "async-task-";

    /**
     * key生成策略
     */
    String keyStrategy = KEY_STRATEGY.GLOBAL_UNIQUE;

    /**
     * 自定义key，在key_strategy为global_unique时可不传
     */
    String customKey;

    /**
     * 当前任务在执行中时再次提交的处理策略
     */
    String executeStrategy = EXECUTE_STRATEGY.NEW_TASK;

    /**
     * Every strategy except global_unique builds the key from customKey, so a blank customKey is
     * rejected with BizException before any key is made.
     */
    public void validate() {
        if (!Objects.equals(this.keyStrategy, KEY_STRATEGY.GLOBAL_UNIQUE)) {
            Assert.isTrue(StrUtil.isNotBlank(this.customKey), "custom不能为空", BizException.class);
        }
    }

    /**
     * Example with customKey "export": custom gives "async-task-export", tenant_custom with tenant
     * 7 gives "async-task-7-export", and full_custom gives "export". global_unique makes a fresh
     * id on each call, so two calls give different keys.
     */
    public String getTaskKey() {
        switch (keyStrategy) {
            case KEY_STRATEGY.GLOBAL_UNIQUE:
                return KEY_PREFIX + IdUtil.objectId();
            case KEY_STRATEGY.TENANT_CUSTOM:
                return KEY_PREFIX + AppContext.current().getTenantId() + "-" + customKey;
            case KEY_STRATEGY.CUSTOM:
                return KEY_PREFIX + customKey;
            case KEY_STRATEGY.FULL_CUSTOM:
                return customKey;
            default:
                // An unknown strategy ends here; a null keyStrategy fails earlier, because
                // switching on a null String throws NullPointerException.
                throw new UnexpectedException();
        }
    }

    public interface KEY_STRATEGY {
        String GLOBAL_UNIQUE = "global_unique";
        String TENANT_CUSTOM = "tenant_custom";
        String CUSTOM = "custom";
        String FULL_CUSTOM = "full_custom";
    }

    public interface EXECUTE_STRATEGY {
        String NEW_TASK = "new_task";
        String IGNORE = "ignore";
    }
}
