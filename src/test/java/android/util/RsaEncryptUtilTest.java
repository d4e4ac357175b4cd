/*
 * Encrypts with RsaEncryptUtil given only a hex modulus, then decrypts with the private key using
 * raw RSA (NoPadding) to see where the input lands. The 17 input bytes must be the last 17 of the
 * decrypted block; whatever precedes them is not checked. A modulus string that is not hex must
 * give null instead of an exception.
 */
package android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.android.internal.util.HexDump;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RsaEncryptUtilTest {

    @Test
    public void encryptsWithTheModulusAndFailsOnABadKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        byte[] data = "face key block 16".getBytes();

        String hex = RsaEncryptUtil.rsaEncrypt(data,
                ((RSAPublicKey) pair.getPublic()).getModulus().toString(16));

        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        byte[] plain = cipher.doFinal(HexDump.hexStringToByteArray(hex));
        assertArrayEquals(data, Arrays.copyOfRange(plain, plain.length - data.length, plain.length));
        assertNull(RsaEncryptUtil.rsaEncrypt(data, "not hex"));
    }
}
