import CTOS.CtBarcodeReader;
import android.binder.aidl.IBarcodeService;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import ctbarcode.StandInBarcodeService;

@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    private static final String[] RESULTS = {"MULTI_DEC_COUNT", "ERROR", "CANCELED", "TIMEOUT", "DONE"};
    /**
     * Starts with no permits, so each tryAcquire blocks until one more callback has arrived.
     */
    private final Semaphore mResults = new Semaphore(0);

    @Test
    public void scan() throws Exception {
        // The device's part: its barcode service.
        StandInBarcodeService service = new StandInBarcodeService();
        ShadowServiceManager.addBinderService("android.binder.ctbarcode", IBarcodeService.class, service);

        CtBarcodeReader reader = new CtBarcodeReader();
        reader.setDecodeCallback((result, symbology, data) -> {
            // The offset of 3 maps result codes onto the table: a decoded barcode (1) prints DONE,
            // a timeout (0) TIMEOUT and a cancel (-1) CANCELED.
            System.out.println(RESULTS[result + 3] + " symbology " + symbology + " data " + data);
            mResults.release();
        });
        reader.initialize(RuntimeEnvironment.getApplication());
        System.out.println("isBarcodeExist " + reader.isBarcodeExist());
        reader.setParameter(1, 1);
        reader.setPreviewSurface(new Surface(new SurfaceTexture(0)));
        reader.setDecodeTimeout(1000);

        service.present(1, "4006381333931");
        service.present(2, "HELLO-QR");
        for (int scan = 0; scan < 4; scan++) {
            reader.startDecode();
            // The fourth scan is stopped; the third finds nothing presented.
            if (scan == 3)
                reader.stopDecode();
            // The result of tryAcquire is not checked, so a missing callback only delays the loop
            // by 10 seconds.
            mResults.tryAcquire(10, TimeUnit.SECONDS);
        }
        reader.terminate();
    }
}
