// A plain local stand-in for the commerce (billing), usage and notice servers, used by tests; not
// the real service. This file holds the HTTPS listener, the Host routing, the JSON plumbing and
// the stdin control protocol.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Usage: StubServer p12-path notice-file port. Listens on the loopback address with the PKCS12
 * key (password "changeit"), prints "ready" once listening, then answers one control command per
 * stdin line with one stdout line starting "ok" or "error". Closing stdin stops the server.
 */
public final class StubServer {
    static final String PREFIX = "/3dm/api/v1";
    static final int MAX_BODY = 64 * 1024;
    /** Guards all state of Commerce, Campaign and Usage. */
    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();
    static final PrintStream OUT = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, StandardCharsets.UTF_8);
    static String noticeFile;

    /** A refusal sent as {"error":{"code","message"}} with the given status. */
    static final class ApiError extends Exception {
        final int status;
        final String code;
        final String userMessage;

        ApiError(int status, String code, String userMessage) {
            super(code);
            this.status = status;
            this.code = code;
            this.userMessage = userMessage;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: StubServer <p12 path> <notice file> <loopback address>:<port>");
            System.exit(2);
        }
        noticeFile = args[1];
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        String[] address = args[2].split(":");
        InetAddress host = InetAddress.getByName(address[0]);
        if (!host.isLoopbackAddress()) {
            throw new IllegalArgumentException("the stand-in listens on loopback addresses only");
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, Integer.parseInt(address[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StubServer::handle);
        server.start();
        OUT.println("ready");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (!line.isBlank()) {
                OUT.println(control(line.trim()));
            }
        }
        server.stop(0);
        System.exit(0);
    }

    /** Runs one control command under the state lock; the answer is a single line. */
    static String control(String line) {
        String[] a = line.split("\\s+");
        try {
            synchronized (LOCK) {
                switch (a[0]) {
                    case "usage":
                        return "ok " + Usage.counts();
                    case "sms":
                        need(a, 2);
                        return Commerce.lastSms(a[1]);
                    case "pay":
                        need(a, 2);
                        return Commerce.pay(a[1]);
                    case "allow-trial":
                        Commerce.allowTrial = true;
                        return "ok";
                    case "grant":
                        need(a, 5);
                        return Commerce.grant(a[1], a[2], Long.parseLong(a[3]), Long.parseLong(a[4]));
                    case "reward":
                        need(a, 2);
                        return Commerce.reward(a[1]);
                    case "reset":
                        Commerce.reset();
                        Campaign.reset();
                        Usage.reset();
                        return "ok";
                    default:
                        return "error unknown command " + a[0];
                }
            }
        } catch (IllegalArgumentException e) {
            return "error " + e.getMessage();
        } catch (Exception e) {
            return "error " + e;
        }
    }

    private static void need(String[] args, int count) {
        if (args.length != count) {
            throw new IllegalArgumentException(args[0] + " takes " + (count - 1) + " argument(s)");
        }
    }

    /** Routes by Host (port stripped) to the commerce or usage service; all paths under PREFIX. */
    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject response;
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        try {
            if (!path.startsWith(PREFIX + "/")) {
                throw notFound();
            }
            JSONObject body = "POST".equals(method) ? readBody(exchange) : null;
            String endpoint = path.substring(PREFIX.length());
            synchronized (LOCK) {
                if ("commerce.example".equals(host)) {
                    response = Commerce.route(method, endpoint, body);
                } else if ("usage.example".equals(host)) {
                    response = Usage.route(method, endpoint, body);
                } else {
                    throw new ApiError(421, "unknown_host", "未知的服务地址");
                }
            }
        } catch (ApiError e) {
            status = e.status;
            response = errorBody(e.code, e.userMessage);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            response = errorBody("internal_error", "服务器内部错误");
        }
        System.err.println(method + " " + host + " " + path + " -> " + status);
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A POST body must be one JSON object of at most 64 KiB. */
    private static JSONObject readBody(HttpExchange exchange) throws IOException, ApiError {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                if (buffer.size() + read > MAX_BODY) {
                    throw new ApiError(413, "request_too_large", "请求内容过大");
                }
                buffer.write(chunk, 0, read);
            }
        }
        try {
            return new JSONObject(buffer.toString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new ApiError(400, "invalid_json", "请求格式无效");
        }
    }

    static JSONObject errorBody(String code, String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("error", new JSONObject().put("code", code).put("message", message));
        } catch (Exception ignored) {
            // put with non-null string values does not fail
        }
        return error;
    }

    static ApiError notFound() {
        return new ApiError(404, "not_found", "接口不存在");
    }

    static void requireMethod(String method, String expected) throws ApiError {
        if (!expected.equals(method)) {
            throw new ApiError(405, "method_not_allowed", "请求方法不支持");
        }
    }

    static ApiError badRequest(String code, String message) {
        return new ApiError(400, code, message);
    }

    /** UTC text ending in Z, which the client parses with Instant.parse. */
    static String iso(long ms) {
        return Instant.ofEpochMilli(ms).toString();
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        }
        return s.toString();
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Random text of count characters from the given alphabet. */
    static String chars(String alphabet, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            s.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return s.toString();
    }

    static String text(JSONObject body, String key) {
        return body == null ? "" : body.optString(key, "");
    }

    private StubServer() {
    }
}
