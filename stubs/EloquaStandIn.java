/*
 * EloquaStandIn: a stand-in for the Eloqua marketing service, for the driver's tests only. It is not
 * the real service. One HTTPS server (JDK only, com.sun.net.httpserver) answers the calls the driver
 * makes: the login document (/id), the OAuth 2 token endpoint, the standard REST API and the Bulk API.
 * Its data lives in memory, seeded at start from a JSON file; reads really filter and page, writes
 * really change the data, and nothing is a canned answer.
 *
 * Run from the project root:   java stubs/EloquaStandIn.java <port> [dataFile]
 *   <port> 0 picks a free port; [dataFile] defaults to stubs/standin-data.json.
 *   When ready it prints the line "EloquaStandIn listening on port <N>", then one line per request:
 *   "<METHOD> <path>?<decoded query> -> <status>". It runs until killed.
 *
 * Certificate: stubs/localhost.p12 (PKCS12, password "changeit"; another file through
 * -Dstandin.keystore=...) is the server's key store. It was made once with:
 *   keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -startdate 2025/01/01 -validity 7300
 *     -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1"
 *     -keystore stubs/localhost.p12 -storetype PKCS12 -storepass changeit -keypass changeit
 * The same file is the client's trust store: -Djavax.net.ssl.trustStore=stubs/localhost.p12
 *   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
 *
 * Served (REST base https://localhost:<N>/API/REST/{version}/, Bulk base .../API/Bulk/{version}/):
 *   GET  /id                                   login document with the URL templates (401 without valid credentials)
 *   POST /auth/oauth2/token                    grants password, refresh_token, authorization_code
 *   REST GET data/contacts|accounts, assets/campaigns (search, page, count, depth, orderBy, lastUpdatedAt)
 *        GET|PUT|DELETE data/contact/<id>, data/account/<id>, assets/campaign/<id>; POST to the list or singular path
 *        GET assets/contact|account|campaign/fields, assets/customObjects, assets/customObject/<id>,
 *            assets/optionLists, assets/optionList/<id>
 *        GET data/customObject/<id>[/instances]; POST data/customObject/<id>/instance;
 *            GET|PUT|DELETE data/customObject/<id>/instance/<rowId>
 *   Bulk POST|GET <res>/exports, GET|DELETE <res>/exports/<n>, GET <res>/exports/<n>/data (offset, limit, format=csv)
 *        where <res> is contacts, accounts, campaigns, activities or customObjects/<id>;
 *        POST syncs, GET|DELETE syncs/<n>, GET syncs/<n>/logs, GET syncs/<n>/data
 * Every call but the token endpoint needs "Authorization: Basic " + <company>\<user>:<password> (Base64 or
 * plain) or "Authorization: Bearer <token issued here>".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves each HTTPS request through handle, which runs route inside one shared lock, so requests
 * are processed one at a time. route checks the Authorization header everywhere but the token
 * endpoint. It then passes the path after /API/<kind>/<version> to rest or bulk, and any Fail
 * thrown on the way becomes a JSON error reply with its status.
 */
@SuppressWarnings("unchecked")
public class EloquaStandIn {

  // ===== State =====

  /** A stored value is a String, a Dt, a List of Strings or null. */
  record Dt(long ms) {}

  /** An error answer: HTTP status and message. */
  static final class Fail extends RuntimeException {
    final int status;
    Fail(int status, String message) { super(message); this.status = status; }
  }

  record Reply(int status, String type, String body) {}

  /** One table: its rows, its custom fields (Eloqua field objects) and how names map to row keys. */
  static final class Table {
    final String name, coId;
    final List<Map<String, Object>> rows = new ArrayList<>();
    final List<Map<String, Object>> fields = new ArrayList<>();
    final Map<String, String> aliases = new HashMap<>();
    final Set<String> keys = new LinkedHashSet<>(), dateKeys = new HashSet<>();
    final List<String> required = new ArrayList<>();
    long nextId = 1;
    Table(String name, String coId) { this.name = name; this.coId = coId; }
  }

  static final class Export {
    final String uri; final Table table; final Map<String, Object> def;
    List<String> columns = List.of(); List<List<Object>> data = List.of();
    Export(String uri, Table table, Map<String, Object> def) { this.uri = uri; this.table = table; this.def = def; }
  }

  static final class Sync {
    final String uri; final Export export; final String createdAt;
    String status; List<Map<String, Object>> logs;
    Sync(String uri, Export export) { this.uri = uri; this.export = export; this.createdAt = Instant.now().toString(); }
  }

  static final Object LOCK = new Object();
  static final ZoneId EASTERN = ZoneId.of("America/New_York");
  static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  static final DateTimeFormatter[] IN = {
      DateTimeFormatter.ofPattern("yyyy-MM-dd[['T'][' ']HH:mm[:ss][.SSS][.SS][.S]]"),
      DateTimeFormatter.ofPattern("M/d/yyyy[ H:mm[:ss]]"),
      DateTimeFormatter.ofPattern("M/d/yyyy h:mm[:ss] a", Locale.US)};
  static final Pattern SEED_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");

  static String company, user, password, clientId, clientSecret, base;
  static final Set<String> refreshTokens = new HashSet<>(), codes = new HashSet<>(), accessTokens = new HashSet<>();
  static final Map<String, Table> tables = new LinkedHashMap<>(), customObjects = new LinkedHashMap<>();
  static final List<Map<String, Object>> optionLists = new ArrayList<>();
  static final Map<String, Export> exports = new LinkedHashMap<>();
  static final Map<String, Sync> syncs = new LinkedHashMap<>();
  static int nextBulkId = 1;

  // ===== Start =====

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    Path data = Path.of(args.length > 1 ? args[1] : "stubs/standin-data.json");
    load((Map<String, Object>) Json.parse(Files.readString(data, StandardCharsets.UTF_8)));

