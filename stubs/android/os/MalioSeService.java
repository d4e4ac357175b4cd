package android.os;

import android.device.MalioSeManager;
import android.util.Log;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the terminal's "malioservice" secure element, which is a device and is not rebuilt
 * here. Its state is kept in memory, its crypto comes from the JDK and BouncyCastle, and every call
 * is logged.
 */
public class MalioSeService extends IMalioSeService.Stub {

    private static final String TAG = "MalioSeService";
    private static final Provider BC = new BouncyCastleProvider();
    private static final ECParameterSpec SM2_CURVE = ECNamedCurveTable.getParameterSpec("sm2p256v1");

    private final SecureRandom random = new SecureRandom();
    /**
     * Generated pairs and downloaded keys live in ordinary heap maps for the life of this object.
     * They are not held in secure-element storage and are lost when the object is discarded.
     */
    private final Map<String, KeyPair> keyPairs = new HashMap<>();
    private final Map<String, byte[]> keys = new HashMap<>();
    private final Map<String, String> keyTypes = new HashMap<>();
    private final Map<String, String> info = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private PublicKey sm2PublicKey;
    private int tamperMask;
    private boolean active;
    private String firmwareVersion = "1.0.0";
    private String sn;
    private String tusn;
    private String flag;

    /** @param tamperMask the tripped contacts, a bitmask of MalioSeManager.TAMPER_CONTACT1..4 */
    public MalioSeService(int tamperMask) {
        // Tamper state comes only from this constructor mask and the clear calls. No sensor is
        // read.
        this.tamperMask = tamperMask;
    }

    @Override
    public boolean open() {
        // Always reports success without opening any hardware.
        Log.i(TAG, "open");
        return true;
    }

    @Override
    public void close() {
        Log.i(TAG, "close");
    }

    @Override
    public String getFirmwareVersion() {
        Log.i(TAG, "getFirmwareVersion " + firmwareVersion);
        return firmwareVersion;
    }

    @Override
    public String getInternalVersion() {
        Log.i(TAG, "getInternalVersion");
        // A fixed string in this stub, not a version read from a chip.
        return "stand-in";
    }

    @Override
    public boolean getTamperStatus() {
        Log.i(TAG, "getTamperStatus mask=" + tamperMask);
        return tamperMask != 0;
    }

    @Override
    public int getTamperStatusInt() {
        return getTamperStatus() ? MalioSeManager.TAMPER_WARN : MalioSeManager.TAMPER_NORMAL;
    }

    @Override
    public int readDeviceBreakStatus() {
        Log.i(TAG, "readDeviceBreakStatus " + tamperMask);
        return tamperMask;
    }

    @Override
    public TamperBean readTamperStatusWithReason() {
        return new TamperBean(getTamperStatusInt(), tamperMask);
    }

    @Override
    public int clearTamperStatus() {
        clearTamper();
        return MalioSeManager.CLEAR_TAMPER_SUCCESS;
    }

    @Override
    public boolean clearTamper() {
        Log.i(TAG, "clearTamper");
        tamperMask = 0;
        return true;
    }

    @Override
    public boolean clearTamperByBigPower() {
        return clearTamper();
    }

    @Override
    public int clearTamperStatusForActive() {
        active = true;
        return clearTamperStatus();
    }

    @Override
    public int checkActiveStatus() {
        Log.i(TAG, "checkActiveStatus " + active);
        return active ? 1 : 0;
    }

