package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the app's company backend REST API, for development and tests. It serves the
 * app's /api/... calls from a JSON data file (see data.json and {@link Data}) kept in memory;
 * every answer is worked out from that data and from the request. Changes the app makes live
 * only as long as the server runs.
 *
 * Conventions (as the app's WebService reads answers):
 * - every response carries an RFC-1123 "Date: ... GMT" header (the app checks its clock on it);
 * - paths match case-insensitively, with or without the trailing slash;
 * - outcomes are in the body ({status, message}, HTTP 200), never a bare {};
 * - ApiKey: login hands each user a stable key (the same on every login). Every other /api/
 *   call must carry a key the server knows, else it answers HTTP 401, on which the app logs in
 *   again and repeats the call. Login itself never answers 401 (the app would log in again
 *   endlessly), and the /apiv2/ uploader calls, which the app sends without a key, need none;
 * - site header: absent, "" or "-100" = all the caller's sites, otherwise that one site.
 *
 * In-process use: {@code StubServer s = new StubServer(path); int port = s.start(0); ...
 * s.stop();} (binds 127.0.0.1). Command line: {@code StubServer <port> <data.json>}.
 */
public final class StubServer {
    private final Store store;
    private final Router router = new Router();
    private HttpServer http;
    private ExecutorService workers;
    private boolean logRequests;

    /** Loads the data file; IOException when it cannot be read or parsed. */
    public StubServer(Path dataFile) throws IOException {
        store = Store.load(dataFile);
        Controller[] controllers = {
                new LoginApi(store),
                new GeneralSettingsApi(store),
                new MobileApi(store),
                new ProjectApi(store),
                new DefaultOptionSetupApi(store),
                new MemberMasterApi(store),
                new CostCodeApi(store),
                new SubContractorApi(store),
                new PayScaleApi(store),
                new TimeSlotApi(store),
                new LocationApi(store),
                new DeviceSetupApi(store),
                new PeopleApi(store), new SubContractorViewApi(store),
                new SearchMemberApi(store), new MassUpdateApi(store), new AttendanceApi(store), new MusteringApi(store),
                new ProductivityApi(store),
                new ProductionApi(store),
                new TaskApi(store),
                new AssignedManagerApi(store),
                new ProjectContactApi(store),
                new KPIDashboardApi(store), new DashboardsApi(store),
                new AttachmentApi(store),
                new WorkforceApi(store),
                new EnquiryApi(store), new SafetyApi(store),
                new LoadersApi(store),
                new OfflineApi(store), new BulkApi(store),
        };
        for (Controller c : controllers)
            c.register(router);
    }

    /** Starts listening on 127.0.0.1; port 0 picks a free port. Returns the port in use. */
    public synchronized int start(int port) throws IOException {
        if (http != null)
            throw new IllegalStateException("Already started");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(workers);
        http.createContext("/", this::exchange);
        http.start();
        return http.getAddress().getPort();
    }

    /** Stops the server (no-op when not running). */
    public synchronized void stop() {
        if (http == null)
            return;
        http.stop(0);
        workers.shutdownNow();
        http = null;
        workers = null;
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] raw;
            try (InputStream in = ex.getRequestBody()) {
                raw = in.readAllBytes();
            }
            String body = new String(raw, StandardCharsets.UTF_8);
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
            // A request line "//api/..." (server URL saved with a trailing slash) parses as an
            // authority: put it back into the path.
            if (uri.getScheme() == null && uri.getRawAuthority() != null)
                path = "/" + uri.getRawAuthority() + path;
            Router.Handler handler = router.find(path);
            if (handler == null) {
                reply = Reply.json(404, Json.obj("status", 404, "message", "Unknown API path: " + path));
            } else {
                synchronized (store) {
                    ApiRequest req = new ApiRequest(store, ex.getRequestMethod(), path,
                            uri.getRawQuery(),
                            ex.getRequestHeaders().getFirst("ApiKey"),
                            ex.getRequestHeaders().getFirst("site"), body);
                    req.raw = raw;
                    if (req.user == null && needsKey(path))
                        reply = Reply.json(401, Json.obj("status", 401, "message", "Invalid or expired API key."));
                    else
                        reply = handler.handle(req);
                }
            }
        } catch (Exception e) {
            reply = Reply.json(500, Json.obj("status", 500, "message", "Internal Server Error: " + e));
        }
        ex.getResponseHeaders().set("Date", Dates.httpDate(Dates.now()));
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        if (logRequests)
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.code);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    /** Every /api/ call but login needs a known key; the /apiv2/ uploader calls need none. */
    private static boolean needsKey(String path) {
        String p = Router.normalize(path);
        return p.startsWith("/api/") && !p.equals("/api/login/login");
    }

    /** StubServer &lt;port&gt; &lt;data.json&gt;: serves until the process is stopped. */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: StubServer <port> <data.json>");
            System.exit(2);
        }
        StubServer server = new StubServer(Paths.get(args[1]));
        server.logRequests = true;
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("Stub server on http://127.0.0.1:" + port + " (data " + args[1] + ")");
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        stopped.await();
    }
}
