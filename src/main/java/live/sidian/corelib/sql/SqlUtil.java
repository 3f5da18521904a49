/*
 * Builds MySQL-style SQL literals from Java values, turns JDBC result sets into record lists, and
 * hands out one shared connection from the Spring DataSource bean.
 */
package live.sidian.corelib.sql;

import cn.hutool.core.date.DateUtil;
import cn.hutool.extra.spring.SpringUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import live.sidian.corelib.basic.CollUtil;

/**
 * sql工具类（MySQL/MariaDB语法）
 */
public class SqlUtil {

    /**
     * 从Spring数据源取得的连接，未关闭时重复使用
     */
    private static Connection connection;

    /**
     * 转义单引号字符串中的内容（反斜杠和单引号）
     */
    public static String escapeStr(String str) {
        // Backslashes and single quotes are each doubled, e.g. it's becomes it''s.
        return str.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 值转为sql字面量；集合转为括号列表，用于in条件
     */
    public static String toValueSql(Object value) {
        if (value == null) {
            return "NULL";
        }
        // Numbers and booleans are emitted unquoted, e.g. true or 3.5.
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        // Dates become quoted yyyy-MM-dd HH:mm:ss strings via Hutool.
        if (value instanceof Date) {
            return "'" + DateUtil.formatDateTime((Date) value) + "'";
        }
        // java.time values are converted to Date first, so they share the same format.
        if (value instanceof TemporalAccessor) {
            return "'" + DateUtil.formatDateTime(DateUtil.date((TemporalAccessor) value)) + "'";
        }
        // Elements are converted recursively, e.g. [1, "a"] gives (1, 'a'); an empty collection
        // gives ().
        if (value instanceof Collection) {
            return "(" + CollUtil.join(CollUtil.map((Collection<?>) value, SqlUtil::toValueSql, false), ", ") + ")";
        }
        // Anything else is quoted after escaping its toString.
        return "'" + escapeStr(value.toString()) + "'";
    }

    /**
     * 结果集转为记录列表，列标签 -> 值
     */
    public static List<Record> parseResult(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        List<Record> records = new ArrayList<>();
        while (resultSet.next()) {
            Record record = new Record();
            // JDBC columns are 1-based; labels rather than names keep SQL aliases.
            for (int i = 1; i <= columnCount; i++) {
                record.put(metaData.getColumnLabel(i), resultSet.getObject(i));
            }
            records.add(record);
        }
        return records;
    }

    /**
     * 从Spring应用的数据源获取连接；调用方不关闭，故保持一个连接，未关闭时重复返回
     */
    public static synchronized Connection getConnection() throws SQLException {
        // A new connection is taken only when none exists or the cached one reports closed.
        if (connection == null || connection.isClosed()) {
            connection = SpringUtil.getBean(DataSource.class).getConnection();
        }
        return connection;
    }
}
