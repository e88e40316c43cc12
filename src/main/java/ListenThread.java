/*
 * Runs on its own thread, reading server frames from the socket and handing displayable strings to
 * TagClient.showMessage. Each read is parsed as a command word up to the first space. MSGE and
 * IMAGE frames may carry a '#tag ' and then a decimal byte count ended by '/'. MSGE payloads are
 * decrypted with the shared cipher from ChatData, IMAGE payloads are streamed into a temporary PNG
 * whose path is shown, and MSG text is shown as received. The loop ends when the server closes the
 * stream.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class ListenThread extends Thread {
    InputStream is;
    OutputStream os;
    TagClient cc;

    public ListenThread(TagClient cc, InputStream is, OutputStream os){
        this.is = is;
        this.os = os;
        this.cc = cc;
    }

    public void run () {
        System.out.println("ListenThread is running");
        byte[] buf = new byte[ChatData.BUFSZ];
        int n, pos, length;
        String command;
        String tag;

        while(true) {
            tag = "";
            try {

                // One read is assumed to hold at least the whole header; payload bytes beyond it
                // are fetched further down.
                n = is.read(buf);
                // the server closed the connection
                if (n == -1) break;
                System.out.println("\nMessage from someone " + n);
                byte[] commbytes = new byte[16];

                pos = 0;

                // Expects a space within the bytes read and a command word of at most 16 bytes.
                while (buf[pos] != 0x20) {
                    commbytes[pos] = buf[pos];
                    pos++;
                }

                command = new String(commbytes,0, pos);
                System.out.println("Got command " + command);


                if ( (command.equals("MSGE")) || (command.equals("IMAGE")) ) {
                    pos++;
                    // 0x23 is '#': the tag runs up to the next space (0x20) and keeps its '#'.
                    if (buf[pos] == 0x23) {
                        byte[] tagbytes = new byte[ChatData.BUFSZ];
                        int tl = 0;
                        while (buf[pos] != 0x20) {
                            tagbytes[tl] = buf[pos];
                            pos++;tl++;
                        }
                        tag = new String(tagbytes, 0, tl);
                        System.out.println("Got tag " + tag);
                        pos++;
                    }
                    byte[] lenbytes = new byte[16];
                    int ll = 0;
                    // 0x2f is '/', which ends the decimal length; pos is left on the '/', so the
                    // payload starts at pos+1.
                    while (buf[pos] != 0x2f) {
                        lenbytes[ll] = buf[pos];
                        pos++;
                        ll++;
                    }

                    String strlength = new String(lenbytes,0,ll);
                    System.out.println("Length is " + strlength);

                    length = Integer.parseInt(strlength);


                    System.out.println("n " + n + " pos " + pos + " len " + length);

                    // For example, with pos=9, length=5000 and n=2048, buf grows to 5010 bytes and
                    // readNBytes fetches the 2962 missing bytes; the grown buf is kept for later
                    // reads.
                    if (command.equals("MSGE")) {
                        // read what the first shot left of the message
                        if (pos + 1 + length > buf.length) buf = Arrays.copyOf(buf, pos + 1 + length);
                        if ((n - pos - 1) < length) n += is.readNBytes(buf, n, pos + 1 + length - n);
                        if ((n - pos - 1) >= length) {

                            // now get  encrypted Message
                            pos++;
                            byte[] plain = new byte[length];
                            byte[] enc = new byte[length];

                            for (int i = 0; i < length; i++) {
                                enc[i] = buf[pos];
                                pos++;
                            }

                            // decrypt it
                            synchronized (ChatData.encrypt) {
                                // ksa is rerun before each decryption so the keystream starts from
                                // the password's fresh permutation, matching the sender. The lock
                                // keeps the GUI thread from changing the key or state in between.
                                ChatData.encrypt.ksa();
                                ChatData.encrypt.encrypt(plain, enc, length);
                            }

                            if (tag.length() == 0) {
                                cc.showMessage(new String(plain, 0, length));
                            } else {
                                cc.showMessage(tag + " " + new String(plain, 0, length));
                            }
                        } else {
                            System.out.println("There is more to read");
                        }
                    } else if (command.equals("IMAGE")) {

                        byte[] ibuffer = new byte[ChatData.BUFSZ];

                        try {
                            File tmp = File.createTempFile("CHAT", ".png");
                            FileOutputStream fos = new FileOutputStream(tmp);

                            // need to skip the / as well
                            fos.write(buf, pos + 1,n-(pos+1));

                            // Bytes still owed after what the first read held: header 'IMAGE
                            // 3000/' has '/' at pos=10, so with n=2048 the file got 2037 bytes and
                            // 963 are left.
                            length = length - n + (pos+1);
                            while (length > 0) {
                                // Reads no more than the image still needs, so the next frame's
                                // bytes stay in the stream.
                                n = is.read(buf, 0, Math.min(ChatData.BUFSZ, length));
                                System.out.println("Read bytes: " + n);
                                if (n == -1) throw new IOException("connection closed during an image");
                                if (n > 0) fos.write(buf, 0, n);
                                length -= n;
                                System.out.println("length: " + length);
                            }
                            System.out.println("DONE READING A WHOLE IMAGE");
                            fos.close();

                            if (tag.length() > 0) {
                                cc.showMessage(tag + " " + tmp.getAbsolutePath());
                            } else {
                                cc.showMessage(tmp.getAbsolutePath());
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (command.equals("MSG")) {
                    // get the message, display it...
                    String message = new String(buf, pos+1, n-4);
                    cc.showMessage(message);
                } else {
                    // Unknown commands are still shown, with the command word, rather than
                    // dropped.
                    cc.showMessage("An illegal message arrived " + command);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


}
