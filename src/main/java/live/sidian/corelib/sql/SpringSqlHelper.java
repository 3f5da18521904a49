/*
 * Spring component helper that gets connections from SqlUtil.getConnection and, through its
 * constructor, never closes them after a statement.
 */
package live.sidian.corelib.sql;

import java.sql.Connection;

import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

@Component
public class SpringSqlHelper extends AbstractEnhanceSqlHelper {

    @SneakyThrows
    @Override
    Connection connection() {
        return SqlUtil.getConnection();
    }

    public SpringSqlHelper() {
        setCloseConnectionAfterExecuteSql(false);
    }
}
