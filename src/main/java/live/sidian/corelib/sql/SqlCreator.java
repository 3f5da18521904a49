/*
 * Builds MySQL statement strings for schema changes and single-table insert, select, update and
 * delete; nothing is executed here. Identifiers between backticks go through escapeName, and
 * values through SqlUtil.escapeStr or SqlUtil.toValueSql. Other fragments, such as charsets,
 * column definitions, index names, index column lists, selected columns and condition operators,
 * are inserted exactly as given. Each where condition is a triple of column, operator and value,
 * joined with AND.
 */
package live.sidian.corelib.sql;

import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import live.sidian.corelib.basic.Assert;
import live.sidian.corelib.basic.CollUtil;
import live.sidian.corelib.basic.Triple;

public class SqlCreator {
    public static String curDatabase(){
        return "SELECT DATABASE()";
    }

    private static String escapeName(String name){
        // Doubles each backtick so a name such as a`b becomes a``b inside a backtick-quoted
        // identifier; null stays null and prints as null.
        return name == null ? null : name.replace("`", "``");
    }

    public static String getTables(String schema){
        // show tables returns one column per row, holding the table name.
        return String.format("show tables from `%s`", escapeName(schema));
    }

    public static String dropDatabase(String dbName){
        return String.format("DROP DATABASE IF EXISTS `%s`", escapeName(dbName));
    }

    public static String createDatabase(String dbName, String charset){
        return String.format("CREATE DATABASE IF NOT EXISTS `%s` CHARACTER SET %s", escapeName(dbName), charset);
    }

    public static String modifyDbCharset(String dbName, String charset){
        return String.format("ALTER DATABASE `%s` CHARACTER SET %s", escapeName(dbName), charset);
    }

    public static String useDb(String dbName){
        return String.format("use `%s`", escapeName(dbName));
    }

    public static String dropTable(String schema, String tableName){
        return String.format("DROP TABLE IF EXISTS `%s`.`%s`", escapeName(schema), escapeName(tableName));
    }

    public static String dropColumn(String schema, String tableName, String columnName){
        return String.format("ALTER TABLE `%s`.`%s` DROP COLUMN `%s`", escapeName(schema), escapeName(tableName), escapeName(columnName));
    }

    /**
     * @param after 在某字段之后，为空代表第一个字段
     */
    public static String addColumn(String schema, String tableName, String columnName, String columnDefinition, String after){
        // A blank after places the column first; otherwise after id gives ADD COLUMN `x` followed
        // by the definition and AFTER `id`.
        return String.format("ALTER TABLE `%s`.`%s` ADD COLUMN `%s` %s %s", escapeName(schema), escapeName(tableName), escapeName(columnName), columnDefinition, StrUtil.isBlank(after) ? "FIRST" : String.format("AFTER `%s`", escapeName(after)));
    }

    /**
     * @param after 在某字段之后，为空代表第一个字段
     */
    public static String modifyColumn(String schema, String tableName, String columnName, String columnDefinition, String after){
        // Placement follows the same rule as addColumn.
        return String.format("ALTER TABLE `%s`.`%s` MODIFY COLUMN `%s` %s %s", escapeName(schema), escapeName(tableName), escapeName(columnName), columnDefinition, StrUtil.isBlank(after) ? "FIRST" : String.format("AFTER `%s`", escapeName(after)));
    }

    public static String dropIndex(String schema, String tableName, String indexName){
        return String.format("ALTER TABLE `%s`.`%s` DROP INDEX `%s`", escapeName(schema), escapeName(tableName), escapeName(indexName));
    }

    public static String dropPrimaryKey(String schema, String tableName){
        return String.format("ALTER TABLE `%s`.`%s` DROP PRIMARY KEY", escapeName(schema), escapeName(tableName));
    }

    public static String addIndex(String schema, String tableName, String indexName, Collection<String> columns, boolean isUnique){
        // A false isUnique leaves an empty slot, giving ADD followed by two spaces and INDEX; the
        // index name and column list are written unquoted, so column names must arrive already
        // quoted if needed.
        return String.format("ALTER TABLE `%s`.`%s` ADD %s INDEX %s (%s)", escapeName(schema), escapeName(tableName), isUnique ? "UNIQUE" : "", indexName, CollUtil.join(columns, ","));
    }

    public static String addPrimaryKey(String schema, String tableName, Collection<String> columns){
        return String.format("ALTER TABLE `%s`.`%s` ADD PRIMARY KEY (%s)", escapeName(schema), escapeName(tableName), CollUtil.join(columns, ","));
    }

