/*
 * Starts two local git servers over one temporary bare repository and drives GitUtils against them
 * with credentials. One is HTTPS in embedded Tomcat, serving JGit's GitServlet behind basic
 * authentication. The other is SSH through MINA SSHD's git commands, accepting only a key
 * generated by SshUtil. The bare repository is seeded from a local repository before either server
 * starts. JGit's user home is moved to a temporary directory whose ssh config maps the alias
 * gitserver to the SSH port, and it is restored after all tests. Both tests check clone, pull or
 * push, and refusal of wrong or absent credentials.
 */
package live.sidian.corelib.git;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.FileUtil;
import live.sidian.corelib.git.exception.GitException;
import live.sidian.corelib.ssh.SshUtil;
import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.sshd.git.GitLocationResolver;
import org.apache.sshd.git.pack.GitPackCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.transport.resolver.FileResolver;
import org.eclipse.jgit.util.FS;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;

import static org.junit.jupiter.api.Assertions.*;

/**
 * https远程: JGit GitServlet + basic认证 + TLS(内嵌Tomcat); git@远程: MINA SSHD + sshd-git, 接受 SshUtil 生成的公钥
 */
class CommandConfigurerTest {
    /**
     * Static so the servers started once for the class and both tests share the same directory.
     */
    @TempDir
    static File tmp;
    static Tomcat tomcat;
    static SshServer sshd;
    /**
     * Read at class load, before start changes JGit's home, so stop can put it back.
     */
    static File oldHome = FS.DETECTED.userHome();

    @BeforeAll
    static void start() throws Exception {
        // Served under repos, so the repository is /grp/repo.git over HTTPS and grp/repo.git over
        // SSH.
        File repo = new File(tmp, "repos/grp/repo.git"), seed = new File(tmp, "seed");
        Git.init().setBare(true).setDirectory(repo).call().close();
        Git.init().setDirectory(seed).call().close();
        FileUtil.writeUtf8String("a", new File(seed, "a.txt"));
        GitUtils.addAndCommitAll(seed, "init");
        // Pushes master from the seed into the bare repository through its file URI, giving the
        // remote a.txt.
        Git.open(seed).push().setRemote(repo.toURI().toString()).add("master").call();

        tomcat = new Tomcat();
        tomcat.setBaseDir(new File(tmp, "tomcat").getPath());
        Connector connector = new Connector();
        // Port 0 lets the system pick a free port; the https test reads the real one back with
        // getLocalPort.
        connector.setPort(0);
        connector.setProperty("SSLEnabled", "true");
        connector.setSecure(true);
        SSLHostConfig ssl = new SSLHostConfig();
        SSLHostConfigCertificate cert = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.UNDEFINED);
        cert.setCertificateKeystoreFile(new File("src/test/resources/tls/test.p12").getAbsolutePath());
        cert.setCertificateKeystorePassword("changeit");
        cert.setCertificateKeystoreType("PKCS12");
        ssl.addCertificate(cert);
        // Tomcat 默认把 javax.net.ssl.trustStore(只有私钥条目)当信任库, 会因没有信任证书而启动失败
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null);
        // The in-memory trust store holds only the certificate stored under the alias test in the
        // server's own keystore.
        trust.setCertificateEntry("test", cert.getCertificateKeystore().getCertificate("test"));
        ssl.setTrustStore(trust);
        connector.addSslHostConfig(ssl);
        tomcat.setConnector(connector);
        GitServlet servlet = new GitServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws javax.servlet.ServletException, IOException {
                // Only the exact Basic header for user u and password p passes. Any other request
                // gets 401 with a challenge, which is what prompts JGit to send credentials or to
                // fail.
                if (("Basic " + Base64.encode("u:p")).equals(req.getHeader("Authorization"))) {
                    super.service(req, res);
                } else {
                    res.setHeader("WWW-Authenticate", "Basic realm=\"git\"");
                    res.sendError(401);
                }
            }
        };
        // exportAll true serves any repository under repos without requiring an export marker
        // file.
        servlet.setRepositoryResolver(new FileResolver<>(new File(tmp, "repos"), true));
        Context ctx = tomcat.addContext("", null);
        Tomcat.addServlet(ctx, "git", servlet);
        ctx.addServletMappingDecoded("/*", "git");
        tomcat.start();

        // Writes id_rsa and id_rsa.pub; the public key file then serves as the server's only
        // authorized key.
        SshUtil.generateSshKey(tmp + "/id_rsa");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // The host key is generated into the temporary directory on first use.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp, "host_key").toPath()));
        sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(new File(tmp + "/id_rsa.pub").toPath()));
        // Every git-upload-pack or git-receive-pack path is resolved under the repos directory.
        sshd.setCommandFactory(new GitPackCommandFactory(GitLocationResolver.constantPath(new File(tmp, "repos").toPath())));
        sshd.start();
        // 测试用户目录下的ssh配置: 主机别名 gitserver 指向本地端口
        FileUtil.writeUtf8String("Host gitserver\n  HostName 127.0.0.1\n  Port " + sshd.getPort()
                + "\n  StrictHostKeyChecking no\n", new File(tmp, "home/.ssh/config"));
        // JGit reads ~/.ssh/config from this home, so gitserver resolves to the local port and the
        // newly generated host key is accepted without a known_hosts entry.
        FS.DETECTED.setUserHome(new File(tmp, "home"));
    }

    @AfterAll
    static void stop() throws Exception {
        // JGit's home is restored first, so tests that run later see the real user home.
        FS.DETECTED.setUserHome(oldHome);
        tomcat.stop();
        sshd.stop(true);
    }

    @Test
    void https() throws Exception {
        String url = "https://localhost:" + tomcat.getConnector().getLocalPort() + "/grp/repo.git";
        GitUtils.clone(url, new File(tmp, "h"), new GitCredential().setUsername("u").setPassword("p"));
        assertTrue(new File(tmp, "h/a.txt").exists());
        GitUtils.pull(new File(tmp, "h"), new GitCredential().setUsername("u").setPassword("p"));
        GitException e = assertThrows(GitException.class,
                () -> GitUtils.clone(url, new File(tmp, "h2"), new GitCredential().setUsername("u").setPassword("bad")));
        assertTrue(e.getCause().getMessage().contains("not authorized"), e.getCause().getMessage());
        // With no credential at all the 401 challenge cannot be answered, so the clone fails too.
        assertThrows(GitException.class, () -> GitUtils.clone(url, new File(tmp, "h3")));
    }

    @Test
    void ssh() throws Exception {
        String url = "git@gitserver:grp/repo.git";
        GitCredential credential = new GitCredential().setPrivateKeyPath(tmp + "/id_rsa");
        // pullRepo on a directory that does not exist yet clones it.
        GitUtils.pullRepo(url, new File(tmp, "s"), credential);
        assertTrue(new File(tmp, "s/a.txt").exists());
        FileUtil.writeUtf8String("b", new File(tmp, "s/b.txt"));
        GitUtils.addAndCommitAll(new File(tmp, "s"), "b");
        GitUtils.push(new File(tmp, "s"), credential);
        // A fresh clone shows b.txt, which proves the push over SSH reached the bare repository.
        GitUtils.pullRepo(url, new File(tmp, "seed2"), credential);
        assertTrue(new File(tmp, "seed2/b.txt").exists());
        SshUtil.generateSshKey(tmp + "/other");
        // A key pair absent from the authorized keys is refused.
        assertThrows(GitException.class, () -> GitUtils.clone(url, new File(tmp, "s2"), new GitCredential().setPrivateKeyPath(tmp + "/other")));
    }
}
