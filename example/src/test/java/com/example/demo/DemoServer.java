/*
 * Shared fixture for the example's tests. start uses root to create a throwaway database and user,
 * writes app.properties into a temporary working directory and starts Application on a free port.
 * It then records the answers given before install, posts the install and loads the extra SQL
 * scripts. The static fields hold the base URL and those answers for every test class in the JVM,
 * and a non-null base marks the server as started. The HTTP helpers send JSON with an optional
 * Token header and parse the reply, and sql runs statements as root on the database host.
 */
package com.example.demo;

import com.google.gson.JsonObject;
import com.velsavan.enums.ZenException;
import com.velsavan.kit.JsonKit;
import com.velsavan.stubs.MongoStandIn;
import com.velsavan.task.TaskManager;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the example once per test run, on a free port, in a fresh MariaDB database on the host
 * of the test.db.host setting, and installs it through the install page.
 */
final class DemoServer {
    /**
     * Read once when the class loads, so -Dtest.db.host and -Dtest.env must be set before then;
     * the env also decides whether the local-dev script runs.
     */
    static final String DB_HOST = System.getProperty("test.db.host", "127.0.0.1");
    static final String ENV = System.getProperty("test.env", "daily");
    /**
     * The millisecond stamp gives each run a new database name that still falls under the
     * velsavan_test_% grant below.
     */
    static final String DB = "velsavan_test_" + System.currentTimeMillis();
    static final String DB_USER = "velsavan_test";
    static final String DB_PASSWD = "Test-pass1";
    static final String ADMIN = "admin";
    static final String ADMIN_PASSWORD = "Admin1234";
    /**
     * The action codes the tests compare against, taken from the framework's exceptions instead of
     * written as numbers.
     */
    static final int NO_LOGIN = ZenException.NO_LOGIN.getAction().getValue();
    static final int NO_PERMISSION = ZenException.NO_PERMISSION.getAction().getValue();

    /**
     * Temporary working directory that user.dir points at while the app runs.
     */
    static Path dir;
    /**
     * Root URL of the running app; once it is set, later calls to start return at once.
     */
    static String base;
    /** Answers recorded before the install: the page, the check and an install with no fields. */
    static String installPage;
    static JsonObject installCheck;
    static JsonObject emptyInstall;

    private DemoServer() {
    }

    /**
     * synchronized, so a second caller waits for the first to finish. base is assigned before the
     * install requests because post builds its URLs from it.
     */
    static synchronized void start() throws Exception {
        if (base != null) {
            return;
        }
        // Root creates the database and a user granted every velsavan_test_ database, so the same
        // user also serves the databases of later runs.
        sql("CREATE DATABASE " + DB, "CREATE USER IF NOT EXISTS '" + DB_USER + "'@'%' IDENTIFIED BY '" + DB_PASSWD + "'",
                "GRANT ALL ON `velsavan_test_%`.* TO '" + DB_USER + "'@'%'");
        // Drops this run's database when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> sql("DROP DATABASE " + DB)));
        dir = Files.createTempDirectory("demo");
        // not online, so the shared zen row of zen_config applies too; local dev reads MongoDB
        Files.writeString(dir.resolve("app.properties"), "env=" + ENV + "\nmongoDB=mongodb://127.0.0.1:" + MongoStandIn.start(freePort()).getLocalAddress().getPort() + "\n");
        // Pointing user.dir at dir before the start below is how the app is given the
        // app.properties just written.
        System.setProperty("user.dir", dir.toString());
        // The app receives this port through the -p argument.
        int port = freePort();
        // The same start call as Application.main, with -p added to move the app off 8080.
        new Application().start(new String[]{"-p" + port}, "demo", 8080);
        base = "http://127.0.0.1:" + port;
        // These three answers are taken before any install, so tests can check what an uninstalled
        // app gives.
        installPage = get("/");
        installCheck = post("/install/check", "", null);
        emptyInstall = post("/install", "{}", null);
        // The install carries the database settings, title and root account; its answer is not
        // checked, and the wait below covers the work it sets off.
        post("/install", "{\"dbHost\":\"" + DB_HOST + "\",\"dbPort\":\"3306\",\"dbName\":\"" + DB + "\",\"dbUser\":\"" + DB_USER
                + "\",\"dbPasswd\":\"" + DB_PASSWD + "\",\"appTitle\":\"Test Library\",\"appDesc\":\"books\",\"rootName\":\""
                + ADMIN + "\",\"rootPassword\":\"" + ADMIN_PASSWORD + "\"}", null);
        // the tables, the administrator and the event scheduler are made on the event bus
        for (int i = 0; i < 100 && TaskManager.getExecutor() == null; i++) {
            // Polls every 100 ms, at most 100 times or about ten seconds, until TaskManager has an
            // executor; it goes on without failing if it never gets one.
            Thread.sleep(100);
        }
        // the tables that nothing creates, and in local dev its schemas and menus, as the README loads them
        script("/sql/tables.sql");
        // ENV is LOCAL_DEV only when test.env is set to it, the default being daily.
        if ("LOCAL_DEV".equals(ENV)) {
            script("/sql/local-dev.sql");
        }
    }

