/*
 * Runs six operations in turn: an H2 query, a file read, a process start, a socket connect, a DNS
 * lookup and a Java serialisation round trip. Each operation goes through run, which prints either
 * its result or the throwable that stopped it, so one failure does not end the sequence. Arguments
 * are positional, and each has a default that is used when the array is too short. A loopback
 * server socket stays open across all six calls so that the default connect target exists, and it
 * is closed after the last one.
 */
package demo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes one call of each kind the example policy guards, and reports for each whether it went
 * through or what stopped it.
 *
 * <pre>
 * java demo.DemoApp [user] [file] [command] [host:port] [hostname]
 * </pre>
 *
 * Without a host:port the socket connects to a server socket the application opens on the
 * loopback address. The JDBC query runs against an in-memory H2 database.
 */
public final class DemoApp {

    public static void main(String[] args) throws Exception {
        String user = arg(args, 0, "alice");
        String file = arg(args, 1, "README.md");
        String command = arg(args, 2, "echo hello");
        String address = arg(args, 3, null);
        String hostname = arg(args, 4, "localhost");

        // Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
        // connection the demo makes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            run("jdbc query", () -> query(user));
            run("file read", () -> readFirstLine(file));
            run("process start", () -> startProcess(command));
            run("socket connect", () -> connect(address != null ? address : "127.0.0.1:" + server.getLocalPort()));
            run("dns lookup", () -> InetAddress.getByName(hostname).getHostAddress());
            // The arguments are copied into an ArrayList so the round trip has a serialisable
            // value to write and read back.
            run("deserialisation", () -> roundTrip(new ArrayList<>(Arrays.asList(args))));
        }
        System.out.println("demo: done");
    }

    private interface Call {
        Object call() throws Exception;
    }

    /**
     * Catching Throwable rather than Exception means an Error or a runtime rejection of the call
     * is also reported as a line.
     */
    private static void run(String name, Call call) {
        try {
            System.out.println("demo: " + name + ": " + call.call());
        } catch (Throwable stopped) {
            System.out.println("demo: " + name + ": stopped by " + stopped);
        }
    }

    /**
     * For example, with two arguments, index 3 gives the fallback and index 1 gives args[1].
     */
    private static String arg(String[] args, int index, String fallback) {
        return args.length > index ? args[index] : fallback;
    }

    private static Object query(String user) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:demo")) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE users (name VARCHAR(64))");
            }
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO users (name) VALUES (?)")) {
                // The user name is bound as a parameter, not joined into the SQL text, so quotes
                // in it stay data.
                insert.setString(1, user);
                insert.executeUpdate();
            }
            try (PreparedStatement select = connection.prepareStatement("SELECT COUNT(*) FROM users WHERE name = ?")) {
                select.setString(1, user);
                try (ResultSet result = select.executeQuery()) {
                    // COUNT(*) always yields exactly one row, so the result of next() is not
                    // checked; the line reads, for example, "1 row(s) for alice".
                    result.next();
                    return result.getInt(1) + " row(s) for " + user;
                }
            }
        }
    }

    private static Object readFirstLine(String file) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // Returns null for an empty file.
            return reader.readLine();
        }
    }

    private static Object startProcess(String command) throws Exception {
        // The command is split on single spaces with no quoting, so "echo hello" gives ["echo",
        // "hello"] and a double space gives an empty argument. Because stderr is merged into
        // stdout, the first line may be error text.
        Process process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
        try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // Only the first line is read; it is null when the process prints nothing.
            String firstLine = output.readLine();
            return "exit " + process.waitFor() + ", " + firstLine;
        }
    }

    private static Object connect(String address) throws Exception {
        int colon = address.lastIndexOf(':');
        try (Socket socket = new Socket()) {
            // The connect gives up after 5000 milliseconds.
            socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 5000);
            return "connected to " + socket.getRemoteSocketAddress();
        }
    }

    /**
     * Writes the list to an in-memory byte array and reads it back, which exercises
     * deserialisation without a file or the network.
     */
    private static Object roundTrip(List<String> value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
            output.writeObject(value);
        }
        try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return input.readObject();
        }
    }
}
