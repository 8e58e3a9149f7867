// Stands in for the terminal's barcode service "android.binder.ctbarcode", a device's: its scanner
// reads the barcodes that present() holds in front of it.
package ctbarcode;

import CTOS.CtBarcodeReader;
import android.binder.aidl.IBarcodeCallback;
import android.binder.aidl.IBarcodeService;
import android.os.RemoteException;
import android.util.Pair;
import android.view.Surface;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StandInBarcodeService extends IBarcodeService.Stub {
    private final BlockingQueue<Pair<Integer, String>> mPresented = new LinkedBlockingQueue<>();
    private volatile IBarcodeCallback mCallback = null;
    private volatile int mTimeout = 5000;
    private Thread mDecode = new Thread();
    public final HashMap<Integer, Integer> mParameters = new HashMap<>();
    public Surface mPreviewSurface = null;

    public void present(int symbology, String data) {
        mPresented.add(new Pair<>(symbology, data));
    }

    public void init(int mode, IBarcodeCallback callback) {
        mCallback = callback;
    }

    public void terminate() {
        mCallback = null;
        stopDecode();
    }

    public void startDecode() {
        // A device answers from a binder thread, so the caller never waits for the scan.
        mDecode = new Thread(() -> {
            try {
                Pair<Integer, String> barcode = mPresented.poll(mTimeout, TimeUnit.MILLISECONDS);
                if (barcode != null)
                    report(CtBarcodeReader.DECODE_STATUS_DONE, barcode.first, barcode.second);
                else
                    report(CtBarcodeReader.DECODE_STATUS_TIMEOUT, 0, null);
            } catch (InterruptedException e) {
                report(CtBarcodeReader.DECODE_STATUS_CANCELED, 0, null);
            }
        });
        mDecode.start();
    }

    private void report(int result, int symbology, String data) {
        IBarcodeCallback callback = mCallback;
        try {
            if (callback != null)
                callback.onDecodeComplete(result, symbology, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void stopDecode() {
        mDecode.interrupt();
    }

    public void setDecodeTimeout(int timeout) {
        mTimeout = timeout;
    }

    public void setPreviewSurface(Surface surface) {
        mPreviewSurface = surface;
    }

    public void setParameter(int index, int value) {
        mParameters.put(index, value);
    }

    public int isBarcodeExist() {
        return 1;
    }
}
