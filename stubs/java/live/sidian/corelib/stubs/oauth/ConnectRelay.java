// Stands in for the network path from this JVM to gitee.com, github.com and api.github.com: an HTTP
// CONNECT proxy on loopback (set as https.proxyHost/https.proxyPort) that tunnels those hosts' port 443
// to the local GitHostStub. Any other destination is refused with 403, so nothing leaves the machine.
package live.sidian.corelib.stubs.oauth;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class ConnectRelay implements Closeable {
    private static final Set<String> HOSTS = Set.of("gitee.com:443", "github.com:443", "api.github.com:443");
    private final ServerSocket serverSocket;
    private final int targetPort;

    public ConnectRelay(int targetPort) throws IOException {
        this.targetPort = targetPort;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    daemon(() -> serve(client));
                } catch (IOException ignored) {
                }
            }
        });
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    private void serve(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            // the request head, read byte by byte so no tunnelled byte is taken
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                head.write(b);
                if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) break;
            }
            String[] line = head.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0].split(" ");
            if (line.length < 2 || !"CONNECT".equals(line[0]) || !HOSTS.contains(line[1].toLowerCase())) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            // Every allowed host is tunnelled to this one loopback port, whatever its real
            // address, so the server there must answer for all three names; a real proxy would
            // connect to the named host itself.
            try (Socket target = new Socket(InetAddress.getLoopbackAddress(), targetPort)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread up = daemon(() -> {
                    try {
                        in.transferTo(target.getOutputStream());
                        target.shutdownOutput();
                    } catch (IOException ignored) {
                    }
                });
                target.getInputStream().transferTo(out);
                client.shutdownOutput();
                up.join();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "connect-relay");
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
