package android.content.pm;

/** Told by the device service when an install has finished. */
oneway interface IPackageInstallObserver {
    void packageInstalled(String packageName, int returnCode);
}
