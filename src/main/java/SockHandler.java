/*
 * Turns GUI button presses into protocol lines written to the server socket. Every button and the
 * message field have this object as ActionListener. actionPerformed only stores the command in
 * ChatData, and run, on this thread, takes each command with getAction, carries it out and clears
 * the slot. run first starts the ListenThread that reads replies on the same socket, so writes
 * happen here and reads there. The tag list model held by TagClient mirrors what has been
 * registered with the server.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class SockHandler extends Thread  implements ActionListener {

    InputStream istream;
    OutputStream ostream;
    ChatData chatData;
    TagClient gui;
    Encryption encrypt;
    ListenThread lt;



    public SockHandler (TagClient cc, InputStream is, OutputStream os) {

        this.gui = cc;
        this.istream = is;
        this.ostream = os;

        // this is an implementation of a singleton
        this.chatData = ChatData.getChatData();

        // a listening thread, started with this one once the window is up
        this.lt = new ListenThread(this.gui, this.istream, this.ostream);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Called on the Swing event thread; the command is carried out later by run on this
        // thread.
        chatData.setAction(ae.getActionCommand());
    }

    void registerTag(String tag) {
        String str;


        // Nothing is sent when the tag is already in the list or while '--ALL--' is in it; the tag
        // field is cleared either way.
        if (!gui.getTags().contains(tag) &&
            !gui.getTags().contains("--ALL--")) {
            // send a tag to the server
            try {
                // Switching to '--ALL--' first deregisters every listed tag, one DEREGISTER line
                // each, then empties the list before sending REGISTERALL.
                if (tag.equals("--ALL--")) {
                    Enumeration<String> e = gui.getTags().elements();

                    while (e.hasMoreElements()) {
                        String s = "DEREGISTER " + e.nextElement() + ChatData.CRLF;
                        ostream.write(s.getBytes());
                    }
                    gui.getTags().removeAllElements();
                    str = "REGISTERALL" + ChatData.CRLF;
                } else {
                    str = "REGISTER " + tag + ChatData.CRLF;
                }
                System.out.println("Sending string to server: " + str);
                ostream.write(str.getBytes());
                // Added to the list only after the write succeeded; an IOException skips this
                // step.
                gui.getTags().addElement(tag);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        gui.setTag("");
    }

    void deregisterTag(String tag) {
        String str;

        // Unknown tags are ignored; the list entry is removed before the write, so it is gone even
        // if sending fails.
        if (gui.getTags().contains(tag)) {
            gui.getTags().removeElement(tag);
            if (!tag.equals("--ALL--")) {
                str = "DEREGISTER " + tag + ChatData.CRLF;
            } else {
                str = "DEREGISTERALL" + ChatData.CRLF;
            }
            System.out.println("Sending string to server: " + str);
            try {
                ostream.write(str.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        gui.setTag("");
    }

    public void run () {

        String act;

        lt.start();
        while (true) {
            // getAction returns null when its wait ended with no action stored, e.g. after an
            // interrupt; the client then exits.
            if ((act = chatData.getAction()) == null) {
                System.out.println("Action is NULL?");
                System.exit(0);
            }
            System.out.println(act);
            switch (act) {
                case ChatData.PASSWORD:
                    char[] password = gui.getPass();
                    // An empty password leaves the key and the button state unchanged.
                    if (password.length == 0) break;
                    synchronized (ChatData.encrypt) {
                        // The password field's char array itself becomes the key; the lock stops
                        // ListenThread from running ksa while the key changes.
                        ChatData.encrypt.setKey(password, password.length);
                    }
                    gui.enableEncryptedSend();
                    break;
                case ChatData.REGISTER:
                    String tag = gui.getTag();
                    if (tag.length() > 0)
                        registerTag(tag);
                    break;
                case ChatData.DEREGISTER:
                    tag = gui.getTag();
                    if (tag.length() > 0)
                        deregisterTag(tag);
                    break;
                case ChatData.EXIT:
                    System.exit(0);
                    break;
                case ChatData.ALL:
                    // ALL only fills the tag field; REGISTER then sends it.
                    gui.setTag("--ALL--");
                    break;
                case ChatData.SEND: {
                    String text = gui.getMessage();
                    if (text.length() > 0) {
                        // Plain text goes out as 'MSG <text>' ended by CRLF, unencrypted even when
                        // a password is set.
                        String msg = "MSG " + gui.getMessage() + ChatData.CRLF;
                        try {
                            this.ostream.write(msg.getBytes());
                        } catch (IOException e) {
                            System.out.println("msg send failed.");
                            e.printStackTrace();
                        }
                        System.out.println("Sending string to server: " + msg);
                        gui.clearMessage();
                    }
                }
                    break;
                case ChatData.ENCRYPT:
                {
                    String text = gui.getMessage();
                    if (text.length() > 0) {

                        String message = gui.getMessage();
                        // encrypt the message
                        int elength,tagend,i,j;
                        String plaintext, msgprefix;

                        // Example: '#news hi there' gives tag1 '#news' and plaintext 'hi there';
                        // '#news' alone has no space, so tagend=5, plaintext is empty and 'MSGE
                        // #news 0/' is sent.
                        if (message.startsWith("#")) {
                            // get the first tag; a tag alone has no text
                            if ((tagend = message.indexOf(" ")) == -1) tagend = message.length();
                            String tag1 = message.substring(0, tagend);
                            plaintext = message.substring(Math.min(tagend + 1, message.length()));

                            // length of ciphertext
                            elength = plaintext.getBytes().length;

                            msgprefix = "MSGE " + tag1 + " " + elength + "/";
                            System.out.println("*" + tag1 + "*" + plaintext + "*");
                        } else {
                            System.out.println(message + "length " + message.length());
                            elength = message.getBytes().length;
                            msgprefix = "MSGE " + elength + "/";

                            plaintext = message;
                        }

                        byte[] encdec = new byte[elength];

                        // ksa encryption
                        synchronized (ChatData.encrypt) {
                            // ksa resets the permutation before every message so that sender and
                            // receiver with the same password produce the same keystream. The lock
                            // keeps ListenThread's decryption from interleaving.
                            ChatData.encrypt.ksa();
                            ChatData.encrypt.encrypt(encdec, plaintext.getBytes(), elength);
                        }

                        // now send it

                        // craft the message
                        try {
                            // Prefix and ciphertext go out in one write; the ciphertext is binary,
                            // so the frame carries no CRLF and ends at the counted length.
                            byte[] prebytes = msgprefix.getBytes();
                            byte[] fullmessage = new byte[prebytes.length + elength];
                            for (i = 0; i < prebytes.length; i++) {
                                fullmessage[i] = prebytes[i];
                            }
                            j = 0;
                            while (j < elength) {
                                fullmessage[i] = encdec[j];
                                j++;i++;
                            }
                            this.ostream.write(fullmessage,0,prebytes.length+elength);
                        } catch (IOException e) {
                            System.out.println("msg send failed.");
                            e.printStackTrace();
                        }

                        gui.clearMessage();
                    }
                }
                    break;
                case ChatData.IMAGE: {
                    File file;

                    byte[] buf;
                    int n,pos;
                    long length;
                    FileInputStream fis;

                    file = gui.openFileChooser();
                    // Null covers both a cancelled dialog and a file that is not a readable
                    // regular file.
                    if (file == null) break;

                    try {
                        fis = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        break;
                    }

                    // The header length is the file size at this moment; the receiver reads
                    // exactly that many bytes after '/'.
                    length = file.length();
                    String message = gui.getMessage();
                    String header;

                    // if no tag is provided
                    if ( !message.startsWith("#")) {
                        header = "IMAGE " + length + "/";
                    } else {

                        // tag is provided...
                        String tag1;

                        // check if there is more than one tag provided
                        if ((pos = message.indexOf(" ")) != -1) {
                            // there is more, get the first one
                            tag1 = message.substring(0, pos);
                        } else {
                            tag1 = message;
                        }
                        // Only the first tag of the message field goes into the header; the rest
                        // of the text does not travel with the image.
                        header = "IMAGE " + tag1 + " " + length + "/";
                    }
                    System.out.println("Msg header: " + header);

                    buf = new byte[ChatData.BUFSZ];
                    try {
                        this.ostream.write(header.getBytes());
                        // Loops until the counted bytes are sent, flushing each chunk as it is
                        // written.
                        while (length > 0) {
                            n = fis.read(buf, 0, ChatData.BUFSZ);
                            if (n > 0) {
                                System.out.println("write " + n);
                                this.ostream.write(buf, 0, n);
                                this.ostream.flush();
                            }
                            length -= n;
                        }
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    System.out.println("Back to the GUI");
                    gui.clearMessage();
                }
                    break;
                default:
                    // Any unrecognised command also ends the client.
                    System.exit(0);
                    break;
            }
            // Clearing the slot makes the next getAction block until the GUI stores another
            // command.
            this.chatData.setAction(null);
        }
    }

}