    public static String buildColumnDefinition(String dataType, boolean nullable, String extra, String defaultValue, String comment){
        // Parts are joined by single spaces, so left-out parts leave extra spaces: (int, false,
        // null, null, null) gives int not null followed by three trailing spaces. A non-null
        // default is always written as a quoted string literal.
        return String.format("%s %s %s %s %s", dataType, nullable ? "null" : "not null", StrUtil.isBlank(extra) ? "" : extra, defaultValue == null ? "" : String.format("DEFAULT '%s'", SqlUtil.escapeStr(defaultValue)), comment == null ? "" : String.format("comment '%s'", SqlUtil.escapeStr(comment)));
    }

    private static String tablePartSql(String schema, String table){
        // With a blank schema only the table is named, so it is resolved in the current database.
        return StrUtil.isNotBlank(schema) ? String.format("`%s`.`%s`", escapeName(schema), escapeName(table)) : String.format("`%s`", escapeName(table));
    }

    public static String insert(String schema, String table, Map<String, ?> record){
        List<String> colNames = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // Names and values are added in the same pass, so the n-th column always lines up with the
        // n-th value whatever the map order.
        record.forEach((colName, value)->{
            colNames.add("`" + escapeName(colName) + "`");
            values.add(SqlUtil.toValueSql(value));
        });
        return String.format("INSERT INTO %s (%s) VALUES (%s);", tablePartSql(schema, table), CollUtil.join(colNames, ", "), CollUtil.join(values, ", "));
    }

    public static String select(String schema, String table, Set<String> selectedCols, List<Triple<String, String, ?>> whereConditions){
        // Example: the triple (age, >, 18) becomes `age` > followed by SqlUtil.toValueSql(18).
        List<String> whereSqlList = CollUtil.map(whereConditions, condition-> String.format("`%s` %s %s", escapeName(condition.getLeft()), condition.getMiddle(), SqlUtil.toValueSql(condition.getRight())));
        // An empty selectedCols selects *; no conditions means no WHERE clause.
        return String.format("SELECT %s FROM %s %s;", CollUtil.isEmpty(selectedCols) ? "*" : CollUtil.join(selectedCols, ", "), tablePartSql(schema, table), CollUtil.isEmpty(whereSqlList) ? "" : String.format("WHERE %s", CollUtil.join(whereSqlList, " AND ")));
    }

    /**
     * @param pageNum 从1开始的分页
     */
    public static String pageSelect(String schema, String table, Set<String> selectedCols, List<Triple<String, String, ?>> whereConditions, int pageNum, int pageSize){
        // The trailing semicolon of select is removed so LIMIT can be appended. The offset is
        // (pageNum-1)*pageSize: pageNum 3 with pageSize 10 gives LIMIT 20, 10.
        String sql = StrUtil.removeSuffix(select(schema, table, selectedCols, whereConditions), ";");
        return String.format("%s LIMIT %d, %d;", sql, (pageNum-1) * pageSize, pageSize);
    }

    public static String update(String schema, String table, Map<String, ?> updateMap, List<Triple<String, String, ?>> whereConditions){
        List<String> updateSqlList = CollUtil.mapToList(updateMap, (col, val)->String.format("`%s` = %s", escapeName(col), SqlUtil.toValueSql(val)));
        List<String> whereSqlList = CollUtil.map(whereConditions, condition-> String.format("`%s` %s %s", escapeName(condition.getLeft()), condition.getMiddle(), SqlUtil.toValueSql(condition.getRight())));
        // An empty update map is rejected here through Assert.isTrue, given SQLHelperException as
        // the error type, since SET would have nothing to list.
        Assert.isTrue(CollUtil.isNotEmpty(updateSqlList), "SQL错误，修改列不存在", SQLHelperException.class);
        // Without conditions no WHERE clause is written and the update applies to every row of the
        // table.
        return String.format("UPDATE %s SET %s %s;", tablePartSql(schema, table), CollUtil.join(updateSqlList, ", "), CollUtil.isEmpty(whereSqlList) ? "" : String.format("WHERE %s", CollUtil.join(whereSqlList, " AND ")));
    }

    public static String delete(String schema, String table, List<Triple<String, String, ?>> whereConditions){
        List<String> whereSqlList = CollUtil.map(whereConditions, condition-> String.format("`%s` %s %s", escapeName(condition.getLeft()), condition.getMiddle(), SqlUtil.toValueSql(condition.getRight())));
        // As in update, an empty condition list leaves out WHERE, so every row is deleted.
        return String.format("DELETE FROM %s %s;", tablePartSql(schema, table), CollUtil.isEmpty(whereSqlList) ? "" : String.format("WHERE %s", CollUtil.join(whereSqlList, " AND ")));
    }


}
