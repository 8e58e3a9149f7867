package CTOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.binder.aidl.IBarcodeService;
import android.graphics.SurfaceTexture;
import android.os.RemoteException;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import ctbarcode.StandInBarcodeService;

@RunWith(RobolectricTestRunner.class)
public class CtBarcodeReaderTest {
    private static final String SERVICE_NAME = "android.binder.ctbarcode";
    private final BlockingQueue<String> mResults = new LinkedBlockingQueue<>();
    private final StandInBarcodeService mService = new StandInBarcodeService();

    /**
     * Registers the service and marks it available before initialize, so the reader can reach it
     * there.
     */
    private CtBarcodeReader connect(IBarcodeService service) {
        ShadowServiceManager.addBinderService(SERVICE_NAME, IBarcodeService.class, service);
        ShadowServiceManager.setServiceAvailability(SERVICE_NAME, true);
        CtBarcodeReader reader = new CtBarcodeReader();
        reader.setDecodeCallback((result, symbology, data) -> mResults.add(result + " " + symbology + " " + data));
        reader.initialize(RuntimeEnvironment.getApplication());
        return reader;
    }

    @Test
    public void withoutServiceCallsOnlyLog() {
        // Asserts nothing: the test passes as long as none of the three calls throws when no
        // service is available and initialize is never called.
        ShadowServiceManager.setServiceAvailability(SERVICE_NAME, false);
        CtBarcodeReader reader = new CtBarcodeReader();
        reader.startDecode();
        reader.stopDecode();
        reader.terminate();
    }

    @Test
    public void scanReturnsPresentedBarcodesInOrder() throws Exception {
        CtBarcodeReader reader = connect(mService);
        mService.present(1, "4006381333931");
        mService.present(2, "HELLO-QR");
        reader.startDecode();
        assertEquals("1 1 4006381333931", mResults.poll(5, SECONDS));
        reader.startDecode();
        assertEquals("1 2 HELLO-QR", mResults.poll(5, SECONDS));
    }

    @Test
    public void scanWithNothingPresentedTimesOut() throws Exception {
        CtBarcodeReader reader = connect(mService);
        reader.setDecodeTimeout(100);
        reader.startDecode();
        assertEquals("0 0 null", mResults.poll(5, SECONDS));
    }

    @Test
    public void stopDecodeCancelsScan() throws Exception {
        CtBarcodeReader reader = connect(mService);
        reader.startDecode();
        reader.stopDecode();
        assertEquals("-1 0 null", mResults.poll(2, SECONDS));
    }

    @Test
    public void parameterAndPreviewSurfaceReachService() {
        CtBarcodeReader reader = connect(mService);
        Surface surface = new Surface(new SurfaceTexture(0));
        reader.setParameter(7, 3);
        reader.setPreviewSurface(surface);
        // Integer.valueOf makes both arguments objects, matching the Integer returned by the map.
        assertEquals(Integer.valueOf(3), mService.mParameters.get(7));
        assertEquals(surface, mService.mPreviewSurface);
    }

    @Test
    public void isBarcodeExistAsksService() {
        assertEquals(1, connect(mService).isBarcodeExist());
    }

    @Test
    public void terminateEndsReporting() throws Exception {
        CtBarcodeReader reader = connect(mService);
        reader.setDecodeTimeout(500);
        reader.startDecode();
        reader.terminate();
        assertNull(mResults.poll(1, SECONDS));
    }

    @Test
    public void isBarcodeExistAsksAgainWhileServiceAnswersMinusOneAndMapsFailureToError() {
        AtomicInteger asked = new AtomicInteger();
        CtBarcodeReader reader = connect(new IBarcodeService.Default() {
            @Override
            public int isBarcodeExist() throws RemoteException {
                if (asked.incrementAndGet() > 4)
                    throw new RemoteException("gone");
                // Calls 1 and 2 answer -1, calls 3 and 4 answer 1, and from call 5 on the service
                // throws.
                return asked.get() < 3 ? -1 : 1;
            }
        });
        assertEquals(1, reader.isBarcodeExist());
        // Four calls in total have reached the service by the time the first answer of 1 comes
        // back.
        assertEquals(4, asked.get());
        // The next call hits the RemoteException, which the reader returns as its error status.
        assertEquals(CtBarcodeReader.DECODE_STATUS_ERROR, reader.isBarcodeExist());
    }
}
