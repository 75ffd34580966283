// A plain stand-in of the game's update server (not part of the app), on the JDK's HttpServer.
// It answers what JamLauncher, EventReporter and LogUploader ask for, from a folder of files
// (stubs/update-server: server.properties, logic/<version>.lvl and the asset files of each version):
//   GET  /version/<package>?v=&deviceId=&game=&x=  version JSON (code, lvlVersion, resUrl, resQueryUrl, appVersion, saUrl, key, plugin)
//   GET  /logic/<version>.lvl                       the logic manifest of that version
//   GET  /logic_zip/<version>/<name>                an asset with a zipMd5: its zip (<name>.zip in the folder)
//   GET  /logic/<version>/<name>                    an asset without a zipMd5: the file itself
//   GET  /sa/1.gif?code=&value=                     an event report
//   POST /log/upload                                the app's log, plain text
// It keeps every request, report and upload it got, for a run or a test to read.
// Run it by hand: java -cp target/classes stubs.server.UpdateServer [port] [data folder]
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer implements HttpHandler {
    public static final int DEFAULT_PORT = 18080;

    private static final Pattern ASSET = Pattern.compile("<asset\\s([^>]*?)/?>");
    private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    // the smallest GIF: one transparent pixel
    private static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1,
            33, -7, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};

    private final int port;
    private final File dataDir;
    private HttpServer server;
    private final List<String> requests = new ArrayList<String>();
    private final List<String> reports = new ArrayList<String>();
    private final List<String> uploads = new ArrayList<String>();

    public UpdateServer(int port, File dataDir) {
        this.port = port;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/update-server");
        UpdateServer s = new UpdateServer(port, data);
        s.start();
        System.out.println("update server on " + s.baseUrl() + " serving " + data.getAbsolutePath()
                + " (logic version " + s.latestLogicVersion() + "); Ctrl-C stops it");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** "GET /path?query" of every request, oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** "code=value" of every event report, oldest first. */
    public List<String> reports() {
        synchronized (reports) {
            return new ArrayList<String>(reports);
        }
    }

    /** The body of every log upload, oldest first. */
    public List<String> uploads() {
        synchronized (uploads) {
            return new ArrayList<String>(uploads);
        }
    }

    /** The highest N of the data folder's logic/N.lvl, 0 when there is none. */
    public int latestLogicVersion() {
        int latest = 0;
        String[] names = new File(dataDir, "logic").list();
        for (String name : names == null ? new String[0] : names) {
            if (name.matches("\\d+\\.lvl")) {
                latest = Math.max(latest, Integer.parseInt(name.substring(0, name.length() - 4)));
            }
        }
        return latest;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            synchronized (requests) {
                requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            }
            Map<String, String> params = parseQuery(query);
            if (path.startsWith("/version/")) {
                version(ex, path.substring("/version/".length()), params);
            } else if (path.matches("/logic/\\d+\\.lvl")) {
                sendFile(ex, new File(dataDir, path.substring(1)));
            } else if (path.startsWith("/logic/") || path.startsWith("/logic_zip/")) {
                asset(ex, path);
            } else if (path.equals("/sa/1.gif")) {
                synchronized (reports) {
                    reports.add(params.get("code") + "=" + params.get("value"));
                }
                send(ex, 200, "image/gif", GIF);
            } else if (path.equals("/log/upload") && "POST".equals(ex.getRequestMethod())) {
                byte[] body = readAll(ex.getRequestBody());
                synchronized (uploads) {
                    uploads.add(new String(body, "UTF-8"));
                }
                sendText(ex, 200, "received " + body.length + " bytes");
            } else {
                sendText(ex, 404, "not found: " + path);
            }
        } finally {
            ex.close();
        }
    }

    private void version(HttpExchange ex, String pkg, Map<String, String> params) throws IOException {
        String v = params.get("v");
        if (pkg.isEmpty() || v == null || !v.matches("\\d+") || params.get("deviceId") == null
                || params.get("game") == null) {
            sendText(ex, 400, "need /version/<package>?v=<versionCode>&deviceId=..&game=..");
            return;
        }
        Properties conf = new Properties();
        InputStream in = new FileInputStream(new File(dataDir, "server.properties"));
        try {
            conf.load(in);
        } finally {
            in.close();
        }
        // an app older than minAppVersion must be updated from the store first: code 1
        boolean tooOld = Integer.parseInt(v) < Integer.parseInt(conf.getProperty("minAppVersion", "0"));
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null ? "127.0.0.1:" + port : host);
        String json = "{\"code\":\"" + (tooOld ? 1 : 0) + "\""
                + ",\"lvlVersion\":\"" + latestLogicVersion() + "\""
                + ",\"resUrl\":\"" + base + "\""
                + ",\"resQueryUrl\":\"" + base + "/query\""
                + ",\"appVersion\":\"" + conf.getProperty("appVersion", v) + "\""
                + (conf.getProperty("saUrl", "x").isEmpty() ? "" : ",\"saUrl\":\"" + base + "/sa/1.gif\"")
                + (conf.getProperty("key") == null ? "" : ",\"key\":\"" + conf.getProperty("key")
                        + "\",\"plugin\":\"" + conf.getProperty("plugin") + "\"") + "}";
        send(ex, 200, "application/json", json.getBytes("UTF-8"));
    }

    // /logic_zip/<version>/<name> for assets with a zipMd5, /logic/<version>/<name> for the others (as JamLauncher builds it)
    private void asset(HttpExchange ex, String path) throws IOException {
        boolean zipped = path.startsWith("/logic_zip/");
        String rest = path.substring(zipped ? "/logic_zip/".length() : "/logic/".length());
        int slash = rest.indexOf('/');
        if (slash < 1 || !rest.substring(0, slash).matches("\\d+") || rest.contains("..")) {
            sendText(ex, 404, "not found: " + path);
            return;
        }
        String version = rest.substring(0, slash);
        String name = rest.substring(slash + 1);
        Map<String, String> asset = findAsset(version, name);
        if (asset == null || zipped == isEmpty(asset.get("zipMd5"))) {
            sendText(ex, 404, "no " + (zipped ? "zipped" : "plain") + " asset " + name + " in logic " + version);
            return;
        }
        sendFile(ex, new File(dataDir, "logic/" + version + "/" + name + (zipped ? ".zip" : "")));
    }

    private Map<String, String> findAsset(String version, String name) throws IOException {
        File lvl = new File(dataDir, "logic/" + version + ".lvl");
        if (!lvl.isFile()) {
            return null;
        }
        Matcher m = ASSET.matcher(new String(Files.readAllBytes(lvl.toPath()), "UTF-8"));
        while (m.find()) {
            Map<String, String> attrs = new HashMap<String, String>();
            Matcher a = ATTR.matcher(m.group(1));
            while (a.find()) {
                attrs.put(a.group(1), a.group(2));
            }
            if (name.equals(attrs.get("name"))) {
                return attrs;
            }
        }
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendFile(HttpExchange ex, File file) throws IOException {
        if (file.isFile()) {
            send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            sendText(ex, 404, "not found: " + ex.getRequestURI().getPath());
        }
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
