// Stands in for the app's servers, which cannot be had: the sync API (accounts by e-mail with a
// sign-in code, the reminders' create, update, delete and list calls), the support tickets, the
// translator sign-up, the short links and the signature check (which always refuses). A small
// working server on loopback; the app reaches it when the Settings2 key "server_url" holds url().
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request goes through handle, which merges the query and any form-encoded body into one map,
 * so a body field overwrites a query field of the same name. Then route builds the reply under the
 * server's own lock, the same lock the public synchronized methods take. A JsonObject reply
 * becomes a JSON body, a String becomes a 302 redirect and null becomes a 404. Reminder calls must
 * carry the account's token as a field. Reminders sit in one insertion-ordered map keyed by id,
 * and ids are never reused.
 */
public final class LocalServer {
  private static final Pattern BZZZS = Pattern.compile("/v1/bz/users/(\\d+)/bzzzs(?:/(\\d+))?");
  private static final String[] NUMBER_FIELDS = {"inAdvanceInterval", "extraAlarmInterval",
      "extraAlarmTimes", "extraAlarmInterval2", "extraAlarmTimes2"};
  private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

  private final HttpServer http;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, JsonObject> users = new HashMap<>();
  private final Map<String, String> codes = new HashMap<>();
  private final Map<Long, JsonObject> bzzzs = new LinkedHashMap<>();
  private final Map<String, String> shortLinks = new HashMap<>();
  /** Support tickets and translator sign-ups received, as their form fields. */
  public final List<Map<String, String>> tickets = new ArrayList<>();
  public final List<Map<String, String>> translators = new ArrayList<>();
  private long nextUserId = 1;
  private long nextBzzzId = 1;

  private LocalServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  /** Starts the server on the loopback address; port 0 takes any free port. */
  public static LocalServer start(int port) throws IOException {
    return new LocalServer(port);
  }

  public static void main(String[] args) throws IOException {
    LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("Listening on " + server.url());
  }

