/*
 * Checks that Encryption undoes itself: encrypting twice with the same password restores the text,
 * and another password does not.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class EncryptionTest {

    Encryption cipher = new Encryption();

    // as SockHandler and ListenThread use it: the key, then ksa before each encrypt
    byte[] crypt(String password, byte[] text) {
        cipher.setKey(password.toCharArray(), password.length());
        // Running ksa again on every call makes each call start from the key, which is what lets
        // the second call undo the first.
        cipher.ksa();
        byte[] out = new byte[text.length];
        cipher.encrypt(out, text, text.length);
        return out;
    }

    @Test
    public void decryptsWithTheSamePasswordOnly() {
        byte[] plain = "meet me at noon".getBytes();
        byte[] encrypted = crypt("secret", plain);
        assertFalse(Arrays.equals(plain, encrypted));
        assertArrayEquals(plain, crypt("secret", encrypted));
        assertFalse(Arrays.equals(plain, crypt("other", encrypted)));
    }
}
