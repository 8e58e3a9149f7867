package android.binder.aidl;

interface IBarcodeCallback {
    void onDecodeComplete(int result, int symbology, String data);
}
