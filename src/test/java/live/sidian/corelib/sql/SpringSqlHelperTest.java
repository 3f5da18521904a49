/*
 * Runs SpringSqlHelper's insert, count, paging, update, query and delete on table sqlt_rec in the
 * corelib_test schema of SqlTestBase, and checks that bad statements come back as
 * SQLHelperException.
 */
package live.sidian.corelib.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import live.sidian.corelib.basic.Triple;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SpringSqlHelperTest extends SqlTestBase {
    @Autowired
    SpringSqlHelper h;

    @Test
    void crudOnMariaDb() {
        h.execute("CREATE TABLE IF NOT EXISTS sqlt_rec (id INT PRIMARY KEY, name VARCHAR(20))");
        // Null conditions delete every row, so each run starts from the same five rows.
        h.delete("sqlt_rec", null);
        for (int i = 1; i <= 5; i++) {
            h.insert("sqlt_rec", Map.of("id", i, "name", "n" + i));
        }
        for (int i = 0; i < 30; i++) { // 连接不关闭，也不能耗尽连接池
            assertEquals(5, h.count("sqlt_rec", null));
        }
        // Page 2 of size 2 over ids 1 to 5 holds ids 3 and 4.
        Page<Record> page = h.queryPage("sqlt_rec", null, 2, 2);
        assertEquals(List.of(5L, 2, 2), List.of(page.getTotal(), page.getPageNum(), page.getPageSize()));
        assertEquals(List.of(3, 4), page.getRecords().stream().map(r -> r.getInteger("id")).toList());
        h.update("sqlt_rec", Map.of("name", "z"), List.of(Triple.of("id", "=", 3)));
        Record r = h.queryOne(SqlCreator.select(null, "sqlt_rec", null, List.of(Triple.of("id", "=", 3))));
        assertEquals("z", r.getString("name"));
        assertEquals(3L, r.getLong("id"));
        h.delete("sqlt_rec", List.of(Triple.of("id", ">", 3)));
        // After removing ids above 3, three rows remain, and like % matches each non-null name.
        assertEquals(3, h.count("sqlt_rec", List.of(Triple.of("name", "like", "%"))));
        assertEquals("corelib_test", h.curSchema());
        assertTrue(h.getTables().contains("sqlt_rec"));
        assertEquals("1", h.queryOne("SELECT count(*) FROM sqlt_rec WHERE id = 1").getOneStr());
        // An update with no columns to set is rejected.
        assertThrows(SQLHelperException.class, () -> h.update("sqlt_rec", Map.of(), null));
        assertThrows(SQLHelperException.class, () -> h.queryList("SELECT * FROM sqlt_none"));
    }
}