    @Override
    public boolean generatePublicKey(String keyName, int keyType) {
        Log.i(TAG, "generatePublicKey " + keyName + " type=" + keyType);
        try {
            KeyPairGenerator generator;
            if (keyType == MalioSeManager.TYPE_KEY_RSA) {
                generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048, random);
            } else {
                generator = KeyPairGenerator.getInstance("EC", BC);
                generator.initialize(SM2_CURVE, random);
            }
            keyPairs.put(keyName, generator.generateKeyPair());
            return true;
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "generatePublicKey " + e);
            return false;
        }
    }

    @Override
    public byte[] getPublicKey(String keyName, int keyType) {
        Log.i(TAG, "getPublicKey " + keyName + " type=" + keyType);
        KeyPair pair = keyPairs.get(keyName);
        if (pair == null) {
            return null;
        }
        if (keyType == MalioSeManager.TYPE_KEY_RSA) {
            return BigIntegers.asUnsignedByteArray(((RSAPublicKey) pair.getPublic()).getModulus());
        }
        return ((ECPublicKey) pair.getPublic()).getQ().getEncoded(false);
    }

    @Override
    public byte[] getRandom(int count) {
        Log.i(TAG, "getRandom " + count);
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    @Override
    public byte[] getSm3Digest(byte[] plainText) {
        Log.i(TAG, "getSm3Digest of " + plainText.length + " bytes");
        SM3Digest digest = new SM3Digest();
        digest.update(plainText, 0, plainText.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    @Override
    public boolean downloadSm2PublicKey(byte[] key1, byte[] key2) {
        Log.i(TAG, "downloadSm2PublicKey");
        try {
            ECPoint point = SM2_CURVE.getCurve()
                    .createPoint(new BigInteger(1, key1), new BigInteger(1, key2));
            if (!point.isValid()) {
                return false;
            }
            sm2PublicKey = KeyFactory.getInstance("EC", BC)
                    .generatePublic(new ECPublicKeySpec(point, SM2_CURVE));
            return true;
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.e(TAG, "downloadSm2PublicKey " + e);
            return false;
        }
    }

    @Override
    public byte[] encryptWithSm2PublicKey(byte[] data) {
        Log.i(TAG, "encryptWithSm2PublicKey");
        return crypt("SM2", Cipher.ENCRYPT_MODE, sm2PublicKey, null, data);
    }

    @Override
    public boolean downloadMasterKey(byte[] key, String keyId, String type) {
        Log.i(TAG, "downloadMasterKey id=" + keyId + " type=" + type);
        keys.put(keyId, key);
        keyTypes.put(keyId, type);
        return true;
    }

    @Override
    public boolean downloadFaceKey(byte[] key) {
        return downloadMasterKey(key, MalioSeManager.ENCRYPT_TYPE_FACE, MalioSeManager.ENCRYPT_TYPE_FACE);
    }

    @Override
    public boolean downloadSm4Key(byte[] seedKey) {
        return downloadMasterKey(seedKey, MalioSeManager.ENCRYPT_TYPE_SM4, MalioSeManager.ENCRYPT_TYPE_SM4);
    }

    @Override
    public boolean downloadCipherFaceKey(byte[] keyBlock, String keyName, int keyType) {
        Log.i(TAG, "downloadCipherFaceKey " + keyName + " type=" + keyType);
        KeyPair pair = keyPairs.get(keyName);
        if (pair == null) {
            return false;
        }
        boolean rsa = keyType == MalioSeManager.TYPE_KEY_RSA;
        byte[] plain = crypt(rsa ? "RSA/ECB/NoPadding" : "SM2", Cipher.DECRYPT_MODE,
                pair.getPrivate(), null, keyBlock);
        if (plain == null) {
            return false;
        }
        if (rsa) {
            // the last 16 bytes of the block, counting the zeros that NoPadding drops in front
            plain = BigIntegers.asUnsignedByteArray(16,
                    new BigInteger(1, plain).mod(BigInteger.ONE.shiftLeft(128)));
        }
        return downloadFaceKey(plain);
    }

    /** Modes 00/01 are ECB encrypt/decrypt, 02/03 CBC with the vector; DESede for a TMK, else SM4. */
    @Override
    public byte[] encryptFaceData(String kid, String algMode, byte[] source, byte[] vector) {
        Log.i(TAG, "encryptFaceData kid=" + kid + " mode=" + algMode);
        byte[] key = keys.get(kid);
        if (key == null) {
            return null;
        }
        String algorithm = MalioSeManager.ENCRYPT_TYPE_TMK.equals(keyTypes.get(kid)) ? "DESede" : "SM4";
        int mode = Integer.parseInt(algMode);
        return crypt(algorithm + (mode < 2 ? "/ECB/NoPadding" : "/CBC/NoPadding"),
                mode % 2 == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, algorithm), mode < 2 ? null : new IvParameterSpec(vector), source);
    }

    @Override
    public boolean writeSnData(String snData) {
        Log.i(TAG, "writeSnData " + snData);
        sn = snData;
        return true;
    }

    @Override
    public byte[] encryptSnData(byte[] data) {
        Log.i(TAG, "encryptSnData for sn " + sn);
        return encryptFaceData(MalioSeManager.ENCRYPT_TYPE_SM4, MalioSeManager.MODE_ALGORITHM_ECB_ENCRYPTION, data, null);
    }

    @Override
    public byte[] transferSpi(byte[] command) {
        Log.i(TAG, "transferSpi " + command.length + " bytes");
        // Returns the command bytes unchanged, instead of sending them over SPI and returning the
        // device's reply.
        return command;
    }

    @Override
    public String readTusn() {
        Log.i(TAG, "readTusn " + tusn);
        return tusn;
    }

    @Override
    public boolean writeTusn(String tusn) {
        Log.i(TAG, "writeTusn " + tusn);
        this.tusn = tusn;
        return true;
    }

    @Override
    public int upgradeSeFirmware(String path, int type, IOnProgressListener listener)
            throws RemoteException {
        Log.i(TAG, "upgradeSeFirmware " + path + " type=" + type);
        File file = new File(path);
        try {
            // The file is read only to prove it exists and is readable. Its bytes are neither
            // checked nor flashed. The listener gets a single progress call of 100. The new
            // version is simply the file name without its last extension, so "se_2.1.bin" becomes
            // "se_2.1".
            Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return -1;
        }
        if (listener != null) {
            listener.onProgress(100);
        }
        firmwareVersion = file.getName().replaceFirst("\\.[^.]*$", "");
        return 0;
    }

    @Override
    public boolean writeFlagInSp(String flag) {
        Log.i(TAG, "writeFlagInSp " + flag);
        this.flag = flag;
        return true;
    }

    @Override
    public String readFlagFromSp() {
        Log.i(TAG, "readFlagFromSp " + flag);
        return flag;
    }

    @Override
    public void setInfo(String flag, String value) {
        Log.i(TAG, "setInfo " + flag + "=" + value);
        info.put(flag, value);
    }

    @Override
    public String getInfo(String flag) {
        Log.i(TAG, "getInfo " + flag);
        return info.get(flag);
    }

    @Override
    public void saveLog(String value) {
        Log.i(TAG, "saveLog " + value);
        log.add(value);
    }

    @Override
    public String dumpLog() {
        Log.i(TAG, "dumpLog");
        // Entries go only to this in-memory list and to logcat, so dumpLog returns nothing from
        // before this object was created.
        return String.join("\n", log);
    }

    private static byte[] crypt(String transformation, int mode, Key key,
            AlgorithmParameterSpec params, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation, BC);
            cipher.init(mode, key, params);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, transformation + " " + e);
            return null;
        }
    }
}
