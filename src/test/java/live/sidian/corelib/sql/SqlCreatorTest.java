/*
 * Builds DDL and DML with SqlCreator's static builders and runs them through SpringSqlHelper on a
 * throwaway database sqlt_db, dropped first and last, so MariaDB itself checks the statements; the
 * last assertion checks the literals of SqlUtil.toValueSql.
 */
package live.sidian.corelib.sql;

import static live.sidian.corelib.sql.SqlCreator.*;
import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.date.DateUtil;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import live.sidian.corelib.basic.Triple;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SqlCreatorTest extends SqlTestBase {
    @Autowired
    SpringSqlHelper h;

    @Test
    void statementsRunOnMariaDb() {
        // v holds a single quote and a backslash, so each builder must escape both for the
        // statements to run and the value to come back unchanged.
        String db = "sqlt_db", v = "a'b\\c";
        h.execute(dropDatabase(db));
        h.execute(createDatabase(db, "utf8mb4"));
        h.execute("CREATE TABLE sqlt_db.t (id INT)");
        h.execute(addColumn(db, "t", "name", buildColumnDefinition("varchar(9)", true, null, "d'\\", "it's"), "id"));
        h.execute(modifyColumn(db, "t", "name", buildColumnDefinition("varchar(20)", true, null, "d'\\", null), null));
        h.execute(addIndex(db, "t", "uk", List.of("name"), true));
        h.execute(insert(db, "t", Map.of("id", 1, "name", v)));
        // Row 2 omits name and gets the column default.
        h.execute(insert(db, "t", Map.of("id", 2)));
        // The unique index uk rejects a second row whose name is v.
        assertThrows(SQLHelperException.class, () -> h.execute(insert(db, "t", Map.of("id", 3, "name", v))));
        assertEquals(List.of(Map.of("name", v, "id", 1), Map.of("name", "d'\\", "id", 2)),
                h.queryList(select(db, "t", null, List.of(Triple.of("id", "in", List.of(1, 2))))));
        assertEquals(List.of("name", "id"), h.queryList("SHOW COLUMNS FROM sqlt_db.t").stream().map(r -> r.getString("Field")).toList());
        h.execute(update(db, "t", Map.of("id", 7), List.of(Triple.of("name", "=", v))));
        h.execute(delete(db, "t", List.of(Triple.of("name", "=", "d'\\"))));
        // The row holding v became id 7 and the row with the default was deleted.
        assertEquals(List.of(Map.of("id", 7)), h.queryList(select(db, "t", Set.of("id"), null)));
        h.execute(dropIndex(db, "t", "uk"));
        // With uk gone, a duplicate name is accepted again.
        h.execute(insert(db, "t", Map.of("id", 3, "name", v)));
        h.execute(dropColumn(db, "t", "name"));
        assertEquals(List.of(Map.of("id", 7), Map.of("id", 3)), h.queryList(select(db, "t", null, null)));
        h.execute(dropDatabase(db));
        assertFalse(h.queryList("SHOW DATABASES").stream().anyMatch(r -> db.equals(r.getOneStr())));
        // Expected literals: NULL, bare number and boolean, the date as yyyy-MM-dd HH:mm:ss in
        // quotes, and the string with its quote doubled and its backslash doubled.
        assertEquals("(NULL, 1, true, '2020-01-02 03:04:05', 'a''\\\\')",
                SqlUtil.toValueSql(Arrays.asList(null, 1, true, DateUtil.parse("2020-01-02 03:04:05"), "a'\\")));
    }
}
