/*
 * Helpers for the host environment: opening a URL in the system browser, probing network
 * reachability, polling until the network answers, and rendering a throwable's stack trace as
 * text. browse delegates to doBrowse and turns its checked exceptions into a logged warning and
 * false. waitUtilNetAvailable loops over networkAvailable with a sleep between attempts. TIME_OUT
 * serves both as the per-host probe timeout and as the default sleep.
 */
package live.sidian.corelib.basic;

import java.awt.Desktop;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtil {
    private static final Logger log = LoggerFactory.getLogger(SystemUtil.class);
    /**
     * Milliseconds; cast to int for isReachable, and used as the sleep interval by the no-argument
     * wait.
     */
    private static final long TIME_OUT = 3000;

    public static boolean browse(String url) {
        try {
            return doBrowse(url);
        } catch (IOException | URISyntaxException e) {
            log.warn("无法打开链接", e);
            return false;
        }
    }

    private static boolean doBrowse(String url) throws IOException, URISyntaxException {
        if (Desktop.isDesktopSupported()) {
            Desktop.getDesktop().browse(new URI(url));
            return true;
        }
        // Without Desktop support the OS name picks a launcher: "mac" matches macOS, while "nix"
        // or "nux" matches Unix and Linux; any other system returns false.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("mac")) {
            // The true result only means the process was started, not that the page opened.
            Runtime.getRuntime().exec(new String[]{"open", url});
            return true;
        } else if (os.contains("nix") || os.contains("nux")) {
            Runtime.getRuntime().exec(new String[]{"xdg-open", url});
            return true;
        } else {
            log.warn("未知系统, 无法打开链接");
            return false;
        }
    }

    public static boolean networkAvailable() {
        String[] hosts = new String[]{"baidu.com", "aliyun.com"};
        try {
            for (String host : hosts) {
                // Every host must answer within TIME_OUT. The first failure, or an IOException
                // such as an unknown host, yields false, so a call can take up to two full
                // timeouts.
                boolean reachable = InetAddress.getByName(host).isReachable((int) TIME_OUT);
                if (!reachable) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void waitUtilNetAvailable(long timeout) {
        // Loops until the probe succeeds or the thread is interrupted. timeout is the pause
        // between probes; for example, 3000 is logged as 3.0 seconds.
        while (!networkAvailable()) {
            log.debug(String.format("网络暂不可用, 将等待%s秒并重试", timeout / 1000.0));
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and stays set for the caller.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static void waitUtilNetAvailable() {
        waitUtilNetAvailable(TIME_OUT);
    }

    public static String printThrowable(Throwable t) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        t.printStackTrace(printWriter); //printThrowable to String
        // Flushing before reading makes sure all written trace text has reached the StringWriter.
        printWriter.flush();
        return stringWriter.getBuffer().toString();
    }
}
