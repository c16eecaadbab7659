package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's class server (psychlab.example) and error-report server
 * (errors.example), which can't be had here. One HTTPS server on this machine serves:
 *   GET  /manager/psychlab_classes/ac?access_code=CODE  the known classes whose code matches, as a
 *        JSON array of {"access_code", "title"}; the classes come from a data file, a line each:
 *        the code, a space, the title
 *   POST /manager/psychlab_classes/files  a multipart run upload: a "metadata" JSON part
 *        (accessCode, originalFilename, experimentId, subjectId), then the file; the file and its
 *        metadata are kept under uploads/CODE/SUBJECT/ and the answer says what was stored
 *   POST /errors/log_error  a form-encoded error report, appended to errors.log; the answer is OK
 * Run: mvn -q compile exec:exec@servers (port 443 needs root; the app reaches it through
 * stubs/hosts and trusts stubs/tls.p12).
 */
public class StandInServers {
    public static final String KEYSTORE_PASSWORD = "standin";

    public final File classesFile;
    public final File storageDir;
    public final HttpsServer server;

    public StandInServers(int port, File classesFile, File keyStoreFile, File storageDir) throws Exception {
        this.classesFile = classesFile;
        this.storageDir = storageDir;
        storageDir.mkdirs();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/manager/psychlab_classes/ac", this::lookUpClasses);
        server.createContext("/manager/psychlab_classes/files", this::storeUpload);
        server.createContext("/errors/log_error", this::logError);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void lookUpClasses(HttpExchange exchange) throws IOException {
        String code = parseForm(exchange.getRequestURI().getRawQuery()).get("access_code");
        JSONArray matches = new JSONArray();
        for (String title : classTitles(code)) {
            try {
                matches.put(new JSONObject().put("access_code", code).put("title", title));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        respond(exchange, 200, "application/json", matches.toString());
    }

    public void storeUpload(HttpExchange exchange) throws IOException {
        try {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
            Map<String, byte[]> parts = parseMultipart(exchange.getRequestBody().readAllBytes(), boundary);
            JSONObject metadata = new JSONObject(new String(parts.get("metadata"), StandardCharsets.UTF_8));
            byte[] file = parts.get("file");
            if (file == null) {
                respond(exchange, 400, "text/plain", "No file part.");
                return;
            }
            String accessCode = metadata.getString("accessCode");
            if (classTitles(accessCode).isEmpty()) {
                respond(exchange, 404, "text/plain", "Unknown access code " + accessCode + ".");
                return;
            }
            File folder = new File(storageDir, "uploads/" + safeName(accessCode) + "/" + safeName(metadata.getString("subjectId")));
            folder.mkdirs();
            String name = safeName(metadata.getString("originalFilename"));
            Files.write(new File(folder, name).toPath(), file);
            Files.write(new File(folder, name + ".json").toPath(), metadata.toString().getBytes(StandardCharsets.UTF_8));
            JSONObject stored = new JSONObject()
                .put("name", name)
                .put("size", file.length)
                .put("experiment", metadata.getString("experimentId"))
                .put("subject", metadata.getString("subjectId"));
            respond(exchange, 200, "application/json", stored.toString());
        } catch (Exception e) {
            respond(exchange, 400, "text/plain", "Bad upload: " + e);
        }
    }

    public void logError(HttpExchange exchange) throws IOException {
        Map<String, String> fields = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        try (Writer log = new OutputStreamWriter(new FileOutputStream(new File(storageDir, "errors.log"), true), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                log.write(field.getKey() + "=" + field.getValue().replace("\n", "\\n") + "\n");
            }
            log.write("\n");
        }
        respond(exchange, 200, "text/plain", "OK\n");
    }

    /**
     * The titles of the known classes with this access code.
     */
    public List<String> classTitles(String code) throws IOException {
        List<String> titles = new ArrayList<String>();
        for (String line : Files.readAllLines(classesFile.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split(" ", 2);
            if (!line.startsWith("#") && fields.length == 2 && fields[0].equals(code)) titles.add(fields[1].trim());
        }
        return titles;
    }

    public static String safeName(String name) {
        return new File(name).getName().replace("..", "_");
    }

    public static Map<String, String> parseForm(String encoded) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return fields;
    }

    /**
     * Splits a multipart body into its parts' contents by their form-data names.
     */
    public static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] separator = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, separator, headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int nameStart = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameStart, headers.indexOf('"', nameStart));
            int contentStart = headersEnd + separator.length;
            parts.put(name, Arrays.copyOfRange(body, contentStart, Math.max(contentStart, next - 2)));
            start = next;
        }
        return parts;
    }

    public static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    public static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        File storage = new File(args.length > 0 ? args[0] : "target/stand-in-servers");
        new StandInServers(443, new File("stubs/classes.txt"), new File("stubs/tls.p12"), storage);
        System.out.println("Stand-in servers on https://127.0.0.1:443, storing under " + storage.getAbsolutePath());
    }
}
