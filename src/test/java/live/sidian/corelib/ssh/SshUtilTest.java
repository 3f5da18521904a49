/*
 * Generates a key pair with SshUtil into a temporary folder and checks that the .pub file is an
 * ssh-rsa line whose key matches the private key file, that the modulus has 3072 bits, and that a
 * missing parent folder ends in SshException.
 */
package live.sidian.corelib.ssh;

import cn.hutool.core.io.FileUtil;
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import static org.junit.jupiter.api.Assertions.*;

class SshUtilTest {
    @TempDir
    File tmp;

    @Test
    void generateSshKey() throws Exception {
        String path = tmp + "/id_rsa";
        SshUtil.generateSshKey(path);
        // 公钥与私钥成对 (CommandConfigurerTest 中 SSH 服务器接受该密钥)
        PublicKey pub = AuthorizedKeyEntry.parseAuthorizedKeyEntry(FileUtil.readUtf8String(path + ".pub").trim())
                .resolvePublicKey(null, null);
        try (FileInputStream in = new FileInputStream(path)) {
            // No password provider is given, so the private key file is expected to be
            // unencrypted.
            KeyPair pair = SecurityUtils.loadKeyPairIdentities(null, null, in, null).iterator().next();
            assertTrue(KeyUtils.compareKeys(pub, pair.getPublic()));
        }
        assertTrue(FileUtil.readUtf8String(path + ".pub").startsWith("ssh-rsa "));
        assertEquals(3072, ((RSAPublicKey) pub).getModulus().bitLength());
        // The parent folder none doesn't exist.
        assertThrows(SshException.class, () -> SshUtil.generateSshKey(tmp + "/none/id_rsa"));
    }
}
