/*
 * Holds one result row as a map from column name to value, with getters converting through
 * hutool's Convert.
 */
package live.sidian.corelib.sql;

import cn.hutool.core.convert.Convert;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 与原始类型相比，多了一些简单的便捷功能
 */
public class Record extends HashMap<String, Object> {

    public String getString(String colName) {
        return Convert.toStr(get(colName));
    }

    public Integer getInteger(String colName) {
        return Convert.toInt(get(colName));
    }

    public Long getLong(String colName) {
        return Convert.toLong(get(colName));
    }

    /**
     * Returns the first value by iteration, null for an empty row; meant for one-column results,
     * since HashMap order is unspecified across several columns.
     */
    public Object getOne(){
        Iterator<Object> iterator = this.values().iterator();
        if(iterator.hasNext()){
            return iterator.next();
        }
        return null;
    }

    public String getOneStr(){
        return Convert.toStr(getOne());
    }

    public Long getOneLong(){
        return Convert.toLong(getOne());
    }

}
