package android.os;

import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.util.Log;
import android.util.SettingProperty;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the terminal's "maliodeviceservice" system service, which is part of the device and
 * is not rebuilt here. It keeps settings, status bar, watermark, shutdown and installed packages in
 * memory and logs every call.
 */
public class MalioDeviceManagerService extends IMalioDeviceManagerService.Stub {

    private static final String TAG = "MalioDeviceManagerService";

    private final Map<String, String> settings = new HashMap<>();
    private final Set<String> packages = new HashSet<>();
    private boolean statusBarEnabled = true;
    private boolean waterMarkShown;
    private boolean shutDown;

    @Override
    public String getSettingProperty(String key) {
        Log.i(TAG, "getSettingProperty " + key);
        return settings.get(key);
    }

    @Override
    public boolean setSettingProperty(String key, String value) {
        Log.i(TAG, "setSettingProperty " + key + "=" + value);
        settings.put(key, value);
        return true;
    }

    @Override
    public void setWaterMarkStatus() {
        waterMarkShown = true;
        Log.i(TAG, "setWaterMarkStatus shown=" + waterMarkShown);
    }

    @Override
    public void shutdown(boolean confirm) {
        // Only sets a flag and logs it. Nothing is powered off here, whereas a real shutdown stops
        // the device.
        shutDown = true;
        Log.i(TAG, "shutdown confirm=" + confirm + " shutDown=" + shutDown);
    }

    @Override
    public void enableStatusBar(boolean enable) {
        statusBarEnabled = enable;
        Log.i(TAG, "enableStatusBar " + statusBarEnabled);
    }

    @Override
    public void setLockTaskMode(String packageName, boolean enable) {
        Log.i(TAG, "setLockTaskMode " + packageName + " " + enable);
        if (enable) {
            settings.put(SettingProperty.System_LockTaskModePackage, packageName);
        } else {
            settings.remove(SettingProperty.System_LockTaskModePackage);
        }
    }

    @Override
    public int installPackage(String apkPath, int flags, IPackageInstallObserver observer)
            throws RemoteException {
        Log.i(TAG, "installPackage " + apkPath + " flags=" + flags);
        File apk = new File(apkPath);
        if (!apk.isFile()) {
            return -1;
        }
        // The package name here is the file name minus a trailing ".apk". Android takes the
        // package name from the APK's manifest instead. No APK is actually installed; the name
        // only goes into an in-memory set.
        String packageName = apk.getName().replaceFirst("\\.apk$", "");
        packages.add(packageName);
        if (observer != null) {
            observer.packageInstalled(packageName, 1);
        }
        return 0;
    }

    @Override
    public int deletePackage(String packageName, int flags, IPackageDeleteObserver observer)
            throws RemoteException {
        Log.i(TAG, "deletePackage " + packageName + " flags=" + flags);
        int result = packages.remove(packageName) ? 0 : -1;
        if (observer != null) {
            observer.packageDeleted(packageName, result == 0 ? 1 : -1);
        }
        return result;
    }
}
