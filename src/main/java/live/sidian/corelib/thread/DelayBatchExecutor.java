/*
 * Collects items into per-tenant batches and passes each batch to a handler once it holds count
 * items or time milliseconds after its first item, whichever comes first. The tenant id comes from
 * AppContext, so the pending list and handler are looked up again on each call. With async set,
 * ThreadPoolUtil's wrappers carry AppContext to the pool thread, so doHandle resolves the same
 * tenant's list.
 */
package live.sidian.corelib.thread;

import cn.hutool.core.date.DateUnit;
import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class DelayBatchExecutor<T> {
    @Data
    @Accessors(chain = true)
    @FieldDefaults(level = AccessLevel.PACKAGE)
    public static class DelayExecutorConfig {
        Long count;
        Long time;
        Boolean async;
    }

    /**
     * Pending batch per tenant id; after a batch is handled its list is replaced by a fresh one.
     */
    Map<Long, List<T>> data = new HashMap<>();
    Long count = 3L;
    Long time = 5 * DateUnit.SECOND.getMillis();
    Map<Long, Consumer<List<T>>> handlerMap = new HashMap<>();
    Boolean async = false;

    public DelayBatchExecutor(Long count, Long time, Boolean async) {
        if (count != null) {
            this.count = count;
        }
        if (time != null) {
            this.time = time;
        }
        if (async != null) {
            this.async = async;
        }
    }

    public DelayBatchExecutor(DelayExecutorConfig config) {
        this(config.getCount(), config.getTime(), config.getAsync());
    }

    public DelayBatchExecutor(Boolean async) {
        this(null, null, async);
    }

    public DelayBatchExecutor() {
        this((Boolean) null);
    }

    public synchronized void delay(T item, Consumer<List<T>> handler) {
        // Only the most recent handler for a tenant is kept, and that one receives the whole
        // batch.
        setHandler(handler);
        boolean first = getData().isEmpty();
        getData().add(item);
        if (first) {
            var curData = getData();
            // The timer and the size check can both fire for one list; doHandle's identity check
            // lets only the first through.
            ThreadPoolUtil.setTimeout(() -> handle(curData), time);
        }
        // With the default count of 3, the third item flushes the batch at once instead of waiting
        // for the timer.
        if (getData().size() >= count) {
            handle(getData());
        }
    }

    void handle(List<T> data) {
        if (async) {
            ThreadPoolUtil.execute(() -> doHandle(data));
        } else {
            doHandle(data);
        }
    }

    synchronized void doHandle(List<T> data) {
        // The batch was already handled and replaced by a newer one
        if (getData() != data) {
            return;
        }
        getHandler().accept(data);
        setData(new ArrayList<>());
    }

    Long getTenantId() {
        return AppContext.current().getTenantId();
    }

    List<T> getData() {
        return data.computeIfAbsent(getTenantId(), tenantId -> new ArrayList<>());
    }

    void setData(List<T> data) {
        this.data.put(getTenantId(), data);
    }

    Consumer<List<T>> getHandler() {
        return handlerMap.get(getTenantId());
    }

    void setHandler(Consumer<List<T>> handler) {
        handlerMap.put(getTenantId(), handler);
    }
}
