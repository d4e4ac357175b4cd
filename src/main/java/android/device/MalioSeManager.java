/*
 * A client-side facade over the binder service registered as "malioservice", which exposes
 * secure-element work: tamper status and clearing, key generation and loading, random bytes, SM3
 * digests, SM2 and face-data encryption, serial numbers, raw SPI transfer, firmware upgrade,
 * flags, info values and logs. A single lazily created instance is shared through getInstance, and
 * every public method forwards its arguments to the same-named service call. Nearly all methods
 * catch any Exception, log it under "MalioSeManager" and return a fixed fallback: false, null, or
 * one of the negative int constants declared here. The public static fields give callers named
 * values for key names and types, random lengths, master-key types, cipher modes and tamper codes.
 */
package android.device;

import android.os.IMalioSeService;
import android.os.IOnProgressListener;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.TamperBean;
import com.android.internal.util.HexDump;
import android.util.Log;
import android.util.ObUtil;

public class MalioSeManager {

    private static String TAG = MalioSeManager.class.getSimpleName();

    /**
     * Declared volatile for the double-checked locking in getInstance, so an unlocked reader never
     * sees a partly built instance.
     */
    private static volatile MalioSeManager _instance = null;

    //密钥名称 RSAKey or SM2Key
    public static String KEY_NAME_RSA = "pmrsa";
    /**
     * The key names are Strings and the key types ints, matching the keyName and keyType
     * parameters of generatePublicKey and getPublicKey.
     */
    public static String KEY_NAME_SM2 = "pmsm2";

    public static int TYPE_KEY_RSA = 0;
    public static int TYPE_KEY_SM2 = 1;

    //随机数的长度
    public static int SIZE_8_RANDOM = 8;
    /**
     * Match the two lengths that the getRandom documentation allows.
     */
    public static int SIZE_16_RANDOM = 16;

    //主密钥的类型
    public static String ENCRYPT_TYPE_TMK = "0";

    public static String ENCRYPT_TYPE_FACE = "3";

    /**
     * Held as Strings rather than ints because downloadMasterKey takes its type as a String.
     */
    public static String ENCRYPT_TYPE_SM4 = "12";

    //加解密模式
    public static String MODE_ALGORITHM_ECB_ENCRYPTION = "00";
    public static String MODE_ALGORITHM_ECB_DECRYPTION = "01";
    /**
     * These mode codes are two-character Strings, matching the String algMode parameter of
     * encryptFaceData.
     */
    public static String MODE_ALGORITHM_CBC_ENCRYPTION = "02";
    public static String MODE_ALGORITHM_CBC_DECRYPTION = "03";

    //使用SM4的都用这个
    public static String TYPE_ALGORITHM_SM4 =  "00";
    //使用 3Des 的都用这个
    public static String TYPE_ALGORITHM_3DES =  "01";

    //四个触点的状态
    public static int TAMPER_CONTACT1 = 1;
    public static int TAMPER_CONTACT2 = 2;
    public static int TAMPER_CONTACT3 = 4;
    /**
     * Each contact value occupies its own bit, so any combination ORed together stays distinct:
     * for example, CONTACT2|CONTACT4 is 10.
     */
    public static int TAMPER_CONTACT4 = 8;

    /**
     * getTamperStatusInt returns this when its call throws.
     */
    public static int TIME_OUT_REQUEST = -100;

    public static int TAMPER_NORMAL = 0;
    public static int TAMPER_WARN = 5;
    /**
     * The int methods below, such as clearTamperStatus and checkActiveStatus, return this when
     * their call throws.
     */
    public static int TAMPER_ERROR_COMMUNICATION = -1;
    public static int TAMPER_GET_ERROR_OTHER = -2;

    public static int CLEAR_TAMPER_PHASED_ERROR = -4;
    public static int CLEAR_TAMPER_SUCCESS = 0;

    public static int FAILED_STATUS_WRITE_FLAG = -200;

    /**
     * This binder proxy is shared by every method. It is set once in the constructor and never
     * reassigned.
     */
    IMalioSeService mService = null;

