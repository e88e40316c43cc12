/**
 * A byte-wise stream cipher: ksa builds a 256-entry permutation from the key, prga steps that
 * permutation to produce keystream, and encrypt XORs the keystream over the input, so the same
 * call also decrypts.
 */
public class Encryption {
    private byte[] kstate;
    private char[] key ;
    private int keylen = 0;

    public Encryption() {
        this.kstate = new byte[256];
    }

    public void setKey(char[] password, int len) {
        this.key = password;
        this.keylen = len;
    }



    public void ksa() {
        int j = 0;

        if (keylen == 0 ) {
            System.out.println("Please set the password.\n");
            return;
        }

        int i;

        for (i = 0; i < 256; i++) {
            this.kstate[i] = (byte)i;
        }

        for (i = 0; i < 256; i++) {

            // Bytes are signed, so the sum can be negative and abs folds it into 0..255; e.g.
            // j=10, kstate[i]=-56 and key 'a' (97) give 51.
            j = Math.abs((j + kstate[i] + key[i%keylen]) % 256);

            int t = kstate[i];
            kstate[i] = kstate[j];
            kstate[j] = (byte) t;
        }
    }

    private void prga(byte[] out, int len) {
        int i = 0, j = 0;

        for ( int x=0; x < len; x++) {

            i = (i + 1) % 256;
            j = Math.abs((j + kstate[i]) % 256);

            int t = kstate[i];
            kstate[i] = kstate[j];
            kstate[j] = (byte)t;

            out[x] = kstate[Math.abs((kstate[i] + kstate[j]) % 256)];
        }
    }

    void encrypt(byte[] encdec, byte[] plain, int len) {
        byte[] out = new byte[len];

        // prga restarts its indices at zero but mutates kstate, so ksa must run again before each
        // call.
        this.prga(out, len);

        for (int i=0; i < len; i++) {
            encdec[i] = (byte)(plain[i] ^ out[i]);
        }

    }

}
