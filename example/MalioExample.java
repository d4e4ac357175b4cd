/*
 * Walks one app session through both managers. It first registers a MalioDeviceManagerService and
 * a MalioSeService with Robolectric's ShadowServiceManager under the names "maliodeviceservice"
 * and "malioservice". It then drives them only through the MalioDeviceManager and MalioSeManager
 * singletons and prints each result; registration comes first because those service objects answer
 * every manager call. The APK and firmware image the calls need are written into a fresh temporary
 * folder. The secure-element part runs in order: open, random bytes and SM3, an RSA key pair whose
 * modulus wraps a random face key, face data encrypted under that key, a firmware upgrade with
 * progress, and close.
 */
import android.device.MalioDeviceManager;
import android.device.MalioSeManager;
import android.os.IMalioDeviceManagerService;
import android.os.IMalioSeService;
import android.os.IOnProgressListener;
import android.os.MalioDeviceManagerService;
import android.os.MalioSeService;
import android.util.RsaEncryptUtil;
import android.util.SettingProperty;

import com.android.internal.util.HexDump;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The library used as the terminal's app would use it. Robolectric is the Android host: it plays
 * the terminal's part by registering the two stand-ins from stubs/ as its services.
 * Run: mvn -q test -Dtest=MalioExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MalioExample {

    @Test
    public void run() throws Exception {
        // Sends every android.util.Log line to the console, so the services' own call logs appear
        // between the printed results.
        ShadowLog.stream = System.out;
        ShadowServiceManager.addBinderService("maliodeviceservice",
                IMalioDeviceManagerService.class, new MalioDeviceManagerService());
        ShadowServiceManager.addBinderService("malioservice", IMalioSeService.class,
                new MalioSeService(0));
        File folder = Files.createTempDirectory("malio").toFile();

        MalioDeviceManager device = MalioDeviceManager.getInstance();
        device.setSettingProperty(SettingProperty.System_LockTaskRootComponent, "com.example.pay/.Main");
        System.out.println("setting: " + device.getSettingProperty(SettingProperty.System_LockTaskRootComponent));
        String apk = new File(folder, "com.example.pay.apk").getPath();
        // The file only has to exist: MalioDeviceManagerService checks isFile and takes the
        // package name "com.example.pay" from the file name, never reading the two bytes.
        Files.write(new File(apk).toPath(), new byte[] {'P', 'K'});
        System.out.println("install: " + device.installApplication(apk));
        // True only because the install above added "com.example.pay" to the service's package
        // set.
        System.out.println("uninstall: " + device.uninstallApplication("com.example.pay"));

        MalioSeManager se = MalioSeManager.getInstance();
        System.out.println("open: " + se.open());
        System.out.println("random: " + HexDump.toHexString(se.getRandom(MalioSeManager.SIZE_8_RANDOM)));
        System.out.println("sm3(abc): " + HexDump.toHexString(se.getSm3Digest("abc".getBytes())));

        se.generatePublicKey(MalioSeManager.KEY_NAME_RSA, MalioSeManager.TYPE_KEY_RSA);
        String modulus = HexDump.toHexString(
                se.getPublicKey(MalioSeManager.KEY_NAME_RSA, MalioSeManager.TYPE_KEY_RSA));
        // Encrypts 16 random bytes from the secure element under the RSA modulus and returns hex;
        // downloadCipherFaceKey takes bytes, hence the hexStringToByteArray below.
        String faceKey = RsaEncryptUtil.rsaEncrypt(se.getRandom(MalioSeManager.SIZE_16_RANDOM), modulus);
        System.out.println("cipher face key: " + se.downloadCipherFaceKey(HexDump.hexStringToByteArray(faceKey),
                MalioSeManager.KEY_NAME_RSA, MalioSeManager.TYPE_KEY_RSA));
        // The 16-character plaintext fills exactly one SM4 block, which the service's NoPadding
        // ECB cipher requires; ECB takes no vector, so null is passed.
        System.out.println("face data: " + HexDump.toHexString(se.encryptFaceData(MalioSeManager.ENCRYPT_TYPE_FACE,
                MalioSeManager.MODE_ALGORITHM_ECB_ENCRYPTION, "face template 16".getBytes(), null)));

        File firmware = new File(folder, "se-2.1.0.bin");
        // Sixty-four zero bytes; the service only reads the file and sets the version to its name
        // without the extension, so getFirmwareVersion then prints "se-2.1.0".
        Files.write(firmware.toPath(), new byte[64]);
        System.out.println("upgrade: " + se.upgradeFirmware(firmware.getPath(), new IOnProgressListener.Stub() {
            @Override
            public void onProgress(int progress) {
                System.out.println("progress: " + progress + "%");
            }
        }));
        System.out.println("firmware: " + se.getFirmwareVersion());
        se.close();
    }
}
