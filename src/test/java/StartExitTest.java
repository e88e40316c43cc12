import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

// Start and exit, each in a child JVM, since the client ends its JVM.
public class StartExitTest {

    // starts the client as TagClient.main does, then closes its window
    public static class CloseWindow {
        public static void main(String[] args) throws Exception {
            TagClient client = new TagClient(args);
            while (client.jf == null || !client.jf.isShowing()) Thread.sleep(50);
            // This main returns at once. The exit status then comes from how the client handles
            // the closing event.
            SwingUtilities.invokeLater(() ->
                    client.jf.dispatchEvent(new WindowEvent(client.jf, WindowEvent.WINDOW_CLOSING)));
        }
    }

    File output;

    // starts a main class in a child JVM, its output going to the file output
    Process start(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        output = File.createTempFile("client", ".out");
        output.deleteOnExit();
        // stderr joins stdout in the file, so text from either stream can be found there.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    }

    // runs a main class in a child JVM; returns its exit status
    int run(String... args) throws Exception {
        Process p = start(args);
        // The child gets 30 s. It is killed in every case so none outlives the test, and exitValue
        // is read only once it has ended.
        boolean ended = p.waitFor(30, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue("the client did not end", ended);
        return p.exitValue();
    }

    @Test
    public void failedStartExits() throws Exception {
        // With no arguments the client exits with 255, which is how a status of -1 reads on POSIX.
        assertEquals(255, run("TagClient"));
        assertTrue(Files.readString(output.toPath()).contains("Usage: client host port"));
        // no server on the port
        int port;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            port = server.getLocalPort();
        }
        // The port was freed when the try ended, so nothing listens there.
        assertEquals(255, run("TagClient", "localhost", String.valueOf(port)));
    }

    @Test
    public void closingTheWindowExits() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            // The socket is never accepted, but the backlog lets the connect succeed. Closing the
            // window must give status 0.
            assertEquals(0, run("StartExitTest$CloseWindow", "localhost", String.valueOf(server.getLocalPort())));
        }
    }

    // the server closes the connection after a whole frame, or in the middle of an image:
    // the client stops reading
    @Test
    public void serverClosingEndsListening() throws Exception {
        // The second frame announces 5000 bytes but sends 4 before closing.
        for (String frame : List.of("HELLO there\r\n", "IMAGE 5000/abcd")) {
            Process p;
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
                p = start("TagClient", "localhost", String.valueOf(server.getLocalPort()));
                try (Socket peer = server.accept()) {
                    peer.getOutputStream().write(frame.getBytes());
                }
            }
            try {
                long size = -1;
                // size starts at -1, so the first round always sleeps. The loop ends once the
                // output stops growing for 500 ms and holds "Got command", within 20 rounds or
                // about 10 s.
                for (int i = 0; size != output.length()
                        || !new String(Files.readAllBytes(output.toPath())).contains("Got command"); i++) {
                    assertTrue(frame + ": the client keeps reading", i < 20);
                    size = output.length();
                    Thread.sleep(500);
                }
            } finally {
                p.destroyForcibly();
            }
        }
    }
}
