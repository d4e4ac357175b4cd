package android.os;

import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;

/** The "maliodeviceservice" system service, as MalioDeviceManager calls it. */
interface IMalioDeviceManagerService {
    String getSettingProperty(String key);
    boolean setSettingProperty(String key, String value);
    void setWaterMarkStatus();
    void shutdown(boolean confirm);
    void enableStatusBar(boolean enable);
    void setLockTaskMode(String packageName, boolean enable);
    int installPackage(String apkPath, int flags, IPackageInstallObserver observer);
    int deletePackage(String packageName, int flags, IPackageDeleteObserver observer);
}