  public String url() {
    return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  /** The sign-in code last sent to this address: what its owner reads in the e-mail. */
  public synchronized String codeSentTo(String email) {
    return codes.get(email.toLowerCase());
  }

  /** The reminders the server holds for this account. */
  public synchronized List<JsonObject> bzzzsOf(String email) {
    List<JsonObject> list = new ArrayList<>();
    JsonObject user = users.get(email.toLowerCase());
    for (JsonObject bzzz : bzzzs.values()) {
      if (user != null && bzzz.get("userId").getAsLong() == user.get("userId").getAsLong()) list.add(bzzz);
    }
    return list;
  }

  /** Adds a reminder to this account, as another device of the user would. */
  public synchronized JsonObject addBzzz(String email, Map<String, String> fields) {
    return saveBzzz(users.get(email.toLowerCase()).get("userId").getAsLong(), nextBzzzId++, fields);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> params = new HashMap<>();
    parseForm(exchange.getRequestURI().getRawQuery(), params);
    byte[] body = exchange.getRequestBody().readAllBytes();
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
      parseForm(new String(body, StandardCharsets.UTF_8), params);
    }
    String method = exchange.getRequestMethod();
    Object reply;
    synchronized (this) {
      reply = route(method, path, params, new String(body, StandardCharsets.UTF_8));
    }
    if (reply instanceof String) {
      exchange.getResponseHeaders().set("Location", (String) reply);
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
      return;
    }
    byte[] out = reply == null ? "{\"error\":\"404\"}".getBytes(StandardCharsets.UTF_8)
        : new Gson().toJson((JsonObject) reply).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(out);
    }
  }

  /** Deletes a reminder on the server, as another device of the user would. */
  public synchronized void deleteBzzz(long bzzzId) {
    bzzzs.remove(bzzzId);
  }

  /** A JsonObject to send, a String to redirect to, or null for an unknown path. */
  private Object route(String method, String path, Map<String, String> params, String body) {
    Matcher m = BZZZS.matcher(path);
    if (m.matches()) {
      return bzzzCall(method, Long.parseLong(m.group(1)), m.group(2), params);
    }
    switch (method + " " + path) {
      case "POST /v1/bz/users":
        return register(params.get("email"));
      case "POST /v1/bz/auth":
        return signIn(params.get("email"), params.get("password"));
      case "POST /v1/sig":
        return error("206");
      case "POST /v1/tickets":
        tickets.add(params);
        return new JsonObject();
      case "POST /v1/localizations":
        translators.add(params);
        return new JsonObject();
      case "POST /v1/shortLinks":
        return shortLink(body);
      default:
        if (method.equals("GET") && path.startsWith("/l/")) return shortLinks.get(path.substring(3));
        return null;
    }
  }

  /** The sign-up call: creates the account if new and sends it a sign-in code. */
  public synchronized JsonObject register(String email) {
    if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("204");
    String key = email.toLowerCase();
    if (!users.containsKey(key)) {
      JsonObject user = new JsonObject();
      user.addProperty("userId", nextUserId++);
      user.addProperty("email", email);
      user.addProperty("token", token(32));
      user.addProperty("isPrivileged", false);
      users.put(key, user);
    }
    String code = token(6);
    codes.put(key, code);
    // The code is printed to standard output rather than e-mailed; codeSentTo reads back the same
    // stored value.
    System.out.println("Sign-in code for " + email + ": " + code);
    return new JsonObject();
  }

  /** The sign-in call: the account's user and token for the right code, else error 205. */
  public synchronized JsonObject signIn(String email, String code) {
    if (email == null || code == null || !code.equalsIgnoreCase(codes.get(email.toLowerCase()))) {
      return error("205");
    }
    JsonObject user = users.get(email.toLowerCase());
    JsonObject reply = new JsonObject();
    reply.add("user", user);
    reply.addProperty("token", user.get("token").getAsString());
    return reply;
  }

  private JsonObject bzzzCall(String method, long userId, String id, Map<String, String> params) {
    JsonObject user = null;
    for (JsonObject u : users.values()) {
      if (u.get("userId").getAsLong() == userId) user = u;
    }
    if (user == null || !user.get("token").getAsString().equals(params.get("token"))) return error("201");
    JsonObject bzzz = id == null ? null : bzzzs.get(Long.parseLong(id));
    if (id != null && (bzzz == null || bzzz.get("userId").getAsLong() != userId)) return error("404");
    JsonObject reply = new JsonObject();
    switch (method) {
      case "GET":
        JsonArray list = new JsonArray();
        for (JsonObject b : bzzzs.values()) {
          if (b.get("userId").getAsLong() == userId) list.add(b);
        }
        reply.add("bzzzs", list);
        return reply;
      case "POST":
        reply.add("bzzz", saveBzzz(userId, nextBzzzId++, params));
        return reply;
      case "PUT":
        reply.add("bzzz", saveBzzz(userId, Long.parseLong(id), params));
        return reply;
      case "DELETE":
        bzzzs.remove(Long.parseLong(id));
        return reply;
      default:
        return error("400");
    }
  }

  private JsonObject saveBzzz(long userId, long bzzzId, Map<String, String> fields) {
    JsonObject bzzz = new JsonObject();
    for (Map.Entry<String, String> field : fields.entrySet()) {
      String name = field.getKey();
      if (name.equals("token") || name.equals("sig") || name.equals("timestamp")) continue;
      if (List.of(NUMBER_FIELDS).contains(name)) {
        bzzz.addProperty(name, Long.parseLong(field.getValue()));
      } else {
        bzzz.addProperty(name, field.getValue());
      }
    }
    bzzz.addProperty("bzzzId", bzzzId);
    bzzz.addProperty("userId", userId);
    bzzzs.put(bzzzId, bzzz);
    return bzzz;
  }

  private JsonObject shortLink(String body) {
    String longLink = JsonParser.parseString(body).getAsJsonObject().get("longDynamicLink").getAsString();
    String code = token(8);
    shortLinks.put(code, longLink);
    JsonObject reply = new JsonObject();
    reply.addProperty("shortLink", url() + "/l/" + code);
    reply.addProperty("previewLink", url() + "/l/" + code + "?d=1");
    return reply;
  }

  private static JsonObject error(String code) {
    JsonObject reply = new JsonObject();
    reply.addProperty("error", code);
    return reply;
  }

  private String token(int length) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
    return sb.toString();
  }

  private static void parseForm(String form, Map<String, String> into) {
    if (form == null || form.isEmpty()) return;
    for (String pair : form.split("&")) {
      int eq = pair.indexOf('=');
      if (eq <= 0) continue;
      into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
          URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
  }
}
