package backup;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the online backup server that ImportExport posts to, which cannot be had here. On
 * the JDK's own HTTP server, POST /memo/ajax.php takes form fields: action=backup keeps every other
 * posted field (the JSON arrays of memos, page_title and clipboard) for the e-mail; action=restore
 * answers them with "result":true, or {"result":false} for an e-mail it does not hold.
 * Run alone: java stubs/server/backup/BackupServer.java PORT
 */
public class BackupServer {
    private final Map<String, Map<String, String>> backups = new ConcurrentHashMap<>();
    private final HttpServer server;

    public BackupServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/memo/ajax.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            String action = form.remove("action");
            String email = form.remove("email");
            String answer = "{\"result\":false}";
            if ("backup".equals(action) && email != null) {
                backups.put(email, form);
                answer = "{\"result\":true}";
            } else if ("restore".equals(action) && email != null && backups.containsKey(email)) {
                StringBuilder json = new StringBuilder("{\"result\":true");
                backups.get(email).forEach((table, rows) -> json.append(",\"").append(table).append("\":").append(rows));
                answer = json.append("}").toString();
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackupServer server = new BackupServer("127.0.0.1", Integer.parseInt(args[0]));
        System.out.println("Backup stand-in on http://127.0.0.1:" + server.port() + "/memo/ajax.php");
    }
}
