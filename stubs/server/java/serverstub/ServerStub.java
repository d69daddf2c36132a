package serverstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;

/**
 * Stand-in for the app's web servers, which cannot be had, on this machine:
 * - the feedback upload (POST http://feedback.example/services/uploadLogFile.json and
 *   /HiClassRestfulServices/YXuploadLogFile.json, multipart/form-data) on port 80;
 * - the crash-report endpoint (POST http://h1.crashreports.example:8001/app/bugreport/interface.php,
 *   application/x-www-form-urlencoded) on port 8001;
 * - the update files (GET http://update.example/...: the app's version file app/version.xml, the
 *   online lists' version file lists/version.xml and lists/online_*.xml) on port 80.
 * The app's URLs stay as they are: stubs/server/hosts, given to the JVM as -Djdk.net.hosts.file,
 * points those host names at 127.0.0.1.
 *
 * Its folder (first argument, default target/server-stub):
 * - files/      served by GET and HEAD, request path = file path (404 when missing); seeded from
 *               stubs/server/files when it does not exist yet; runs may change it at will;
 * - received/   one entry per POST, numbered: each multipart file part as NNN-filename (its bytes),
 *               the multipart's other fields as NNN-fields.form, a form post's body as NNN-name.form
 *               (both url-encoded, as sent);
 * - server.log  one line per request, also printed;
 * - refuse      while this file exists every POST is refused with 503 and not stored.
 * Replies: a stored upload or form post gets 200 {"result":"1"}; a multipart without a file part
 * 400 {"result":"0"}; a refused post 503 {"result":"0"}.
 *
 * Start: java stubs/server/java/serverstub/ServerStub.java [folder]   (ports 80 and 8001)
 */
public class ServerStub implements HttpHandler {
    public static final int WEB_PORT = 80;
    public static final int CRASH_PORT = 8001;

    private final File folder;
    private final HttpServer[] servers;
    private int count;

    private ServerStub(File folder) throws IOException {
        this.folder = folder;
        new File(folder, "received").mkdirs();
        File files = new File(folder, "files");
        File seed = new File("stubs/server/files");
        if (!files.exists() && seed.isDirectory()) {
            copyTree(seed.toPath(), files.toPath());
        }
        files.mkdirs();
        servers = new HttpServer[]{open(WEB_PORT), open(CRASH_PORT)};
    }

    /** Starts the stand-in on ports 80 and 8001 with the given folder. */
    public static ServerStub start(File folder) throws IOException {
        return new ServerStub(folder);
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "target/server-stub");
        start(folder);
        System.out.println("[server-stub] ports " + WEB_PORT + " and " + CRASH_PORT + ", folder "
                + folder.getAbsolutePath());
    }

    private HttpServer open(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this);
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String where = exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("POST".equals(method)) {
                post(exchange, where);
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                get(exchange, where);
            } else {
                reply(exchange, 405, "", method + " " + where);
            }
        } catch (Exception e) {
            log("error " + e);
            exchange.close();
        }
    }

    private void get(HttpExchange exchange, String where) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(new File(folder, "files"), path);
        boolean inside = file.getCanonicalPath().startsWith(new File(folder, "files").getCanonicalPath());
        if (!inside || !file.isFile()) {
            reply(exchange, 404, "", exchange.getRequestMethod() + " " + where);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".xml") ? "text/xml; charset=utf-8" : "application/octet-stream");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : data.length);
        if (!head) {
            exchange.getResponseBody().write(data);
        }
        exchange.close();
        log(exchange.getRequestMethod() + " " + where + " " + data.length + " bytes -> 200");
    }

    private void post(HttpExchange exchange, String where) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (new File(folder, "refuse").exists()) {
            reply(exchange, 503, "{\"result\":\"0\"}", "POST " + where + " refused, " + body.length + " bytes");
            return;
        }
        int n;
        synchronized (this) {
            n = ++count;
        }
        String prefix = String.format("%03d-", n);
        File received = new File(folder, "received");
        if (type.startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9);
            StringBuilder stored = new StringBuilder();
            boolean hasFile = false;
            StringBuilder fields = new StringBuilder();
            byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            // the first delimiter has no CRLF before it
            int start = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length - 2;
                if (body.length >= headersStart + 2 && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
                if (end < 0) {
                    break;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                String name = param(headers, "name");
                String filename = param(headers, "filename");
                if (filename != null) {
                    String safe = new File(filename).getName();
                    Files.write(new File(received, prefix + safe).toPath(),
                            java.util.Arrays.copyOfRange(body, headersEnd + 4, end));
                    stored.append(' ').append(prefix).append(safe).append(" (").append(end - headersEnd - 4).append(" bytes)");
                    hasFile = true;
                } else if (name != null) {
                    if (fields.length() > 0) {
                        fields.append('&');
                    }
                    fields.append(java.net.URLEncoder.encode(name, "UTF-8")).append('=').append(java.net.URLEncoder.encode(
                            new String(body, headersEnd + 4, end - headersEnd - 4, StandardCharsets.UTF_8), "UTF-8"));
                }
                start = end + 2;
            }
            if (fields.length() > 0) {
                Files.write(new File(received, prefix + "fields.form").toPath(), fields.toString().getBytes(StandardCharsets.UTF_8));
                stored.append(' ').append(prefix).append("fields.form");
            }
            if (!hasFile) {
                reply(exchange, 400, "{\"result\":\"0\"}", "POST " + where + " multipart without a file, stored:" + stored);
            } else {
                reply(exchange, 200, "{\"result\":\"1\"}", "POST " + where + " upload stored:" + stored);
            }
        } else {
            String name = prefix + new File(exchange.getRequestURI().getPath()).getName().replaceAll("\\.[^.]*$", "") + ".form";
            Files.write(new File(received, name).toPath(), body);
            StringBuilder summary = new StringBuilder();
            for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                String firstLine = value.split("\n", 2)[0];
                summary.append(' ').append(key).append('=').append(firstLine.length() > 60 ? firstLine.substring(0, 60) + "..." : firstLine);
            }
            reply(exchange, 200, "{\"result\":\"1\"}", "POST " + where + " form stored: " + name + summary);
        }
    }

    private void reply(HttpExchange exchange, int status, String text, String logLine) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream os = exchange.getResponseBody();
        os.write(data);
        exchange.close();
        log(logLine + " -> " + status);
    }

    private synchronized void log(String line) {
        String stamped = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line;
        System.out.println("[server-stub] " + stamped);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "server.log"), true)) {
            out.write((stamped + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.out.println("[server-stub] cannot write server.log: " + e);
        }
    }

    private static String param(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-disposition:")) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(line);
                return m.find() ? m.group(1) : null;
            }
        }
        return null;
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

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
