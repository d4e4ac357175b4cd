/*
 * Registers, under both service names, a proxy whose every method throws RemoteException, then
 * checks what each manager call returns. Each manager must catch the exception and return a fixed
 * fallback. shutdown returns nothing, so its call only checks that no exception escapes.
 */
package android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.IMalioDeviceManagerService;
import android.os.IMalioSeService;
import android.os.RemoteException;

import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

/** Every call to a failing service turns into the manager's fallback value. */
@RunWith(RobolectricTestRunner.class)
public class ServiceFailureTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a java.lang.reflect.Proxy for the interface whose handler throws RemoteException for
     * every method, asBinder included.
     */
    private static <T> T failing(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    throw new RemoteException("service died");
                }));
    }

    @Test
    public void failedCallsGiveTheFallbacks() throws Exception {
        ShadowServiceManager.addBinderService("maliodeviceservice",
                IMalioDeviceManagerService.class, failing(IMalioDeviceManagerService.class));
        ShadowServiceManager.addBinderService("malioservice",
                IMalioSeService.class, failing(IMalioSeService.class));
        MalioDeviceManager device = new MalioDeviceManager();
        MalioSeManager se = new MalioSeManager();

        assertNull(device.getSettingProperty(android.util.SettingProperty.System_LockTaskModePackage));
        assertFalse(device.setSettingProperty("key", "value"));
        // The APK exists, so false here comes from the service failure and not from a missing
        // file; the same holds for the firmware file below.
        assertFalse(device.installApplication(folder.newFile("a.apk").getPath()));
        assertFalse(device.uninstallApplication("a"));
        device.shutdown(false);

        // A failed read counts as tampered: true, not false.
        assertTrue(se.getTamperStatus());
        assertEquals(MalioSeManager.TIME_OUT_REQUEST, se.getTamperStatusInt());
        assertEquals(MalioSeManager.TAMPER_ERROR_COMMUNICATION, se.clearTamperStatus());
        assertNull(se.getRandom(MalioSeManager.SIZE_8_RANDOM));
        assertFalse(se.open());
        assertFalse(se.upgradeFirmware(folder.newFile("se.bin").getPath(), null));
    }
}
