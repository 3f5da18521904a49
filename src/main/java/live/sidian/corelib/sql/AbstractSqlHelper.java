package live.sidian.corelib.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSqlHelper {

    private static final Logger log = LoggerFactory.getLogger(AbstractSqlHelper.class);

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
            if(closeConnectionAfterExecuteSql){
                close(connection);
            }
        }
    }

    public Record queryOne(String sql){
        return queryList(sql).get(0);
    }

    private List<Record> doQueryList(Connection con, String sql) throws SQLException{
        Statement stmt = con.createStatement();
        stmt.setQueryTimeout(200);
        ResultSet resultSet = stmt.executeQuery(sql);
        List<Record> records = SqlUtil.parseResult(resultSet);
        resultSet.close();
        stmt.close();
        return records;
    }

    public void execute(String sql) {
        if(canLogSql()){
            log.info("执行sql：\n{}", sql);
        }
        if(debug){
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
        Statement stmt = connection.createStatement();
        stmt.setQueryTimeout(200);
        stmt.execute(sql);
        stmt.close();
    }

    public void close(Connection connection){
        if(connection == null){
            return;
        }
        try{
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
