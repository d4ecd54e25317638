/*
 * Stand-in for the CaldeZa site, which can't be had here: a JDK-only HTTPS server on localhost for
 * /api/tv/social-event. java stubs/SiteStandIn.java PORT KEY=SOURCE:HANDLE... [--refuse=N]
 * keytool makes target/site.p12 (password changeit), also the trust store of the app's run.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteStandIn {
  public static void main(String[] args) throws Exception {
    Map<String, String[]> keys = new HashMap<>();
    int[] refuse = {0};
    for (int i = 1; i < args.length; i++) {
      if (args[i].startsWith("--refuse=")) refuse[0] = Integer.parseInt(args[i].substring(9));
      else keys.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1).split(":", 2));
    }
    char[] password = "changeit".toCharArray();
    Path store = Path.of("target", "site.p12");
    Files.createDirectories(store.getParent());
    Files.deleteIfExists(store);
    new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
        "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit").inheritIO().start().waitFor();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(store)) { ks.load(in, password); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    Pattern field = Pattern.compile("\"(id|name|photo)\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/api/tv/social-event", x -> {
      String[] site = keys.get(String.valueOf(x.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""));
      String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      int code = 200;
      String reply = "{}";
      if (site == null) {
        code = 401;
      } else if (!x.getRequestMethod().equals("POST")) {
        reply = "{\"source\":\"" + site[0] + "\",\"handle\":\"" + site[1] + "\"}";
      } else if (refuse[0] > 0) {
        refuse[0]--;
        code = 503;
        System.out.println("POST refused with 503");
      } else {
        Map<String, String> event = new HashMap<>();
        for (Matcher m = field.matcher(body); m.find(); ) event.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
        String photo = event.getOrDefault("photo", "");
        System.out.println("event id=" + event.get("id") + " name=" + event.get("name") + " photo=" + photo.length()
            + " chars " + photo.substring(0, Math.min(30, photo.length())));
      }
      byte[] out = reply.getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().set("Content-Type", "application/json");
      x.sendResponseHeaders(code, out.length);
      x.getResponseBody().write(out);
      x.close();
    });
    server.start();
    System.out.println("CaldeZa site stand-in on https://localhost:" + args[0] + ", trust store " + store);
  }
}
