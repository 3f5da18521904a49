/*
 * Checks Token's role bit helpers and its expiry test.
 */
package live.sidian.corelib.token;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TokenTest {
    @Test
    void roles() {
        // 13 is 8 + 4 + 1, listed highest bit first; 0 gives an empty array.
        assertArrayEquals(new int[]{8, 4, 1}, Token.splitRole(13));
        assertArrayEquals(new int[0], Token.splitRole(0));
        Token token = new Token();
        assertFalse(token.hasRole(1));
        // 1 | 6 is 7.
        assertEquals(7, token.addRole(1).addRole(6).getRole());
        // any one of the bits is enough
        assertTrue(token.hasRole(12));
        assertFalse(token.hasRole(8));
        // only bits that are set are cleared
        assertEquals(5, token.removeRole(10).getRole());
        assertArrayEquals(new int[]{4, 1}, token.splitRole());
    }

    @Test
    void expire() {
        Token token = new Token();
        // A token with no expiry set counts as expired.
        assertTrue(token.isExpire_());
        token.setExpire(System.currentTimeMillis() + 60_000);
        assertFalse(token.isExpire_());
        token.setExpire(System.currentTimeMillis() - 1);
        assertTrue(token.isExpire_());
    }
}
