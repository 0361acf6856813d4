import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Job: CommandClient sends a command to the game server (its stand-in here) and gets the reply's lines. */
public class CommandClientTest {

    /**
     * Set by whichever test starts a server; stop skips it when no server was started.
     */
    private HttpServer server;
    /** The raw query of the last request, as it went over the wire. */
    private String sent;

    @After
    public void stop() {
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    private String url() {
        return "http://localhost:" + this.server.getAddress().getPort() + "/";
    }

    /** Serves like the stand-in, or with an empty reply, and keeps what was sent. */
    private void serve(final boolean empty) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                sent = exchange.getRequestURI().getRawQuery();
                byte[] reply = (empty ? "" : GameServerStandIn.reply(sent)).getBytes("US-ASCII");
                // A length of -1 tells HttpServer that no body follows, which is how the empty
                // reply goes out; 0 would mean a chunked body of any length.
                exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        this.server.start();
    }

    @Test
    public void commandWithTextComesBackThroughStandIn() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the port actually bound.
        this.server = GameServerStandIn.start(0);
        CommandClient.configure("s1", "c1", "v1", url());
        String[] lines = CommandClient.sendCommand((short) 0x105, "deal");
        assertEquals(512, CommandClient.responseStatus);
        assertArrayEquals(new String[]{"command u05", "tag NEW", "session s1", "client c1", "version v1", "text deal"}, lines);
    }

    @Test
    public void codeGivesLetterAndTwoDigits() throws Exception {
        serve(false);
        CommandClient.configure("s1", "c1", "v1", url());
        // The expected strings pair each code with its letter and the last two decimal digits of
        // its low byte: 0x17B's low byte is 123, which gives u23.
        short[] codes = {0x101, 0x217, 0x363, 0x17B};
        String[] expected = {"command u01", "command m23", "command s99", "command u23"};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(expected[i], CommandClient.sendCommand(codes[i], "x")[0]);
        }
    }

    @Test
    public void escapedTextGoesOutAndComesBackAsSent() throws Exception {
        serve(false);
        CommandClient.configure("s1", "c1", "v1", url());
        String text = "a b\t=\u00e9\u8000";
        String[] lines = CommandClient.sendCommand((short) 0x105, text);
        // Only the end of the raw query is compared, where the escaped text goes; the reply's
        // sixth line must then give the text back unchanged.
        assertTrue(this.sent, this.sent.endsWith("%0Aa_2ca-b_2aj-_2dn-_4aaoj-_8aaaaiaaa-"));
        assertEquals("text " + text, lines[5]);
    }

    @Test
    public void emptyReplyOrRefusedConnectionGivesNull() throws Exception {
        serve(true);
        CommandClient.configure("s1", "c1", "v1", url());
        assertNull(CommandClient.sendCommand((short) 0x105, "x"));
        assertEquals(0, CommandClient.responseStatus);

        // Binding port 0 and closing the socket leaves a port with no listener, so the connection
        // is refused; the status then reads 256, where the empty reply gave 0.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        CommandClient.configure("s1", "c1", "v1", "http://localhost:" + port + "/");
        assertNull(CommandClient.sendCommandDefault((short) 0x101));
        assertEquals(256, CommandClient.responseStatus);
    }
}
