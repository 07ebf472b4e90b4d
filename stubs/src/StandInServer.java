/*
 * Stand-in server for the app's two outside services, which can't be reached here. It listens on
 * 127.0.0.1 only, as an https proxy: the app reaches it through the JVM's proxy settings
 * (https.proxyHost=127.0.0.1, https.proxyPort=<port>), so no URL in the app changes. Each CONNECT
 * tunnel leads to an HTTPS server with the key and certificate in KEYSTORE (PKCS12, password
 * changeit; the build makes target/stand-in.p12 for api.example and www.kayaposoft.com and the
 * app's JVM trusts it).
 *
 * - Public-holiday API (https://www.kayaposoft.com/enrico/json/v1.0/):
 *   ?action=getSupportedCountries answers [{"countryCode", "fullName"}, ...] for the calendars of
 *   jollyday; ?action=isPublicHoliday&date=D-M-YYYY&country=CODE answers {"isPublicHoliday": bool}.
 * - Reminder-mail service (POST /notifications, DELETE /notifications/KEY under the app's base URL):
 *   a create needs an Authorization header (else 401), keeps the reminder, prints the mail it would
 *   send and answers 201 with it; a delete answers 200, or 404 for a key it does not hold.
 *
 * Start: mvn -q -f stubs/pom.xml compile exec:java -Dexec.args="PORT KEYSTORE" (default 8089 and
 * ../target/stand-in.p12).
 */

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.focus_shift.jollyday.core.HolidayCalendar;
import de.focus_shift.jollyday.core.HolidayManager;
import de.focus_shift.jollyday.core.HolidayType;
import de.focus_shift.jollyday.core.ManagerParameters;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers both outside services from inside this process: holiday answers come from the rules of
 * the jollyday calendars loaded at start, not from the live holiday API's own data, so a date or
 * the country list may differ from what that API gives. Reminders live only in an in-memory map,
 * so they vanish when the process stops; any Authorization value is accepted, and no mail leaves
 * the machine, since its text only goes to standard output.
 */
public class StandInServer {

    private static final Gson GSON = new Gson();

    private final Map<String, HolidayManager> calendars = new LinkedHashMap<>();
    private final List<Map<String, String>> countries = new ArrayList<>();
    private final Map<String, JsonObject> reminders = new ConcurrentHashMap<>();

    StandInServer() {
        for (HolidayCalendar calendar : HolidayCalendar.values()) {
            HolidayManager manager = HolidayManager.getInstance(ManagerParameters.create(calendar));
            // Country codes are jollyday calendar IDs in lower case, and the lookup in handle
            // lowers the given code too, so the app sees these codes in the country list and must
            // send one of them back, in any case.
            String code = calendar.getId().toLowerCase(Locale.ROOT);
            calendars.put(code, manager);
            Map<String, String> country = new LinkedHashMap<>();
            country.put("countryCode", code);
            country.put("fullName", manager.getCalendarHierarchy().getDescription(Locale.ENGLISH));
            countries.add(country);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StandInServer stub = new StandInServer();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(args.length > 1 ? args[1] : "../target/stand-in.p12")));
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, error(e.toString()));
            }
        });
        server.start();
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        System.out.println("Stand-in server on 127.0.0.1:" + port + ", " + stub.countries.size() + " countries");
    }

    private static SSLContext tls(String keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Answers the client's CONNECT as a proxy does, then relays the bytes both ways to the HTTPS server. */
    private static void tunnel(Socket client, int httpsPort) {
        try (Socket c = client; Socket server = new Socket("127.0.0.1", httpsPort)) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException ignored) {
                    // the other direction has closed both sockets
                }
            }).start();
            server.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException ignored) {
            // the client has gone
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/enrico/json/v1.0") && method.equals("GET")) {
            Map<String, String> query = query(uri.getRawQuery());
            String action = String.valueOf(query.get("action"));
            if (action.equals("getSupportedCountries")) {
                send(exchange, 200, GSON.toJson(countries));
            } else if (action.equals("isPublicHoliday")) {
                HolidayManager manager = calendars.get(String.valueOf(query.get("country")).toLowerCase(Locale.ROOT));
                if (manager == null) {
                    send(exchange, 400, error("unknown country " + query.get("country")));
                    return;
                }
                String[] dmy = String.valueOf(query.get("date")).split("-");
                LocalDate date = LocalDate.of(Integer.parseInt(dmy[2]), Integer.parseInt(dmy[1]), Integer.parseInt(dmy[0]));
                JsonObject answer = new JsonObject();
                answer.addProperty("isPublicHoliday", manager.isHoliday(date, HolidayType.PUBLIC_HOLIDAY));
                send(exchange, 200, answer.toString());
            } else {
                send(exchange, 400, error("unknown action " + action));
            }
        } else if (path.equals("/notifications") && method.equals("POST")) {
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                send(exchange, 401, error("no Authorization header"));
                return;
            }
            JsonObject reminder = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            String key = reminder.get("key").getAsString();
            reminders.put(key, reminder);
            System.out.println("Mail to " + text(reminder, "email") + ", sent at " + text(reminder, "date")
                    + ": you see Doctor " + text(reminder, "doctor") + " tomorrow. " + text(reminder, "comment")
                    + " " + text(reminder, "trial") + " [" + key + "]");
            send(exchange, 201, reminder.toString());
        } else if (path.startsWith("/notifications/") && method.equals("DELETE")) {
            String key = path.substring("/notifications/".length());
            if (reminders.remove(key) == null) {
                send(exchange, 404, error("no reminder " + key));
            } else {
                System.out.println("Mail cancelled [" + key + "]");
                send(exchange, 200, "{}");
            }
        } else {
            send(exchange, 404, error("no such resource " + method + " " + path));
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