    Path ks = Path.of(System.getProperty("standin.keystore", "stubs/localhost.p12"));
    if (!Files.exists(ks)) ks = data.toAbsolutePath().resolveSibling("localhost.p12");
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(ks)) { store.load(in, "changeit".toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", EloquaStandIn::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    int actual = server.getAddress().getPort();
    base = "https://localhost:" + actual;
    System.out.println("EloquaStandIn listening on port " + actual);   // the socket is bound: callers may connect now
    System.out.flush();
    server.start();
  }

  static void load(Map<String, Object> seed) {
    company = str(seed.get("company")); user = str(seed.get("user")); password = str(seed.get("password"));
    clientId = str(seed.get("clientId")); clientSecret = str(seed.get("clientSecret"));
    for (Object t : list(seed.get("refreshTokens"))) refreshTokens.add(str(t));
    for (Object c : list(seed.get("authorizationCodes"))) codes.add(str(c));
    for (Object o : list(seed.get("optionLists"))) optionLists.add((Map<String, Object>) plain(o));
    Map<String, Object> ts = (Map<String, Object>) seed.get("tables");
    for (Map.Entry<String, Object> e : ts.entrySet()) {
      tables.put(e.getKey().toLowerCase(Locale.ROOT), loadTable(new Table(e.getKey(), null), (Map<String, Object>) e.getValue()));
    }
    for (Object o : list(seed.get("customObjects"))) {
      Map<String, Object> co = (Map<String, Object>) o;
      Table t = new Table(str(co.get("name")), str(co.get("id")));
      customObjects.put(t.coId, loadTable(t, co));
    }
  }

  static Table loadTable(Table t, Map<String, Object> def) {
    for (Object f : list(def.get("fields"))) t.fields.add((Map<String, Object>) plain(f));
    for (Object r : list(def.get("required"))) t.required.add(str(r));
    Map<String, Object> aliases = (Map<String, Object>) def.get("aliases");
    if (aliases != null) aliases.forEach((k, v) -> t.aliases.put(k.toLowerCase(Locale.ROOT), str(v)));
    for (Object o : list(def.get("rows"))) {
      Map<String, Object> row = new LinkedHashMap<>();
      for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
        if (e.getKey().equals("fieldValues")) {
          List<Object> fvs = new ArrayList<>();
          for (Object fv : list(e.getValue())) {
            String id = str(((Map<String, Object>) fv).get("id"));
            fvs.add(fieldValue(id, convert(((Map<String, Object>) fv).get("value"), isDateField(field(t, id)))));
          }
          row.put("fieldValues", fvs);
          continue;
        }
        Object v = plain(e.getValue());
        if (v instanceof String s && SEED_DATE.matcher(s).matches()) { v = convert(s, true); t.dateKeys.add(e.getKey()); }
        t.keys.add(e.getKey());
        row.put(e.getKey(), v);
      }
      t.rows.add(row);
      t.nextId = Math.max(t.nextId, Long.parseLong(str(row.get("id"))) + 1);
    }
    return t;
  }

  // ===== Dispatch =====

  static void handle(HttpExchange ex) {
    int status = 500;
    try {
      Reply reply;
      try {
        synchronized (LOCK) { reply = route(ex); }
      } catch (Fail f) {
        reply = new Reply(f.status, "application/json", Json.write(Map.of("error", f.getMessage())));
      } catch (RuntimeException e) {
        reply = new Reply(500, "application/json", Json.write(Map.of("error", String.valueOf(e))));
      }
      status = reply.status();
      if (reply.body() == null) {
        ex.sendResponseHeaders(status, -1);
      } else {
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type() + ";charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
      }
    } catch (Exception e) {
      status = -1;
    } finally {
      String q = ex.getRequestURI().getRawQuery();
      System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (q == null ? "" : "?" + decode(q)) + " -> " + status);
      System.out.flush();
      ex.close();
    }
  }

  static Reply route(HttpExchange ex) throws Exception {
    String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
    URI uri = ex.getRequestURI();
    String path = uri.normalize().getPath();   // "/API/REST/2.0/../1.0/data/x" becomes "/API/REST/1.0/data/x"
    Map<String, String> q = params(uri.getRawQuery());
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (path.equals("/auth/oauth2/token")) {
      need(method, "POST");
      return token(auth, body);
    }
    authorize(auth);
    if (path.equals("/id")) {
      need(method, "GET");
      return json(200, idDocument());
    }
    List<String> s = new ArrayList<>();
    for (String p : path.split("/")) if (!p.isEmpty()) s.add(p);
    if (s.size() >= 3 && s.get(0).equalsIgnoreCase("API")) {
      // The version segment is skipped unread, so any version text is accepted here, whereas
      // Eloqua serves only its published API versions.
      List<String> rest = s.subList(3, s.size());
      if (s.get(1).equalsIgnoreCase("REST")) return rest(method, rest, q, body);
      if (s.get(1).equalsIgnoreCase("Bulk")) return bulk(method, rest, q, body);
    }
    throw new Fail(404, "No such resource: " + path);
  }

  static void need(String method, String... allowed) {
    for (String a : allowed) if (a.equals(method)) return;
    throw new Fail(405, "Method " + method + " is not allowed here");
  }

  static Reply json(int status, Object body) { return new Reply(status, "application/json", Json.write(body)); }

  // ===== Login and OAuth =====

  static void authorize(String header) {
    if (header != null) {
      String h = header.trim();
      if (h.regionMatches(true, 0, "Bearer ", 0, 7) && accessTokens.contains(h.substring(7).trim())) return;
      if (h.regionMatches(true, 0, "Basic ", 0, 6)) {
        String v = h.substring(6).trim();
        if (credentialsMatch(unBase64(v)) || credentialsMatch(v)) return;
      }
    }
    throw new Fail(401, "Not authenticated.");
  }

  /** <company>\<user>:<password>, company and user without regard to case. */
  static boolean credentialsMatch(String s) {
    if (s == null) return false;
    int slash = s.indexOf('\\'), colon = s.indexOf(':', Math.max(slash, 0));
    return slash > 0 && colon > slash && s.substring(0, slash).equalsIgnoreCase(company)
        && s.substring(slash + 1, colon).equalsIgnoreCase(user) && s.substring(colon + 1).equals(password);
  }

  static String unBase64(String v) {
    try { return new String(Base64.getDecoder().decode(v), StandardCharsets.UTF_8); }
    catch (IllegalArgumentException e) { return null; }
  }

  static Map<String, Object> idDocument() {
    Map<String, Object> rest = new LinkedHashMap<>();
    rest.put("standard", base + "/API/REST/{version}/");
    rest.put("data", base + "/API/Data/{version}/");
    rest.put("bulk", base + "/API/Bulk/{version}/");
    return map("site", map("id", 1, "name", company), "user", map("id", 1, "username", user, "displayName", user),
        "urls", map("base", base, "apis", map("rest", rest)));
  }

  /** Token endpoint: JSON or form body; client id and secret in the Authorization header (Base64, with or without "Basic ") or in the body. */
  static Reply token(String header, String body) {
    Map<String, String> p = new HashMap<>();
    if (body.trim().startsWith("{")) object(body).forEach((k, v) -> p.put(k, str(v)));
    else p.putAll(params(body));
    String id = p.get("client_id"), secret = p.get("client_secret");
    if (header != null) {
      String h = header.trim();
      String decoded = unBase64(h.regionMatches(true, 0, "Basic ", 0, 6) ? h.substring(6).trim() : h);
      if (decoded != null && decoded.contains(":")) {
        id = decoded.substring(0, decoded.indexOf(':'));
        secret = decoded.substring(decoded.indexOf(':') + 1);
      }
    }
    if (!clientId.equals(id) || !clientSecret.equals(secret)) throw new Fail(401, "invalid_client");
    String grant = String.valueOf(p.get("grant_type"));
    switch (grant) {
      case "password" -> {
        String name = String.valueOf(p.get("username"));
        int slash = name.indexOf('\\');
        boolean companyOk = slash < 0 || name.substring(0, slash).equalsIgnoreCase(company);
        if (!companyOk || !name.substring(slash + 1).equalsIgnoreCase(user) || !password.equals(p.get("password")))
          throw new Fail(400, "invalid_grant");
      }
      case "refresh_token" -> { if (!refreshTokens.contains(p.get("refresh_token"))) throw new Fail(400, "invalid_grant"); }
      case "authorization_code" -> {
        if (!codes.contains(p.get("code"))) throw new Fail(400, "invalid_grant");
        if (p.containsKey("redirect_uri") && p.get("redirect_uri").isBlank()) throw new Fail(400, "invalid_request");
      }
      default -> throw new Fail(400, "unsupported_grant_type");
    }
    String access = "at-" + UUID.randomUUID(), refresh = "rt-" + UUID.randomUUID();
    accessTokens.add(access);
    refreshTokens.add(refresh);
    // The reply says the token lasts 28800 seconds, but this stub never removes or checks the age
    // of issued access tokens, so they stay valid until it stops; Eloqua's access tokens expire
    // after eight hours.
    return json(200, map("access_token", access, "token_type", "bearer", "expires_in", 28800, "refresh_token", refresh));
  }

  // ===== Standard REST API =====

  static Reply rest(String method, List<String> s, Map<String, String> q, String body) {
    if (s.size() < 2) throw new Fail(404, "No such resource");
    boolean assets = s.get(0).equalsIgnoreCase("assets");
    String res = s.get(1).toLowerCase(Locale.ROOT);
    if (res.startsWith("customobject")) {
      if (s.size() == 2) { need(method, "GET"); return list(meta(customObjectDefinitions(null)), q); }
      Table t = customObjects.get(s.get(2));
      if (t == null) throw new Fail(404, "No custom object " + s.get(2));
      List<String> tail = s.subList(3, s.size());
      if (assets) {
        need(method, "GET");
        if (tail.isEmpty()) return json(200, view(customObjectDefinitions(t).get(0), q.getOrDefault("depth", "complete")));
        if (tail.size() == 1 && tail.get(0).equalsIgnoreCase("fields")) return list(meta(t.fields), q);
        throw new Fail(404, "No such resource");
      }
      if (tail.isEmpty() || (tail.size() == 1 && tail.get(0).toLowerCase(Locale.ROOT).startsWith("instance"))) return collection(method, t, q, body);
      if (tail.size() == 1) return item(method, t, tail.get(0), q, body);
      if (tail.size() == 2 && tail.get(0).toLowerCase(Locale.ROOT).startsWith("instance")) return item(method, t, tail.get(1), q, body);
      throw new Fail(404, "No such resource");
    }
    if (res.startsWith("optionlist")) {
      need(method, "GET");
      if (s.size() == 2) return list(meta(optionLists), q);
      for (Map<String, Object> o : optionLists) if (str(o.get("id")).equals(s.get(2))) return json(200, view(o, q.getOrDefault("depth", "complete")));
      throw new Fail(404, "No option list " + s.get(2));
    }
    Table t = table(res);
    if (s.size() == 2) return collection(method, t, q, body);
    if (s.size() == 3 && s.get(2).equalsIgnoreCase("fields")) { need(method, "GET"); return list(meta(t.fields), q); }
    if (s.size() == 3) return item(method, t, s.get(2), q, body);
    if (s.size() == 4 && s.get(2).equalsIgnoreCase("field")) {
      need(method, "GET");
      Map<String, Object> f = field(t, s.get(3));
      if (f == null) throw new Fail(404, "No field " + s.get(3));
      return json(200, f);
    }
    throw new Fail(404, "No such resource");
  }

  /** contacts, contact, campaign, activity ... name a table. */
  static Table table(String res) {
    res = res.toLowerCase(Locale.ROOT);
    for (String n : new String[] {res, res + "s", res.replaceAll("y$", "ies")}) if (tables.containsKey(n)) return tables.get(n);
    throw new Fail(404, "No such resource: " + res);
  }

  static List<Map<String, Object>> customObjectDefinitions(Table only) {
    List<Map<String, Object>> out = new ArrayList<>();
    for (Table t : customObjects.values())
      if (only == null || only == t) out.add(map("type", "CustomObject", "id", t.coId, "name", t.name, "fields", t.fields));
    return out;
  }

  /** A read-only table over a list of maps (custom object definitions, fields, option lists). */
  static Table meta(List<Map<String, Object>> rows) {
    Table t = new Table("meta", null);
    for (Map<String, Object> r : rows) { t.rows.add(r); t.keys.addAll(r.keySet()); }
    return t;
  }

  static Reply collection(String method, Table t, Map<String, String> q, String body) {
    need(method, "GET", "POST");
    if (method.equals("GET")) return list(t, q);
    Map<String, Object> row = new LinkedHashMap<>();
    row.put("id", null);
    apply(t, row, object(body));
    Dt now = new Dt(System.currentTimeMillis());
    if (t.dateKeys.contains("createdAt") && row.get("createdAt") == null) row.put("createdAt", now);
    if (t.dateKeys.contains("updatedAt")) row.put("updatedAt", now);
    checkRequired(t, row);
    row.put("id", String.valueOf(t.nextId++));
    t.rows.add(row);
    return json(201, view(row, "complete"));
  }

  static Reply item(String method, Table t, String id, Map<String, String> q, String body) {
    need(method, "GET", "PUT", "DELETE");
    int at = -1;
    for (int i = 0; i < t.rows.size(); i++) if (sameId(t.rows.get(i).get("id"), id)) at = i;
    if (at < 0) throw new Fail(404, "No " + t.name + " with id " + id);
    Map<String, Object> row = t.rows.get(at);
    switch (method) {
      case "GET":
        return json(200, view(row, q.getOrDefault("depth", "minimal")));
      case "DELETE":
        t.rows.remove(at);
        return new Reply(200, null, null);
      default:
        Map<String, Object> copy = new LinkedHashMap<>(row);
        if (copy.get("fieldValues") != null) {
          List<Object> fvs = new ArrayList<>();
          for (Object fv : list(copy.get("fieldValues"))) fvs.add(new LinkedHashMap<>((Map<String, Object>) fv));
          copy.put("fieldValues", fvs);
        }
        apply(t, copy, object(body));
        if (t.dateKeys.contains("updatedAt")) copy.put("updatedAt", new Dt(System.currentTimeMillis()));
        checkRequired(t, copy);
        t.rows.set(at, copy);
        return json(200, view(copy, "complete"));
    }
  }

  static boolean sameId(Object a, String b) {
    String x = str(a);
    BigDecimal n = number(x), m = number(b);
    return n != null && m != null ? n.compareTo(m) == 0 : x.equals(b);
  }

  /** Writes the body of an insert or update (top-level fields and fieldValues) into the row. */
  static void apply(Table t, Map<String, Object> row, Map<String, Object> body) {
    for (Map.Entry<String, Object> e : body.entrySet()) {
      String k = e.getKey();
      if (k.equalsIgnoreCase("id") || k.equals("type") || k.equals("depth")) continue;
      if (k.equals("fieldValues")) {
        List<Object> fvs = (List<Object>) row.computeIfAbsent("fieldValues", x -> new ArrayList<>());
        for (Object o : list(e.getValue())) {
          Map<String, Object> fv = (Map<String, Object>) o;
          String id = str(fv.get("id"));
          Map<String, Object> f = field(t, id);
          if (f == null) throw new Fail(400, "Unknown field id " + id + " for " + t.name);
          Object v = checkType(f, convert(fv.get("value"), isDateField(f)));
          Map<String, Object> old = (Map<String, Object>) fvs.stream().filter(x -> id.equals(str(((Map<String, Object>) x).get("id")))).findFirst().orElse(null);
          if (old != null) old.put("value", v); else fvs.add(fieldValue(id, v));
        }
        continue;
      }
      String key = canonicalKey(t, k);
      Object v = e.getValue();
      row.put(key, v instanceof List<?> l ? plain(l) : convert(v, t.dateKeys.contains(key)));
    }
  }

  static Object checkType(Map<String, Object> f, Object v) {
    String type = str(f.get("dataType"));
    if (v instanceof String s && !s.isEmpty() && (type.equals("number") || type.equals("numeric"))) {
      BigDecimal n = number(s);
      if (n == null || (type.equals("number") && n.stripTrailingZeros().scale() > 0))
        throw new Fail(400, "Field " + f.get("name") + " needs a " + type + " value, not '" + s + "'");
    }
    return v;
  }

  static void checkRequired(Table t, Map<String, Object> row) {
    for (String k : t.required) if (row.get(k) == null || text(row.get(k)).isBlank()) throw new Fail(400, "Field " + k + " is required");
    for (Map<String, Object> f : t.fields) {
      if (!Boolean.parseBoolean(str(f.get("isRequired")))) continue;
      Object v = fieldValueGetter(str(f.get("id"))).apply(row);
      if (v == null || text(v).isBlank()) throw new Fail(400, "Field " + f.get("name") + " is required");
    }
  }

  static String canonicalKey(Table t, String k) {
    String alias = t.aliases.get(k.toLowerCase(Locale.ROOT));
    if (alias != null) return alias;
    for (String key : t.keys) if (norm(key).equals(norm(k))) return key;
    t.keys.add(k);
    return k;
  }

  /** A list read: lastUpdatedAt, search, orderBy, then page and count. */
  static Reply list(Table t, Map<String, String> q) {
    List<Map<String, Object>> rows = new ArrayList<>(t.rows);
    String since = q.get("lastUpdatedAt");
    if (since != null && !since.isBlank()) {
      Function<Map<String, Object>, Object> updated = resolve(t, "updatedAt");
      long from = integer(since, 0) * 1000L;
      if (updated != null) rows.removeIf(r -> !(updated.apply(r) instanceof Dt d) || d.ms() < from);
    }
    String search = q.get("search");
    if (search != null && !search.isBlank()) rows.removeIf(search(t, search).negate());
    String orderBy = q.get("orderBy");
    if (orderBy != null && !orderBy.isBlank()) {
      String[] parts = orderBy.trim().split("\\s+");
      Function<Map<String, Object>, Object> g = resolve(t, parts[0]);
      if (g == null) throw new Fail(400, "Unknown orderBy field " + parts[0]);
      Comparator<Map<String, Object>> c = (a, b) -> order(g.apply(a), g.apply(b));
      rows.sort(parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? c.reversed() : c);
    }
    int count = Math.max(1, Math.min(1000, integer(q.get("count"), 1000)));
    int page = Math.max(1, integer(q.get("page"), 1));
    int from = (int) Math.min((long) (page - 1) * count, rows.size()), to = Math.min(from + count, rows.size());
    List<Object> elements = new ArrayList<>();
    String depth = q.getOrDefault("depth", "minimal");
    for (Map<String, Object> r : rows.subList(from, to)) elements.add(view(r, depth));
    return json(200, map("elements", elements, "page", page, "pageSize", count, "total", rows.size()));
  }

  /** minimal: plain values only; partial: all but fieldValues; complete: everything. */
  static Map<String, Object> view(Map<String, Object> row, String depth) {
    Map<String, Object> out = new LinkedHashMap<>();
    for (Map.Entry<String, Object> e : row.entrySet()) {
      Object v = e.getValue();
      if (depth.equalsIgnoreCase("complete")
          || (depth.equalsIgnoreCase("partial") && !e.getKey().equals("fieldValues"))
          || (!(v instanceof List) && !(v instanceof Map))) out.put(e.getKey(), v);
    }
    return out;
  }

  /**
   * The search text SearchQueryBuilder writes: space-separated terms name=value, name=Ab*, name>=v,
   * name>v, name<v, name<=v, name!=v; values with spaces in single quotes ('' is a quote). Terms on
   * the same name are OR-ed (SQL IN or OR on one column); terms on different names are AND-ed.
   */
  static Predicate<Map<String, Object>> search(Table t, String text) {
    List<String> terms = new ArrayList<>();
    StringBuilder cur = new StringBuilder();
    boolean quoted = false;
    for (char c : text.toCharArray()) {
      if (c == '\'') quoted = !quoted;
      if (c == ' ' && !quoted) { if (cur.length() > 0) terms.add(cur.toString()); cur.setLength(0); }
      else cur.append(c);
    }
    if (cur.length() > 0) terms.add(cur.toString());
    Map<String, Predicate<Map<String, Object>>> groups = new LinkedHashMap<>();
    for (String term : terms) {
      Matcher m = Pattern.compile("([^=<>!]*)(>=|<=|!=|=|>|<)(.*)", Pattern.DOTALL).matcher(term);
      String name = "name", op = "=", value = term;
      if (m.matches()) { name = m.group(1); op = m.group(2); value = m.group(3); }
      if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) value = value.substring(1, value.length() - 1).replace("''", "'");
      Function<Map<String, Object>, Object> g = resolve(t, name);
      if (g == null) throw new Fail(400, "Unknown search field " + name);
      boolean glob = value.contains("*") && (op.equals("=") || op.equals("!="));
      String fop = glob ? "*" : op, lit = value;
      Predicate<Map<String, Object>> p = r -> test(g.apply(r), fop, lit);
      if (glob && op.equals("!=")) p = p.negate();
      groups.merge(name.toLowerCase(Locale.ROOT), p, Predicate::or);
    }
    return groups.values().stream().reduce(r -> true, Predicate::and);
  }

  // ===== Bulk API =====

  static Reply bulk(String method, List<String> s, Map<String, String> q, String body) {
    if (s.isEmpty()) throw new Fail(404, "No such resource");
    if (s.get(0).equalsIgnoreCase("syncs")) {
      if (s.size() == 1) { need(method, "POST"); return createSync(body); }
      Sync y = syncs.get("/syncs/" + s.get(1));
      if (y == null) throw new Fail(404, "No sync " + s.get(1));
      if (s.size() == 2) {
        need(method, "GET", "DELETE");
        if (method.equals("DELETE")) { syncs.remove(y.uri); return new Reply(204, null, null); }
        return json(200, syncDocument(y, y.status));
      }
      need(method, "GET");
      if (s.size() == 3 && s.get(2).equalsIgnoreCase("logs"))
        return json(200, map("items", y.logs, "totalResults", y.logs.size(), "limit", 1000, "offset", 0, "count", y.logs.size(), "hasMore", false));
      if (s.size() == 3 && s.get(2).equalsIgnoreCase("data")) return data(y.export, q);
      throw new Fail(404, "No such resource");
    }
    int x = -1;
    for (int i = 1; i < s.size() && x < 0; i++) if (s.get(i).equalsIgnoreCase("exports")) x = i;
    if (x < 0) throw new Fail(404, "No such resource");
    List<String> res = s.subList(0, x);
    Table t = res.size() == 2 && res.get(0).equalsIgnoreCase("customObjects") ? customObjects.get(res.get(1))
        : res.size() == 1 ? table(res.get(0)) : null;
    if (t == null) throw new Fail(404, "No such bulk resource " + String.join("/", res));
    String prefix = "/" + String.join("/", res) + "/exports";
    if (s.size() == x + 1) {
      need(method, "GET", "POST");
      if (method.equals("POST")) return createExport(t, prefix, body);
      List<Object> items = new ArrayList<>();
      for (Export e : exports.values()) if (e.uri.startsWith(prefix + "/")) items.add(e.def);
      return json(200, map("items", items, "totalResults", items.size(), "limit", 1000, "offset", 0, "count", items.size(), "hasMore", false));
    }
    Export e = exports.get(prefix + "/" + s.get(x + 1));
    if (e == null) throw new Fail(404, "No export " + s.get(x + 1));
    if (s.size() == x + 2) {
      need(method, "GET", "DELETE");
      if (method.equals("DELETE")) { exports.remove(e.uri); return new Reply(204, null, null); }
      return json(200, e.def);
    }
    if (s.size() == x + 3 && s.get(x + 2).equalsIgnoreCase("data")) { need(method, "GET"); return data(e, q); }
    throw new Fail(404, "No such resource");
  }

  /** Export body as ExportDefinition writes it: name, durations, filter, maxRecords, fields {"C000":"{{...}}"}. */
  static Reply createExport(Table t, String prefix, String body) {
    Map<String, Object> def = object(body);
    if (!(def.get("fields") instanceof Map<?, ?> fields) || fields.isEmpty()) throw new Fail(400, "An export needs fields");
    for (Map.Entry<?, ?> f : fields.entrySet()) bulkField(t, str(f.getValue()));
    String uri = prefix + "/" + nextBulkId++;
    Map<String, Object> out = new LinkedHashMap<>(def);
    out.put("uri", uri);
    out.put("createdBy", user);
    out.put("createdAt", Instant.now().toString());
    Export e = new Export(uri, t, out);
    exports.put(uri, e);
    return json(201, out);
  }

  /** A sync of an export runs at once: the filter is applied and the result kept for the data calls. */
  static Reply createSync(String body) {
    String target = str(object(body).get("syncedInstanceUri"));
    if (target.startsWith("http")) target = URI.create(target).getPath();
    target = target.replaceFirst("^/API/Bulk/[^/]+", "");
    Export e = exports.get(target);
    if (e == null) throw new Fail(400, "Unknown syncedInstanceUri " + target);
    Sync y = new Sync("/syncs/" + nextBulkId++, e);
    syncs.put(y.uri, y);
    try {
      Map<String, Object> fields = (Map<String, Object>) e.def.get("fields");
      List<Function<Map<String, Object>, Object>> getters = new ArrayList<>();
      for (Object v : fields.values()) getters.add(bulkField(e.table, str(v)));
      Predicate<Map<String, Object>> filter = e.def.get("filter") == null ? r -> true : new Filter(e.table, str(e.def.get("filter"))).parse();
      int max = integer(str(e.def.get("maxRecords")), Integer.MAX_VALUE);
      List<List<Object>> data = new ArrayList<>();
      for (Map<String, Object> r : e.table.rows) {
        if (data.size() >= max || !filter.test(r)) continue;
        List<Object> line = new ArrayList<>();
        for (Function<Map<String, Object>, Object> g : getters) line.add(g.apply(r));
        data.add(line);
      }
      e.columns = new ArrayList<>(fields.keySet());
      e.data = data;
      y.status = "success";
      y.logs = List.of(
          logItem(y, "information", "ELQ-00101", "Sync processed for sync " + y.uri + ", resulting in success status.", 0),
          logItem(y, "information", "ELQ-00102", "Successfully exported " + data.size() + " members.", data.size()));
    } catch (Fail f) {
      y.status = "error";
      y.logs = List.of(logItem(y, "error", "ELQ-00110", f.getMessage(), 0));
    }
    return json(201, syncDocument(y, "pending"));
  }

  static Map<String, Object> logItem(Sync y, String severity, String code, String message, int count) {
    return map("syncUri", y.uri, "count", count, "severity", severity, "statusCode", code, "message", message, "createdAt", y.createdAt);
  }

  static Map<String, Object> syncDocument(Sync y, String status) {
    return map("syncedInstanceUri", y.export.uri, "status", status, "createdAt", y.createdAt, "createdBy", user, "uri", y.uri);
  }

  /** Data of the export's last sync: offset and limit; CSV (header line, every line ends in \n) or JSON items. */
  static Reply data(Export e, Map<String, String> q) {
    int n = e.data.size();
    int offset = Math.min(Math.max(0, integer(q.get("offset"), 0)), n);
    int limit = Math.max(1, Math.min(50000, integer(q.get("limit"), 1000)));
    List<List<Object>> page = e.data.subList(offset, Math.min(n, offset + limit));
    if ("csv".equalsIgnoreCase(q.get("format"))) {
      StringBuilder b = new StringBuilder(String.join(",", e.columns)).append('\n');
      for (List<Object> line : page) {
        for (int i = 0; i < line.size(); i++) b.append(i > 0 ? "," : "").append(csv(line.get(i)));
        b.append('\n');
      }
      return new Reply(200, "text/csv", b.toString());
    }
    List<Object> items = new ArrayList<>();
    for (List<Object> line : page) {
      Map<String, Object> item = new LinkedHashMap<>();
      for (int i = 0; i < line.size(); i++) item.put(e.columns.get(i), line.get(i) == null ? null : text(line.get(i)));
      items.add(item);
    }
    return json(200, map("totalResults", n, "limit", limit, "offset", offset, "count", items.size(), "hasMore", offset + items.size() < n, "items", items));
  }

  static String csv(Object v) {
    if (v == null) return "";
    String s = text(v);
    return s.isEmpty() || s.matches("(?s).*[,\"\r\n].*") ? '"' + s.replace("\"", "\"\"") + '"' : s;
  }

  /** "{{Contact.Field[101]}}", "{{Contact.Field(C_EmailAddress)}}", "{{CustomObject[7].Contact.Id}}", "{{Activity.Type}}". */
  static Function<Map<String, Object>, Object> bulkField(Table t, String expr) {
    String e = expr.trim();
    if (e.startsWith("{{") && e.endsWith("}}")) e = e.substring(2, e.length() - 2).trim();
    Function<Map<String, Object>, Object> g = null;
    Matcher m;
    if ((m = Pattern.compile(".*\\bField\\[(\\w+)\\]").matcher(e)).matches()) g = field(t, m.group(1)) == null ? null : fieldValueGetter(m.group(1));
    else if ((m = Pattern.compile(".*\\bField\\((.+)\\)").matcher(e)).matches()) g = resolve(t, m.group(1));
    else if ((m = Pattern.compile("[A-Za-z]+(\\[\\w+\\])?\\.(.+)").matcher(e)).matches()) g = resolve(t, m.group(2).replace(".", ""));
    else g = resolve(t, e);
    if (g == null) throw new Fail(400, "Unknown field " + expr + " for " + t.name);
    return g;
  }

  /**
   * The filter text FilterTextBuilder and ExportDefinition write: comparisons '{{field}}' op 'literal'
   * with op one of = != > >= < <= ~ (LIKE: % or * any text, _ one character), joined by AND and OR
   * (AND binds tighter), NOT, and parentheses.
   */
  static final class Filter {
    final Table t; final String s; int i;
    Filter(Table t, String s) { this.t = t; this.s = s; }

    Predicate<Map<String, Object>> parse() {
      Predicate<Map<String, Object>> p = or();
      skip();
      if (i < s.length()) throw fail();
      return p;
    }
    Predicate<Map<String, Object>> or() { Predicate<Map<String, Object>> p = and(); while (word("OR")) p = p.or(and()); return p; }
    Predicate<Map<String, Object>> and() { Predicate<Map<String, Object>> p = unary(); while (word("AND")) p = p.and(unary()); return p; }
    Predicate<Map<String, Object>> unary() {
      if (word("NOT")) return unary().negate();
      skip();
      if (i < s.length() && s.charAt(i) == '(') {
        i++;
        Predicate<Map<String, Object>> p = or();
        skip();
        if (i >= s.length() || s.charAt(i) != ')') throw fail();
        i++;
        return p;
      }
      Function<Map<String, Object>, Object> g = bulkField(t, literal());
      skip();
      String op = null;
      for (String o : new String[] {">=", "<=", "!=", "=", ">", "<", "~"}) if (op == null && s.startsWith(o, i)) op = o;
      if (op == null) throw fail();
      i += op.length();
      String lit = literal(), fop = op;
      return r -> test(g.apply(r), fop, lit);
    }
    String literal() {
      skip();
      StringBuilder b = new StringBuilder();
      if (i < s.length() && s.charAt(i) == '\'') {
        for (i++; ; i++) {
          if (i >= s.length()) throw fail();
          if (s.charAt(i) == '\'') { if (s.startsWith("''", i)) { b.append('\''); i++; } else { i++; return b.toString(); } }
          else b.append(s.charAt(i));
        }
      }
      while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != ')') b.append(s.charAt(i++));
      if (b.length() == 0) throw fail();
      return b.toString();
    }
    boolean word(String w) {
      skip();
      int end = i + w.length();
      if (s.regionMatches(true, i, w, 0, w.length()) && (end == s.length() || !Character.isLetterOrDigit(s.charAt(end)))) { i = end; return true; }
      return false;
    }
    void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    Fail fail() { return new Fail(400, "Bad filter at " + i + ": " + s); }
  }

  // ===== Field names, values and comparisons =====

  /**
   * Finds the value a name stands for: an alias, a row key (case, '_' and a one-letter "C_" prefix
   * aside), or a custom field by id, name or internal name. Null when the table has no such field.
   */
  static Function<Map<String, Object>, Object> resolve(Table t, String name) {
    String alias = t.aliases.get(name.toLowerCase(Locale.ROOT));
    if (alias != null) name = alias;
    String n = norm(name);
    for (String key : t.keys) if (norm(key).equals(n)) return r -> r.get(key);
    for (Map<String, Object> f : t.fields)
      if (str(f.get("id")).equals(name) || n.equals(norm(str(f.get("name")))) || n.equals(norm(str(f.get("internalName")))))
        return fieldValueGetter(str(f.get("id")));
    return null;
  }

  static String norm(String s) {
    s = s.toLowerCase(Locale.ROOT);
    if (s.matches("[a-z]_.+")) s = s.substring(2);
    return s.replaceAll("[^a-z0-9]", "");
  }

  static Function<Map<String, Object>, Object> fieldValueGetter(String id) {
    return r -> {
      for (Object o : list(r.get("fieldValues"))) if (id.equals(str(((Map<String, Object>) o).get("id")))) return ((Map<String, Object>) o).get("value");
      return null;
    };
  }

  static Map<String, Object> field(Table t, String id) {
    for (Map<String, Object> f : t.fields) if (str(f.get("id")).equals(id)) return f;
    return null;
  }

  static boolean isDateField(Map<String, Object> f) { return f != null && "date".equals(f.get("dataType")); }

  static Map<String, Object> fieldValue(String id, Object value) {
    Map<String, Object> fv = new LinkedHashMap<>();
    fv.put("id", id);
    fv.put("value", value);
    return fv;
  }

  /** A JSON scalar as stored: dates become Dt (epoch seconds or a date text), everything else text. */
  static Object convert(Object v, boolean date) {
    if (v == null) return null;
    String s = v instanceof BigDecimal d ? d.toPlainString() : String.valueOf(v);
    if (!date || s.isEmpty()) return s;
    Long ms = parseDate(s);
    if (ms == null) throw new Fail(400, "Not a date: " + s);
    return new Dt(ms);
  }

  /** Epoch seconds, or a date and time as US/Eastern local time (yyyy-MM-dd[ HH:mm:ss[.SSS]], ISO 'T', M/d/yyyy ...). */
  static Long parseDate(String s) {
    s = s.trim();
    if (s.matches("-?\\d{1,12}")) return Long.parseLong(s) * 1000;
    try { return OffsetDateTime.parse(s).toInstant().toEpochMilli(); } catch (RuntimeException e) { /* next */ }
    for (DateTimeFormatter f : IN) {
      try {
        TemporalAccessor a = f.parseBest(s, LocalDateTime::from, LocalDate::from);
        return (a instanceof LocalDateTime l ? l.atZone(EASTERN) : ((LocalDate) a).atStartOfDay(EASTERN)).toInstant().toEpochMilli();
      } catch (RuntimeException e) { /* next */ }
    }
    return null;
  }

  /** Compares a stored value with a literal; a missing value matches only empty-literal tests. */
  static boolean test(Object v, String op, String lit) {
    String sv = v == null ? "" : text(v);
    if (op.equals("*") || op.equals("~")) {
      StringBuilder re = new StringBuilder();
      for (char c : lit.toCharArray())
        re.append(c == '*' || (c == '%' && op.equals("~")) ? ".*" : c == '_' && op.equals("~") ? "." : Pattern.quote(String.valueOf(c)));
      return v != null && Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(sv).matches();
    }
    if (sv.isEmpty() && !lit.isEmpty()) return false;
    int c;
    Long ms = v instanceof Dt && !lit.isEmpty() ? parseDate(lit) : null;
    BigDecimal a = number(sv), b = number(lit);
    if (ms != null) c = Long.compare(Math.floorDiv(((Dt) v).ms(), 1000), Math.floorDiv(ms, 1000));
    else if (a != null && b != null) c = a.compareTo(b);
    else c = sv.compareToIgnoreCase(lit);
    return switch (op) {
      case "=" -> c == 0;
      case "!=" -> c != 0;
      case ">" -> c > 0;
      case ">=" -> c >= 0;
      case "<" -> c < 0;
      default -> c <= 0;
    };
  }

  static int order(Object a, Object b) {
    if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
    if (a instanceof Dt x && b instanceof Dt y) return Long.compare(x.ms(), y.ms());
    BigDecimal p = number(text(a)), q = number(text(b));
    return p != null && q != null ? p.compareTo(q) : text(a).compareToIgnoreCase(text(b));
  }

  /** Text of a value as the Bulk API shows it: dates as yyyy-MM-dd HH:mm:ss in US/Eastern, lists joined by commas. */
  static String text(Object v) {
    if (v instanceof Dt d) return OUT.format(Instant.ofEpochMilli(d.ms()).atZone(EASTERN));
    if (v instanceof List<?> l) { List<String> p = new ArrayList<>(); for (Object o : l) p.add(str(o)); return String.join(",", p); }
    return str(v);
  }

  static BigDecimal number(String s) {
    if (s == null || s.isBlank() || !s.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)")) return null;
    return new BigDecimal(s.trim());
  }

  // ===== Small helpers =====

  static String str(Object o) { return o == null ? "" : o instanceof BigDecimal d ? d.toPlainString() : String.valueOf(o); }

  static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : List.of(); }

  static int integer(String s, int dflt) {
    try { return s == null || s.isBlank() ? dflt : Integer.parseInt(s.trim()); }
    catch (NumberFormatException e) { throw new Fail(400, "Not a number: " + s); }
  }

  /** Parsed seed JSON with every scalar turned into text (the service sends text). */
  static Object plain(Object o) {
    if (o instanceof Map<?, ?> m) { Map<String, Object> out = new LinkedHashMap<>(); m.forEach((k, v) -> out.put(str(k), plain(v))); return out; }
    if (o instanceof List<?> l) { List<Object> out = new ArrayList<>(); for (Object x : l) out.add(plain(x)); return out; }
    return o == null ? null : str(o);
  }

  static Map<String, Object> object(String body) {
    Object o;
    try { o = Json.parse(body); } catch (RuntimeException e) { throw new Fail(400, "Bad JSON body: " + e.getMessage()); }
    if (!(o instanceof Map)) throw new Fail(400, "A JSON object is expected");
    return (Map<String, Object>) o;
  }

  static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static Map<String, String> params(String raw) {
    Map<String, String> m = new LinkedHashMap<>();
    if (raw == null || raw.isEmpty()) return m;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (!pair.isEmpty()) m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
    }
    return m;
  }

  static String decode(String s) {
    try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
  }

  // ===== JSON =====

  /** A small JSON reader (objects keep their order; numbers become BigDecimal) and writer. */
  static final class Json {
    final String s; int i;
    Json(String s) { this.s = s; }

    static Object parse(String text) {
      Json j = new Json(text);
      Object v = j.value();
      j.skip();
      if (j.i < text.length()) throw j.fail();
      return v;
    }

    Object value() {
      skip();
      if (i >= s.length()) throw fail();
      char c = s.charAt(i);
      if (c == '{') {
        Map<String, Object> m = new LinkedHashMap<>();
        i++;
        skip();
        if (peek('}')) return m;
        do { skip(); String k = string(); skip(); expect(':'); m.put(k, value()); skip(); } while (peek(','));
        expect('}');
        return m;
      }
      if (c == '[') {
        List<Object> l = new ArrayList<>();
        i++;
        skip();
        if (peek(']')) return l;
        do { l.add(value()); skip(); } while (peek(','));
        expect(']');
        return l;
      }
      if (c == '"') return string();
      for (String w : new String[] {"true", "false", "null"}) if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      try { return new BigDecimal(s.substring(start, i)); } catch (NumberFormatException e) { throw fail(); }
    }

    String string() {
      expect('"');
      StringBuilder b = new StringBuilder();
      while (true) {
        if (i >= s.length()) throw fail();
        char c = s.charAt(i++);
        if (c == '"') return b.toString();
        if (c != '\\') { b.append(c); continue; }
        char e = s.charAt(i++);
        switch (e) {
          case 'n' -> b.append('\n');
          case 't' -> b.append('\t');
          case 'r' -> b.append('\r');
          case 'b' -> b.append('\b');
          case 'f' -> b.append('\f');
          case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
          default -> b.append(e);
        }
      }
    }

    boolean peek(char c) { if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
    void expect(char c) { if (!peek(c)) throw fail(); }
    void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    RuntimeException fail() { return new IllegalArgumentException("JSON syntax error at " + i); }

    static String write(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }

    /** Dates go out as epoch seconds in text, as the REST API sends them. */
    static void write(StringBuilder b, Object o) {
      if (o == null) b.append("null");
      else if (o instanceof Map<?, ?> m) {
        b.append('{');
        boolean first = true;
        for (Map.Entry<?, ?> e : m.entrySet()) { if (!first) b.append(','); first = false; quote(b, str(e.getKey())); b.append(':'); write(b, e.getValue()); }
        b.append('}');
      } else if (o instanceof List<?> l) {
        b.append('[');
        for (int k = 0; k < l.size(); k++) { if (k > 0) b.append(','); write(b, l.get(k)); }
        b.append(']');
      } else if (o instanceof BigDecimal d) b.append(d.toPlainString());
      else if (o instanceof Number || o instanceof Boolean) b.append(o);
      else if (o instanceof Dt d) quote(b, Long.toString(Math.floorDiv(d.ms(), 1000)));
      else quote(b, o.toString());
    }

    static void quote(StringBuilder b, String s) {
      b.append('"');
      for (char c : s.toCharArray()) {
        if (c == '"' || c == '\\') b.append('\\').append(c);
        else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
        else b.append(c);
      }
      b.append('"');
    }
  }
}
