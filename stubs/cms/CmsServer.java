/*
 * Stand-in for the CMS server, which can't be had here: it serves getOptions.php from a folder of
 * options files, one <identity>.xml for each application id.
 */
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CmsServer {

    /** Arguments: the port, then the folder of options files. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("CMS stand-in on port " + server.getAddress().getPort());
    }

    /** Starts serving on the port (0 picks a free one) on this machine's loopback address. */
    public static HttpServer start(int port, Path optionsDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/NEWCMS/getOptions.php", exchange -> getOptions(exchange, optionsDir));
        server.start();
        return server;
    }

    private static void getOptions(HttpExchange exchange, Path optionsDir) throws IOException {
        String identity = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("identity=")) {
                identity = URLDecoder.decode(pair.substring("identity=".length()), StandardCharsets.UTF_8);
            }
        }
        Path options = identity == null ? null : optionsDir.resolve(identity + ".xml");
        int status = identity == null ? 400 : Files.isRegularFile(options) ? 200 : 404;
        byte[] body = status == 200 ? Files.readAllBytes(options) : new byte[0];
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
