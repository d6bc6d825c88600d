// Stand-in for the magazine app's server, which can't be had here: it serves only what the app
// calls. Start it from the project's root with `java stubs/NewstandServer.java`; it listens on
// localhost:8089, the address in src/main/res/values/strings.xml.
//   GET  /sync?magazine_id=&type=&user_id= (or &device_id= for a guest): that owner's purchases
//        of that magazine and type, from stubs/purchases.txt, one "id<TAB>title" line each.
//   POST /purchase_failure_reason: prints the form fields that it receives, one line a reason.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewstandServer {

    public static void main(String[] args) throws IOException {
        // Each line: owner (user or device id), magazine id, type, item id, title; tab-separated.
        List<String> purchases = Files.readAllLines(Paths.get("stubs/purchases.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/sync", exchange -> {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String owner = query.containsKey("user_id") ? query.get("user_id") : query.get("device_id");
            StringBuilder answer = new StringBuilder();
            for (String line : purchases) {
                String[] field = line.split("\t");
                if (field.length == 5 && field[0].equals(owner) && field[1].equals(query.get("magazine_id")) && field[2].equals(query.get("type"))) {
                    answer.append(field[3]).append('\t').append(field[4]).append('\n');
                }
            }
            reply(exchange, answer.toString());
        });
        server.createContext("/purchase_failure_reason", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("reason " + form(body));
            reply(exchange, "ok");
        });
        server.start();
        System.out.println("listening on http://localhost:8089/");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] keyValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
