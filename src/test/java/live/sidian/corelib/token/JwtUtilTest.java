/*
 * Round-trips a Token through JwtUtil, then switches to a short key and verifies a token that jjwt
 * signs with that key padded to 32 bytes, checking that both sides derive the same key.
 */
package live.sidian.corelib.token;

import static org.junit.jupiter.api.Assertions.*;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class JwtUtilTest {
    @Test
    void roundTripAndKeys() {
        Token token = Token.builder().id(7).expire(System.currentTimeMillis() + 60_000).role(6).build();
        String jwt = JwtUtil.generateToken(token);
        assertEquals(token, JwtUtil.parseToken(jwt, Token.class));
        // a short key is padded with zero bytes to 32
        JwtUtil.setKey("short");
        // The old token no longer verifies, and parseToken gives null rather than throwing.
        assertNull(JwtUtil.parseToken(jwt, Token.class));
        String padded = Jwts.builder().claim("id", 3).signWith(Keys.hmacShaKeyFor(Arrays.copyOf("short".getBytes(StandardCharsets.UTF_8), 32))).compact();
        // Claims that are absent come back as null fields.
        assertEquals(new Token(3, null, null), JwtUtil.parseToken(padded, Token.class));
        assertEquals(new Token(1, null, 2), JwtUtil.parseToken(JwtUtil.generateToken(new Token(1, null, 2)), Token.class));
    }
}
