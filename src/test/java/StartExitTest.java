import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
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
            SwingUtilities.invokeLater(() ->
                    client.jf.dispatchEvent(new WindowEvent(client.jf, WindowEvent.WINDOW_CLOSING)));
        }
    }

    File output;

    // runs a main class in a child JVM; returns its exit status
    int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        output = File.createTempFile("client", ".out");
        output.deleteOnExit();
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        boolean ended = p.waitFor(30, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue("the client did not end", ended);
        return p.exitValue();
    }

    @Test
    public void failedStartExits() throws Exception {
        assertEquals(255, run("TagClient"));
        assertTrue(Files.readString(output.toPath()).contains("Usage: client host port"));
        // no server on the port
        int port;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            port = server.getLocalPort();
        }
        assertEquals(255, run("TagClient", "localhost", String.valueOf(port)));
    }

    @Test
    public void closingTheWindowExits() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            assertEquals(0, run("StartExitTest$CloseWindow", "localhost", String.valueOf(server.getLocalPort())));
        }
    }
}
