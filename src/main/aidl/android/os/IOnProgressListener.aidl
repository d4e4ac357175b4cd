package android.os;

/** Told by the secure element service how far a firmware upgrade has come. */
interface IOnProgressListener {
    void onProgress(int progress);
}
