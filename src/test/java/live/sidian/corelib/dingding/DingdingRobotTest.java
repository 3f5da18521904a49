/*
 * Sends texts through DingdingRobot to a local webhook stub that holds a token and a secret. It
 * checks that correctly signed messages arrive intact, and that a message signed with the wrong
 * secret is refused and not recorded.
 */
package live.sidian.corelib.dingding;

import static org.junit.jupiter.api.Assertions.*;

import live.sidian.corelib.stubs.dingding.DingTalkWebhookStub;
import org.junit.jupiter.api.Test;

class DingdingRobotTest {
    @Test
    void sendText() throws Exception {
        try (DingTalkWebhookStub hook = new DingTalkWebhookStub("tok", "SEC123")) {
            DingdingRobot robot = new DingdingRobot(hook.webhook(), "SEC123");
            // about half of all signatures hold a "+", which must reach the webhook encoded
            for (int i = 0; i < 10; i++) {
                assertTrue(robot.sendText("第" + i + "条 \"引号\""));
                // Pauses so that each send is signed at a new timestamp.
                Thread.sleep(2);
            }
            assertEquals("第9条 \"引号\"", hook.messages.get(9));
            assertFalse(new DingdingRobot(hook.webhook(), "SEC999").sendText("x"));
            assertEquals(10, hook.messages.size());
        }
    }
}
