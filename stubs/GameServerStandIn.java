import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game server that CommandClient talks to; the real server is not rebuilt. It
 * listens on this machine only and answers each GET with lines made from what it received: the
 * command (letter and two digits), the tag, the header's session, client and version, and the
 * text, still in CommandClient's escapes, so the reply comes back through decodeChars.
 * Run: java stubs/GameServerStandIn.java [port]   (port 8080 when none is given)
 */
public final class GameServerStandIn {

    private static final String[] HEADER = {"session", "client", "version"};

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] reply = reply(exchange.getRequestURI().getRawQuery()).getBytes("US-ASCII");
                exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
        return server;
    }

    /** The request is "command=" + letter and digits, then "\tTAG\nsession\tclient\tversion", then "\n" + text. */
    static String reply(String rawQuery) throws IOException {
        if (rawQuery == null || !rawQuery.startsWith("command=")) {
            return "";
        }
        String request = URLDecoder.decode(rawQuery.substring("command=".length()), "UTF-8");
        String[] lines = request.split("\n", 3);
        String[] first = lines[0].split("\t", 2);
        StringBuilder reply = new StringBuilder("command ").append(first[0]).append('\n');
        if (first.length > 1) {
            reply.append("tag ").append(first[1]).append('\n');
        }
        if (lines.length > 1) {
            String[] header = lines[1].split("\t", 3);
            for (int i = 0; i < header.length; i++) {
                reply.append(HEADER[i]).append(' ').append(header[i]).append('\n');
            }
        }
        if (lines.length > 2) {
            reply.append("text ").append(lines[2]).append('\n');
        }
        return reply.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("game server stand-in on http://localhost:" + port + "/");
    }
}
