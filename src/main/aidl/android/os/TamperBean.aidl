package android.os;

parcelable TamperBean;
