/*
 * Stand-in for the app's back end, which cannot be had. It plays both servers the app talks to:
 * the SaaS login (POST /saas/login/, answers the company's web-service URL and api key) and the
 * company web service (POST /api/v2/, the {"method","params"} envelope answered with
 * {"result":{...}} or, on failure, a non-2xx status with {"error":{"code","message"}}). Its data is
 * seeded from stubs/server/data.json (or the file named by the system property standin.data) and
 * kept in memory: it checks credentials and tokens, answers each call from that data and the
 * request, and stores what the app uploads, so that the next sync archive returns it. Sync
 * archives are zips of page files served over HTTPS (GET /sync/<id>.zip) with a self-signed
 * certificate made at start by the JDK's keytool; uploaded and seeded files are served at
 * /files/<name>, and /maps/api/directions/json answers a simple route between two points.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {

    /** Password of the generated keystore (its path is keyStorePath()). */
    public static final String KEYSTORE_PASSWORD = "standin";

    /**
     * The page files of one sync archive: file prefix, array key in "result", table in the data
     * and whether the importer needs the whole table on one page (it clears the table per page).
     */
    private static final String[][] FEEDS = {
        {"get_customers3", "customers", "customers", "paged"},
        {"get_user_activities3", "user_activities", "activities", "paged"},
        {"get_products_categories2", "categories", "categories", "single"},
        {"get_products2", "products", "products", "single"},
        {"get_merchandising_history3", "merchandising", "merchandising", "paged"},
        {"get_questionnaires2", "questionnaire", "questionnaires", "single"},
        {"get_questionnaires_history3", "questionnaire", "questionnaire_reports", "paged"},
        {"get_documents2", "documents", "documents", "single"},
        {"get_pricebooks3", "pricebooks", "pricebooks", "paged"},
        {"get_customer_equipment2", "equipment", "equipment", "single"},
        {"get_customer_relations2", "customer_relations", "customer_relations", "single"},
        {"get_customer_orders3", "orders", "orders", "paged"},
        {"get_customer_discounts3", "discounts", "discounts", "paged"},
        {"get_customer_turnovers_by_category3", "turnovers", "turnovers_by_category", "paged"},
        {"get_customer_turnovers_by_product3", "turnovers", "turnovers_by_product", "paged"},
        {"get_customer_warehouse2", "warehouses", "warehouses", "single"},
        {"get_competitors2", "competitors", "competitors", "single"},
        {"get_customer_tags3", "tags", "tags", "paged"},
    };
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern RELATIVE_DATE = Pattern.compile("@today([+-]\\d+)?(.*)");

    private final JSONObject db;
    private final JSONObject company;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Long> syncedRevision = new HashMap<>();
    private final Map<String, byte[]> archives = new LinkedHashMap<String, byte[]>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > 20;
        }
    };
    private long revision;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool;
    private final Path keyDir;
    private final SSLContext clientContext;

    private StandInServer(int port) throws Exception {
        String dataPath = System.getProperty("standin.data", "stubs/server/data.json");
        db = (JSONObject) expandDates(new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8)));
        company = db.getJSONObject("company");
        JSONObject seeded = db.optJSONObject("files");
        if (seeded != null) {
            for (Iterator<String> it = seeded.keys(); it.hasNext(); ) {
                String name = it.next();
                files.put(name, Base64.getMimeDecoder().decode(seeded.getString(name)));
            }
        }
        keyDir = Files.createTempDirectory("standin");
        Path keyStore = keyDir.resolve("standin.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                .redirectErrorStream(true).start();
        String keytoolOutput = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed: " + keytoolOutput);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port == 0 ? 0 : port + 1), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(pool);
            server.start();
        }
    }

    /** Starts the HTTP server on the port (0 = any free one) and the HTTPS server beside it. */
    public static StandInServer start(int port) throws Exception {
        return new StandInServer(port);
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
        try {
            Files.deleteIfExists(keyStorePath());
            Files.deleteIfExists(keyDir);
        } catch (Exception ignored) {
        }
    }

    /** The value for the app's SaaS address setting. */
    public String saasUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/saas/login/";
    }

    /** The web-service endpoint the app ends up calling (the SaaS answer plus "v2/"). */
    public String wsUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v2/";
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /** A client context that trusts this server's certificate, e.g. for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public SSLContext sslContext() {
        return clientContext;
    }

    public Path keyStorePath() {
        return keyDir.resolve("standin.p12");
    }

    /** A copy of one table as it is now, seeded rows and stored uploads alike. */
    public synchronized JSONArray stored(String table) throws Exception {
        return new JSONArray(table(table).toString());
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("SaaS URL: " + server.saasUrl());
        System.out.println("Web service: " + server.wsUrl());
        System.out.println("HTTPS (sync archives): https://127.0.0.1:" + server.httpsPort() + "/  keystore " + server.keyStorePath());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String secure = exchange instanceof HttpsExchange ? "https" : "http";
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = secure + "://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
            String hostName = base.substring(base.indexOf("://") + 3).replaceAll(":\\d+$", "");
            try {
                if (path.startsWith("/saas") || path.startsWith("/api")) {
                    if (!"POST".equals(exchange.getRequestMethod())) throw new Failure(405, "BAD_PARAMS", "POST only");
                    JSONObject body;
                    try {
                        body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        throw new Failure(400, "BAD_PARAMS", "The body is not a JSON object");
                    }
                    JSONObject result;
                    synchronized (this) {
                        result = path.startsWith("/saas") ? saasLogin(body, base) : call(body, base, hostName);
                    }
                    send(exchange, 200, "application/json; charset=utf-8",
                            new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/sync/")) {
                    byte[] zip;
                    synchronized (this) {
                        zip = archives.get(path.substring("/sync/".length()).replace(".zip", ""));
                    }
                    if (zip == null) throw new Failure(404, "BAD_PARAMS", "No such archive");
                    send(exchange, 200, "application/zip", zip);
                } else if (path.startsWith("/files/")) {
                    byte[] file;
                    synchronized (this) {
                        file = files.get(path.substring("/files/".length()));
                    }
                    if (file == null) throw new Failure(404, "BAD_PARAMS", "No such file");
                    send(exchange, 200, guessType(path), file);
                } else if (path.equals("/maps/api/directions/json")) {
                    send(exchange, 200, "application/json; charset=utf-8",
                            directions(query(exchange.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    throw new Failure(404, "BAD_PARAMS", "Unknown path " + path);
                }
            } catch (Failure f) {
                JSONObject error = new JSONObject().put("code", f.code).put("message", f.getMessage());
                send(exchange, f.status, "application/json; charset=utf-8",
                        new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            try {
                send(exchange, 500, "application/json; charset=utf-8",
                        ("{\"error\":{\"code\":\"DB_ERROR\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}}").getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String guessType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- Login chain ----

    private JSONObject saasLogin(JSONObject body, String base) throws Exception {
        if (!company.getString("code").equalsIgnoreCase(body.optString("company_code").trim()))
            throw new Failure(404, "COMPANY_NOT_FOUND", "Company " + body.optString("company_code") + " is not registered");
        JSONObject device = new JSONObject(body.toString()).put("date", now());
        add("saas_logins", device);
        return new JSONObject().put("ws_url", base + "/api/").put("api_key", company.getString("api_key"))
                .put("update_url", company.optString("update_url"));
    }

    private JSONObject call(JSONObject body, String base, String hostName) throws Exception {
        String method = body.optString("method");
        JSONObject params = body.optJSONObject("params");
        if (params == null) throw new Failure(400, "BAD_PARAMS", "params missing");
        if (!company.getString("api_key").equals(params.optString("api_key")))
            throw new Failure(401, "UNAUTHORIZED", "Unknown api key");
        if (method.equals("authorization")) {
            JSONObject user = null;
            for (JSONObject u : rows("users")) {
                if (u.getString("username").equalsIgnoreCase(params.optString("username"))) user = u;
            }
            if (user == null || !user.getString("password").equals(params.optString("password")))
                throw new Failure(401, "AUTHENTIFICATION_FAILED", "Wrong user name or password");
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, user.get("user_id").toString());
            return new JSONObject().put("account", user.getLong("user_id")).put("token", token);
        }
        String token = params.optString("token");
        if (token.isEmpty()) throw new Failure(401, "TOKEN_IS_EMPTY", "No token");
        String account = params.optString("account");
        if (!account.equals(tokens.get(token))) throw new Failure(401, "BAD_TOKEN", "The token is not valid for this account");
        JSONObject user = find("users", "user_id", account);
        String worker = params.optString("worker");
        if (!worker.isEmpty() && !worker.equals(account) && !contains(user.optJSONArray("workers"), worker))
            throw new Failure(401, "UNAUTHORIZED", "User " + worker + " is not a worker of " + account);
        String userKey = worker.isEmpty() ? account : worker;

        switch (method) {
            case "get_user_details3": return userDetails(user);
            case "get_sync_data": return archive(userKey, account, false, base, hostName);
            case "get_partial_data": return archive(userKey, account, true, base, hostName);
            case "get_messages2": return messages(userKey, params.optString("timestamp"));
            case "register_push_token":
                add("push_tokens", new JSONObject().put("user_id", account).put("push_token", required(params, "push_token"))
                        .put("token_expiration_timestamp", params.opt("token_expiration_timestamp")).put("date", now()));
                return new JSONObject().put("push_token", params.getString("push_token"));
            case "set_customers": return setCustomer(object(params, "customer"), account);
            case "set_user_activities": {
                JSONObject activity = object(params, "user_activities");
                for (String key : new String[] {"iautoIncrementId", "icreated", "imodified", "isyncRequired", "iupdateRequired"}) activity.remove(key);
                String id = nextId();
                activity.put("activity_id", id).put("user_id", Long.parseLong(userKey));
                add("activities", touch(activity, account));
                return new JSONObject().put("activity_id", id);
            }
            case "update_activity_status": {
                JSONObject sent = object(params, "activity");
                JSONObject activity = find("activities", "activity_id", sent.optString("activity_id"));
                if (activity == null) throw new Failure(400, "BAD_PARAMS", "Unknown activity " + sent.optString("activity_id"));
                for (String key : new String[] {"activity_type", "activity_status", "activity_start_date", "activity_end_date",
                        "activity_subject", "activity_description", "is_deleted", "route", "week_day", "week", "route_time",
                        "lat", "long", "accuracy", "location_datetime"}) {
                    if (sent.has(key)) activity.put(key, sent.get(key));
                }
                touch(activity, account);
                return new JSONObject().put("activity_id", activity.getString("activity_id")).put("activity_status", activity.optString("activity_status"));
            }
            case "set_merchandising_report": return setMerchandising(object(params, "merchandising"), account);
            case "set_questionnaire_answers": {
                JSONObject report = object(params, "questionnaire");
                String id = nextId();
                report.put("report_id", id);
                add("questionnaire_reports", touch(report, account));
                return new JSONObject().put("report_id", id);
            }
            case "set_documents": return setDocument(object(params, "document"), account);
            case "set_report_sent": return setReportSent(object(params, "report"), account);
            case "set_customer_order": {
                JSONObject order = object(params, "orders");
                String id = nextId();
                order.put("oid", id).put("user_id", Long.parseLong(account));
                add("orders", touch(order, account));
                return new JSONObject().put("order_id", id).put("crm_order_id", order.optString("crm_order_id"));
            }
            case "send_location_log": {
                JSONArray entries = array(params, "location_log");
                for (int i = 0; i < entries.length(); i++) add("location_log", entries.getJSONObject(i).put("user_id", account));
                return new JSONObject().put("response", true).put("count", entries.length());
            }
            case "set_cash_register": {
                JSONArray entries = array(params, "cash_register");
                for (int i = 0; i < entries.length(); i++) add("cash_register", entries.getJSONObject(i).put("user_id", Long.parseLong(account)));
                return new JSONObject().put("result", "OK").put("collected_money", collected(account));
            }
            case "set_cash_register_reset": {
                if (!"1".equals(params.optString("cash_reset"))) throw new Failure(400, "BAD_PARAMS", "cash_reset must be 1");
                String when = now();
                for (JSONObject entry : rows("cash_register")) {
                    if (entry.optString("user_id").equals(account) && !entry.has("reset")) entry.put("reset", when);
                }
                user.put("money_reset_time", when);
                return new JSONObject().put("result", "OK").put("money_reset_time", when);
            }
            case "set_shelves_date": {
                String answerId = required(params, "answer_id");
                int updated = 0;
                for (JSONObject report : rows("merchandising")) {
                    for (JSONObject answer : answers(report)) {
                        if (answer.optString("answer_id").equals(answerId)) {
                            answer.put("shelves_date", params.optString("shelves_date")).put("answer_comment", params.optString("answer_comment"));
                            touch(report, account);
                            updated++;
                        }
                    }
                }
                return new JSONObject().put("answer_id", answerId).put("updated", updated);
            }
            case "send_msa_log": {
                byte[] log;
                try {
                    log = Base64.getMimeDecoder().decode(required(params, "log"));
                } catch (IllegalArgumentException e) {
                    throw new Failure(400, "BAD_PARAMS", "log is not Base64");
                }
                String name = "msa_log_" + nextId() + ".zip";
                files.put(name, log);
                add("msa_logs", new JSONObject().put("user_id", account).put("worker", worker).put("client", params.optString("client"))
                        .put("file", name).put("size", log.length).put("date", now()));
                return new JSONObject().put("file", name).put("size", log.length);
            }
            default:
                throw new Failure(400, "BAD_PARAMS", "Unknown method " + method);
        }
    }

    private JSONObject userDetails(JSONObject user) throws Exception {
        JSONObject details = new JSONObject()
                .put("user_name", user.getString("username"))
                .put("first_name", user.optString("first_name")).put("last_name", user.optString("last_name"))
                .put("employee_position", user.optString("employee_position")).put("department", user.optString("department"))
                .put("email", user.optString("email"))
                .put("date_format", user.optString("date_format", company.optString("date_format")))
                .put("hour_format", user.optString("hour_format", company.optString("hour_format")))
                .put("language", user.optString("language", "en"))
                .put("timezone", user.optString("timezone", company.optString("timezone")))
                .put("collected_money", collected(user.get("user_id").toString()))
                .put("currency_code", company.optString("currency_code"))
                .put("system_options", table("system_options"));
        JSONArray users = new JSONArray();
        JSONArray stats = new JSONArray();
        stats(stats, user.get("user_id").toString());
        JSONArray workers = user.optJSONArray("workers");
        for (int i = 0; workers != null && i < workers.length(); i++) {
            JSONObject worker = find("users", "user_id", workers.get(i).toString());
            String id = worker.get("user_id").toString();
            users.put(new JSONObject().put("user_id", worker.getLong("user_id")).put("name", worker.optString("name"))
                    .put("surename", worker.optString("surename")).put("collected_money", collected(id))
                    .put("money_reset_time", worker.optString("money_reset_time")));
            stats(stats, id);
        }
        return details.put("users", users).put("stats_array", stats);
    }

    /** Users with targets in the data get a row; the facts of this month are counted from orders and activities. */
    private void stats(JSONArray into, String userId) throws Exception {
        JSONObject base = find("stats", "user_id", userId);
        if (base == null) return;
        JSONObject s = new JSONObject(base.toString());
        String month = LocalDate.now().toString().substring(0, 7);
        double turnover = 0;
        for (JSONObject o : rows("orders")) {
            if (o.optString("user_id").equals(userId) && o.optString("type").equals("Order") && o.optString("created").startsWith(month))
                turnover += number(o.optString("total"));
        }
        int visits = 0;
        for (JSONObject a : rows("activities")) {
            String status = a.optString("activity_status");
            if (a.optString("user_id").equals(userId) && a.optString("activity_start_date").startsWith(month)
                    && (status.equals("Held") || status.equals("Completed"))) visits++;
        }
        into.put(s.put("turnover_fact", Math.round(turnover * 100) / 100.0).put("visits_fact", visits));
    }

    private String collected(String userId) throws Exception {
        double sum = 0;
        for (JSONObject entry : rows("cash_register")) {
            if (entry.optString("user_id").equals(userId) && !entry.has("reset")) sum += number(entry.optString("amount"));
        }
        return String.format(Locale.ROOT, "%.2f", sum);
    }

    // ---- Uploads ----

    private JSONObject setCustomer(JSONObject customer, String account) throws Exception {
        if (customer.optString("customer_name").trim().isEmpty()) throw new Failure(400, "BAD_PARAMS", "customer_name is empty");
        String id = nextId();
        JSONObject contact = customer.optJSONObject("contact");
        customer.remove("contact");
        long pricebook = -1;
        for (JSONObject option : rows("system_options")) {
            if (option.optString("unique_code").equals("DefaulPricebookID")) pricebook = (long) number(option.optString("value"));
        }
        if (find("pricebooks", "id", String.valueOf(pricebook)) == null) {
            pricebook = -1;
            for (JSONObject p : rows("pricebooks")) {
                if (pricebook < 0 && p.optInt("type") == 1) pricebook = p.getLong("id");
            }
        }
        customer.put("customer_id", id).put("blocked", 0).put("is_systemic", 0)
                .put("contacts", contact == null ? new JSONArray() : new JSONArray().put(contact))
                .put("pricebooks", pricebook < 0 ? new JSONArray() : new JSONArray().put(new JSONObject().put("pricebook_id", pricebook).put("default", 1)));
        add("customers", touch(customer, account));
        JSONObject answer = new JSONObject().put("customer_id", id);
        return pricebook < 0 ? answer : answer.put("pricebook_id", pricebook);
    }

    /** New ids for the report, each product record and each answer; the reply maps old product ids to new. */
    private JSONObject setMerchandising(JSONObject report, String account) throws Exception {
        String reportId = nextId();
        report.put("report_id", reportId);
        JSONArray products = report.optJSONArray("products");
        if (products == null) report.put("products", products = new JSONArray());
        JSONArray productIds = new JSONArray();
        JSONArray answerIds = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            String old = product.optString("record_id");
            String recordId = nextId();
            product.put("record_id", recordId);
            productIds.put(new JSONObject().put("record_id", recordId).put("record_id_old", old)
                    .put("product_id", product.optLong("product_id")).put("product_ok", product.optInt("product_ok"))
                    .put("image_count", product.optInt("image_count")));
            JSONArray answers = product.optJSONArray("answers");
            for (int j = 0; answers != null && j < answers.length(); j++) {
                String answerId = nextId();
                answers.getJSONObject(j).put("answer_id", Long.parseLong(answerId));
                answerIds.put(new JSONObject().put("record_id", recordId).put("answer_id", answerId));
            }
        }
        add("merchandising", touch(report, account));
        return new JSONObject().put("report_id", reportId).put("products", productIds).put("answers", answerIds);
    }

    private JSONObject setDocument(JSONObject document, String account) throws Exception {
        String relation = required(document, "relation_id");
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(required(document, "document"));
        } catch (IllegalArgumentException e) {
            throw new Failure(400, "BAD_PARAMS", "document is not Base64");
        }
        String id = nextId();
        String original = Paths.get(document.optString("file_name", "file")).getFileName().toString();
        String name = id + "_" + original.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, bytes);
        String type = guessType(name);
        add("documents", touch(new JSONObject().put("relation_id", relation).put("filename", name).put("date", now())
                .put("file_id", Long.parseLong(id)).put("file_url", name).put("file_type", type.startsWith("image/") ? 0 : 2)
                .put("image_place", document.optInt("image_place")), account));
        return new JSONObject().put("file_id", Long.parseLong(id)).put("file_url", name);
    }

    /** Report types: 0 merchandising, 1 questionnaire, 2 order (MSMReportResend.Groups). */
    private JSONObject setReportSent(JSONObject report, String account) throws Exception {
        String id = required(report, "report_id");
        int type = report.optInt("report_type", -1);
        JSONObject target = type == 0 ? find("merchandising", "report_id", id)
                : type == 1 ? find("questionnaire_reports", "report_id", id)
                : type == 2 ? find("orders", "oid", id) : null;
        if (target != null) {
            target.put(type == 2 ? "order_send" : "questionnaire_send", report.optInt("send"))
                    .put(type == 2 ? "comment" : "questionnaire_comment", report.optString("comment"))
                    .put("fill_place", report.optInt("fill_place")).put("email_forward", report.optString("email_forward"));
            touch(target, account);
        }
        add("report_resends", new JSONObject(report.toString()).put("user_id", account).put("found", target != null));
        return new JSONObject().put("report_id", id).put("found", target != null);
    }

    // ---- Downloads ----

    /**
     * Builds the sync zip for one user key: page files "<method>_<page>_<userKey>.json", each
     * {"result":{<array>, "has_next"}}. A partial archive holds only rows changed since this user
     * key's last archive, leaving out the rows this account sent itself (the device has them).
     */
    private JSONObject archive(String userKey, String account, boolean partial, String base, String hostName) throws Exception {
        long since = partial ? syncedRevision.getOrDefault(userKey, -1L) : Long.MIN_VALUE;
        int pageSize = Math.max(1, company.optInt("page_size", 100));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int written = 0;
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String[] feed : FEEDS) {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject row : rows(feed[2])) {
                    if (partial && (row.optLong("_rev", 0) <= since || account.equals(row.optString("_by")))) continue;
                    if (feed[2].equals("activities") && !row.optString("user_id").equals(userKey)) continue;
                    rows.add(feed[2].equals("customers") ? customerView(row) : clean(row));
                }
                if (rows.isEmpty()) continue;
                int size = feed[3].equals("single") ? rows.size() : pageSize;
                int pages = (rows.size() + size - 1) / size;
                for (int page = 0; page < pages; page++) {
                    JSONObject result = new JSONObject()
                            .put(feed[1], new JSONArray(rows.subList(page * size, Math.min(rows.size(), (page + 1) * size))))
                            .put("has_next", page < pages - 1 ? 1 : 0);
                    if (feed[0].equals("get_documents2")) result.put("base_url", base + "/files/");
                    entry(zip, feed[0] + "_" + page + "_" + userKey + ".json", result);
                    written++;
                }
            }
            if (!partial) {
                entry(zip, "get_email_list2_0_" + userKey + ".json", new JSONObject().put("email_list", table("email_list"))
                        .put("credit_reasons", table("credit_reasons")).put("inventory_types", table("inventory_types")).put("has_next", 0));
                written++;
            }
        }
        syncedRevision.put(userKey, revision);
        if (written == 0) return new JSONObject().put("url", "");
        String id = UUID.randomUUID().toString().replace("-", "");
        archives.put(id, bytes.toByteArray());
        return new JSONObject().put("url", "https://" + hostName + ":" + httpsPort() + "/sync/" + id + ".zip").put("files", written);
    }

    private static void entry(ZipOutputStream zip, String name, JSONObject result) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** The customer as stored, with debt and last order worked out from the orders when it has any. */
    private JSONObject customerView(JSONObject customer) throws Exception {
        JSONObject view = clean(customer);
        String id = customer.optString("customer_id");
        JSONObject last = null;
        double debt = 0;
        for (JSONObject o : rows("orders")) {
            if (!o.optString("cid").equals(id)) continue;
            if (last == null || o.optString("created").compareTo(last.optString("created")) > 0) last = o;
            if (o.optInt("is_paid", 1) == 0) debt += number(o.optString("total"));
        }
        if (last != null) {
            view.put("last_order_date", last.optString("created").split(" ")[0]).put("last_order", number(last.optString("total")))
                    .put("debt", String.format(Locale.ROOT, "%.2f", debt));
        }
        return view;
    }

    private JSONObject messages(String userKey, String timestamp) throws Exception {
        if (!timestamp.matches("\\d{4}-\\d{2}-\\d{2}.*")) throw new Failure(400, "BAD_PARAMS", "timestamp must be yyyy-MM-dd");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : rows("messages")) {
            if (m.optString("date").compareTo(timestamp) >= 0 && (!m.has("user_id") || m.optString("user_id").equals(userKey))) found.add(clean(m));
        }
        found.sort(Comparator.comparing(m -> m.optString("date")));
        return new JSONObject().put("messages", new JSONArray(found)).put("timestamp", now());
    }

    /**
     * A route from origin to destination ("lat,lng" each): first along the parallel, then along
     * the meridian, as two steps with encoded polylines, distances and a 40 km/h duration.
     */
    private static JSONObject directions(Map<String, String> query) throws Exception {
        double[] from, to;
        try {
            // Origin and destination must each be "lat,lng" numbers here: a place name or address
            // gives INVALID_REQUEST in this stub, while the Google Directions API geocodes it.
            // Other query parameters, such as key, mode or waypoints, are ignored, whereas the
            // real service requires a key and honours the travel mode and waypoints.
            from = latLng(query.get("origin"));
            to = latLng(query.get("destination"));
        } catch (Exception e) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray());
        }
        // The route is an L of two straight legs through this corner, at the origin's latitude and
        // the destination's longitude, rather than a path along roads as the real service
        // computes. For example, from 54.68,25.27 to 54.70,25.30 it goes east to 54.68,25.30 and
        // then north.
        double[] corner = {from[0], to[1]};
        JSONArray steps = new JSONArray();
        List<double[]> all = new ArrayList<>();
        double meters = 0;
        for (double[][] leg : new double[][][] {{from, corner}, {corner, to}}) {
            List<double[]> points = new ArrayList<>();
            for (int i = 0; i <= 4; i++) {
                points.add(new double[] {leg[0][0] + (leg[1][0] - leg[0][0]) * i / 4, leg[0][1] + (leg[1][1] - leg[0][1]) * i / 4});
            }
            double length = distance(leg[0], leg[1]);
            meters += length;
            all.addAll(all.isEmpty() ? points : points.subList(1, points.size()));
            steps.put(new JSONObject().put("start_location", location(leg[0])).put("end_location", location(leg[1]))
                    .put("distance", distanceJson(length)).put("duration", durationJson(length))
                    .put("polyline", new JSONObject().put("points", encode(points))));
        }
        JSONObject leg = new JSONObject().put("start_location", location(from)).put("end_location", location(to))
                .put("distance", distanceJson(meters)).put("duration", durationJson(meters)).put("steps", steps);
        JSONObject route = new JSONObject().put("legs", new JSONArray().put(leg))
                .put("overview_polyline", new JSONObject().put("points", encode(all))).put("summary", "Stand-in route");
        // Any two parseable points give status OK with one route, whereas the real service answers
        // ZERO_RESULTS when no route exists between them.
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
    }

    private static double[] latLng(String text) {
        String[] parts = text.split(",");
        return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static JSONObject location(double[] p) throws Exception {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    private static JSONObject distanceJson(double meters) throws Exception {
        return new JSONObject().put("value", Math.round(meters)).put("text", String.format(Locale.ROOT, "%.1f km", meters / 1000));
    }

    private static JSONObject durationJson(double meters) throws Exception {
        // Duration assumes a fixed 40 km/h, about 11.1 m/s, so 10 km gives 900 s and "15 mins";
        // the real service estimates it from roads, mode and traffic.
        long seconds = Math.round(meters / (40000.0 / 3600));
        return new JSONObject().put("value", seconds).put("text", Math.max(1, Math.round(seconds / 60.0)) + " mins");
    }

    /** The encoded polyline format: each coordinate delta in 1e-5 degrees, zig-zag signed, in 5-bit groups + 63. */
    private static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long delta : new long[] {lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    // ---- Data helpers ----

    private JSONArray table(String name) throws Exception {
        JSONArray table = db.optJSONArray(name);
        if (table == null) db.put(name, table = new JSONArray());
        return table;
    }

    private List<JSONObject> rows(String name) throws Exception {
        JSONArray table = table(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < table.length(); i++) list.add(table.getJSONObject(i));
        return list;
    }

    private JSONObject find(String table, String key, String value) throws Exception {
        for (JSONObject row : rows(table)) {
            if (row.has(key) && row.get(key).toString().equals(value)) return row;
        }
        return null;
    }

    private void add(String table, JSONObject row) throws Exception {
        table(table).put(row);
    }

    /** Marks a row as changed now by this account, for partial archives. */
    private JSONObject touch(JSONObject row, String account) throws Exception {
        return row.put("_rev", ++revision).put("_by", account);
    }

    private static JSONObject clean(JSONObject row) throws Exception {
        JSONObject copy = new JSONObject(row.toString());
        for (Iterator<String> it = row.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.startsWith("_")) copy.remove(key);
        }
        return copy;
    }

    private static List<JSONObject> answers(JSONObject merchandising) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray products = merchandising.optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONArray answers = products.getJSONObject(i).optJSONArray("answers");
            for (int j = 0; answers != null && j < answers.length(); j++) list.add(answers.getJSONObject(j));
        }
        return list;
    }

    private String nextId() throws Exception {
        long id = db.optLong("next_id", 10000);
        db.put("next_id", id + 1);
        return String.valueOf(id);
    }

    private static JSONObject object(JSONObject params, String key) throws Exception {
        JSONObject value = params.optJSONObject(key);
        if (value == null) throw new Failure(400, "BAD_PARAMS", key + " missing");
        return value;
    }

    private static JSONArray array(JSONObject params, String key) throws Exception {
        JSONArray value = params.optJSONArray(key);
        if (value == null) throw new Failure(400, "BAD_PARAMS", key + " missing");
        return value;
    }

    private static String required(JSONObject params, String key) throws Exception {
        String value = params.optString(key);
        if (value.isEmpty()) throw new Failure(400, "BAD_PARAMS", key + " missing");
        return value;
    }

    private static boolean contains(JSONArray array, String value) throws Exception {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.get(i).toString().equals(value)) return true;
        }
        return false;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    /** "@today", "@today-3", "@today+1 10:00:00" in the data become dates relative to the start day; "@year", "@month" its numbers. */
    private static Object expandDates(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
            for (String key : keys) object.put(key, expandDates(object.get(key)));
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) array.put(i, expandDates(array.get(i)));
        } else if (value.equals("@year")) {
            return LocalDate.now().getYear();
        } else if (value.equals("@month")) {
            return LocalDate.now().getMonthValue();
        } else if (value instanceof String) {
            Matcher m = RELATIVE_DATE.matcher((String) value);
            if (m.matches()) {
                long days = m.group(1) == null ? 0 : Long.parseLong(m.group(1).replace("+", ""));
                return LocalDate.now().plusDays(days) + m.group(2);
            }
        }
        return value;
    }
}
