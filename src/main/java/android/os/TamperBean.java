/*
 * Carries one tamper reading across Binder as two ints. writeToParcel writes status then reason,
 * and CREATOR passes in.readInt() twice as constructor arguments. Java evaluates those arguments
 * left to right, so the first int read becomes status; both methods must keep the same order.
 */
package android.os;

/**
 * Tamper state read from the secure element: the status (MalioSeManager.TAMPER_NORMAL or
 * TAMPER_WARN) and the reason, a bitmask of MalioSeManager.TAMPER_CONTACT1..4.
 */
public class TamperBean implements Parcelable {

    private final int status;
    private final int reason;

    public TamperBean(int status, int reason) {
        this.status = status;
        this.reason = reason;
    }

    public int getStatus() {
        return status;
    }

    public int getReason() {
        return reason;
    }

    @Override
    public int describeContents() {
        // Zero because only ints are written, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeInt(reason);
    }

    public static final Creator<TamperBean> CREATOR = new Creator<TamperBean>() {
        @Override
        public TamperBean createFromParcel(Parcel in) {
            return new TamperBean(in.readInt(), in.readInt());
        }

        @Override
        public TamperBean[] newArray(int size) {
            return new TamperBean[size];
        }
    };
}
