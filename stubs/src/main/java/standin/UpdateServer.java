// Stand-in for the update server that the plug-in asks for its latest version, which can't be reached here.
// Started as: UpdateServer PORT ID=VERSION...; answers GET ...?resource=ID with that version, or 404.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Update server on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, String... versions) throws IOException {
        Map<String, String> versionById = new HashMap<>();
        for(String pair : versions) {
            versionById.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String version = query == null ? null : versionById.get(query.replaceFirst("^(.*&)?resource=", ""));
            byte[] body = (version == null ? "Unknown resource" : version).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
            try(OutputStream response = exchange.getResponseBody()) {
                response.write(body);
            }
        });
        server.start();
        return server;
    }
}
