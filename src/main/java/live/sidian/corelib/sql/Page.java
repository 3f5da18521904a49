/*
 * Immutable page of query results with total count, 1-based page number, page size and the
 * records.
 */
package live.sidian.corelib.sql;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 分页结果
 */
@Getter
@AllArgsConstructor
public class Page<T> {
    /**
     * 总记录数
     */
    private long total;
    /**
     * 页码，从1开始
     */
    private int pageNum;
    private int pageSize;
    private List<T> records;
}