    public MalioSeManager() {
        // mService is always null here because of its field initializer, so every construction,
        // whether through getInstance or directly, performs a fresh service lookup.
        if (mService == null) {
            mService = IMalioSeService.Stub.asInterface(ServiceManager.getService("malioservice"));
        }
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static MalioSeManager getInstance() {
        if (_instance == null) {
            synchronized (MalioSeManager.class) {
                if (_instance == null) {
                    _instance = new MalioSeManager();
                }
            }
        }
        return _instance;
    }


    /**
     * 初始化所有工作
     *
     * @return 是否成功
     */
    public boolean open() {
        Log.i(TAG,"MalioSeManager.open()");
        // Only open and close catch just RemoteException, so a runtime exception from the proxy
        // here reaches the caller. The other methods swallow any Exception.
        try {
            return mService.open();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 关闭所有工作
     */
    public void close() {
        try {
             mService.close();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取MalioSE的Firmware版本
     *
     * @return 版本字符串
     */
    public String getFirmwareVersion() {

        try {
            // Catching Exception rather than only RemoteException means any runtime failure from
            // the proxy also ends in the null fallback.
            return mService.getFirmwareVersion();
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取MalioSE的Internal版本
     *
     * @return 版本字符串
     */
    public String getInternalVersion() {

        try {
            return mService.getInternalVersion();
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }

        return null;
    }




    /**
     * 读取TAMPER状态
     *
     * @return boolean
     */
    public boolean getTamperStatus() {

        try {
            return mService.getTamperStatus();
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        // A failed call reads as tampered, never as untouched.
        return true;
    }

    /**
     * 读取TAMPER状态
     *
     * @return int 状态值，出错时返回 -100
     */
    public int getTamperStatusInt() {

        try {
            return  mService.getTamperStatusInt();
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return TIME_OUT_REQUEST;
    }

    /**
     * 撤防
     * @return 结果码，出错时返回 -1
     */
    public int clearTamperStatus() {

        try {
            return  mService.clearTamperStatus();
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return TAMPER_ERROR_COMMUNICATION;
    }


    /**
     * 发送清除破坏状态指令
     */
    public boolean clearTamper() {
        // A failure of any kind is reported as false, the same value as the service declining to
        // clear, so the caller cannot tell the two apart.
        try {
            return mService.clearTamper();
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 生成公钥
     *
     * @param keyName 密钥名称
     * @param keyType 密钥类型
     * @return 是否成功
     */
    public boolean generatePublicKey(final String keyName, int keyType) {
        try {
            // The name and type go through unchecked; pairing KEY_NAME_RSA with TYPE_KEY_RSA, or
            // the SM2 pair, is left to the caller.
            return mService.generatePublicKey(keyName,keyType);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 获取公钥
     *
     * @param keyName 密钥名称
     * @param keyType 密钥类型
     * @return 公钥数据
     */
    public byte[] getPublicKey(final String keyName, int keyType) {

        try {
            // Returns the service's bytes as they arrive, or null when the call throws.
            return mService.getPublicKey(keyName,keyType);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获得随机数
     *
     * @param count 8或者16
     * @return 随机数
     */
    public byte[] getRandom(int count) {
        try {
            // The count is not checked here, so values other than 8 or 16 are passed on to the
            // service as they are.
            return mService.getRandom(count);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取SM3摘要
     *
     * @param plainText 原文
     * @return 摘要
     */
    public byte[] getSm3Digest(byte[] plainText) {
        try {
            // A null result can mean either a thrown call or a null reply from the service.
            return mService.getSm3Digest(plainText);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 下载SM2的密钥分量，并且生成SM2公钥
     *
     * @param key1 第一分量
     * @param key2 第二分量
     * @return 是否成功
     */
    public boolean downloadSm2PublicKey(byte[] key1, byte[] key2) {
        try {
            // Both key components go in one call, so a failure gives a single false with no
            // indication of which component was at fault.
            return mService.downloadSm2PublicKey(key1,key2);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 使用SM2的公钥进行加密，公钥分量通过downloadSm2PublicKey下载
     *
     * @param data 待加密数据
     * @return 密文
     */
    public byte[] encryptWithSm2PublicKey(byte[] data) {
        try {
            return mService.encryptWithSm2PublicKey(data);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 下载主密钥
     *
     * @param key   密钥数据
     * @param keyId 密钥ID
     * @param type  主密钥类型
     * @return 是否成功
     */
    public boolean downloadMasterKey(byte[] key, String keyId, String type) {
        try {
            // keyId and type are passed as Strings unchanged; ENCRYPT_TYPE_TMK, for example, sends
            // "0".
            return mService.downloadMasterKey(key,keyId,type);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 灌SM4人脸密钥
     *
     * @param sm2PublicData 密钥数据
     * @return 是否成功
     */
    public boolean downloadFaceKey(byte[] sm2PublicData) {
        try {
            // Returns false if the call throws, and otherwise whatever boolean the service
            // reports.
            return mService.downloadFaceKey(sm2PublicData);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 灌SM4密钥
     *
     * @param seedKey 密钥数据
     * @return 是否成功
     */
    public boolean downloadSm4Key(byte[] seedKey) {

        try {
            // Returns false if the call throws, and otherwise whatever boolean the service
            // reports.
            return mService.downloadSm4Key(seedKey);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 加密人脸数据
     *
     * @param kid     密钥ID
     * @param algMode 算法模式
     * @param source  原文
     * @param vector  向量
     * @return 密文
     */
    public byte[] encryptFaceData(String kid, String algMode, byte[] source, byte[] vector) {
        try {
            // All four arguments are forwarded as given, including the mode code and the vector,
            // whatever their values or lengths.
            return mService.encryptFaceData(kid, algMode,source,vector);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 写入sn
     *
     * @param snData sn
     * @return 是否成功
     */
    public boolean writeSnData(String snData) {
        try {
            // Returns false if the call throws, and otherwise the service's own boolean.
            return mService.writeSnData(snData);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 加密sn数据
     *
     * @param data 输入数据
     * @return sn数据
     */
    public byte[] encryptSnData(byte[] data) {
        try {
            // Returns the service's bytes, or null when the call throws.
            return mService.encryptSnData(data);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 下载密文人脸密钥
     *
     * @param keyBlock 密钥块
     * @param keyName  密钥名称
     * @param keyType  密钥类型
     * @return 是否成功
     */
    public boolean downloadCipherFaceKey(byte[] keyBlock, String keyName, int keyType) {

        try {
            // keyType here is an int, so TYPE_KEY_RSA or TYPE_KEY_SM2 fit it directly.
            return mService.downloadCipherFaceKey(keyBlock,keyName,keyType);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 发送SPI指令
     *
     * @param command 指令
     * @return 响应数据
     */
    public byte[] transferSpi(byte[] command) {
        try {
            // Raw pass-through: the command bytes are not framed or validated here, and the
            // response comes back as-is, or null when the call throws.
            return mService.transferSpi(command);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return null;
    }


    //read tusn
    public String readTusn() {

        try {
            // Returns null when the call throws.
            return   mService.readTusn();
        }  catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    //write tusn
    public boolean writeTusn(String tusn)
    {
           try {
            // Returns false when the call throws.
            return   mService.writeTusn(tusn);
           }  catch (Exception e) {
                    Log.e("MalioSeManager", e.toString());
                     e.printStackTrace();
                }
                return false;
    }


    // 升级 sefirm
    public boolean upgradeFirmware(String updateFilePath,IOnProgressListener listener){

        // The file is checked locally first, so a missing path returns false without contacting
        // the service at all.
        if (!ObUtil.fileIsExists(updateFilePath)){
            Log.e(TAG, "upgradeFirmware file don't exit");
            return false;
        }

        // Starting from -1 means a thrown call leaves a non-zero result, and the method then
        // returns false.
        int result = -1;

        try {
            // The second argument is always 1, and the listener is handed to the service as is for
            // progress reports.
            result = mService.upgradeSeFirmware(updateFilePath,1,listener);
            // Logs the result code in hex, so a success shows as all zeros.
            Log.d(TAG, "upgradeFirmware: result = " + HexDump.toHexString(result));
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "upgradeFirmware error ...   msg = " + e.toString());
        }

        // Only an exact 0 from the service counts as success; every other code, including the -1
        // left after an exception, gives false.
        return 0 == result;
    }

    /**
     * 读取设备破坏状态
     * @return 状态值，出错时返回 -1
     */
    public int readDeviceBreakStatus(){
        try {
            return mService.readDeviceBreakStatus();
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return TAMPER_ERROR_COMMUNICATION;
    }

    /**
     * 激活时撤防
     * @return 结果码，出错时返回 -1
     */
    public int clearTamperStatusForActive(){
        try {
            return mService.clearTamperStatusForActive();
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return TAMPER_ERROR_COMMUNICATION;
    }

    /**
     * 写入标志
     * @param flag 标志
     * @return 是否成功
     */
    public boolean writeFlagInSp(String flag){
        try {
            // Returns false when the call throws, and otherwise the service's own boolean.
            return mService.writeFlagInSp(flag);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 读出标志
     * @return 标志
     */
    public String readFlagFromSp(){
        try {
            // Returns null when the call throws.
            return mService.readFlagFromSp();
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 判断设备是否激活
     * @return 状态值，出错时返回 -1
     */
    public int checkActiveStatus(){
        try {
            return mService.checkActiveStatus();
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return TAMPER_ERROR_COMMUNICATION;
    }


    /**
     * 读取破坏状态及原因
     *
     * @return 状态信息，出错时返回 null
     */
    public TamperBean readTamperStatusWithReason() {
        // Starts as null so that a thrown call returns null, matching the documented error result.
        TamperBean tamperBean = null;
        try {
            tamperBean = mService.readTamperStatusWithReason();
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return tamperBean;
    }

    /**
     * 发送清除破坏状态指令
     */
    private boolean clearTamperByBigPower() {
        // Starts as false, so an exception yields false just like a refusal from the service.
        boolean flag = false;
        try {
            flag = mService.clearTamperByBigPower();
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns nothing, so a failed store is visible only in the log and never to the caller.
     */
    public void setInfo(String flag,String value){
        try {
            mService.setInfo(flag,value);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
    }
    /**
     * Returns the value the service holds for this flag, or null when the call throws.
     */
    public String getInfo(String flag){
        try {
            return mService.getInfo(flag);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Failures are only logged, so the caller cannot tell whether the log entry was saved.
     */
    public void saveLog(String value){
        try {
            mService.saveLog(value);
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns the service's log text, or null when the call throws.
     */
    public String dumpLog(){
        try {
            return mService.dumpLog();
        } catch (Exception e) {
            Log.e("MalioSeManager", e.toString());
            e.printStackTrace();
        }
        return null;
    }

}
