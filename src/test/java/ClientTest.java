/*
 * Drives the client through its Swing widgets and checks two things: the exact bytes it writes to
 * a loopback socket, and the lines it adds to its message list. The static fields hold the client
 * and the peer's two streams, set once before any test. A test changes a widget on the event
 * thread and then either reads the expected frame with expect, or writes a frame with shownAfter
 * and takes the entry it adds. waitFor polls, so each asynchronous effect is seen before the next
 * step.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

// The client's jobs, each through the window, against a loopback peer that reads and writes as the
// chat server would. ChatData is a singleton, so the tests share one TagClient; SockHandler takes
// one click at a time, so each test waits for a click's effect before the next click.
public class ClientTest {

    static TagClient client;
    static DataInputStream in;
    static OutputStream out;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of one suffices because only the
        // client connects.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        client = new TagClient(new String[]{"localhost", String.valueOf(server.getLocalPort())});
        // accept blocks until the TagClient constructor has connected, so the client must be built
        // first.
        Socket peer = server.accept();
        // The ten second read timeout makes expect and read fail instead of hanging when the
        // client sends fewer bytes than expected.
        peer.setSoTimeout(10000);
        in = new DataInputStream(peer.getInputStream());
        out = peer.getOutputStream();
        // the server may send at once: it shows when the window is up
        out.write("MSG welcome\r\n".getBytes());
        // Seeing the welcome line means the client's reading thread runs before any test clicks.
        waitFor(() -> client.sh.isAlive() && client.messages.contains("welcome\r\n"));
    }

    /**
     * Polls up to 100 times, 100 ms apart, so a condition has about ten seconds to hold before the
     * assertion fails.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 100);
            Thread.sleep(100);
        }
    }

    /**
     * invokeAndWait runs the change on the Swing event thread and returns only once it is done, so
     * the next step sees it.
     */
    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static void type(JTextField field, String text) throws Exception {
        onEdt(() -> field.setText(text));
    }

    static void click(AbstractButton button) throws Exception {
        onEdt(button::doClick);
    }

    static byte[] read(int n) throws Exception {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    static void expect(String frame) throws Exception {
        // Reads as many bytes as the frame's encoding holds, so a multi-byte text is counted in
        // bytes, not characters.
        assertEquals(frame, new String(read(frame.getBytes().length)));
    }

    static void assertNothingSent() throws Exception {
        // The pause gives a click time to reach the socket; zero available bytes afterwards means
        // nothing was written.
        Thread.sleep(300);
        assertEquals(0, in.available());
    }

    // writes the frame in one write, as the server does, and returns what the client shows first
    static String shownAfter(String head, byte[] body) throws Exception {
        // Head then body in one array, e.g. a 17-byte head and a 3000-byte body give 3017 bytes.
        byte[] frame = Arrays.copyOf(head.getBytes(), head.getBytes().length + body.length);
        System.arraycopy(body, 0, frame, head.getBytes().length, body.length);
        // Taking the size before writing lets the wait pick out exactly the first entry this frame
        // adds.
        int before = client.messages.size();
        out.write(frame);
        out.flush();
        waitFor(() -> client.messages.size() > before);
        return client.messages.get(before);
    }

    static void register(String tag) throws Exception {
        type(client.tag, tag);
        click(client.addTagButton);
        expect("REGISTER " + tag + "\r\n");
        // The tag appearing in the list and the field clearing show the click is finished.
        waitFor(() -> client.getTags().contains(tag) && client.getTag().isEmpty());
    }

    @Test
    public void registerTag() throws Exception {
        register("#news");
        // register left the field empty, and an empty tag is not sent.
        click(client.addTagButton);
        assertNothingSent();
        // A tag already in the list is not sent again, though the field is still cleared.
        type(client.tag, "#news");
        click(client.addTagButton);
        waitFor(() -> client.getTag().isEmpty());
        assertNothingSent();
    }

    @Test
    public void deregisterTag() throws Exception {
        register("#old");
        type(client.tag, "#old");
        click(client.removeTagButton);
        expect("DEREGISTER #old\r\n");
        waitFor(() -> !client.getTags().contains("#old") && client.getTag().isEmpty());
        // Removing a tag that is not in the list sends nothing.
        type(client.tag, "#old");
        click(client.removeTagButton);
        waitFor(() -> client.getTag().isEmpty());
        assertNothingSent();
    }

    @Test
    public void allTags() throws Exception {
        register("#some");
        click(client.allButton);
        waitFor(() -> client.getTag().equals("--ALL--"));
        StringBuilder frames = new StringBuilder();
        // Every tag in the list, including those registered by earlier tests, is expected to be
        // deregistered, in list order, before REGISTERALL.
        for (Object t : client.getTags().toArray()) frames.append("DEREGISTER " + t + "\r\n");
        click(client.addTagButton);
        expect(frames + "REGISTERALL\r\n");
        waitFor(() -> client.getTags().size() == 1 && client.getTags().contains("--ALL--") && client.getTag().isEmpty());
        // all tags are taken: no other tag is registered
        type(client.tag, "#later");
        click(client.addTagButton);
        waitFor(() -> client.getTag().isEmpty());
        assertNothingSent();
        click(client.allButton);
        waitFor(() -> client.getTag().equals("--ALL--"));
        // With --ALL-- in the tag field, Remove sends DEREGISTERALL.
        click(client.removeTagButton);
        expect("DEREGISTERALL\r\n");
        waitFor(() -> client.getTags().isEmpty() && client.getTag().isEmpty());
    }

    @Test
    public void pickTag() throws Exception {
        register("#pick");
        // Selecting an entry copies it into the tag field; false means the list is not scrolled to
        // it.
        onEdt(() -> client.taglist.setSelectedValue("#pick", false));
        assertEquals("#pick", client.getTag());
    }

    @Test
    public void plainMessage() throws Exception {
        type(client.message, "hello");
        click(client.sendButton);
        expect("MSG hello\r\n");
        waitFor(() -> client.getMessage().isEmpty());
        type(client.message, "again");
        // postActionEvent fires the field's action as Enter would, which sends the same way as the
        // Send button.
        onEdt(client.message::postActionEvent);
        expect("MSG again\r\n");
        waitFor(() -> client.getMessage().isEmpty());
        // The message field is empty after the last send, so Send writes nothing.
        click(client.sendButton);
        assertNothingSent();
        // An incoming MSG shows without its command word; trim drops the line break.
        assertEquals("#news hi", shownAfter("MSG #news hi\r\n", new byte[0]).trim());
        // a text that is no file path shows as text, and what follows still arrives
        assertEquals("a\0b", shownAfter("MSG a\0b\r\n", new byte[0]).trim());
        assertEquals("next", shownAfter("MSG next\r\n", new byte[0]).trim());
    }

    @Test
    public void encryptedMessage() throws Exception {
        // With an empty password field, setting the password leaves encryption off.
        click(client.passwordButton);
        Thread.sleep(300);
        assertFalse(client.encryptButton.isEnabled());
        type(client.pass, "secret");
        click(client.passwordButton);
        waitFor(client.encryptButton::isEnabled);

        // lengths count bytes, not characters
        String text = new String("café".getBytes());
        int n = text.getBytes().length;
        type(client.message, "#" + text + " " + text);
        click(client.encryptButton);
        // The tag travels in clear text, followed by the byte count and a slash; then exactly n
        // cipher bytes follow.
        expect("MSGE #" + text + " " + n + "/");
        byte[] cipher = read(n);
        assertNotEquals(text, new String(cipher));
        // Sending the cipher back shows that the client decrypts it and shows the tag and the
        // text.
        assertEquals("#" + text + " " + text, shownAfter("MSGE #" + text + " " + n + "/", cipher));

        waitFor(() -> client.getMessage().isEmpty());
        type(client.message, "#news");
        click(client.encryptButton);
        // A tag with no text gives a body of zero bytes.
        expect("MSGE #news 0/");

        // more than ChatData.BUFSZ: the client reads it in parts
        waitFor(() -> client.getMessage().isEmpty());
        // 600 repeats of five characters make 3000 bytes; with no tag, the head holds only the
        // count.
        String hush = "hush ".repeat(600);
        type(client.message, hush);
        click(client.encryptButton);
        expect("MSGE 3000/");
        assertEquals(hush, shownAfter("MSGE 3000/", read(3000)));
    }

    @Test
    public void image() throws Exception {
        // A seeded Random gives the same picture on every run.
        byte[] picture = new byte[3000];
        new Random(1).nextBytes(picture);
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), picture);

        type(client.message, "#news");
        click(client.imageButton);
        waitFor(client.jfc::isShowing);
        // Cancelling the chooser sends nothing.
        onEdt(client.jfc::cancelSelection);
        assertNothingSent();

        click(client.imageButton);
        waitFor(client.jfc::isShowing);
        onEdt(() -> {
            client.jfc.setSelectedFile(file);
            client.jfc.approveSelection();
        });
        // The tag comes from the message field and the count from the file's size.
        expect("IMAGE #news 3000/");
        assertArrayEquals(picture, read(3000));

        // more than ChatData.BUFSZ: the client reads it in parts, up to its end
        byte[] received = new byte[5010];
        new Random(2).nextBytes(received);
        // The ten bytes after the image form a whole MSG frame, which must be read as its own
        // frame right after the 5000 image bytes.
        System.arraycopy("MSG next\r\n".getBytes(), 0, received, 5000, 10);
        String shown = shownAfter("IMAGE #news 5000/", received);
        // The client shows the tag, then the path of the file it saved the image to; substring(6)
        // skips "#news ".
        assertTrue(shown, shown.startsWith("#news "));
        assertArrayEquals(Arrays.copyOf(received, 5000), Files.readAllBytes(Paths.get(shown.substring(6))));
        waitFor(() -> client.messages.lastElement().equals("next\r\n"));
    }

    @Test
    public void illegalMessage() throws Exception {
        // An unknown command is shown with this text and its first word only.
        assertEquals("An illegal message arrived HELLO", shownAfter("HELLO there\r\n", new byte[0]));
    }
}
