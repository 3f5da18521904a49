/*
 * Sets authentication on one JGit transport command according to the remote URL type, using the
 * fields of a GitCredential: username and password for HTTPS, an SSH session factory with the
 * credential's private key for GIT.
 */
package live.sidian.corelib.git;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FS;

/**
 * 按远程仓库地址类型为git命令配置凭证
 */
public class CommandConfigurer {

    private final TransportCommand<?, ?> command;

    public CommandConfigurer(TransportCommand<?, ?> command) {
        this.command = command;
    }

    /**
     * https: 用户名密码; git: 使用凭证私钥的ssh会话; file或未知类型(null): 不做配置
     */
    public void configureCredential(UrlType urlType, GitCredential credential) {
        // Any other type, including null, leaves the command unchanged.
        if (urlType == UrlType.HTTPS) {
            command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(credential.getUsername(), credential.getPassword()));
        } else if (urlType == UrlType.GIT) {
            JschConfigSessionFactory factory = new JschConfigSessionFactory() {
                @Override
                protected JSch createDefaultJSch(FS fs) throws JSchException {
                    // 只使用凭证中的私钥
                    JSch jsch = super.createDefaultJSch(fs);
                    // Dropping the default identities means only the credential's key is offered.
                    jsch.removeAllIdentity();
                    jsch.addIdentity(credential.getPrivateKeyPath(), credential.getPassphrase());
                    return jsch;
                }
            };
            // The callback casts the transport to SshTransport to install the factory when the
            // command connects.
            command.setTransportConfigCallback(transport -> ((SshTransport) transport).setSshSessionFactory(factory));
        }
    }
}
