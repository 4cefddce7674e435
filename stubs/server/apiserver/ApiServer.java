// Stand-in for the app's JSON API server: the HTTPS server at https://api.service.example:8443
// (and api2., web., web2. on the same port), which the app's fixed URLs reach through the test
// hosts file. It answers every API path the app calls (Handlers), the web pages the app shows and
// the photos it hands out, from an in-memory store. Tests start it once per JVM and use the public
// methods below to put the store in a state and read it; nothing of that is reachable over HTTP.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {

    public static final int PORT = 8443;

    private static ApiServer instance;

    final Store store = new Store();
    private final HttpsServer server;
    private final ExecutorService executor;
    /** main() prints each request. */
    private volatile boolean verbose;

    /** Starts the server once per JVM (port 8443) and returns it. */
    public static synchronized ApiServer start() {
        if (instance == null) {
            try {
                instance = new ApiServer();
            } catch (Exception e) {
                throw new IllegalStateException("API server stand-in could not start on port " + PORT, e);
            }
        }
        return instance;
    }

    /** Runs the server alone until killed. */
    public static void main(String[] args) {
        ApiServer s = start();
        s.verbose = true;
        System.out.println("API server stand-in on https://127.0.0.1:" + PORT
                + " for api.service.example, api2.service.example, web.service.example, web2.service.example");
    }

    private ApiServer() throws Exception {
        String keystore = System.getProperty("test.tls.keystore", "target/tls/server.p12");
        char[] password = System.getProperty("test.tls.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystore);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "api-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Stops the server and frees the port; start() makes a new one. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance.executor.shutdownNow();
            instance = null;
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) host = Store.DEFAULT_HOST;
            Map<String, String> form = new HashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), form);
            parseForm(readBody(exchange.getRequestBody()), form);

            if (path.startsWith("/photo/")) {
                byte[] photo;
                synchronized (store) {
                    photo = store.photoFiles.get(path.substring("/photo/".length()));
                }
                send(exchange, photo == null ? 404 : 200, "image/jpeg", photo == null ? new byte[0] : photo);
            } else if (path.startsWith("/webview/")) {
                String page = Pages.page(path, form.get("language"));
                send(exchange, page == null ? 404 : 200, "text/html; charset=UTF-8",
                        (page == null ? "<html><body>Not found</body></html>" : page).getBytes("UTF-8"));
            } else {
                Map<String, Object> reply;
                synchronized (store) {
                    reply = Handlers.handle(store, path, new Handlers.Req(form, host));
                }
                if (verbose) System.out.println(path + " -> " + (reply == null ? "404" : reply.get("return_code")));
                if (reply == null) {
                    send(exchange, 404, "text/plain; charset=UTF-8", "Not found".getBytes("UTF-8"));
                } else {
                    send(exchange, 200, "application/json; charset=UTF-8", Json.write(reply).getBytes("UTF-8"));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=UTF-8", "Server error".getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    /** application/x-www-form-urlencoded, UTF-8, as Volley sends getParams(). */
    private static void parseForm(String encoded, Map<String, String> form) throws UnsupportedEncodingException {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.put(name, value);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    // ---- for tests: putting the store in a state ----

    /** Empties the store and sets the server settings back to their defaults. */
    public void reset() {
        synchronized (store) {
            store.reset();
        }
    }

    /**
     * A signed-up member (status 0) with a login token, meeting the other gender within the default
     * settings. id is the Google account id it signs in with; sex "1" man, "2" woman; birthday
     * yyyy-MM-dd. Use the returned Member to add photos, location, keywords and state.
     */
    public Member createMember(String id, String nickname, String sex, String birthday) {
        synchronized (store) {
            if (store.members.containsKey(id)) throw new IllegalArgumentException("member " + id + " exists");
            Member m = store.newMember(id);
            m.googleToken = "google-token-" + id;
            m.token = store.newToken();
            m.nickname = nickname;
            m.sex = sex;
            m.sexWanted = sex.equals("1") ? 2 : 1;
            m.birthday = birthday;
            m.status = 0;
            return m;
        }
    }

    /** Server maintenance: app_start answers server_status "1" with this message; null ends it. */
    public void setMaintenance(String message) {
        synchronized (store) { store.maintenanceMsg = message; }
    }

    /** The newest version: an older app_ver gets update_choice_msg at app_start; null for none. */
    public void setLatestVersion(String version) {
        synchronized (store) { store.latestVersion = version; }
    }

    /** The oldest version still served: an older app_ver gets return_code -12; null for none. */
    public void setMinimumVersion(String version) {
        synchronized (store) { store.minimumVersion = version; }
    }

    /** Which server ("1" api., "2" api2.) serves the members: app_start on the other answers -11. */
    public void setServerType(String serverType) {
        synchronized (store) { store.serverType = serverType; }
    }

    /** ads_view_per and ads_video_per that app_start hands out. */
    public void setAds(int viewPer, int videoPer) {
        synchronized (store) {
            store.adsViewPer = viewPer;
            store.adsVideoPer = videoPer;
        }
    }

    // ---- for tests: reading the store ----

    /** The member with this id, or null (never created, or withdrawn). */
    public Member member(String id) {
        synchronized (store) { return store.members.get(id); }
    }

    public List<Member> members() {
        synchronized (store) { return new ArrayList<Member>(store.members.values()); }
    }

    public List<Store.Choice> choices() {
        synchronized (store) { return new ArrayList<Store.Choice>(store.choices); }
    }

    /** Open connections (not ended). */
    public List<Store.Connection> connections() {
        synchronized (store) {
            List<Store.Connection> open = new ArrayList<Store.Connection>();
            for (Store.Connection c : store.connections) if (!c.finished) open.add(c);
            return open;
        }
    }

    /** The messages between two members, oldest first. */
    public List<Store.Message> messages(Member a, Member b) {
        synchronized (store) { return store.conversation(a, b); }
    }

    public List<Store.Report> reports() {
        synchronized (store) { return new ArrayList<Store.Report>(store.reports); }
    }

    public List<Store.Purchase> purchases() {
        synchronized (store) { return new ArrayList<Store.Purchase>(store.purchases); }
    }

    /** A small JPEG of one colour (0xRRGGBB), for members' photos. */
    public static byte[] sampleJpeg(int rgb) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
