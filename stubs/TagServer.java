// A stand-in for the chat server that TagClient talks to; the real server is not part of this project.
// Start it with: java stubs/TagServer.java PORT
// It keeps the tags each connection registered and relays MSG, MSGE and IMAGE frames unchanged
// to each connection that registered the frame's tag or all tags; a frame without a tag goes to all.
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagServer extends Thread {

    static final List<TagServer> clients = new ArrayList<>();

    Socket sock;
    InputStream in;
    OutputStream out;
    Set<String> tags = Collections.synchronizedSet(new HashSet<>());
    volatile boolean all = false;

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.out.println("Usage: java stubs/TagServer.java PORT");
            System.exit(-1);
        }
        ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("TagServer listening on port " + args[0]);
        while (true) {
            TagServer client = new TagServer(ss.accept());
            synchronized (clients) {
                clients.add(client);
            }
            client.start();
        }
    }

    TagServer(Socket sock) throws IOException {
        this.sock = sock;
        this.in = sock.getInputStream();
        this.out = sock.getOutputStream();
    }

    // "news" and "#news" are one tag
    static String name(String tag) {
        return tag.startsWith("#") ? tag.substring(1) : tag;
    }

    // the bytes up to and with the first of the stop bytes
    byte[] readTo(String stops) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        do {
            if ((c = in.read()) < 0) throw new EOFException();
            b.write(c);
        } while (stops.indexOf(c) < 0);
        return b.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.writeBytes(p);
        return b.toByteArray();
    }

    // sends the frame in one write to each connection that takes the tag (null: to all)
    static void relay(String tag, byte[] frame) {
        synchronized (clients) {
            for (TagServer c : clients) {
                if (tag == null || c.all || c.tags.contains(name(tag))) {
                    try {
                        c.out.write(frame);
                        c.out.flush();
                    } catch (IOException e) {
                        System.out.println("relay to " + c.sock.getRemoteSocketAddress() + " failed: " + e);
                    }
                }
            }
        }
    }

    public void run() {
        System.out.println("connected: " + sock.getRemoteSocketAddress());
        try {
            while (true) {
                byte[] word = readTo(" \n");
                String command = new String(word, StandardCharsets.ISO_8859_1).trim();
                System.out.println(sock.getRemoteSocketAddress() + ": " + command);

                if (command.equals("MSGE") || command.equals("IMAGE")) {
                    // [#tag ]<n>/ then exactly n bytes
                    byte[] head = readTo("/");
                    String[] w = new String(head, StandardCharsets.UTF_8).split("[ /]");
                    byte[] body = in.readNBytes(Integer.parseInt(w[w.length - 1]));
                    relay(w.length > 1 ? w[0] : null, concat(word, head, body));
                } else if (word[word.length - 1] == '\n') {
                    if (command.equals("REGISTERALL")) all = true;
                    if (command.equals("DEREGISTERALL")) all = false;
                } else {
                    byte[] rest = readTo("\n");
                    String arg = new String(rest, StandardCharsets.UTF_8).trim();
                    if (command.equals("REGISTER")) tags.add(name(arg));
                    if (command.equals("DEREGISTER")) tags.remove(name(arg));
                    if (command.equals("MSG")) relay(arg.startsWith("#") ? arg.split(" ")[0] : null, concat(word, rest));
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("closed: " + sock.getRemoteSocketAddress() + " (" + e + ")");
        }
        synchronized (clients) {
            clients.remove(this);
        }
        try {
            sock.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
