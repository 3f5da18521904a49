/*
 * Unchecked exception for Excel handling that can carry the ReadResult.FailRow for the failing
 * row, next to the usual message and cause.
 */
package live.sidian.corelib.excel.exception;

import live.sidian.corelib.excel.bean.ReadResult;

public class ExcelException extends RuntimeException {
    /**
     * Stays null unless a constructor taking a FailRow is used, so getFailRow may return null.
     */
    ReadResult.FailRow failRow;

    public ExcelException(String message) {
        super(message);
    }

    /**
     * Uses the row's reason as the message, so failRow must be non-null or getReason throws a
     * NullPointerException.
     */
    public ExcelException(ReadResult.FailRow failRow) {
        this(failRow.getReason(), failRow);
    }

    public ExcelException() {
    }

    public ExcelException(String message, ReadResult.FailRow failRow) {
        super(message);
        this.failRow = failRow;
    }

    public ExcelException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExcelException(String message, ReadResult.FailRow failRow, Throwable cause) {
        super(message, cause);
        this.failRow = failRow;
    }

    public ExcelException(Throwable cause) {
        super(cause);
    }

    protected ExcelException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public ReadResult.FailRow getFailRow() {
        return failRow;
    }
}
