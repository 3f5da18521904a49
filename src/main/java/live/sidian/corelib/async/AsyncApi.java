/*
 * Exposes a GET endpoint under the configured util.async.api-prefix that returns the stored record
 * for a taskKey, so a client can poll a task started through AsyncUtil.
 */
package live.sidian.corelib.async;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The controller is registered only when util.async.enable is "true"; if the property is absent it
 * is not created.
 */
@Api(tags = "异步任务")
@RestController
@RequestMapping("${util.async.api-prefix}")
@ConditionalOnProperty(prefix = "util.async", name = "enable", havingValue = "true", matchIfMissing = false)
public class AsyncApi {
    @ApiOperation("获取任务")
    @GetMapping("/task/get")
    public Task<Object> getTask(@RequestParam String taskKey) {
        return AsyncUtil.getTask(taskKey);
    }
}
