/*
 * Checks, on a host with no reachable network, that SystemUtil reports the network as unavailable
 * and that its wait call keeps blocking, and that printThrowable returns stack-trace text that
 * includes the cause chain.
 */
package live.sidian.corelib.basic;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SystemUtilTest {
    @Test
    void network() throws InterruptedException {
        assertFalse(SystemUtil.networkAvailable());
        Thread waiter = new Thread(() -> SystemUtil.waitUtilNetAvailable(600_000));
        // Daemon, so the still-blocked waiter cannot keep the JVM running after the tests end.
        waiter.setDaemon(true);
        waiter.start();
        waiter.join(300);
        assertTrue(waiter.isAlive());
    }

    @Test
    void printThrowable() {
        String s = SystemUtil.printThrowable(new IllegalStateException("boom", new RuntimeException("root")));
        assertTrue(s.startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(s.contains("at live.sidian.corelib.basic.SystemUtilTest.printThrowable") && s.contains("Caused by: java.lang.RuntimeException: root"));
    }
}
