import com.sun.net.httpserver.HttpServer;

/**
 * Starts the game server's stand-in on this machine, sends it one command with text and one
 * default command through CommandClient, and prints the status and the lines that come back.
 * Run: mvn -q test-compile exec:java@example   (port 8080, or -Dexec.args=PORT)
 */
public final class CommandClientExample {

    public static void main(String[] args) throws Exception {
        // The default port is 8080. A non-numeric argument throws NumberFormatException.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = GameServerStandIn.start(port);
        CommandClient.configure("session-1", "player 1", "1.0.0", "http://localhost:" + port + "/");
        print("sendCommand(0x105, \"Hearts table = 4 seats\")", CommandClient.sendCommand((short) 0x105, "Hearts table = 4 seats"));
        print("sendCommandDefault(0x101)", CommandClient.sendCommandDefault((short) 0x101));
        // Stopped at once, with no delay for open exchanges.
        server.stop(0);
    }

    private static void print(String call, String[] lines) {
        System.out.println(call + ": responseStatus " + CommandClient.responseStatus);
        // A null result, from an empty reply or no connection, prints only the status line.
        for (int i = 0; lines != null && i < lines.length; i++) {
            System.out.println("  " + lines[i]);
        }
    }
}
