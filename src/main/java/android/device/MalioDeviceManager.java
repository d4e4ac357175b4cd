/*
 * A client-side facade over the binder service registered as "maliodeviceservice": it hands out a
 * process-wide instance, and each public method forwards its arguments to the matching service
 * call. When the call throws RemoteException, the stack trace is printed and the caller gets a
 * neutral fallback: null, false or nothing. The install and uninstall helpers turn the service's
 * int result into a boolean, where only 0 counts as success.
 */
package android.device;

import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.os.IMalioDeviceManagerService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class MalioDeviceManager {


    private static String TAG = MalioDeviceManager.class.getSimpleName();

    /**
     * Declared volatile so that a thread skipping the lock in getInstance sees a fully constructed
     * object, not a partly initialised one.
     */
    private static volatile MalioDeviceManager _instance = null;

    /**
     * Binder proxy that every method below calls; it is set once in the constructor and never
     * reassigned.
     */
    IMalioDeviceManagerService mService = null;

    public MalioDeviceManager()
    {
        // The field initializer has just set mService to null, so this lookup runs on every
        // construction, including direct calls to this public constructor outside getInstance.
        if (mService == null)
        {
            mService = IMalioDeviceManagerService.Stub
                    .asInterface(ServiceManager.getService("maliodeviceservice"));
        }
    }

    /**
     * Uses double-checked locking: the first check avoids taking the lock once the instance
     * exists, and the second stops two threads that both saw null from each building one.
     */
    public static MalioDeviceManager getInstance() {
        if (_instance == null) {
            synchronized (MalioDeviceManager.class) {
                if (_instance == null) {
                    _instance = new MalioDeviceManager();
                }
            }
        }
        return _instance;
    }



    //读取系统设置属性
    public String getSettingProperty(String key) {
        try {
            // On RemoteException the method falls through to null, so callers cannot tell a failed
            // call from a service that returned null.
            return mService.getSettingProperty(key);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    //写入系统设置属性
    public boolean setSettingProperty(String key, String value) {
        try {
            return mService.setSettingProperty(key,value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    //设置状态栏水印
    public void setWaterMarkStatus()
    {
        try {
            mService.setWaterMarkStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //关机
    public void shutdown(boolean confirm) {
        try {
            mService.shutdown(confirm);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //开启关闭状态栏
    public void enableStatusBar(boolean enable) {
        try {
            mService.enableStatusBar(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //锁定控制
    public void setLockTaskMode(String packageName, boolean enable) {
        try {
            mService.setLockTaskMode(packageName,enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the install flags from allowDowngrade, passes the caller's observer through
     * unchanged, and maps the service's int result to a boolean.
     */
    public boolean installApplication(String apkPath
            , boolean allowDowngrade
            , IPackageInstallObserver observer)
    {
        try {
            int flagsInstall =  0;

            // Example: with allowDowngrade true, flagsInstall becomes 0|8 = 8; with false it stays
            // 0.
            if (allowDowngrade)  {
                // install flag understood by the device service
                flagsInstall |= 8;
            }
            int install =   mService.installPackage(apkPath,flagsInstall,observer);

            // Only an exact 0 means success, so a result of -1 or 1 both yield false.
            if (  0 != install )
            {
               return false;
            }
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
    public boolean installApplication(String apkPath) {
        try {

            // Passes no flags and no observer, so any later outcome reported by the service is not
            // seen by this caller.
            int install =   mService.installPackage(apkPath,0,null);

            if (  0 != install )
            {
                return false;
            }
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean uninstallApplication(String packageName
            , boolean allUsers
            , IPackageDeleteObserver observer)
    {
        try {
            int flagsDelete =  0;

            // With allUsers off, no delete flags are passed.
            if (allUsers)  {
                // delete flag understood by the device service
                flagsDelete |= 1;
            }
            // The boolean returned reflects only this immediate int, not whatever the observer
            // later receives.
            int result = mService.deletePackage(packageName, flagsDelete,observer);
            if (  0 != result )
            {
                return false;
            }
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
    public boolean uninstallApplication(String packageName) {
        try {

            // The anonymous observer only logs the returnCode it receives; the result of this
            // method still comes from deletePackage's own int.
            int result = mService.deletePackage(packageName, 0,new IPackageDeleteObserver.Stub() {
                @Override
                public void packageDeleted(String packageName, int returnCode) throws RemoteException {
                    Log.i(TAG,"uninstallApplication packageDeleted:" + returnCode +" " + packageName);
                }
            });

            if (  0 != result )
            {
                return false;
            }
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

}
