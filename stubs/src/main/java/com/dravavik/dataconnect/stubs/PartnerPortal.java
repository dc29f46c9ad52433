/*
 * Stand-in for the partner portal that the HP plug-ins (012, 014, 015, 016, 017) log into, upload
 * their report to and tell of an empty extract. It is no part of the product: it runs on this
 * machine in place of the outside portal, for tests and trials (README, "Stand-ins").
 */
package com.dravavik.dataconnect.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the partner portal, driven by a plug-in's settings (partner.P.*, P its key prefix).
 * It answers at the path and query of each partner.P.*.url setting:
 * <ul>
 * <li>login.request.url: a POST whose USER and PASSWORD match gets the session cookie named by
 * login.request.required.cookie and a redirect to a page with login.request.successful.phrase;
 * other credentials get a page with neither.</li>
 * <li>data.*.form.url: the upload form data.form.to.parse with a hidden token and the text fields
 * partnerId and data.upload.email.field.name.</li>
 * <li>data.*.post.url: the multipart upload; with the session cookie, a token it issued, a
 * partnerId and the file data.upload.field.name it keeps the file in its folder and redirects to
 * a page with data.request.successful.phrase, else to an error page.</li>
 * <li>no.data.*form.url and no.data.*post.url: the same for the no-data form no.data.form.to.parse
 * (with the select no.data.form.select.to.parse when set), recording each accepted submission.</li>
 * </ul>
 */
public class PartnerPortal {
   private static final String ERROR = "Error (CSRA): Please make corrections as indicated below, then resubmit. ";

   private static final String ERROR_END = " Within one hour of a corrected submission a confirmation is sent. Help: 1-800-555-0100.";

   private final Properties settings;

   private final String user;

   private final String password;

   private final Path folder;

   /* request path and query -> key of the setting whose URL it is */
   private final Map<String, String> routes = new HashMap<String, String>();

   private final Set<String> sessions = ConcurrentHashMap.newKeySet();

   /* token of each form issued and not yet sent -> the select options offered with it */
   private final Map<String, List<String>> forms = new ConcurrentHashMap<String, List<String>>();

   private final Map<String, String> pages = new ConcurrentHashMap<String, String>();

   private final List<Map<String, String>> noDataReports = new CopyOnWriteArrayList<Map<String, String>>();

   private final HttpServer server;

   /**
    * Starts the stand-in on this machine.
    * 
    * @param port
    *           the port to listen on, 0 for any free one
    * @param user
    *           the user ID it accepts
    * @param password
    *           the password it accepts
    * @param folder
    *           where it keeps the uploaded files
    * @param settings
    *           the plug-in settings it answers to
    */
   public PartnerPortal(int port, String user, String password, Path folder, Properties settings) throws IOException {
      this.settings = settings;
      this.user = user;
      this.password = password;
      this.folder = Files.createDirectories(folder);
      for (String key : settings.stringPropertyNames()) {
         if (key.startsWith("partner.") && key.endsWith(".url")) {
            routes.put(target(URI.create(settings.getProperty(key))), key);
         }
      }
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", this::answer);
      server.start();
   }

