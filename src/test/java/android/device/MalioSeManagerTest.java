/*
 * Drives each MalioSeManager call against a MalioSeService built by register. That service keeps
 * keys, the tamper mask and stored strings in memory and does its crypto with the JDK and
 * BouncyCastle. Encryption tests decrypt the result independently here with BouncyCastle and
 * compare it to the plaintext. This checks the cipher, key, mode and vector that were chosen, not
 * just that some bytes came back. Each register call creates a new service, so state never carries
 * between tests, nor between the two halves of one test.
 */
package android.device;

import static android.device.MalioDeviceManagerTest.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.IMalioSeService;
import android.os.IOnProgressListener;
import android.os.MalioSeService;
import android.os.TamperBean;
import android.util.RsaEncryptUtil;

import com.android.internal.util.HexDump;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class MalioSeManagerTest {

    /**
     * One provider instance, passed explicitly to Cipher.getInstance and
     * KeyPairGenerator.getInstance, so SM2 and SM4 work without a global Security registration.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * Sixteen bytes: a whole number of blocks for both DESede (8-byte blocks) and SM4 (16-byte
     * blocks), which the NoPadding transformations require.
     */
    private static final byte[] DATA = "0123456789abcdef".getBytes();
    /**
     * A 16-byte key, used below both as a DESede key and as an SM4 key.
     */
    private static final byte[] KEY = HexDump.hexStringToByteArray("00112233445566778899AABBCCDDEEFF");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Written by the firmware listener callback and read after upgradeFirmware returns.
     */
    private int progress;

    /**
     * The mask sets which tamper contacts the new service reports as tripped; 0 means none.
     */
    private static MalioSeManager register(int tamperMask) {
        ShadowServiceManager.addBinderService("malioservice", IMalioSeService.class,
                new MalioSeService(tamperMask));
        return new MalioSeManager();
    }

    private static byte[] decrypt(String transformation, byte[] key, byte[] iv, byte[] data)
            throws Exception {
        Cipher cipher = Cipher.getInstance(transformation, BC);
        // Takes the key algorithm from the text before the first slash, so "SM4/CBC/NoPadding"
        // gives "SM4"; a null iv passes no parameters, as ECB needs.
        String algorithm = transformation.substring(0, transformation.indexOf('/'));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm),
                iv == null ? null : new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    @Test
    public void openAndClose() {
        MalioSeManager se = register(0);
        assertTrue(se.open());
        se.close();
        assertTrue(logged("close"));
    }

    @Test
    public void versionsAreRead() {
        MalioSeManager se = register(0);
        assertNotNull(se.getFirmwareVersion());
        assertNotNull(se.getInternalVersion());
    }

    @Test
    public void tamperStatusShowsTheTrippedContact() {
        MalioSeManager se = register(MalioSeManager.TAMPER_CONTACT2);
        // The service reports tamper whenever its mask is non-zero, and readDeviceBreakStatus
        // returns the mask unchanged, so the single contact comes back as the reason.
        assertTrue(se.getTamperStatus());
        assertEquals(MalioSeManager.TAMPER_WARN, se.getTamperStatusInt());
        assertEquals(MalioSeManager.TAMPER_CONTACT2, se.readDeviceBreakStatus());
        TamperBean bean = se.readTamperStatusWithReason();
        assertEquals(MalioSeManager.TAMPER_WARN, bean.getStatus());
        assertEquals(MalioSeManager.TAMPER_CONTACT2, bean.getReason());
    }

    @Test
    public void clearingTamperRestoresNormal() {
        MalioSeManager se = register(MalioSeManager.TAMPER_CONTACT1 | MalioSeManager.TAMPER_CONTACT3);
        // Clearing sets the mask to 0 whatever was set, here two contacts at once.
        assertEquals(MalioSeManager.CLEAR_TAMPER_SUCCESS, se.clearTamperStatus());
        assertEquals(MalioSeManager.TAMPER_NORMAL, se.getTamperStatusInt());
        // A fresh service, so clearTamper is tested from a tripped state and not after the clear
        // above.
        se = register(MalioSeManager.TAMPER_CONTACT4);
        assertTrue(se.clearTamper());
        assertFalse(se.getTamperStatus());
    }

    @Test
    public void clearingForActivationActivates() {
        MalioSeManager se = register(MalioSeManager.TAMPER_CONTACT4);
        // A new service starts inactive; only clearTamperStatusForActive sets it active, and it
        // also clears the mask.
        assertEquals(0, se.checkActiveStatus());
        assertEquals(MalioSeManager.CLEAR_TAMPER_SUCCESS, se.clearTamperStatusForActive());
        assertEquals(1, se.checkActiveStatus());
        assertEquals(0, se.readDeviceBreakStatus());
    }

    @Test
    public void keyPairsAreGeneratedByName() {
        MalioSeManager se = register(0);
        // Null because no key pair has yet been generated under this name.
        assertNull(se.getPublicKey(MalioSeManager.KEY_NAME_RSA, MalioSeManager.TYPE_KEY_RSA));
        assertTrue(se.generatePublicKey(MalioSeManager.KEY_NAME_RSA, MalioSeManager.TYPE_KEY_RSA));
        assertTrue(se.generatePublicKey(MalioSeManager.KEY_NAME_SM2, MalioSeManager.TYPE_KEY_SM2));
        // A 2048-bit RSA modulus has its top bit set, so its unsigned bytes number exactly 2048 /
        // 8 = 256.
        assertEquals(256, se.getPublicKey(MalioSeManager.KEY_NAME_RSA, MalioSeManager.TYPE_KEY_RSA).length);
        byte[] point = se.getPublicKey(MalioSeManager.KEY_NAME_SM2, MalioSeManager.TYPE_KEY_SM2);
        // An uncompressed SM2 point is the prefix byte 4 followed by 32-byte x and y coordinates:
        // 1 + 32 + 32 = 65.
        assertEquals(65, point.length);
        assertEquals(4, point[0]);
    }

    @Test
    public void randomHasTheAskedSize() {
        MalioSeManager se = register(0);
        assertEquals(MalioSeManager.SIZE_8_RANDOM, se.getRandom(MalioSeManager.SIZE_8_RANDOM).length);
        // Two independent 16-byte draws match only with probability 2^-128, so equal output here
        // means the bytes are not random.
        assertNotEquals(HexDump.toHexString(se.getRandom(MalioSeManager.SIZE_16_RANDOM)),
                HexDump.toHexString(se.getRandom(MalioSeManager.SIZE_16_RANDOM)));
    }

    @Test
    public void sm3DigestMatchesTheStandardVector() {
        // A fixed known-answer digest for the three bytes "abc", compared as upper-case hex; the
        // service computes it with BouncyCastle's SM3Digest.
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
                HexDump.toHexString(register(0).getSm3Digest("abc".getBytes())));
    }

    @Test
    public void sm2EncryptsWithTheDownloadedPoint() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair pair = generator.generateKeyPair();
        org.bouncycastle.math.ec.ECPoint q = ((ECPublicKey) pair.getPublic()).getQ();
        // Each coordinate is fixed at 32 big-endian bytes, padded with leading zeros when shorter;
        // downloadSm2PublicKey reads each array as an unsigned integer.
        byte[] x = BigIntegers.asUnsignedByteArray(32, q.getAffineXCoord().toBigInteger());
        byte[] y = BigIntegers.asUnsignedByteArray(32, q.getAffineYCoord().toBigInteger());
        MalioSeManager se = register(0);

        // x paired with itself is almost certainly not on the curve, and the service validates the
        // point before accepting it.
        assertFalse(se.downloadSm2PublicKey(x, x));
        assertTrue(se.downloadSm2PublicKey(x, y));
        Cipher cipher = Cipher.getInstance("SM2", BC);
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // Only the matching private key can decrypt, which shows the service encrypted under
        // exactly the downloaded point.
        assertArrayEquals(DATA, cipher.doFinal(se.encryptWithSm2PublicKey(DATA)));
    }

    @Test
    public void faceDataIsEncryptedUnderTheKeyOfItsId() throws Exception {
        MalioSeManager se = register(0);
        byte[] iv = new byte[16];
        // Stored under id "1" with type TMK, which makes the service choose DESede for that id;
        // the face and SM4 keys get their own ids and SM4.
        assertTrue(se.downloadMasterKey(KEY, "1", MalioSeManager.ENCRYPT_TYPE_TMK));
        assertTrue(se.downloadSm4Key(DATA));
        assertTrue(se.downloadFaceKey(KEY));
        assertArrayEquals(DATA, decrypt("DESede/ECB/NoPadding", KEY, null,
                se.encryptFaceData("1", MalioSeManager.MODE_ALGORITHM_ECB_ENCRYPTION, DATA, null)));
        byte[] cipher = se.encryptFaceData(MalioSeManager.ENCRYPT_TYPE_FACE,
                MalioSeManager.MODE_ALGORITHM_CBC_ENCRYPTION, DATA, iv);
        // CBC encryption under the face key uses SM4 with iv; the same vector must be given to
        // decrypt it.
        assertArrayEquals(DATA, decrypt("SM4/CBC/NoPadding", KEY, iv, cipher));
        // The decryption mode with the same key and vector gives DATA back, so the service
        // reverses its own CBC output.
        assertArrayEquals(DATA, se.encryptFaceData(MalioSeManager.ENCRYPT_TYPE_FACE,
                MalioSeManager.MODE_ALGORITHM_CBC_DECRYPTION, cipher, iv));
        // No key was downloaded under id "9", so the service returns null before choosing any
        // cipher.
        assertNull(se.encryptFaceData("9", MalioSeManager.MODE_ALGORITHM_ECB_ENCRYPTION, DATA, null));
    }

    @Test
    public void cipherFaceKeyTravelsUnderTheRsaKey() throws Exception {
        MalioSeManager se = register(0);
        se.generatePublicKey(MalioSeManager.KEY_NAME_RSA, MalioSeManager.TYPE_KEY_RSA);
        String modulus = HexDump.toHexString(
                se.getPublicKey(MalioSeManager.KEY_NAME_RSA, MalioSeManager.TYPE_KEY_RSA));
        // Hex RSA ciphertext of KEY under the public modulus; the service decrypts it without
        // padding and keeps the last 16 bytes as the face key.
        String cipher = RsaEncryptUtil.rsaEncrypt(KEY, modulus);

        assertTrue(se.downloadCipherFaceKey(HexDump.hexStringToByteArray(cipher),
                MalioSeManager.KEY_NAME_RSA, MalioSeManager.TYPE_KEY_RSA));
        // Decrypting with KEY proves the face key recovered from the RSA block equals KEY exactly.
        assertArrayEquals(DATA, decrypt("SM4/ECB/NoPadding", KEY, null, se.encryptFaceData(
                MalioSeManager.ENCRYPT_TYPE_FACE, MalioSeManager.MODE_ALGORITHM_ECB_ENCRYPTION, DATA, null)));
    }

    @Test
    public void snIsWrittenAndEncryptedUnderTheSm4Key() throws Exception {
        MalioSeManager se = register(0);
        se.downloadSm4Key(KEY);
        assertTrue(se.writeSnData("SN0001"));
        // encryptSnData encrypts in ECB mode with the key from downloadSm4Key; the SN written
        // above is only logged, not mixed into key or data.
        assertArrayEquals(DATA, decrypt("SM4/ECB/NoPadding", KEY, null, se.encryptSnData(DATA)));
    }

    @Test
    public void tusnIsWrittenAndRead() {
        MalioSeManager se = register(0);
        assertTrue(se.writeTusn("TUSN0001"));
        assertEquals("TUSN0001", se.readTusn());
    }

    @Test
    public void spiCommandIsTransferred() {
        // The service echoes the command, so the reply equals the bytes sent.
        assertArrayEquals(DATA, register(0).transferSpi(DATA));
    }

    @Test
    public void firmwareUpgradesFromAnExistingFile() throws Exception {
        MalioSeManager se = register(0);
        // An empty file is enough, because the service only needs to read it.
        File firmware = folder.newFile("se-2.1.0.bin");
        assertTrue(se.upgradeFirmware(firmware.getPath(), new IOnProgressListener.Stub() {
            @Override
            public void onProgress(int percent) {
                progress = percent;
            }
        }));
        assertEquals(100, progress);
        // The version is the file name with its last extension removed.
        assertEquals("se-2.1.0", se.getFirmwareVersion());

        // Clears the log so the check below sees only messages from the call with the missing
        // file.
        ShadowLog.clear();
        assertFalse(se.upgradeFirmware(new File(folder.getRoot(), "missing.bin").getPath(), null));
        // No upgradeSeFirmware message means the call never reached the service, so the missing
        // file was refused before the service was asked.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("upgradeSeFirmware")));
    }

    @Test
    public void flagIsWrittenAndRead() {
        MalioSeManager se = register(0);
        assertTrue(se.writeFlagInSp("activated"));
        assertEquals("activated", se.readFlagFromSp());
    }

    @Test
    public void infoIsSetAndGot() {
        MalioSeManager se = register(0);
        se.setInfo("merchant", "M01");
        assertEquals("M01", se.getInfo("merchant"));
    }

    @Test
    public void logLinesAreSavedAndDumped() {
        MalioSeManager se = register(0);
        se.saveLog("first");
        se.saveLog("second");
        // Saved lines come back in order, joined by newlines, with no trailing newline.
        assertEquals("first\nsecond", se.dumpLog());
    }
}
