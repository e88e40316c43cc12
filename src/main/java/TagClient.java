/*
 * Entry point and Swing window of the chat client. The constructor takes host and port, connects a
 * socket, builds the SockHandler that writes to it and schedules startGUI on the event thread.
 * startGUI lays out the message list, tag list and controls, and gives each control an action
 * command from ChatData with the SockHandler as listener. Only then does it start the SockHandler
 * thread, which in turn starts the listener. The remaining methods are the accessors those threads
 * use to read fields, update the tag list and append incoming messages, which LabelCellRenderer
 * draws as text or as an image.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TagClient implements ListSelectionListener {

    String host;
    int port = 0;

    InputStream istream;
    OutputStream ostream;

    // text components for the message to send, the tag and the password
    JTextArea chatArea;
    JTextField message;
    JTextField tag;
    JPasswordField pass;

    // buttons and panels..
    JButton allButton, encryptButton, passwordButton;
    JLabel groupLabel;
    JButton sendButton;
    JButton addTagButton;
    JButton removeTagButton;
    JButton imageButton;
    JFileChooser jfc;

    // other objects
    JFrame jf;
    ChatData cd;
    SockHandler sh;
    Encryption encrypt;

    // the tags list
    JList<String> taglist;
    DefaultListModel<String> tags;

    // the message frame
    JList<String> msglist;
    DefaultListModel<String> messages;
    LabelCellRenderer labelRenderer;

    public static void main (String[] args) {
        new TagClient(args);
    }

    public TagClient (String[] args) {

        // Exactly two arguments are accepted; any other count prints a usage line and exits with
        // -1.
        switch (args.length) {

            case 0:
                System.out.println("Usage: client host port");
                System.exit(-1);
                break;

            case 2:
                this.host = args[0];
                // A non-numeric port throws NumberFormatException out of the constructor.
                this.port = Integer.parseInt(args[1]);
                break;
            default:
                System.out.println("Usage: server port");
                System.exit(-1);
                break;
        }

        try {
            // Connection failures end the process, so the streams are never null after this block.
            InetAddress address = InetAddress.getByName(this.host);
            Socket sock = new Socket(address, this.port);
            this.ostream = sock.getOutputStream();
            this.istream = sock.getInputStream();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            System.exit(-1);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-1);
        }

        // start thread to take care of the user interaction
        this.sh = new SockHandler(this, this.istream, this.ostream);

        // ensure there is only one ChatData (singleton)
        this.cd = ChatData.getChatData();

        // start the gui
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                startGUI();
            }
        });
    }


    //This function sets up the GUI
    public void startGUI(){
        jf= new JFrame();

        ChatWindowAdapter chatWindowAdapter = new ChatWindowAdapter();
        jf.addWindowListener(chatWindowAdapter);

        // the groups label
        groupLabel = new JLabel("TAGS");

        // upper right panel of list
        tags = new DefaultListModel<>();
        taglist = new JList<>(tags);
        taglist.setSize(100,100);
        // Both lists report selections here; valueChanged reacts only to the tag list.
        taglist.addListSelectionListener(this);

        messages = new DefaultListModel<>();
        msglist = new JList<>(messages);
        msglist.addListSelectionListener(this);
        labelRenderer = new LabelCellRenderer();
        msglist.setCellRenderer(labelRenderer);

        // put it into a scroll pane
        JScrollPane jsp = new JScrollPane(msglist);

        jf.setSize(800,500);

        // tags add/remove buttons
        addTagButton = new JButton("REGISTER");
        // Action command strings must match the case labels in SockHandler.run; an unmatched one
        // makes that thread exit the process.
        addTagButton.setActionCommand(ChatData.REGISTER);
        addTagButton.addActionListener(sh);

        removeTagButton = new JButton("DEREGISTER");
        removeTagButton.setActionCommand(ChatData.DEREGISTER);
        removeTagButton.addActionListener(sh);

        JPanel ur = new JPanel(new BorderLayout());
        JPanel tagPanel = new JPanel(new BorderLayout());
        JPanel tagButtons = new JPanel(new FlowLayout());
        JPanel tagInfo = new JPanel(new FlowLayout());
        tag = new JTextField(10);
        allButton = new JButton("ALL");
        allButton.setActionCommand(ChatData.ALL);
        allButton.addActionListener(sh);

        tagInfo.add(tag);
        tagInfo.add(allButton);

        ur.add(groupLabel, "North");
        ur.add(taglist, "Center");

        tagButtons.add(addTagButton);
        tagButtons.add(removeTagButton);

        tagPanel.add(tagInfo, "North");
        tagPanel.add(tagButtons, "South");

        ur.add(tagPanel, "South");

        JPanel upper = new JPanel(new BorderLayout());
        upper.add(jsp, "Center");
        upper.add(ur, "East");

        // the lower panel
        JPanel lowerup = new JPanel(new FlowLayout());
        JPanel lowerdown = new JPanel(new FlowLayout());
        JPanel lower = new JPanel(new BorderLayout());
        lower.add(lowerup, "North");
        lower.add(lowerdown, "South");

        // pwd panel and enigma
        JLabel label = new JLabel("Enter the password:");
        pass = new JPasswordField(10);
        encryptButton = new JButton("ENCRYPTED SEND");
        encryptButton.setActionCommand(ChatData.ENCRYPT);
        encryptButton.addActionListener(sh);
        // Stays disabled until a non-empty password has been set through SET PASSWORD.
        encryptButton.setEnabled(false);
        passwordButton = new JButton(ChatData.PASSWORD);
        passwordButton.setActionCommand(ChatData.PASSWORD);
        passwordButton.addActionListener(sh);

        // msg dialog
        message = new JTextField(40);
        // Pressing Enter in the message field fires SEND, just like the button.
        message.addActionListener(sh);
        message.setActionCommand(ChatData.SEND);
        sendButton = new JButton("SEND");
        sendButton.setActionCommand(ChatData.SEND);
        sendButton.addActionListener(sh);

        // image sending button
        imageButton = new JButton("IMAGE");
        imageButton.setActionCommand(ChatData.IMAGE);
        imageButton.addActionListener(sh);

        JButton exitButton = new JButton("EXIT");
        exitButton.setActionCommand(ChatData.EXIT);
        exitButton.addActionListener(sh);


        lowerdown.add(label);
        lowerdown.add(pass);
        lowerdown.add(passwordButton);
        lowerdown.add(encryptButton);

        lowerup.add(message);
        lowerup.add(sendButton);
        lowerup.add(imageButton);
        lowerup.add(exitButton);

        jf.getContentPane().add(upper, "Center");
        jf.getContentPane().add(lower, "South");
        jfc = new JFileChooser();
        jf.setVisible(true);

        // Started only after every component exists, because run and the ListenThread it starts
        // call getTag, getMessage and showMessage. The handler itself was built in the
        // constructor, before these components.
        sh.start();

    }


    // adds a received message to the message list and scrolls to it

    public void showMessage(String s){
        System.out.println("calling to write the message");
        // Scrolls so the newest entry, at index size-1, is visible.
        messages.addElement(s);
        msglist.ensureIndexIsVisible(messages.size() - 1);
    }

    public String getMessage() {
        return message.getText();
    }

    public void clearMessage() {
        message.setText("");
    }

    public File openFileChooser() {

        File file = null;
        // Modal dialog owned by the frame; it is opened from the SockHandler thread when IMAGE is
        // handled.
        int returnVal = jfc.showOpenDialog(jf);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = jfc.getSelectedFile();
            System.out.println("File selected: " + file);

            // check if readable
            if (!file.isFile() || !file.canRead()) file = null;

        } else {
            System.out.println("Open command cancelled by user.\n");
        }
        // Null for a cancelled dialog and for paths that are not readable regular files; the IMAGE
        // handler treats both alike.
        return file;
    }

    public DefaultListModel<String> getTags() {

       // The live model: SockHandler adds and removes registered tags on it directly, and the
       // JList shows the change.
       return tags;
    }

    public void setTag(String t) {
        tag.setText(t);
    }

    /**
     * Read by SockHandler for REGISTER and DEREGISTER, which then clear the field with setTag("").
     */
    public String getTag() {
        return tag.getText();
    }

    public char[] getPass() {
        // Returns the field's char array, which Encryption keeps as its key.
        return pass.getPassword();
    }

    public void enableEncryptedSend() {
        this.encryptButton.setEnabled(true);
    }

    //-----------------------------------------------------------------------------------
    // Class for servicing the window listener events
    //-----------------------------------------------------------------------------------

    private class ChatWindowAdapter extends WindowAdapter{
        public void windowClosing(WindowEvent e){
            ChatData cd = ChatData.getChatData();
            // Closing the window posts EXIT, so the SockHandler thread ends the process.
            cd.setAction(ChatData.EXIT);
            System.out.println("closing the window");
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {

        // Selecting a registered tag copies it into the tag field, ready for DEREGISTER.
        if (event.getSource() == taglist)
            this.tag.setText(this.taglist.getSelectedValue());
    }

    /**
     * Renders each message entry, splitting off a leading '#tag' and drawing file paths as images.
     */
    class LabelCellRenderer extends JLabel implements ListCellRenderer<Object> {

        public LabelCellRenderer() { }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            // Entries are always Strings, since showMessage only adds Strings.
            String msg = (String) value;
            String tag= "";
            int tagend;
            ImageIcon ii = null;
            setFont(new Font("SansSerif", Font.BOLD, 18));
            System.out.println("Rendering to the label *" + msg + "*");

            // Example: '#news hello' gives tag '#news' and msg 'hello'. With no space, tagend is
            // -1, so substring(0) keeps the whole string and tag stays empty.
            if (msg.startsWith("#")) {
                // get the first tag
                if ((tagend = msg.indexOf(" ")) != -1) {
                    tag = msg.substring(0, tagend);
                }
                msg = msg.substring(tagend + 1);
                System.out.println("The message is " + msg);
            }

            // Text that names a readable file, as the temp PNG paths from ListenThread do, is
            // shown as an icon with only the tag as its text.
            if (new File(msg).canRead()){
                System.out.println("Got true here.");
                    ii = new ImageIcon(msg);
                    setText(tag);
            } else {
                if (tag.length() == 0) {
                    setText(msg);
                } else {
                    setText(tag + " " + msg);
                }
            }

            // setIcon(null) clears an icon left from the previous cell, because this one label is
            // returned for every row.
            setIcon(ii);
            return this;
        }
    }
}
