/**
 * Holds the protocol's command strings and buffer size, a cipher shared by all threads, and a
 * one-slot action hand-off. Listeners store a command with setAction, and the socket thread blocks
 * in getAction until one is stored, then clears it.
 */
public class ChatData {

    public static final  String CRLF = "\r\n";
    public static final String REGISTER = "REGISTER";
    public static final String DEREGISTER = "DEREGISTER";
    public static final String ALL = "ALL";
    public static final String EXIT = "EXIT";
    public static final String SEND = "SEND";
    public static final String ENCRYPT = "ENCRYPTED SEND";
    public static final String PASSWORD = "SET PASSWORD";
    public static final String IMAGE = "IMAGE";
    public static final int BUFSZ = 2048;
    /**
     * Assigned only in the private constructor, so it stays null until getChatData has run once.
     */
    public static Encryption encrypt;


    // ensure singleton implementation
    private static ChatData cd = null;
    static ChatData getChatData(){
        if (cd == null) {
            cd = new ChatData();
        }
        return cd;
    }

    // make constructor private to avoid multiple instances
    private ChatData(){
        encrypt = new Encryption();
    }

    private String action = null;

    public synchronized String getAction() {
        try {
            if (action == null)
            wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return action;
    }

    public synchronized void setAction(String action) {
        this.action = action;
        notify();
    }

}
