package android.binder.aidl;

import android.binder.aidl.IBarcodeCallback;
import android.view.Surface;

interface IBarcodeService {
    void init(int mode, IBarcodeCallback callback);
    void terminate();
    void startDecode();
    void stopDecode();
    void setDecodeTimeout(int timeout);
    void setPreviewSurface(in Surface surface);
    void setParameter(int index, int value);
    int isBarcodeExist();
}
