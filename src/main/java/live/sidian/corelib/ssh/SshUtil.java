/*
 * Creates an SSH key pair with JSch and writes the private key to the given path and the public
 * key to that path plus ".pub". Checked JSch and I/O failures are rethrown wrapped in the
 * unchecked SshException. The one-argument overload picks RSA, a null passphrase and a user@host
 * comment.
 */
package live.sidian.corelib.ssh;

import cn.hutool.system.SystemUtil;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.io.IOException;

public class SshUtil {

    public static void generateSshKey(int type, String filePath, byte[] passphrase, String comment) {
        try {
            doGenerateSshKey(type, filePath, passphrase, comment);
        } catch (JSchException | IOException e) {
            throw new SshException("SSH密钥生成失败", e);
        }

    }

    private static void doGenerateSshKey(int type, String filePath, byte[] passphrase, String comment) throws JSchException, IOException {
        JSch jsch = new JSch();
        // RSA keys get 3072 bits instead of JSch's default of 1024.
        KeyPair keyPair = type == KeyPair.RSA ? KeyPair.genKeyPair(jsch, type, 3072) : KeyPair.genKeyPair(jsch, type);
        keyPair.writePrivateKey(filePath, passphrase);
        keyPair.writePublicKey(filePath + ".pub", comment);
    }

    public static void generateSshKey(String filePath) {
        // The comment is the OS user name, an @, and the local host name; the null passphrase
        // writes the private key unencrypted.
        generateSshKey(KeyPair.RSA, filePath, null, SystemUtil.getUserInfo().getName() + "@" + SystemUtil.getHostInfo().getName());
    }


}
