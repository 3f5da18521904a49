package live.sidian.corelib.basic;

import cn.hutool.core.io.IORuntimeException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * IO流工具类、扩展hutool工具类
 */
public class IoUtil extends cn.hutool.core.io.IoUtil{
    public static long copyAndClose(InputStream in, OutputStream out) throws IORuntimeException {
        // Copies with an 8 KB buffer and returns the number of bytes copied. Both streams are
        // closed, also when copy throws.
        try {
            return copy(in, out, DEFAULT_BUFFER_SIZE);
        } finally {
            close(in);
            close(out);
        }
    }
}