    /**
     * Port 0 lets the system pick a free port, which is read before the socket closes.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void script(String resource) throws Exception {
        // getResourceAsStream gives null for a missing resource, so the script must exist on the
        // test classpath.
        String text = new String(DemoServer.class.getResourceAsStream(resource).readAllBytes(), StandardCharsets.UTF_8);
        // USE comes first because each sql call opens a fresh connection with no database
        // selected.
        List<String> statements = new ArrayList<>(List.of("USE " + DB));
        // Drops whole-line -- comments, then splits at every semicolon, so the scripts must keep
        // semicolons only at statement ends.
        for (String statement : text.replaceAll("(?m)^--.*$", "").split(";")) {
            if (!statement.isBlank()) {
                statements.add(statement);
            }
        }
        sql(statements.toArray(new String[0]));
    }

    static String admin() throws Exception {
        return login(ADMIN, ADMIN_PASSWORD);
    }

    /**
     * A failed login gives null instead of throwing, so a caller sees the failure only when the
     * token is used.
     */
    static String login(String username, String password) throws Exception {
        JsonObject r = post("/api/auth/login", "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}", null);
        return r.get("success").getAsBoolean() ? r.get("data").getAsString() : null;
    }

    static String message(JsonObject result) {
        return result.get("message").getAsString();
    }

    /** A console user made through /api/zen/addUser, logged in. */
    static String consoleUser(String username) throws Exception {
        // The answer of the add is ignored, so calling this twice for one name still logs in with
        // the same password.
        post("/api/zen/addUser", "{\"username\":\"" + username + "\",\"password\":\"Console123\"}", admin());
        return login(username, "Console123");
    }

    /**
     * Posts an empty object with a Referer that points at the login page and with no token.
     */
    static JsonObject postWithReferer(String path) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Referer", base + "/login")
                .POST(HttpRequest.BodyPublishers.ofString("{}"));
        return JsonKit.parse(send(request));
    }

    static String get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)));
    }

    /**
     * GET with an optional Token header; the reply is parsed, so it must be JSON.
     */
    static JsonObject getJson(String path, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (token != null) {
            request.header("Token", token);
        }
        return JsonKit.parse(send(request));
    }

    static JsonObject post(String path, String json, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(json));
        if (token != null) {
            request.header("Token", token);
        }
        return JsonKit.parse(send(request));
    }

    /**
     * One connection a request, as curl makes them.
     */
    static String send(HttpRequest.Builder request) throws Exception {
        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Every call opens a root connection with an empty password to DB_HOST, with no database
     * selected, so statements name DB themselves or start with USE.
     */
    static void sql(String... statements) {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://" + DB_HOST + ":3306/", "root", "");
             Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        } catch (Exception e) {
            // Any failure becomes an unchecked exception, and statements run before the failing
            // one stay applied.
            throw new IllegalStateException(e);
        }
    }
}
