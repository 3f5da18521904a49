package live.sidian.corelib.sql;

public class SQLHelperException extends RuntimeException {

    public SQLHelperException(Throwable cause) {
        super(cause);
    }

}
