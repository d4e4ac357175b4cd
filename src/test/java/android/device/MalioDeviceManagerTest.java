/*
 * Checks MalioDeviceManager against a MalioDeviceManagerService that keeps settings and installed
 * package names in memory and logs each call. Every test gets a new service and manager. Results
 * are checked in two ways: values are read back through the manager, or ShadowLog is searched for
 * the exact message the service logs. Changing a service log message therefore breaks these tests.
 */
package android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.os.IMalioDeviceManagerService;
import android.os.MalioDeviceManagerService;
import android.util.SettingProperty;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class MalioDeviceManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MalioDeviceManager manager;
    private String heard;

    /**
     * Runs before each test; a new service object means settings and the package set start empty,
     * so one test's installs cannot make another test's uninstalls succeed.
     */
    @Before
    public void registerService() {
        ShadowServiceManager.addBinderService("maliodeviceservice",
                IMalioDeviceManagerService.class, new MalioDeviceManagerService());
        manager = new MalioDeviceManager();
    }

    /**
     * Static and package-visible so MalioSeManagerTest can import it; it matches the whole message
     * exactly, ignores the tag, and also counts a message logged by any earlier call in the same
     * test.
     */
    static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
    }

    private String apk(String packageName) throws Exception {
        return folder.newFile(packageName + ".apk").getPath();
    }

    /**
     * Records the callback as "package:code"; the service passes the file name without ".apk" and
     * code 1 on success.
     */
    private final IPackageInstallObserver installObserver = new IPackageInstallObserver.Stub() {
        @Override
        public void packageInstalled(String packageName, int returnCode) {
            heard = packageName + ":" + returnCode;
        }
    };

    @Test
    public void settingsAreWrittenAndReadBack() {
        assertTrue(manager.setSettingProperty(SettingProperty.System_DisallowedKeycodes, "3,4"));
        assertTrue(manager.setSettingProperty(SettingProperty.System_LockTaskRootComponent, "a/.Main"));
        assertEquals("3,4", manager.getSettingProperty(SettingProperty.System_DisallowedKeycodes));
        assertEquals("a/.Main", manager.getSettingProperty(SettingProperty.System_LockTaskRootComponent));
        // Never set in this test, so the service's map has no entry and null comes back.
        assertNull(manager.getSettingProperty(SettingProperty.System_LockTaskModeWhitePackages));
    }

    @Test
    public void statusBarAndWaterMarkReachTheService() {
        manager.enableStatusBar(false);
        manager.setWaterMarkStatus();
        assertTrue(logged("enableStatusBar false"));
        // The service sets the flag before logging it, so the message always reads true.
        assertTrue(logged("setWaterMarkStatus shown=true"));
    }

    @Test
    public void shutdownPassesConfirm() {
        manager.shutdown(true);
        assertTrue(logged("shutdown confirm=true shutDown=true"));
    }

    @Test
    public void lockTaskModeSetsAndClearsThePackage() {
        manager.setLockTaskMode("com.example.kiosk", true);
        assertEquals("com.example.kiosk",
                manager.getSettingProperty(SettingProperty.System_LockTaskModePackage));
        manager.setLockTaskMode("com.example.kiosk", false);
        // Disabling removes the key instead of storing an empty value, hence null.
        assertNull(manager.getSettingProperty(SettingProperty.System_LockTaskModePackage));
    }

    @Test
    public void installSucceedsOnlyForAnExistingApk() throws Exception {
        String path = apk("com.example.pay");
        assertTrue(manager.installApplication(path));
        assertTrue(manager.installApplication(path, true, installObserver));
        assertEquals("com.example.pay:1", heard);
        // logged searches all messages, so this passes if either of the two installs above reached
        // the service with flags 8.
        assertTrue(logged("installPackage " + path + " flags=8"));
        // The service refuses a path that is not an existing file and returns -1, which the
        // manager reports as false.
        assertFalse(manager.installApplication(new File(folder.getRoot(), "missing.apk").getPath()));
    }

    @Test
    public void uninstallSucceedsOnlyForAnInstalledPackage() throws Exception {
        manager.installApplication(apk("com.example.pay"));
        assertTrue(manager.uninstallApplication("com.example.pay"));
        // The first uninstall removed the name from the service's set, so the second gets -1 and
        // false.
        assertFalse(manager.uninstallApplication("com.example.pay"));

        manager.installApplication(apk("com.example.face"));
        assertTrue(manager.uninstallApplication("com.example.face", true,
                new IPackageDeleteObserver.Stub() {
                    @Override
                    public void packageDeleted(String packageName, int returnCode) {
                        heard = packageName + ":" + returnCode;
                    }
                }));
        assertEquals("com.example.face:1", heard);
        assertTrue(logged("deletePackage com.example.face flags=1"));
    }
}
