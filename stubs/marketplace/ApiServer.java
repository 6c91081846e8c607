// Stand-in for the marketplace web API server, which cannot be had: written from the app's
// callers (the fields they send and read). JDK 17 only, data kept in memory while it runs.
// It serves HTTPS with a key pair made for each run by the JDK's keytool (for 127.0.0.1 and localhost).
// Run: java stubs/marketplace/ApiServer.java PORT   In-process: ApiServer.start(0).port() / trust() / stop()
package marketplace;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ApiServer {
  static final int PAGE = 10;
  static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  static final String[][] CATEGORIES = {
      {"Crops", "Grains", "Vegetables", "Fruits"},
      {"Livestock", "Cattle", "Poultry", "Goats & Sheep"},
      {"Machinery", "Tractors", "Harvesters", "Irrigation"},
      {"Seeds", "Grain Seeds", "Vegetable Seeds"},
      {"Fertilizers", "Organic", "Chemical"}};

  static final class User { int id, type; String name, email, password, image = ""; }
  static final class Session { long id; int userId; String token; }
  static final class Sub { int id, catId; String name; }
  static final class StoredFile { int id; String key, type; byte[] data; }
  static final class Ad {
    int id, userId, catId, subId; double min, max, lat, lng;
    String title, location, country, city, created; List<StoredFile> files = new ArrayList<>();
  }
  static final class Msg { int id, adId, from, to; String text, file, created; boolean read; }
  static final class Part { String name, filename, type; byte[] data; }
  static final class Req {
    final Map<String, String> p = new HashMap<>(); final List<Part> files = new ArrayList<>(); String host;
    String get(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
  }
  static final class Reply extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int code;
    Reply(int code, String message) { super(message, null, false, false); this.code = code; }
  }

  private final HttpsServer server;
  private final File keyStoreFile;
  private final KeyStore keyStore;
  private final char[] keyStorePassword;
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private final SecureRandom random = new SecureRandom();
  private final List<Sub> subs = new ArrayList<>();
  private final Map<Integer, User> users = new LinkedHashMap<>();
  private final Map<Long, Session> sessions = new HashMap<>();
  private final Map<Integer, Ad> ads = new LinkedHashMap<>();
  private final Map<String, StoredFile> stored = new HashMap<>();
  private final List<Msg> msgs = new ArrayList<>();
  private int nextUser = 1, nextAd = 1, nextFile = 1, nextMsg = 1;
  private long nextSession = 1;

  private ApiServer(int port) throws IOException {
    for (int c = 0; c < CATEGORIES.length; c++)
      for (int s = 1; s < CATEGORIES[c].length; s++) {
        Sub sub = new Sub(); sub.id = subs.size() + 1; sub.catId = c + 1; sub.name = CATEGORIES[c][s]; subs.add(sub);
      }
    keyStorePassword = String.valueOf(random.nextLong() & Long.MAX_VALUE).toCharArray();
    keyStoreFile = File.createTempFile("marketplace-stand-in", ".p12");
    keyStoreFile.delete();
    keyStoreFile.deleteOnExit();
    keyStore = makeKeyStore();
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
    server.createContext("/", this::handle);
    server.setExecutor(pool);
    server.start();
  }

  public static ApiServer start(int port) {
    try { return new ApiServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  public int port() { return server.getAddress().getPort(); }

  /** An SSL context that trusts this server's certificate, for its clients. */
  public SSLContext trust() {
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
      tmf.init(keyStore);
      SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
      context.init(null, tmf.getTrustManagers(), null);
      return context;
    } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  private KeyStore makeKeyStore() throws IOException {
    String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
    Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "marketplace", "-keyalg", "EC",
        "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", new String(keyStorePassword))
        .redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes(), UTF_8);
    try {
      if (p.waitFor() != 0) throw new IOException("keytool could not make the stand-in's key: " + output);
      KeyStore ks = KeyStore.getInstance("PKCS12");
      try (FileInputStream in = new FileInputStream(keyStoreFile)) { ks.load(in, keyStorePassword); }
      return ks;
    } catch (GeneralSecurityException | InterruptedException e) { throw new IOException(e); }
  }

  private SSLContext serverContext() throws IOException {
    try {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
      kmf.init(keyStore, keyStorePassword);
      SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
      context.init(kmf.getKeyManagers(), null, null);
      return context;
    } catch (GeneralSecurityException e) { throw new IOException(e); }
  }

  public void stop() { server.stop(0); pool.shutdownNow(); }

  public static void main(String[] args) {
    ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Marketplace API stand-in on https://127.0.0.1:" + s.port() + "/agribusiness/api/");
    System.out.println("Its certificate, to trust: -Djavax.net.ssl.trustStore=" + s.keyStoreFile
        + " -Djavax.net.ssl.trustStorePassword=" + new String(s.keyStorePassword));
  }


  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      if (path.startsWith("/agribusiness/uploads/")) { serveFile(ex, path.substring(22)); return; }
      Map<String, Object> out;
      try {
        Req r = parse(ex);
        String name = path.startsWith("/agribusiness/api/") ? path.substring(18) : "";
        synchronized (this) { out = dispatch(name, r); }
      } catch (Reply e) {
        out = envelope(e.code, e.getMessage(), List.of());
      } catch (RuntimeException e) {
        out = envelope(500, "Server error: " + e, List.of());
      }
      StringBuilder b = new StringBuilder();
      json(out, b);
      send(ex, 200, "application/json; charset=utf-8", b.toString().getBytes(UTF_8));
    } finally {
      ex.close();
    }
  }

  private void serveFile(HttpExchange ex, String key) throws IOException {
    StoredFile f;
    synchronized (this) { f = stored.get(key); }
    if (f == null) send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
    else send(ex, 200, f.type, f.data);
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) ex.getResponseBody().write(body);
  }

  private Req parse(HttpExchange ex) throws IOException {
    Req r = new Req();
    String host = ex.getRequestHeaders().getFirst("Host");
    r.host = host == null || host.isBlank() ? "127.0.0.1:" + port() : host.trim();
    if (ex.getRequestURI().getRawQuery() != null) parseForm(ex.getRequestURI().getRawQuery(), r.p);
    byte[] body = ex.getRequestBody().readAllBytes();
    String ct = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
    Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(ct);
    if (ct.toLowerCase().startsWith("multipart/") && m.find()) parseMultipart(body, m.group(1).trim(), r);
    else parseForm(new String(body, UTF_8), r.p);
    return r;
  }

  private static void parseForm(String s, Map<String, String> p) {
    for (String pair : s.split("&")) {
      if (pair.isEmpty()) continue;
      int i = pair.indexOf('=');
      p.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
    }
  }

  private static String decode(String s) {
    try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
  }

  private static void parseMultipart(byte[] body, String boundary, Req r) {
    String s = new String(body, ISO_8859_1), d = "--" + boundary;
    int i = s.indexOf(d);
    while (i >= 0) {
      int start = i + d.length();
      if (s.startsWith("--", start)) break;
      start = s.indexOf('\n', start) + 1;
      if (start == 0) break;
      int end = s.indexOf("\r\n" + d, start), next = end + 2;
      if (end < 0) { end = s.indexOf("\n" + d, start); next = end + 1; }
      if (end < 0) break;
      String part = s.substring(start, end);
      int h = part.indexOf("\r\n\r\n"), hl = 4;
      if (h < 0) { h = part.indexOf("\n\n"); hl = 2; }
      if (h >= 0) addPart(part.substring(0, h), part.substring(h + hl).getBytes(ISO_8859_1), r);
      i = next;
    }
  }

  private static void addPart(String headers, byte[] data, Req r) {
    Part p = new Part();
    for (String line : headers.split("\r?\n")) {
      String lower = line.toLowerCase();
      if (lower.startsWith("content-disposition:")) {
        p.name = attr(line, "name");
        p.filename = attr(line, "filename");
      } else if (lower.startsWith("content-type:")) {
        p.type = line.substring(13).trim();
      }
    }
    if (p.name == null) return;
    p.data = data;
    if (p.filename != null) { if (!p.filename.isEmpty() && data.length > 0) r.files.add(p); }
    else r.p.put(p.name, new String(data, UTF_8));
  }

  private static String attr(String header, String key) {
    Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(header);
    return m.find() ? new String(m.group(1).getBytes(ISO_8859_1), UTF_8) : null;
  }


  static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static Map<String, Object> envelope(int code, String message, Object data) {
    return map("status_code", code, "status_message", message, "data", data);
  }

  static void json(Object o, StringBuilder b) {
    if (o == null) b.append("null");
    else if (o instanceof Map<?, ?> m) {
      b.append('{');
      String sep = "";
      for (Map.Entry<?, ?> e : m.entrySet()) {
        b.append(sep); sep = ",";
        str(String.valueOf(e.getKey()), b); b.append(':'); json(e.getValue(), b);
      }
      b.append('}');
    } else if (o instanceof Collection<?> c) {
      b.append('[');
      String sep = "";
      for (Object e : c) { b.append(sep); sep = ","; json(e, b); }
      b.append(']');
    } else if (o instanceof Double d) b.append(num(d));
    else if (o instanceof Number || o instanceof Boolean) b.append(o);
    else str(o.toString(), b);
  }

  static void str(String s, StringBuilder b) {
    b.append('"');
    for (char c : s.toCharArray()) {
      switch (c) {
        case '"' -> b.append("\\\"");
        case '\\' -> b.append("\\\\");
        case '\n' -> b.append("\\n");
        case '\r' -> b.append("\\r");
        case '\t' -> b.append("\\t");
        default -> { if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c); }
      }
    }
    b.append('"');
  }

  static String num(double d) { return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString(); }


  static Integer optInt(Req r, String k) {
    String v = r.get(k);
    if (v.isEmpty()) return null;
    try { return Integer.valueOf(v); } catch (NumberFormatException e) { throw new Reply(400, "Invalid " + k); }
  }

  static Double optDouble(Req r, String k) {
    String v = r.get(k);
    if (v.isEmpty()) return null;
    try {
      double d = Double.parseDouble(v);
      if (Double.isFinite(d)) return d;
    } catch (NumberFormatException ignored) { }
    throw new Reply(400, "Invalid " + k);
  }

  static <T> List<T> page(List<T> all, Req r, String emptyMessage) {
    Integer n = optInt(r, "page_number");
    int from = (Math.max(1, n == null ? 1 : n) - 1) * PAGE;
    if (from >= all.size()) throw new Reply(404, emptyMessage);
    return all.subList(from, Math.min(all.size(), from + PAGE));
  }

  static double distance(double lat1, double lng1, double lat2, double lng2) {
    double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
    double a = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
    return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
  }

  static String now() { return LocalDateTime.now().format(FMT); }

  static String url(Req r, StoredFile f) { return "https://" + r.host + "/agribusiness/uploads/" + f.key; }

  private User auth(Req r) {
    Session s = null;
    try { s = sessions.get(Long.parseLong(r.get("session_id"))); } catch (NumberFormatException ignored) { }
    if (s == null || !String.valueOf(s.userId).equals(r.get("user_id")) || !s.token.equals(r.get("token")))
      throw new Reply(401, "Session expired");
    return users.get(s.userId);
  }

  private StoredFile store(Part p) {
    StoredFile f = new StoredFile();
    f.id = nextFile++;
    f.key = f.id + "_" + p.filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
    String guess = URLConnection.guessContentTypeFromName(f.key);
    f.type = p.type != null && !p.type.isEmpty() ? p.type : guess != null ? guess : "application/octet-stream";
    f.data = p.data;
    stored.put(f.key, f);
    return f;
  }

  private Ad ad(Req r) {
    Integer id = optInt(r, "ad_id");
    Ad a = id == null ? null : ads.get(id);
    if (a == null) throw new Reply(404, "Ad not found");
    return a;
  }


  private Map<String, Object> dispatch(String name, Req r) {
    return switch (name) {
      case "register" -> register(r);
      case "login" -> login(r);
      case "getcategories" -> getCategories();
      case "getsubcategories" -> getSubCategories(r);
      case "getads" -> getAds(r);
      case "getaddetail" -> getAdDetail(r);
      case "submiteditad" -> submitAd(r);
      case "getmychats" -> getMyChats(r);
      case "getchatmessages" -> getChatMessages(r);
      case "sendchatmessage" -> sendChatMessage(r);
      default -> throw new Reply(404, "Unknown endpoint: " + name);
    };
  }

  private Map<String, Object> register(Req r) {
    Integer type = optInt(r, "app_user_type_id");
    if (type == null || type < 1 || type > 3) throw new Reply(403, "Invalid user type");
    String email = r.get("email").toLowerCase(), password = r.p.getOrDefault("password", "");
    if (!email.matches("[^@\\s]+@[^@\\s]+") || password.isEmpty())
      throw new Reply(400, "A valid email and a password are required");
    for (User u : users.values())
      if (u.email.equals(email)) throw new Reply(409, "Email already registered");
    User u = new User();
    u.id = nextUser++; u.email = email; u.password = password; u.type = type;
    u.name = r.get("name").isEmpty() ? email.substring(0, email.indexOf('@')) : r.get("name");
    users.put(u.id, u);
    return envelope(200, "Registered", map("user_id", u.id));
  }

  private Map<String, Object> login(Req r) {
    String email = r.get("email").toLowerCase(), password = r.p.getOrDefault("password", "");
    for (User u : users.values()) {
      if (!u.email.equals(email) || !u.password.equals(password)) continue;
      Session s = new Session();
      s.id = nextSession++; s.userId = u.id;
      byte[] t = new byte[16];
      random.nextBytes(t);
      s.token = HexFormat.of().formatHex(t);
      sessions.put(s.id, s);
      return envelope(200, "Logged in", map("user_id", u.id, "name", u.name, "email", u.email,
          "session_id", s.id, "token", s.token, "app_user_type_id", u.type));
    }
    throw new Reply(401, "Invalid email or password");
  }

  private Map<String, Object> getCategories() {
    List<Object> out = new ArrayList<>();
    for (int c = 1; c <= CATEGORIES.length; c++) {
      final int id = c;
      out.add(map("category_id", id, "category_name", CATEGORIES[id - 1][0], "category_image", "",
          "total_ads", ads.values().stream().filter(a -> a.catId == id).count()));
    }
    return envelope(200, "Categories", out);
  }

  private Map<String, Object> getSubCategories(Req r) {
    Integer cat = optInt(r, "category_id");
    if (cat == null || cat < 1 || cat > CATEGORIES.length) throw new Reply(404, "Category not found");
    List<Object> out = new ArrayList<>();
    for (Sub s : subs)
      if (s.catId == cat)
        out.add(map("sub_category_id", s.id, "sub_category_name", s.name, "sub_category_image", "",
            "total_ads", ads.values().stream().filter(a -> a.subId == s.id).count()));
    return envelope(200, "Sub categories", out);
  }

  private Map<String, Object> adRow(Ad a, Req r) {
    return map("ad_id", a.id, "title", a.title, "category_id", a.catId, "category_name", CATEGORIES[a.catId - 1][0],
        "sub_category_id", a.subId, "sub_category_name", a.subId == 0 ? "" : subs.get(a.subId - 1).name,
        "min_price", a.min, "max_price", a.max, "location", a.location,
        "location_latitude", num(a.lat), "location_longitude", num(a.lng),
        "name", users.get(a.userId).name, "created_by", String.valueOf(a.userId), "created_datetime", a.created,
        "file_path", a.files.isEmpty() ? "" : url(r, a.files.get(0)));
  }

  private Map<String, Object> getAds(Req r) {
    Integer adId = optInt(r, "ad_id"), cat = optInt(r, "category_id"), sub = optInt(r, "sub_category_id");
    Double min = optDouble(r, "min_price"), max = optDouble(r, "max_price"), radius = optDouble(r, "radius");
    Double lat = optDouble(r, "latitude"), lng = optDouble(r, "longitude");
    boolean point = lat != null && lng != null && lat != 0 && lng != 0 && radius != null;
    String search = r.get("search").toLowerCase(), country = r.get("country_id"), city = r.get("city_id");
    List<Ad> found = new ArrayList<>();
    for (Ad a : ads.values()) {
      if (adId != null && a.id != adId || cat != null && a.catId != cat || sub != null && a.subId != sub) continue;
      if (!search.isEmpty() && !a.title.toLowerCase().contains(search)) continue;
      if (min != null && a.max < min || max != null && a.min > max) continue;
      if (!country.isEmpty() && !a.country.isEmpty() && !a.country.equals(country)) continue;
      if (!city.isEmpty() && !a.city.isEmpty() && !a.city.equals(city)) continue;
      if (point && distance(lat, lng, a.lat, a.lng) > radius) continue;
      found.add(0, a);
    }
    List<Object> out = new ArrayList<>();
    for (Ad a : page(found, r, "No ads found")) out.add(adRow(a, r));
    return envelope(200, "Ads", out);
  }

  private Map<String, Object> getAdDetail(Req r) {
    Ad a = ad(r);
    Map<String, Object> row = adRow(a, r);
    List<Object> files = new ArrayList<>();
    for (StoredFile f : a.files) files.add(map("ad_file_id", f.id, "file_path", url(r, f)));
    row.put("files", files);
    return envelope(200, "Ad detail", row);
  }

  private Map<String, Object> submitAd(Req r) {
    User u = auth(r);
    String title = r.get("title");
    Integer cat = optInt(r, "category_id"), sub = optInt(r, "sub_category_id");
    if (title.isEmpty()) throw new Reply(400, "Title is required");
    if (cat == null || cat < 1 || cat > CATEGORIES.length) throw new Reply(400, "Category is required");
    if (sub != null && sub != 0 && (sub < 1 || sub > subs.size() || subs.get(sub - 1).catId != cat))
      throw new Reply(400, "Invalid sub category");
    Double min = optDouble(r, "min_price"), max = optDouble(r, "max_price");
    Double lat = optDouble(r, "latitude"), lng = optDouble(r, "longitude");
    double lo = min == null ? 0 : min, hi = max == null ? lo : max;
    if (lo < 0 || hi < lo) throw new Reply(400, "Invalid price range");
    Integer editId = optInt(r, "ad_id");
    Ad a;
    if (editId != null && editId != 0) {
      a = ads.get(editId);
      if (a == null || a.userId != u.id) throw new Reply(404, "Ad not found");
    } else {
      a = new Ad();
      a.id = nextAd++; a.userId = u.id; a.created = now();
      ads.put(a.id, a);
    }
    a.title = title; a.catId = cat; a.subId = sub == null ? 0 : sub; a.min = lo; a.max = hi;
    a.location = r.get("location"); a.lat = lat == null ? 0 : lat; a.lng = lng == null ? 0 : lng;
    a.country = r.get("country_id"); a.city = r.get("city_id");
    for (Part p : r.files) a.files.add(store(p));
    return envelope(200, "Ad saved", map("ad_id", a.id));
  }

  private Map<String, Object> sendChatMessage(Req r) {
    User u = auth(r);
    Ad a = ad(r);
    Integer to = optInt(r, "receiver_user_id");
    if (to != null && to == u.id) throw new Reply(404, "You can't chat with yourself about your own ad");
    if (to == null || !users.containsKey(to)) throw new Reply(404, "Receiver not found");
    if (a.userId != u.id && a.userId != to) throw new Reply(403, "A chat is between the ad's seller and a buyer");
    String text = r.get("message");
    if (text.isEmpty() && r.files.isEmpty()) throw new Reply(400, "Message is empty");
    Msg m = new Msg();
    m.id = nextMsg++; m.adId = a.id; m.from = u.id; m.to = to; m.text = text; m.created = now();
    m.file = r.files.isEmpty() ? null : store(r.files.get(0)).key;
    msgs.add(m);
    return envelope(200, "Message sent", map("chat_message_id", m.id));
  }

  private Map<String, Object> getMyChats(Req r) {
    User u = auth(r);
    String status = r.get("status").toLowerCase();
    if (!status.matches("|all|buying|selling")) throw new Reply(400, "Invalid status");
    Map<String, Msg> last = new LinkedHashMap<>();
    Map<String, Integer> unread = new HashMap<>();
    for (Msg m : msgs) {
      if (m.from != u.id && m.to != u.id) continue;
      Ad a = ads.get(m.adId);
      boolean selling = a.userId == u.id;
      if (status.equals("buying") && selling || status.equals("selling") && !selling) continue;
      String key = m.adId + ":" + (m.from == u.id ? m.to : m.from);
      last.remove(key);
      last.put(key, m);
      unread.merge(key, m.to == u.id && !m.read ? 1 : 0, Integer::sum);
    }
    List<String> keys = new ArrayList<>(last.keySet());
    Collections.reverse(keys);
    List<Object> out = new ArrayList<>();
    for (String k : page(keys, r, "No chats found")) {
      Msg m = last.get(k);
      Ad a = ads.get(m.adId);
      User from = users.get(m.from), to = users.get(m.to);
      out.add(map("ad_id", a.id, "ad_title", a.title, "chat_message_id", m.id, "message", m.text,
          "receiver_user_id", to.id, "receiver_user_name", to.name, "receiver_user_image", to.image,
          "sender_user_id", String.valueOf(from.id), "sender_user_name", from.name, "sender_user_image", from.image,
          "ad_file", a.files.isEmpty() ? "" : url(r, a.files.get(0)), "status", a.userId == u.id ? "selling" : "buying",
          "created_datetime", m.created, "total_unread_messages", unread.get(k)));
    }
    return envelope(200, "Chats", out);
  }

  private Map<String, Object> getChatMessages(Req r) {
    User u = auth(r);
    Integer adId = optInt(r, "ad_id"), other = optInt(r, "sr_user_id"), lastId = optInt(r, "last_ad_id");
    String type = r.get("type").toLowerCase();
    if (!type.matches("|previous|next")) throw new Reply(400, "Invalid type");
    List<Msg> conv = new ArrayList<>();
    for (Msg m : msgs)
      if (adId != null && m.adId == adId && other != null
          && (m.from == u.id && m.to == other || m.from == other && m.to == u.id)) conv.add(m);
    List<Msg> chosen = new ArrayList<>();
    if (type.equals("next")) {
      for (Msg m : conv) if (lastId == null || m.id > lastId) chosen.add(m);
      if (chosen.isEmpty()) throw new Reply(404, "No messages found");
    } else {
      for (Msg m : conv) if (type.isEmpty() || lastId == null || m.id < lastId) chosen.add(0, m);
      chosen = new ArrayList<>(page(chosen, new Req(), "No messages found"));
    }
    List<Object> out = new ArrayList<>();
    for (Msg m : chosen) {
      if (m.to == u.id) m.read = true;
      User from = users.get(m.from), to = users.get(m.to);
      out.add(map("chat_message_id", m.id, "message", m.text,
          "chat_message_status_id", m.read ? "2" : "1", "chat_message_status", m.read ? "Read" : "Unread",
          "receiver_user_id", to.id, "receiver_user_name", to.name, "receiver_user_image", to.image,
          "sender_user_id", String.valueOf(from.id), "sender_user_name", from.name, "sender_user_image", from.image,
          "message_file", m.file == null ? "" : url(r, stored.get(m.file)), "created_datetime", m.created,
          "is_current_user", m.from == u.id ? 1 : 0));
    }
    return envelope(200, "Messages", out);
  }
}
