/*
 * Gathers shared setting key names and fixed file paths: lock-task keys, a disallowed-keycodes
 * key, and text files under /data/system holding Wi-Fi and Bluetooth allow and block lists, a
 * system-app allow list, and app removal and allow lists.
 */
package android.util;

import java.io.File;

public class SettingProperty {
	public static final String System_LockTaskModePackage = "System-lockTaskPackage";
	public static final String System_LockTaskModeWhitePackages = "System-lockTaskWhitePackages";
	public static final String System_LockTaskRootComponent = "System-lockTaskRootComponent";

	/**
	 * Like the lock-task keys above, this value starts with the "System-" prefix.
	 */
	public static final String System_DisallowedKeycodes = "System-ORBBEC_DISALLOWED_KEYCODES";

	public static final String ORBBEC_CONFIG_DIR = "/data/system";
	/**
	 * Each path joins the directory and file name with File.separator, giving for example
	 * /data/system/wifiwhitelist.txt on Android.
	 */
	public static final String WIFI_WHITELIST_FILE = ORBBEC_CONFIG_DIR+File.separator+"wifiwhitelist.txt";
	public static final String WIFI_BLACKLIST_FILE = ORBBEC_CONFIG_DIR+File.separator+"wifiblacklist.txt";
	public static final String BT_WHITELIST_FILE = ORBBEC_CONFIG_DIR+File.separator+"btwhitelist.txt";
	public static final String BT_BLACKLIST_FILE = ORBBEC_CONFIG_DIR+File.separator+"btblacklist.txt";
        public static final String CUSTOMIZE_WHITELIST_FILE = ORBBEC_CONFIG_DIR+File.separator+"system_app_whitelist.txt";

        public static final String DATA_PACKAGE_REMOVE_FILE = ORBBEC_CONFIG_DIR+File.separator+"app_remove.txt";
        public static final String DATA_PACKAGE_WHITELIST_FILE = ORBBEC_CONFIG_DIR+File.separator+"app_whitelist.txt";
}
