/*
 * Runs raw SQL strings on a JDBC connection from the abstract connection method and returns rows
 * as Record lists from SqlUtil.parseResult. Every SQLException is rethrown as the unchecked
 * SQLHelperException. Three fluent flags shape each call: whether the connection is closed
 * afterward, whether SQL is logged, and a debug mode that logs everything and turns execute into a
 * dry run while queries still run.
 */
package live.sidian.corelib.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import live.sidian.corelib.basic.CollUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSqlHelper {

    private static final Logger log = LoggerFactory.getLogger(AbstractSqlHelper.class);

    /**
     * When false, connections obtained here are never closed by this class.
     */
    boolean closeConnectionAfterExecuteSql = true;
    boolean debug = false;
    boolean logSql = false;

    boolean canLogSql(){
        if(debug){
            return true;
        }
        return logSql;
    }

    abstract Connection connection() throws SQLException;

    public List<Record> queryList(String sql){
        if(canLogSql()){
            log.info("执行sql：\n{}", sql);
        }
        Connection connection = null;
        try{
            connection = connection();
            return doQueryList(connection, sql);
        }catch (SQLException e){
            throw new SQLHelperException(e);
        }finally {
            // Runs in finally so the connection is released on failure too; connection is still
            // null if connection() itself threw, which close ignores.
            if(closeConnectionAfterExecuteSql){
                close(connection);
            }
        }
    }

    /**
     * @return 第一行，没有行时为null
     */
    public Record queryOne(String sql){
        return CollUtil.getFirst(queryList(sql));
    }

    private List<Record> doQueryList(Connection con, String sql) throws SQLException{
        // Closing the statement closes its result set, also when the query fails.
        try (Statement stmt = con.createStatement()) {
            // The JDBC query timeout is in seconds, so a statement may run up to 200 seconds.
            stmt.setQueryTimeout(200);
            ResultSet resultSet = stmt.executeQuery(sql);
            return SqlUtil.parseResult(resultSet);
        }
    }

    public void execute(String sql) {
        if(canLogSql()){
            log.info("执行sql：\n{}", sql);
        }
        if(debug){
            // In debug mode statements are only logged, never run; queryList has no such check, so
            // reads still reach the database.
            return;
        }
        Connection connection = null;
        try{
            connection = connection();
            doExecute(connection, sql);
        }catch (SQLException e){
            throw new SQLHelperException(e);
        }finally {
            if(closeConnectionAfterExecuteSql){
                close(connection);
            }
        }
    }

    void doExecute(Connection connection, String sql) throws SQLException{
        try (Statement stmt = connection.createStatement()) {
            stmt.setQueryTimeout(200);
            stmt.execute(sql);
        }
    }

    public void close(Connection connection){
        if(connection == null){
            return;
        }
        try{
            // Failures on close are swallowed so they never replace the result or the exception of
            // the statement.
            connection.close();
        }catch (SQLException e){}
    }

    public AbstractSqlHelper setCloseConnectionAfterExecuteSql(final boolean closeConnectionAfterExecuteSql) {
        this.closeConnectionAfterExecuteSql = closeConnectionAfterExecuteSql;
        return this;
    }

    public AbstractSqlHelper setDebug(final boolean debug) {
        this.debug = debug;
        return this;
    }

    public AbstractSqlHelper setLogSql(final boolean logSql) {
        this.logSql = logSql;
        return this;
    }
}
