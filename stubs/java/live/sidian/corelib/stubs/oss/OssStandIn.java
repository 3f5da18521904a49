/*
 * Stand-in for the Aliyun OSS server (object storage), which can't be had in the tests: a small local HTTP object
 * store that the real aliyun-sdk-oss client talks to when the application builds its OSS bean with the endpoint
 * http://127.0.0.1:<port> (see endpoint()). The SDK then sends path-style requests, as OssUtil makes them:
 * PUT /<bucket>/<key> stores the body, GET /<bucket>/<key> returns the stored bytes (404 NoSuchKey otherwise).
 * Objects are kept in memory. Presigned URLs are signed by the client alone and need no server.
 */
package live.sidian.corelib.stubs.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class OssStandIn implements AutoCloseable {
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;

    public OssStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(); // "/<bucket>/<key>", percent-decoded
            ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
            // Neither the signature nor the bucket is checked, so any bucket name is accepted; OSS
            // would answer 403 to a bad signature and NoSuchBucket to an unknown bucket.
            if (path.indexOf('/', 1) < 0) {
                error(ex, 400, "InvalidObjectName", "no bucket and key in " + path);
            } else if ("PUT".equals(ex.getRequestMethod())) {
                byte[] body = ex.getRequestBody().readAllBytes();
                objects.put(path, body);
                ex.getResponseHeaders().set("ETag", etag(body));
                ex.sendResponseHeaders(200, -1);
            } else if ("GET".equals(ex.getRequestMethod())) {
                byte[] body = objects.get(path);
                if (body == null) {
                    error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                ex.getResponseHeaders().set("ETag", etag(body));
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
            } else {
                error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
        }
    }

    private static String etag(byte[] body) {
        try {
            return '"' + HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(body)) + '"';
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + ex.getResponseHeaders().getFirst("x-oss-request-id")
                + "</RequestId><HostId>127.0.0.1</HostId></Error>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(status, xml.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(xml);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