   /**
    * Starts the stand-in: arguments port, user, password, folder, then one or more plain settings
    * files.
    */
   public static void main(String[] args) throws IOException {
      if (args.length < 5) {
         System.err.println("Usage: PartnerPortal port user password folder settings.properties...");
         System.exit(2);
      }
      Properties settings = new Properties();
      for (int i = 4; i < args.length; i++) {
         try (InputStream in = Files.newInputStream(Paths.get(args[i]))) {
            settings.load(in);
         }
      }
      PartnerPortal portal = new PartnerPortal(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]), settings);
      System.out.println("Stand-in partner portal on port " + portal.port() + ", keeping uploads in " + args[3]);
   }

   /**
    * @return the port it listens on
    */
   public int port() {
      return server.getAddress().getPort();
   }

   /**
    * @return the fields of each no-data submission it accepted, in order
    */
   public List<Map<String, String>> noDataReports() {
      return noDataReports;
   }

   /**
    * Stops listening.
    */
   public void stop() {
      server.stop(0);
   }

   private void answer(HttpExchange ex) throws IOException {
      byte[] body = ex.getRequestBody().readAllBytes();
      String key = routes.get(target(ex.getRequestURI()));
      String path = ex.getRequestURI().getPath();
      if (key == null) {
         String page = path.startsWith("/page/") ? pages.get(path.substring(6)) : null;
         send(ex, page == null ? 404 : 200, page == null ? page("Not found", "") : page);
         return;
      }
      String p = "partner." + key.split("\\.")[1] + ".";
      String kind = key.startsWith(p + "login.") ? "login." : key.startsWith(p + "no.data.") ? "no.data." : "data.";
      if (kind.equals("login.")) {
         login(ex, p, fields(body));
      }
      else if (key.endsWith("form.url")) {
         form(ex, p, kind, settings.getProperty(key.replace("form.url", "post.url")));
      }
      else if (kind.equals("no.data.")) {
         noData(ex, p, fields(body));
      }
      else {
         upload(ex, p, ex.getRequestHeaders().getFirst("Content-Type"), body);
      }
   }

   private void login(HttpExchange ex, String p, Map<String, String> fields) throws IOException {
      if (!user.equals(fields.get("USER")) || !password.equals(fields.get("PASSWORD"))) {
         send(ex, 200, page("Sign-in failed", "<p>The user ID or password is not valid.</p>"));
         return;
      }
      String session = UUID.randomUUID().toString();
      sessions.add(session);
      ex.getResponseHeaders().add("Set-Cookie", settings.getProperty(p + "login.request.required.cookie") + "=" + session + "; Path=/");
      redirect(ex, page(settings.getProperty(p + "login.request.successful.phrase"), "<p>Partner portal session of " + user + ".</p>"));
   }

   private void form(HttpExchange ex, String p, String kind, String action) throws IOException {
      if (!signedIn(ex, p)) {
         send(ex, 200, page("Sign in", "<p>Please sign in to the partner portal first.</p>"));
         return;
      }
      String token = UUID.randomUUID().toString();
      List<String> options = new ArrayList<String>();
      StringBuilder html = new StringBuilder("<form name=\"" + settings.getProperty(p + kind + "form.to.parse")
            + "\" method=\"post\" action=\"" + action + "\"");
      html.append(kind.equals("data.") ? " enctype=\"multipart/form-data\">" : ">");
      html.append(input("hidden", "token", token));
      if (kind.equals("data.")) {
         html.append(input("text", "partnerId", "")).append(input("text", settings.getProperty(p + "data.upload.email.field.name"), ""));
         html.append(input("checkbox", settings.getProperty(p + "data.upload.send.email.field.name"), "on"));
         html.append(input("file", settings.getProperty(p + "data.upload.field.name"), ""));
      }
      else if (settings.getProperty(p + "no.data.form.select.to.parse") != null) {
         html.append("<select name=\"" + settings.getProperty(p + "no.data.form.select.to.parse") + "\">");
         for (int i = 0; i < 3; i++) {
            String month = YearMonth.now().minusMonths(i).toString();
            options.add(month);
            html.append("<option value=\"" + month + "\">" + month + "</option>");
         }
         html.append("</select>");
      }
      forms.put(token, options);
      send(ex, 200, page(kind.equals("data.") ? "Upload a report" : "Report no sales", html + input("submit", "submit", "Send") + "</form>"));
   }

   private void upload(HttpExchange ex, String p, String contentType, byte[] body) throws IOException {
      Map<String, String> fields = new HashMap<String, String>();
      Map<String, byte[]> files = multipart(contentType, body, fields);
      List<String> problems = check(ex, p, fields, null);
      String fileField = settings.getProperty(p + "data.upload.field.name");
      byte[] content = files.get(fileField);
      if (fields.getOrDefault("partnerId", "").isEmpty()) {
         problems.add("The partner ID is missing.");
      }
      if (content == null || content.length == 0) {
         problems.add("No report file was received.");
      }
      if (!problems.isEmpty()) {
         uploadReply(ex, error(problems));
         return;
      }
      Path file = folder.resolve(Paths.get(fields.get(fileField)).getFileName());
      Files.write(file, content);
      System.out.println("Stand-in partner portal: kept " + file + " from partner " + fields.get("partnerId"));
      uploadReply(ex, page(settings.getProperty(p + "data.request.successful.phrase"), "<p>" + content.length + " bytes received.</p>"));
   }

   private void noData(HttpExchange ex, String p, Map<String, String> fields) throws IOException {
      List<String> problems = check(ex, p, fields, settings.getProperty(p + "no.data.form.select.to.parse"));
      if (!problems.isEmpty()) {
         redirect(ex, error(problems));
         return;
      }
      noDataReports.add(fields);
      System.out.println("Stand-in partner portal: no-data report " + fields);
      redirect(ex, page(settings.getProperty(p + "no.data.request.successful.phrase"), "<p>Recorded.</p>"));
   }

   /* the session cookie, the form's token and, when the form offered a select, its value */
   private List<String> check(HttpExchange ex, String p, Map<String, String> fields, String select) {
      List<String> problems = new ArrayList<String>();
      if (!signedIn(ex, p)) {
         problems.add("You are not signed in.");
      }
      List<String> options = fields.get("token") == null ? null : forms.remove(fields.get("token"));
      if (options == null) {
         problems.add("The form was not issued by the portal or was already sent.");
      }
      else if (!options.isEmpty() && !options.contains(fields.get(select))) {
         problems.add("Choose one of the periods offered.");
      }
      return problems;
   }

   private boolean signedIn(HttpExchange ex, String p) {
      String name = settings.getProperty(p + "login.request.required.cookie") + "=";
      for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
         for (String cookie : header.split(";")) {
            cookie = cookie.trim();
            if (cookie.startsWith(name) && sessions.contains(cookie.substring(name.length()))) {
               return true;
            }
         }
      }
      return false;
   }

   private void redirect(HttpExchange ex, String html) throws IOException {
      String id = UUID.randomUUID().toString();
      pages.put(id, html);
      ex.getResponseHeaders().add("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + "/page/" + id);
      send(ex, 302, html);
   }

   private static void send(HttpExchange ex, int status, String html) throws IOException {
      byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
      ex.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = ex.getResponseBody()) {
         out.write(bytes);
      }
   }

   private static String page(String title, String body) {
      return "<html><head><title>Partner portal</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
   }

   private static String error(List<String> problems) {
      return page("Not accepted", "<p>" + ERROR + String.join(" ", problems) + ERROR_END + "</p>");
   }

   private static String input(String type, String name, String value) {
      return "<input type=\"" + type + "\" name=\"" + name + "\" value=\"" + value + "\">";
   }

   private static String target(URI uri) {
      return uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
   }

   private static Map<String, String> fields(byte[] body) {
      Map<String, String> fields = new HashMap<String, String>();
      for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
         int eq = pair.indexOf('=');
         if (eq > 0) {
            fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
                  URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
         }
      }
      return fields;
   }

   /* puts each text part and each file part's file name into fields; returns the files' bytes by part name */
   private static Map<String, byte[]> multipart(String contentType, byte[] body, Map<String, String> fields) {
      Map<String, byte[]> files = new HashMap<String, byte[]>();
      if (contentType == null || !contentType.contains("boundary=")) {
         return files;
      }
      // ISO-8859-1 maps each byte to one char and back, so the file's bytes pass unchanged
      String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
      for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
         int split = part.indexOf("\r\n\r\n");
         Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
         if (split < 0 || !name.find() || name.start() > split) {
            continue;
         }
         String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
         Matcher file = Pattern.compile("; filename=\"([^\"]*)\"").matcher(part.substring(0, split));
         if (file.find()) {
            fields.put(name.group(1), file.group(1));
            files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
         }
         else {
            fields.put(name.group(1), content);
         }
      }
      return files;
   }

   private static volatile boolean uploadsAnsweredInPlace;

   /**
    * Sets whether the stand-ins answer an upload with its result page itself (status 200, no
    * Location header) instead of a redirect to that page.
    */
   public static void answerUploadsInPlace(boolean inPlace) {
      uploadsAnsweredInPlace = inPlace;
   }

   private void uploadReply(HttpExchange ex, String html) throws IOException {
      if (uploadsAnsweredInPlace) {
         send(ex, 200, html);
      }
      else {
         redirect(ex, html);
      }
   }
}
