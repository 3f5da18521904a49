/*
 * Unchecked exception the SQL helpers throw, wrapping a SQLException or carrying a message.
 */
package live.sidian.corelib.sql;

public class SQLHelperException extends RuntimeException {

    public SQLHelperException(Throwable cause) {
        super(cause);
    }

    public SQLHelperException(String message) {
        super(message);
    }

}
