package android.os;

import android.os.IOnProgressListener;
import android.os.TamperBean;

/** The "malioservice" secure element service, as MalioSeManager calls it. */
interface IMalioSeService {
    boolean open();
    void close();
    String getFirmwareVersion();
    String getInternalVersion();
    boolean getTamperStatus();
    int getTamperStatusInt();
    int clearTamperStatus();
    boolean clearTamper();
    boolean generatePublicKey(String keyName, int keyType);
    byte[] getPublicKey(String keyName, int keyType);
    byte[] getRandom(int count);
    byte[] getSm3Digest(in byte[] plainText);
    boolean downloadSm2PublicKey(in byte[] key1, in byte[] key2);
    byte[] encryptWithSm2PublicKey(in byte[] data);
    boolean downloadMasterKey(in byte[] key, String keyId, String type);
    boolean downloadFaceKey(in byte[] key);
    boolean downloadSm4Key(in byte[] seedKey);
    byte[] encryptFaceData(String kid, String algMode, in byte[] source, in byte[] vector);
    boolean writeSnData(String snData);
    byte[] encryptSnData(in byte[] data);
    boolean downloadCipherFaceKey(in byte[] keyBlock, String keyName, int keyType);
    byte[] transferSpi(in byte[] command);
    String readTusn();
    boolean writeTusn(String tusn);
    int upgradeSeFirmware(String path, int type, IOnProgressListener listener);
    int readDeviceBreakStatus();
    int clearTamperStatusForActive();
    boolean writeFlagInSp(String flag);
    String readFlagFromSp();
    int checkActiveStatus();
    TamperBean readTamperStatusWithReason();
    boolean clearTamperByBigPower();
    void setInfo(String flag, String value);
    String getInfo(String flag);
    void saveLog(String value);
    String dumpLog();
}
