/*
 * Stand-in for the app's update server, which can't be had here: a small HTTP server on 127.0.0.1
 * (a free port) that serves, from the folder it is given, the settings files the app asks for
 * (props_url), answers ver.do (ver_url) from the resource packages in that folder, and serves
 * those packages.
 *
 * The folder holds:
 *   props-android-<qd>.json  the settings file of a channel (any *.json is served as it is)
 *   res_vNNN.zip             a full resource package of version NNN
 *   res_vNNN.json            the settings that come with version NNN; with no zip beside it,
 *                            version NNN is a settings-only release (size 0, no url)
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer {
    static final Pattern PACKAGE = Pattern.compile("^res_v(\\d+)\\.(zip|json)$");

    private final File folder;
    private final HttpServer server;

    public UpdateServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println("[update server] GET " + ex.getRequestURI());
        try {
            if (path.endsWith("/ver.do")) {
                byte[] body = answerVersion(queryParam(ex.getRequestURI().getRawQuery(), "res")).toString()
                        .getBytes(StandardCharsets.UTF_8);
                send(ex, 200, "application/json", body);
                return;
            }
            File f = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            if (path.endsWith("/") || !f.isFile()) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, f.getName().endsWith(".zip") ? "application/zip" : "application/json", Files.readAllBytes(f.toPath()));
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The newest package above the version the app has, or the app's own version when there is none. */
    JSONObject answerVersion(String appRes) throws IOException, JSONException {
        int current = 0;
        try {
            current = Integer.parseInt(appRes);
        } catch (NumberFormatException e) {
        }
        int newest = current;
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            Matcher m = PACKAGE.matcher(f.getName());
            if (m.matches()) newest = Math.max(newest, Integer.parseInt(m.group(1)));
        }
        JSONObject res = new JSONObject().put("ver", newest);
        if (newest > current) {
            File zip = new File(folder, "res_v" + newest + ".zip");
            File props = new File(folder, "res_v" + newest + ".json");
            res.put("name", zip.isFile() ? zip.getName() : props.getName());
            res.put("url", zip.isFile() ? getBaseUrl() + "/" + zip.getName() : "");
            res.put("size", zip.isFile() ? zip.length() : 0);
            res.put("props", props.isFile()
                    ? new JSONObject(new String(Files.readAllBytes(props.toPath()), StandardCharsets.UTF_8)) : new JSONObject());
        }
        return new JSONObject().put("code", 0).put("res", res);
    }

    static String queryParam(String query, String name) throws IOException {
        if (query == null) return null;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) return URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
        }
        return null;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
