// Stand-in for the app's backend at http://roadsafety-service.example/ (not to be had): a loopback HTTP server that answers by `service`.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app reaches it through the JVM's proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=its port).
 * version answers the settings below; event and zones_management_event are recorded (one line each, in
 * eventsFile, on System.out and in events) and answered {}; the licence services always refuse (consume and
 * get_winner_code recorded too).
 * Alone: java backend.BackendServer [port [version [version_mini]]]
 */
public class BackendServer {

    private static final Pattern TYPE = Pattern.compile("\"type\"\\s*:\\s*\"([^\"]*)\"");

    public int version = Integer.getInteger("backend.version", 96);
    public int versionMini = Integer.getInteger("backend.versionMini", 0);
    public File eventsFile = new File(System.getProperty("backend.eventsFile", "target/backend-events.log"));
    public final List<String> events = new CopyOnWriteArrayList<String>();

    private HttpServer server;

    public int start() throws IOException {
        return start(0);
    }

    /** Listens on 127.0.0.1 (port 0: any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Through a proxy the request line holds the absolute URI: only its query matters.
        String query = exchange.getRequestURI().getRawQuery();
        String service = param(query, "service");
        String body = read(exchange.getRequestBody()).replaceAll("[\r\n]+", " ");
        String json = null;
        if ("version".equals(service)) {
            json = "{\"version\": " + version + ", \"version_mini\": " + versionMini + "}";
        } else if ("event".equals(service) || "zones_management_event".equals(service)) {
            Matcher type = TYPE.matcher(body);
            record(service + " " + (type.find() ? type.group(1) : param(query, "type")) + " " + query + " " + body);
            json = "{}";
        } else if ("check_activation".equals(service)) {
            json = "{\"token\": 0}";
        } else if ("consume".equals(service)) {
            record(service + " - " + query + " " + body);
            json = "{\"days\": 0}";
        } else if ("get_winner_code".equals(service)) {
            record(service + " - " + query + " " + body);
            json = "{}";
        }
        byte[] bytes = (json == null ? "{}" : json).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(json == null ? 404 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized void record(String line) {
        events.add(line);
        System.out.println("BackendServer event: " + line);
        try {
            File dir = eventsFile.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            FileWriter writer = new FileWriter(eventsFile, true);
            writer.write(line + System.lineSeparator());
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String param(String query, String name) throws UnsupportedEncodingException {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (URLDecoder.decode(nameValue[0], "UTF-8").equals(name)) {
                    return nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "";
                }
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer();
        if (args.length > 1) {
            backend.version = Integer.parseInt(args[1]);
        }
        if (args.length > 2) {
            backend.versionMini = Integer.parseInt(args[2]);
        }
        int port = backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("BackendServer listening on 127.0.0.1:" + port
                + " (version " + backend.version + ", version_mini " + backend.versionMini + ")");
    }
}
