/*
 * Stand-in, written for this project: the cloud lock database ("CLD") the app talks to through
 * CldApi. A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that keeps its locks and
 * registered firmware versions in memory and answers CldApi's REST requests from that state:
 *
 *   GET  /status          gateway check: 200 {"status": "ok", "locks": n}
 *   GET  /locks/<mac12>   the lock record, or 404 when the lock is not registered
 *   POST /locks           add a lock {"hlK", "sNo", "prodType": {"Id"}, "mainVersion"}; the CLD
 *                         assigns the lock a new BLE address ("blId", 18E288C + 5 hex digits)
 *   PUT  /locks/<mac12>   change "mainVersion", "prodType": {"Id"} and/or "hlK"
 *   GET  /generate_204    internet check: 204
 *
 * Lock records carry LockInfo's keys: hlK (secret, Base64), blId, sNo, prodType {Id, Name},
 * mainVersion ("x.y.z"). Errors answer {"error": "..."}. Adding a lock registers its firmware
 * version for its firmware family (the app registers a version by adding a lock with serial
 * S00000000); a firmware-version change to a version not registered for the lock's family is
 * refused with 422 (AceDfuActivity reports such a refusal as "FW not registered"). Families:
 * 11 Gate Mini, 14 UZ, every other product the ACE family (5).
 *
 * Run: java stubs.CldServer [port]   (default port 8765); it prints the two settings to pass
 * to the app: -Dcld.gateway=<base URL> -Dcld.internetCheck=<URL>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CldServer {
    public static final int DEFAULT_PORT = 8765;

    private static final String[] PRODUCT_NAMES = {
            null, null, null, null, null,
            "Home", "S", "Gate S", "Med", "Gate", "Split", "Gate Mini", "KeySafe", "Med 2", "UZ"};

    /** A lock as the CLD stores it; getLock hands out copies. */
    public static final class Lock {
        public final String bleAddress;
        public final String serialNumber;
        public final int productId;
        public final String mainVersion;
        /** Base64, as sent by the app. */
        public final String secret;

        Lock(String bleAddress, String serialNumber, int productId, String mainVersion, String secret) {
            this.bleAddress = bleAddress;
            this.serialNumber = serialNumber;
            this.productId = productId;
            this.mainVersion = mainVersion;
            this.secret = secret;
        }

        public String productName() {
            return CldServer.productName(productId);
        }
    }

    private final Map<String, Lock> locks = new LinkedHashMap<>();
    /** "family/version" of every registered firmware version. */
    private final Set<String> firmware = new HashSet<>();
    /** The CLD hands out addresses from its own block, apart from the locks' factory addresses. */
    private int nextAddress = 0xC00001;
    private final int requestedPort;
    private HttpServer server;

    public CldServer() {
        this(0);
    }

    /** @param port the port to bind, 0 for any free one */
    public CldServer(int port) {
        requestedPort = port;
    }

    public synchronized CldServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String internetCheckUrl() {
        return baseUrl() + "/generate_204";
    }

    /** Registers a lock under the given address, as if it had been added earlier. */
    public synchronized void addLock(String mac12, String serialNumber, int productId, String mainVersion, byte[] secret) {
        String address = mac12.replace(":", "").toUpperCase(Locale.ROOT);
        locks.put(address, new Lock(address, serialNumber, productId, mainVersion,
                Base64.getEncoder().encodeToString(secret)));
        registerFirmware(productId, mainVersion);
    }

    /** Makes a firmware version known for the family of productId. */
    public synchronized void registerFirmware(int productId, String version) {
        firmware.add(firmwareFamily(productId) + "/" + version);
    }

    /** The stored lock, or null when none is registered under mac12. */
    public synchronized Lock getLock(String mac12) {
        return locks.get(mac12.replace(":", "").toUpperCase(Locale.ROOT));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        CldServer cldServer = new CldServer(port).start();
        System.out.println("CLD stand-in running on 127.0.0.1:" + cldServer.server.getAddress().getPort());
        System.out.println("-Dcld.gateway=" + cldServer.baseUrl());
        System.out.println("-Dcld.internetCheck=" + cldServer.internetCheckUrl());
    }

    // ----- HTTP -----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            Object[] answer;
            if (path.equals("/generate_204") && method.equals("GET")) {
                answer = new Object[]{204, null};
            } else if (path.equals("/status") && method.equals("GET")) {
                answer = status();
            } else if (parts[0].equals("locks") && parts.length == 1 && method.equals("POST")) {
                answer = addLock(readBody(exchange));
            } else if (parts[0].equals("locks") && parts.length == 2 && method.equals("GET")) {
                answer = lockInfo(parts[1]);
            } else if (parts[0].equals("locks") && parts.length == 2 && method.equals("PUT")) {
                answer = updateLock(parts[1], readBody(exchange));
            } else if (parts[0].equals("locks") && parts.length <= 2) {
                answer = error(405, "Method " + method + " not allowed on " + path);
            } else {
                answer = error(404, "No resource " + path);
            }
            send(exchange, (Integer) answer[0], answer[1]);
        } catch (IllegalArgumentException e) {
            send(exchange, 400, errorBody(e.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 500, errorBody(e.toString()));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, Object> readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            Object json = new Json(new String(in.readAllBytes(), StandardCharsets.UTF_8)).parse();
            if (!(json instanceof Map)) {
                throw new IllegalArgumentException("Body is not a JSON object");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> body = (Map<String, Object>) json;
            return body;
        }
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ----- Requests -----

    private synchronized Object[] status() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", "ok");
        body.put("locks", locks.size());
        return new Object[]{200, body};
    }

    private synchronized Object[] lockInfo(String mac12) {
        Lock lock = locks.get(mac12.toUpperCase(Locale.ROOT));
        if (lock == null) {
            return error(404, "Lock " + mac12 + " is not registered");
        }
        return new Object[]{200, record(lock)};
    }

    private synchronized Object[] addLock(Map<String, Object> body) {
        String secret = secretField(body, true);
        String serialNumber = stringField(body, "sNo");
        int productId = productIdField(body);
        String mainVersion = versionField(body);
        if (serialNumber == null || serialNumber.isEmpty() || productId < 0 || mainVersion == null || secret == null) {
            return error(400, "A new lock needs hlK, sNo, prodType and mainVersion");
        }
        String address;
        do {
            address = String.format(Locale.ROOT, "18E288%06X", nextAddress++ & 0xFFFFFF);
        } while (locks.containsKey(address));
        Lock lock = new Lock(address, serialNumber, productId, mainVersion, secret);
        locks.put(address, lock);
        registerFirmware(productId, mainVersion);
        return new Object[]{200, record(lock)};
    }

    private synchronized Object[] updateLock(String mac12, Map<String, Object> body) {
        Lock lock = locks.get(mac12.toUpperCase(Locale.ROOT));
        if (lock == null) {
            return error(404, "Lock " + mac12 + " is not registered");
        }
        String secret = secretField(body, false);
        int productId = productIdField(body);
        String mainVersion = versionField(body);
        if (secret == null && productId < 0 && mainVersion == null) {
            return error(400, "Nothing to update: give mainVersion, prodType or hlK");
        }
        int newProductId = productId < 0 ? lock.productId : productId;
        if (mainVersion != null && !firmware.contains(firmwareFamily(newProductId) + "/" + mainVersion)) {
            return error(422, "Firmware " + mainVersion + " is not registered for " + productName(newProductId));
        }
        Lock updated = new Lock(lock.bleAddress, lock.serialNumber, newProductId,
                mainVersion == null ? lock.mainVersion : mainVersion,
                secret == null ? lock.secret : secret);
        locks.put(updated.bleAddress, updated);
        return new Object[]{200, record(updated)};
    }

    // ----- Fields -----

    private static Map<String, Object> record(Lock lock) {
        Map<String, Object> productType = new LinkedHashMap<>();
        productType.put("Id", lock.productId);
        productType.put("Name", productName(lock.productId));
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("hlK", lock.secret);
        json.put("blId", lock.bleAddress);
        json.put("sNo", lock.serialNumber);
        json.put("prodType", productType);
        json.put("mainVersion", lock.mainVersion);
        return json;
    }

    private static String stringField(Map<String, Object> body, String key) {
        Object value = body.get(key);
        if (value != null && !(value instanceof String)) {
            throw new IllegalArgumentException(key + " must be a string");
        }
        return (String) value;
    }

    /** The Base64 secret, checked to decode; null when absent. */
    private static String secretField(Map<String, Object> body, boolean mayBeEmpty) {
        String secret = stringField(body, "hlK");
        if (secret != null) {
            if (secret.isEmpty() && !mayBeEmpty) {
                throw new IllegalArgumentException("hlK must not be empty");
            }
            try {
                Base64.getDecoder().decode(secret);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("hlK is not Base64: " + e.getMessage());
            }
        }
        return secret;
    }

    /** The product id of "prodType": {"Id": n}, checked to be known; -1 when absent. */
    private static int productIdField(Map<String, Object> body) {
        Object productType = body.get("prodType");
        if (productType == null) {
            return -1;
        }
        Object id = productType instanceof Map ? ((Map<?, ?>) productType).get("Id") : null;
        if (!(id instanceof Number) || productName(((Number) id).intValue()) == null) {
            throw new IllegalArgumentException("Unknown product type " + Json.write(productType));
        }
        return ((Number) id).intValue();
    }

    private static String versionField(Map<String, Object> body) {
        String version = stringField(body, "mainVersion");
        if (version != null && !version.matches("\\d+\\.\\d+\\.\\d+")) {
            throw new IllegalArgumentException("mainVersion must be x.y.z, not " + version);
        }
        return version;
    }

    private static Object[] error(int status, String message) {
        return new Object[]{status, errorBody(message)};
    }

    private static Map<String, Object> errorBody(String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", message);
        return body;
    }

    static String productName(int productId) {
        return productId >= 0 && productId < PRODUCT_NAMES.length ? PRODUCT_NAMES[productId] : null;
    }

    /** Locks share firmware by family: Gate Mini and UZ have their own, the rest run ACE firmware. */
    private static int firmwareFamily(int productId) {
        return productId == 11 || productId == 14 ? productId : 5;
    }

    // ----- JSON -----

    /** Just enough JSON: objects, arrays, strings, numbers, true/false/null. */
    static final class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object parse() {
            Object value = value();
            skipSpace();
            if (pos != text.length()) {
                throw fail("Trailing characters");
            }
            return value;
        }

        private Object value() {
            skipSpace();
            if (pos >= text.length()) {
                throw fail("Unexpected end");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (peek('}')) {
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            } else if (c == '"') {
                return string();
            } else if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            } else if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            } else if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            try {
                String number = text.substring(start, pos);
                return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
            } catch (NumberFormatException e) {
                throw fail("Bad value");
            }
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != '"') {
                char c = text.charAt(pos++);
                if (c == '\\') {
                    if (pos >= text.length()) {
                        break;
                    }
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u':
                            if (pos + 4 > text.length()) {
                                throw fail("Bad escape");
                            }
                            sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: sb.append(e); // \" \\ \/
                    }
                } else {
                    sb.append(c);
                }
            }
            expect('"');
            return sb.toString();
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean peek(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw fail("Expected '" + c + "'");
            }
        }

        private IllegalArgumentException fail(String what) {
            return new IllegalArgumentException("Bad JSON at " + pos + ": " + what);
        }

        static String write(Object value) {
            if (value == null) {
                return "null";
            } else if (value instanceof String) {
                StringBuilder sb = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                return sb.append('"').toString();
            } else if (value instanceof Map) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (sb.length() > 1) {
                        sb.append(',');
                    }
                    sb.append(write(String.valueOf(entry.getKey()))).append(':').append(write(entry.getValue()));
                }
                return sb.append('}').toString();
            } else if (value instanceof List) {
                StringBuilder sb = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    if (sb.length() > 1) {
                        sb.append(',');
                    }
                    sb.append(write(item));
                }
                return sb.append(']').toString();
            }
            return String.valueOf(value);
        }
    }
}
