// Stand-in for the two HTTPS services the app talks to, which can't be had here: the cloud
// recognition service (POST /apiMobile/v0/recognizeImage) and the mobile API
// (POST /api_mobilev1/<method>), plus the media files their answers point at (GET /media/<file>).
// One com.sun.net.httpserver.HttpsServer on 127.0.0.1:443, with the certificate the build makes.
// Its data is a folder (stubs/data by default): api.json for the API, collections/<token>/items.json
// with the items' pictures for the recognition, media/ for the files. Events the API receives are
// kept in memory and appended to target/stub/events.jsonl.
package stubservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServices implements HttpHandler {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer sServer;
    private static volatile File sData;
    private static final List<JSONObject> sEvents = new ArrayList<>();

    /**
     * Starts the services once, then serves the given data folder.
     */
    public static synchronized void start(File dataDir) throws Exception {
        sData = dataDir;
        if (sServer != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub/server.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new StubServices());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        sServer = server;
    }

    /**
     * The events addAppEvent received, oldest first.
     */
    public static List<JSONObject> events() {
        synchronized (sEvents) {
            return new ArrayList<>(sEvents);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/media/")) {
                File file = new File(new File(sData, "media"), path.substring(7));
                if (!file.isFile()) {
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                }
                return;
            }
            Map<String, byte[]> form = multipart(exchange);
            if (path.equals("/apiMobile/v0/recognizeImage")) {
                recognize(exchange, form);
            } else if (path.startsWith("/api_mobilev1/")) {
                api(exchange, path.substring(14), form);
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, ("{\"error\":1,\"message\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Answers with the collection's item whose picture has exactly the query image's bytes.
     */
    private void recognize(HttpExchange exchange, Map<String, byte[]> form) throws Exception {
        String token = text(form, "token");
        File collection = new File(new File(sData, "collections"), token);
        if (token.isEmpty() || token.contains("/") || !collection.isDirectory()) {
            json(exchange, 404, new JSONObject().put("status", 404).put("message", "Unknown collection: " + token));
            return;
        }
        byte[] image = form.containsKey("image") ? form.get("image") : new byte[0];
        JSONArray results = new JSONArray();
        JSONArray items = new JSONArray(read(new File(collection, "items.json")));
        for (int i = 0; i < items.length(); i++) {
            JSONObject stored = items.getJSONObject(i);
            byte[] picture = Files.readAllBytes(new File(collection, stored.getString("picture")).toPath());
            if (Arrays.equals(picture, image)) {
                JSONObject item = new JSONObject()
                        .put("uuid", stored.getString("uuid"))
                        .put("name", stored.optString("name"))
                        .put("custom", stored.getJSONObject("custom").toString())
                        .put("tracking", Base64.getEncoder().encodeToString(picture));
                if (stored.has("content")) {
                    item.put("content", stored.getJSONObject("content"));
                }
                results.put(new JSONObject().put("score", 1.0).put("item", item));
                break;
            }
        }
        json(exchange, 200, new JSONObject().put("results", results));
    }

    private void api(HttpExchange exchange, String method, Map<String, byte[]> form) throws Exception {
        JSONObject data = new JSONObject(read(new File(sData, "api.json")));
        String email = text(form, "email");
        String collection = text(form, "photo_collection");
        if (!data.getString("securityToken").equals(text(form, "securityToken"))) {
            json(exchange, 200, new JSONObject().put("error", 1).put("message", "Wrong security token"));
            return;
        }
        JSONObject answer = new JSONObject().put("error", 0);
        switch (method) {
            case "getUserData": {
                JSONArray mine = new JSONArray();
                JSONArray all = data.getJSONArray("user_emotions");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject entry = all.getJSONObject(i);
                    if (email.equals(entry.optString("email")) && collection.equals(entry.optString("photo_collection"))) {
                        mine.put(entry);
                    }
                }
                answer.put("user_emotions", mine);
                break;
            }
            case "checkVideoCode": {
                JSONArray codes = data.getJSONObject("codes").optJSONArray(collection);
                String code = text(form, "video_code");
                boolean known = false;
                for (int i = 0; codes != null && i < codes.length(); i++) {
                    known |= codes.getString(i).equals(code);
                }
                if (!known) {
                    answer.put("error", 1).put("message", "The code " + code + " is not valid");
                }
                break;
            }
            case "cameraDialogInformation": {
                JSONObject byLang = data.getJSONObject("info").optJSONObject(text(form, "app_id"));
                answer.put("info", byLang == null ? "" : byLang.optString(text(form, "lang")));
                break;
            }
            case "addAppEvent": {
                JSONObject event = new JSONObject();
                for (String field : new String[]{"email", "photo_collection", "platform", "app_name", "permalink", "locked", "event"}) {
                    event.put(field, text(form, field));
                }
                synchronized (sEvents) {
                    sEvents.add(event);
                    File log = new File(System.getProperty("stub.events", "target/stub/events.jsonl"));
                    log.getParentFile().mkdirs();
                    Files.write(log.toPath(), (event + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                break;
            }
            default:
                answer.put("error", 1).put("message", "Unknown method: " + method);
        }
        json(exchange, 200, answer);
    }

    /**
     * The parts of a multipart/form-data body, by name.
     */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= data.length && data[at + delimiter.length] != '-') {
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at + delimiter.length);
            int next = indexOf(data, delimiter, headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            Matcher matcher = name.matcher(new String(data, at, headersEnd - at, StandardCharsets.ISO_8859_1));
            if (matcher.find()) {
                parts.put(matcher.group(1), Arrays.copyOfRange(data, headersEnd + 4, next));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        send(exchange, status, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
