/*
 * Wraps a barcode system service reached over Android binder behind a plain Java API. The
 * constructor looks the service up by name through reflection on ServiceManager, retrying, and
 * keeps the resulting proxy in mService. Each public method then forwards to that proxy and logs
 * RemoteException instead of rethrowing it. Decode results reach the caller only after
 * initialize(Context) registers the inner IBarcodeCallback stub with the service; that stub hands
 * each result on to the DecodeCallback given to setDecodeCallback. If lookup fails, mService stays
 * null, and most forwarding methods also catch the NullPointerException this causes.
 */
package CTOS;

import android.binder.aidl.IBarcodeCallback;
import android.binder.aidl.IBarcodeService;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Method;

public class CtBarcodeReader {
    private final String TAG = "CtBarcodeReader";
    private static final String _VERSION = "0.0.5";
    private IBarcodeService mService = null;
    private Context  mContext = null;
    private DecodeCallback mDecodeCallback = null;
    private IBinder binder = null;
    private static final String SERVICE_NAME = "android.binder.ctbarcode";

    public static final int DECODE_STATUS_DONE = 1;        /**< Barcode data ready */
    public static final int DECODE_STATUS_TIMEOUT = 0;  /**< Decode timeout */
    public static final int DECODE_STATUS_CANCELED = -1; /**< Operation canceled */
    public static final int DECODE_STATUS_ERROR = -2;       /**< General error */
    public static final int DECODE_STATUS_MULTI_DEC_COUNT = -3; /**< multi-decode count reached */

    /**
     * Called from the binder callback stub, so it runs on whatever thread binder delivers the call
     * on, not necessarily the main thread.
     */
    public interface DecodeCallback{
        public abstract void onDecodeComplete(int result, int symbology, String data);
    }

    /**
     * May be set before or after initialize(Context), because the stub reads mDecodeCallback on
     * each delivery; passing null stops results from being passed on.
     */
    public final void setDecodeCallback(DecodeCallback cp){
        mDecodeCallback = cp;
    }

    public CtBarcodeReader(){
        Log.d(TAG,"version : " + _VERSION);
        initialize();
    }

    // Looks up the barcode binder service, retrying every 500 ms up to 10 times
    private void initialize(){
        int status;
        int retry = 0;
        int retryCnt = 10;
        // The post-increment test allows 10 lookups, with retry 0 through 9. A sleep follows every
        // failure, the tenth included, so a service that never appears costs about 5 s. The
        // constructor still returns normally, leaving mService null.
        while(retry++ < retryCnt){
            status = getAPIService(SERVICE_NAME);
            if(status == 0){
                // binder was filled in by getAPIService as a side effect; asInterface turns it
                // into the typed proxy.
                mService = IBarcodeService.Stub.asInterface(binder);
                return;
            }
            try{
                Thread.sleep(500);
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 and leaves the service in the binder field when found, otherwise -1; reflection
     * failures are only logged and count as not found.
     */
    private int getAPIService(String serviceName) {
        try {
            // ServiceManager is hidden from the public SDK, so it is reached by reflection.
            Class<?> clazz = Class.forName("android.os.ServiceManager");
            Method method = clazz.getMethod("getService", String.class);
            // getService is static, so invoke takes a null receiver.
            binder = (IBinder) method.invoke(null, serviceName);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        if (binder != null) {
            Log.d(TAG, "Find CtBarcode Binder " + serviceName);
            return 0;
        }
        Log.d(TAG, "CtBarcode Service is null " + serviceName);
        return -1;
    }

    /**
     * Kept as a field so the same stub instance is handed to the service in initialize(Context).
     */
    private IBarcodeCallback callback = new IBarcodeCallback.Stub(){
        public void onDecodeComplete(int result, int symbology, String data) throws RemoteException{
            Log.d(TAG, "Result:" + result + " symbology:" + symbology + " data:" + data);
            if (mDecodeCallback != null)
                mDecodeCallback.onDecodeComplete(result,symbology,data);
        }
    };
    
    public void initialize(Context context) {
        Log.d(TAG, "init");
        try {
            mService.init(1, callback);
            // mContext is stored only when init returns without a RemoteException.
            this.mContext = context;
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void terminate() {
        Log.d(TAG, "terminate");
        try {
            mService.terminate();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
        // Cleared even when the remote terminate call fails.
        mContext = null;
    }

    public void startDecode() {
        try {
            mService.startDecode();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void stopDecode() {
        try {
            mService.stopDecode();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void setDecodeTimeout(int timeout) {
        try {
            mService.setDecodeTimeout(timeout);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void setPreviewSurface(Surface sur) {
        try {
            mService.setPreviewSurface(sur);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }
	
    public void setParameter(int index, int value){
        try {
            mService.setParameter(index, value);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    public int isBarcodeExist(){
        try {
           int retry = 0 ;
           int retryCnt = 5 ;
           // Polls while the service reports -1, sleeping at most 6 times for 500 ms each (retry
           // 0 through 5), about 3 s in all.
           while ((mService.isBarcodeExist() == -1)&&(retry <= retryCnt)){
               try{
                   Thread.sleep(500);
               }catch (InterruptedException e){
                   e.printStackTrace();
               }
               retry++;
           }         
            // Asks the service again instead of reusing the last polled value. The result can
            // therefore still be -1 once the polls run out; only a RemoteException maps to
            // DECODE_STATUS_ERROR.
            return mService.isBarcodeExist();
            } catch (RemoteException e){
            Log.e(TAG, e.toString());
            return DECODE_STATUS_ERROR;
          }  
    }

}
