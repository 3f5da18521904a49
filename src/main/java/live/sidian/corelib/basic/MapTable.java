/*
 * Stores values by row key, then column key, in nested LinkedHashMaps, so iteration, console
 * output and getLastRowKey follow the order in which rows and, within a row, columns were first
 * added. Rows are created lazily by set; of fills a table from a grid whose first row holds the
 * column keys and whose first column holds the row keys. filterCell and filterRow return new
 * tables, filterRow2 edits this one, and getRow hands out the live inner map.
 */
package live.sidian.corelib.basic;

import cn.hutool.core.convert.Convert;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import live.sidian.corelib.function.ThConsumer;
import live.sidian.corelib.function.ThPredicate;

/**
 * 双主键Map 数据结构：
 * 即：以二维表的形式存储三个值，一个列、一个行、一个值，即确定行、列可以确定一个表元的值
 * @param <R> 表的行数据类型
 * @param <C> 表的列数据类型
 * @param <V> 表的值的数据类型
 */
public class MapTable <R, C, V> {

    // 保持行、列的插入顺序，所以用LinkedHashMap
    private final Map<R, Map<C,V>> table = new LinkedHashMap<>();

    public void set(R rowKey, C colKey, V value){
        if ( !table.containsKey(rowKey) ) table.put(rowKey, new LinkedHashMap<>());
        table.get(rowKey).put(colKey, value);
    }

    /**
     * The row map is copied, so later changes to rowMap do not reach the table; an existing row is
     * replaced whole but keeps its original position.
     */
    public void addRow(R rowKey, Map<C,V> rowMap){
       table.put(rowKey, new LinkedHashMap<>(rowMap));
    }

    /**
     * A missing cell and a stored null both return null.
     */
    public V get(R rowKey, C colKey){
        if ( table.containsKey(rowKey) && table.get(rowKey).containsKey(colKey)){
            return table.get(rowKey).get(colKey);
        }
        return null;
    }

    public Map<C, V> getRow( R row ){
        return table.get(row);
    }

    public R getLastRowKey(){
        return CollUtil.getLast(table.keySet());
    }

    /**
     * Example: [[_, x, y], [r1, 1, 2], [r2]] gives cells (r1,x)=1 and (r1,y)=2; the header's first
     * cell is ignored and r2 is skipped because it holds only its key. A row longer than the
     * header throws IndexOutOfBoundsException from colKeys.get(j).
     */
    public static<R, C, V> MapTable<R, C, V> of(List<List<?>> data, Class<R> rClass, Class<C> cClass, Class<V> vClass){
        Assert.notNull(data, "参数不能为null", IllegalArgumentException.class);
        Assert.isTrue( data.size()>= 2, "数据至少两行", IllegalArgumentException.class);

        MapTable<R, C, V> table = new MapTable<>();
        List<?> colKeys = data.get(0);
        Assert.isTrue( colKeys.size() >= 2, "列标题不存在", IllegalArgumentException.class);
        for ( int i= 1; i<data.size(); i++ ){
            List<?> row = data.get(i);
            if ( row.size() <= 1 ) continue;
            Object rowKey = row.get(0);
            for ( int j=1; j<row.size(); j++){
                table.set(
                        Convert.convert(rClass, rowKey),
                        Convert.convert(cClass, colKeys.get(j)),
                        Convert.convert(vClass, row.get(j))
                );
            }
        }
        return table;
    }

    /**
     * table 中值的个数，如果为null，则不计数
     * @return 值的个数
     */
    public int size(){
        // An AtomicInteger serves as a mutable counter the lambda can capture, since a local int
        // would have to be effectively final.
        final AtomicInteger size = new AtomicInteger();
        forEach( (r,c,v) -> {
            if ( v != null ) size.getAndIncrement();
        });
        return size.get();
    }

    public ConsoleTable console(){
       // Tables with no cells, or only null cells, take the empty path. Example: rows r1{x:1} and
       // r2{y:2} give header [行/列, x, y] and bodies [r1, 1, null] and [r2, null, 2]; keys are
       // matched as strings, so two column keys with the same text share one column.
       if ( this.size() == 0 ) return ConsoleTable.empty();
       ConsoleTable console = new ConsoleTable();
       final String RC = "行/列";
       Set<String> header = CollUtil.newLinkedHashSet(RC);
       table.forEach( (rowKey, row)-> header.addAll(CollUtil.map(row.keySet(), Convert::toStr)));
       console.addHeader(header.toArray(new String[0]));
       table.forEach( (rowKey, row)->{
           Map<String, String> rowData = CollUtil.map(row,Convert::toStr, Convert::toStr);
           List<String> body = CollUtil.map(header,(item) -> {
               if ( RC.equals(item) ){
                   return Convert.toStr(rowKey);
               }
               return rowData.getOrDefault(item, null);
           },false);
           console.addBody(body.toArray(new String[0]));
       });
       return console;
    }

    public void forEach(ThConsumer<R, C, V> consumer){
        table.forEach( (rowKey, rowMap) ->
                rowMap.forEach( (colKey,value)-> consumer.accept(rowKey, colKey, value))
        );
    }

    /**
     *  按行迭代遍历
     * @param consumer 行键与行数据的消费者
     */
    public void forEachRow(BiConsumer<R, Map<C, V>> consumer){
        table.forEach( consumer );
    }

    /**
     * 通过值判断去除多余的单元格的值，并返回一个副本，不影响原对象
     * @param predicate 值判定
     * @return table 副本
     */
    public MapTable<R, C, V> filterCell(ThPredicate<R, C, V> predicate){
        // Cells are copied through set, so a row with no passing cell does not appear in the copy.
        MapTable<R, C, V> result = new MapTable<>();
        forEach((r, c, v) -> {
            if ( predicate.test(r, c, v) ) result.set(r, c, v);
        });
        return result;
    }

    /**
     * 按行判断是否过滤数据，返回原数据的副本，不影响原关系表
     * @param predicate 行判定，为true的行被保留
     * @return table 副本
     */
    public MapTable<R, C, V> filterRow(BiPredicate<R, Map<C, V>> predicate){
        MapTable<R, C, V> result = new MapTable<>();
        table.forEach((rowKey, rowMap) -> {
            if ( predicate.test(rowKey, rowMap) ) {
                result.addRow(rowKey, rowMap);
            }
        });
        return result;
    }

    /**
     * 省空间，按行遍历，遍历删除不符合的数据
     * @param predicate 命中项为true的，不被删除
     */
    public void filterRow2(BiPredicate<R, Map<C,V>> predicate){
        // Removing through the entry-set view drops rows from this table directly.
        table.entrySet().removeIf(item -> !predicate.test(item.getKey(), item.getValue()));
    }

}
