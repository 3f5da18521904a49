/*
 * Adds table listing, counting, paging and single-table insert, update and delete on top of
 * AbstractSqlHelper, building each statement with SqlCreator and running it through queryList,
 * queryOne or execute. A null schema is passed throughout, so tables are resolved in the
 * connection's current database.
 */
package live.sidian.corelib.sql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import live.sidian.corelib.basic.CollUtil;
import live.sidian.corelib.basic.Triple;

public abstract class AbstractEnhanceSqlHelper extends AbstractSqlHelper{

    public Set<String> getTables(String schema){
        List<Record> list = this.queryList(SqlCreator.getTables(schema));
        return CollUtil.mapToSet(list, Record::getOneStr);
    }

    public Set<String> getTables(){
        return getTables(curSchema());
    }

    public long count(String table, List<Triple<String, String, ?>> whereConditions){
        // count(*) goes in as a raw select column; its single row yields the total through
        // getOneLong.
        return this.queryOne(SqlCreator.select(null, table, CollUtil.newHashSet("count(*)"), whereConditions)).getOneLong();
    }

    public Page<Record> queryPage(String table, Set<String> selectedCols, List<Triple<String, String, ?>> whereConditions, int pageNum, int pageSize){
        // Runs the count with the same conditions first, then fetches the page, as two separate
        // statements.
        long count = count(table, whereConditions);
        List<Record> records = this.queryList(SqlCreator.pageSelect(null, table, selectedCols, whereConditions, pageNum, pageSize));
        return new Page<>(count, pageNum, pageSize, records);
    }

    public Page<Record> queryPage(String table, List<Triple<String, String, ?>> whereConditions, int pageNum, int pageSize){
        return queryPage(table, null, whereConditions, pageNum, pageSize);
    }

    public void update(String table, Map<String, ?> updateMap, List<Triple<String, String, ?>> whereConditions){
        this.execute(SqlCreator.update(null, table, updateMap, whereConditions));
    }

    public void delete(String table, List<Triple<String, String, ?>> whereConditions){
        this.execute(SqlCreator.delete(null, table, whereConditions));
    }

    public void insert(String table, Map<String, ?> record){
        this.execute(SqlCreator.insert(null, table, record));
    }

    public String curSchema(){
        // SELECT DATABASE() gives one row with one column, read with getOneStr.
        return this.queryOne(SqlCreator.curDatabase()).getOneStr();
    }

}
