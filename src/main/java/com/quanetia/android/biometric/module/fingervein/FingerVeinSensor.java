/*
 * Drives a USB fingerprint-and-vein sensor through a transport device and a native ZKFVCap handle.
 * open readies the transport, opens the handle, reads image dimensions and the serial, registers
 * sensor-check callbacks and initialises FingerVeinService; on failure it closes what it opened.
 * Listeners are stored per index, and startCapture and stopCapture run or cancel pool threads that
 * call capture repeatedly with buffers sized from this object's dimensions. deviceLock serialises
 * open, close, startCapture and destroy, while captureLock keeps close from releasing the handle
 * during a capture.
 */
package com.quanetia.android.biometric.module.fingervein;

import android.content.Context;

import com.quanetia.android.biometric.ZKFVCap;
import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.id3xx.util.LogHelper;
import com.quanetia.android.biometric.module.fingervein.exception.FingerVeinException;
import com.quanetia.biometric.ZKBioFV;
import com.quanetia.zkfinger.FingerprintServiceCrypto;

import java.util.HashMap;
import java.util.Map;

public class FingerVeinSensor extends BiometricDevice implements FingerVeinInterface {

    /**
     * In this mode, capture throws if the device returned no fingerprint bytes.
     */
    public final static int CAPTURE_MODE_VEIN_AND_IMAGE = 0;

    /**
     * In this mode, a capture with vein data only counts as success.
     */
    public final static int CAPTURE_MODE_VEIN_OR_IMAGE = 1;

    /**
     * Index 0 gives the key "key.working.listener.0". The capture thread builds the same key to
     * find its listener.
     */
    public static final String KEY_CAPTURE_LISTENER_PREFIX = "key.working.listener.";
    // sensor version
    static final String fvSensorVersion = "2.1.20" + "\t" + "20171016";
    /**
     * A store of listeners, which are put with the following key-value
     * (KEY_CAPTURE_LISTENER_PREFIX + index - FingerVeinCaptureListener instance) pair.
     */
    private Map<String, FingerVeinCaptureListener> fingerVeinCaptureListenerList = new HashMap<String, FingerVeinCaptureListener>();
    /**
     * stopCapture and capture do not take this lock.
     */
    protected Object deviceLock = new Object(); // thread lock
    /**
     * Held by capture and by close's release of the handle, so the handle is not closed while a
     * capture runs on it.
     */
    private final Object captureLock = new Object();
    /**
     * The four dimensions stay 0 until open reads them, so buffers built from them before open are
     * empty.
     */
    private int fpImgWidth = 0; // Image Width
    private int fpImgHeight = 0; // Image Height
    private int veinImgWidth = 0; // Image Width
    private int veinImgHeight = 0; // Image Height
    /**
     * Sizes from the last capture, reset to 0 when each capture starts, so a failed capture leaves
     * both at 0.
     */
    private int mVeinSize = 0;
    private int mFPSize = 0;
    /**
     * 0 means no open native device; capture refuses to run on it.
     */
    private long mHandle = 0;
    /**
     * Cleared by open and filled from the device after a failed captureEx.
     */
    private int mExceptStatus = 0;
    private int mCaptureMode = 0; // 0: get vein image and fp image;1:get vein or fp image
    private ZKUSBHOSTAPIService mZKUSBHostAPIService = null;
    /**
     * Stays empty unless the serial query in open succeeds.
     */
    private String mStrDevSn = "";

    /**
     * Instantiates a new finger vein sensor.
     *
     * @param context       the context
     * @param transportType the transport type
     * @param args          the parameters
     */
    public FingerVeinSensor(Context context, TransportType transportType, Map<String, Object> args) {
        super(context, transportType, args);
    }

    /**
     * to get FingerVeinCaptureListener List
     *
     * @return Map<String, FingerVeinCaptureListener>
     */
    public Map<String, FingerVeinCaptureListener> getFingerprintCaptureListenerList() {

        return this.fingerVeinCaptureListenerList;
    }

    /**
     * Get fp size
     */
    public int getFPSize() {
        return mFPSize;
    }

    /**
     * Get vein size
     */
    public int getVeinSize() {
        return mVeinSize;
    }

    /**
     * Set capture mode
     *
     * @param nMode 0: get vein image and fp image; 1: just get fp image or vein image
     */
    public void setCaptureMode(int nMode) {
        // Values other than 0 and 1 leave the mode unchanged.
        if (0 == nMode) {
            mCaptureMode = 0;
        } else if (1 == nMode) {
            mCaptureMode = 1;
        }
    }

    /* (non-Javadoc)
     * @see com.quanetia.android.biometric.core.device.BiometricDevice#open(int)
     */
    @Override
    public void open(int index) throws FingerVeinException {

        synchronized (this.deviceLock) {

            try {
                mExceptStatus = 0;
                // The transport must be initialised and opened before it can hand out the
                // connection service that openDevice takes.
                this.transportDevice.init();
                this.transportDevice.open(index);
                // get connecttion service
                mZKUSBHostAPIService = (ZKUSBHOSTAPIService) this.transportDevice.getConnectionService();
                // open fvsensor
                mHandle = ZKFVCap.openDevice(mZKUSBHostAPIService);
                // The transport is closed before throwing, so a failed open does not leave it
                // open.
                if (0 == mHandle) {
                    this.transportDevice.close(index);
                    throw FingerVeinException.openFingerVeinSensorFailed(0);
                }

                // Each 4-byte answer holds two little-endian 16-bit values, fingerprint then vein.
                // For example, {0x00,0x01,0x40,0x01} gives 256 and 320. Masking after the shift
                // drops Java's sign extension: 0x81 << 8 becomes 0x8100, not 0xFFFF8100.
                byte[] byValue = new byte[4];
                int[] nSize = new int[1];
                nSize[0] = 4;
                // get image widthheight from fvsensor
                int nResult = ZKFVCap.getParameter(mHandle, 0x0001, byValue, nSize);
                this.fpImgWidth = byValue[0] & 0xff;
                this.fpImgWidth += ((byValue[1] << 8) & 0xFF00);
                this.veinImgWidth = byValue[2] & 0xff;
                this.veinImgWidth += ((byValue[3] << 8) & 0xFF00);

                nSize[0] = 4;
                nResult = ZKFVCap.getParameter(mHandle, 0x0002, byValue, nSize);
                this.fpImgHeight = byValue[0] & 0xff;
                this.fpImgHeight += ((byValue[1] << 8) & 0xFF00);
                this.veinImgHeight = byValue[2] & 0xff;
                this.veinImgHeight += ((byValue[3] << 8) & 0xFF00);

                // nSize goes in as the buffer length and comes back as the serial's length. The
                // String uses the platform default charset.
                byValue = new byte[64];
                nSize[0] = 64;
                nResult = ZKFVCap.getParameter(mHandle, 0x44F, byValue, nSize);
                if (nResult == 0) {
                    this.mStrDevSn = new String(byValue, 0, nSize[0]);
                }

                System.out.println("fingerprint width=" + fpImgWidth + ",height=" + fpImgHeight +
                        "\r\nvein width=" + veinImgWidth + ",height=" + veinImgHeight);

                // These are the same callback instances that destroy resets.
                ZKBioFV.SetCallBack(zkfvCallBack);
                FingerprintServiceCrypto.SetCallBack(zkfpCallBack);
                int result = FingerVeinService.init(this);
                // If service init fails, the native handle is closed and zeroed and the transport
                // closed before throwing.
                if (result != 0) {

                    ZKFVCap.closeDevice(mHandle);

                    mHandle = 0;
                    this.transportDevice.close(index);

                    throw FingerVeinException.initFvServiceFailed(result);
                }

            } catch (BiometricTransportException e) {

                LogHelper.e("Open fingerprint sensor " + index +
                        " failed!" + "Reason: " + e.getMessage() +
                        "Internal error code: " + e.getErrorCode());
                throw FingerVeinException.openFingerVeinSensorFailed(e.getInternalErrorCode());
            }
        }
    }

    /* (non-Javadoc)
     * @see com.quanetia.android.biometric.core.device.BiometricDevice#close(int)
     */
    @Override
    public void close(int index) throws FingerVeinException {

        synchronized (this.deviceLock) {

            try {
                // Taken inside deviceLock. capture takes only captureLock, so no other path takes
                // the two in reverse order; this waits for a running capture to end before closing
                // the handle.
                synchronized (this.captureLock) {
                    if (0 != mHandle) {
                        ZKFVCap.closeDevice(mHandle);
                        mHandle = 0;
                    }
                }

                // The transport is closed and freed even when the handle was already 0.
                this.transportDevice.close(index);
                this.transportDevice.free(index);
            } catch (BiometricTransportException e) {

                LogHelper.e("Close fingerprint sensor " + index +
                        " failed!" + "Reason: " + e.getMessage() +
                        "Internal error code: " + e.getErrorCode());
                throw FingerVeinException.closeFingerVeinSensorFailed(e.getInternalErrorCode());
            }

        }
    }

    @Override
    public void setFingerVeinCaptureListener(int index, final FingerVeinCaptureListener listener) {

        // A second call for the same index replaces the earlier listener.
        this.fingerVeinCaptureListenerList.put(KEY_CAPTURE_LISTENER_PREFIX + index, listener);
    }

    @Override
    public void startCapture(int index) throws FingerVeinException {

        synchronized (this.deviceLock) {

            // The check uses only the map's size. With listeners at 0 and 1, indices 0 and 1 pass
            // and 2 throws. A lone listener at index 3 makes 0 pass and 3 fail.
            if (index >= 0 && this.fingerVeinCaptureListenerList.size() > 0 &&
                    index < this.fingerVeinCaptureListenerList.size()) {

                // start THREAD to do capture.
                FingerVeinCaptureThreadPool.start(this, index);
                LogHelper.d("Start fingerprint capture thread " + index + " OK");
            } else {
                LogHelper.e("Start fingerprint capture thread failed!");
                throw FingerVeinException.startCaptureThreadFailed();
            }

        }
    }

    @Override
    public void destroy() {

        synchronized (this.deviceLock) {

            // Callbacks are reset and the capture pool destroyed before the transport.
            ZKBioFV.ResetCallBack(zkfvCallBack);
            FingerprintServiceCrypto.ResetCallBack(zkfpCallBack);
            FingerVeinCaptureThreadPool.destroy();
            this.transportDevice.destroy();
        }
    }

    @Override
    public void stopCapture(int index) throws FingerVeinException {

        // Same index rule as startCapture, checked without deviceLock.
        if (index >= 0 && this.fingerVeinCaptureListenerList.size() > 0 &&
                index < this.fingerVeinCaptureListenerList.size()) {

            FingerVeinCaptureThreadPool.cancel(this, index);
            LogHelper.d("Stop fingerprint capture thread " + index + " OK");
        } else {
            LogHelper.e("Stop fingerprint capture thread failed!");
            throw FingerVeinException.stopCaptureThreadFailed();
        }
    }

    public int getExceptStatus() {
        return mExceptStatus;
    }

    /**
     * Get image from fvsensor
     *
     * @param fpImg Storing fp image Stream
     * @param veinImg Stroing vein image stream
     */
    public void capture(int index, byte[] fpImg, byte[] veinImg)
            throws FingerVeinException {
        // Holding captureLock keeps close from releasing mHandle mid-call.
        synchronized (this.captureLock) {
            if (0 == mHandle) {
                throw FingerVeinException.openFingerVeinSensorFailed(0);
            }

            // Sizes are cleared first, so every exit but success leaves them at 0.
            this.mFPSize = 0;
            this.mVeinSize = 0;
            int[] fpSize = new int[1];
            int[] fvSize = new int[1];
            // These arrays pass the buffer lengths in and return the captured byte counts.
            fpSize[0] = fpImg.length;
            fvSize[0] = veinImg.length;
            int ret = ZKFVCap.captureEx(mHandle, fpImg, fpSize, veinImg, fvSize);
            if (ret < 0) {
                System.out.println("captureEx failed, ret=" + ret);
                byte[] byValue = new byte[4];
                int[] nSize = new int[1];
                nSize[0] = 4;
                // After a failure, a 4-byte little-endian status is read; for example,
                // {0x01,0x02,0x00,0x00} gives 513. It is kept only if the read succeeds.
                int nResult = ZKFVCap.getParameter(mHandle, 99999, byValue, nSize);
                if (nResult == 0) {

                    mExceptStatus = byValue[0] & 0xff;
                    mExceptStatus += ((byValue[1] << 8) & 0xFF00);
                    mExceptStatus += ((byValue[2] << 16) & 0xFF0000);
                    mExceptStatus += ((byValue[3] << 24) & 0xFF000000);
                }

                throw FingerVeinException.CaptureFail(ret);
            } else {

                this.mFPSize = fpSize[0];
                this.mVeinSize = fvSize[0];
                System.out.println("captureEx succ, fpSize=" + this.mFPSize + ",veinSize=" + this.mVeinSize);

                // The vein bytes are already in veinImg, but mode 0 still treats a capture without
                // fingerprint bytes as failed.
                if ((this.mCaptureMode == CAPTURE_MODE_VEIN_AND_IMAGE) && (this.mFPSize <= 0)) {

                    throw FingerVeinException.CaptureFail(0);
                }
            }
        }
    }

    /**
     * Returns -1 for every input. Both callback classes forward here with sensor index 0.
     */
    protected int ZKFPI_CheckSensor(int nIndex, int nCheckCode) {

        return -1;
    }

    /**
     * to get FpImgWidth
     *
     * @return int
     */
    public int getFpImgWidth() {

        return this.fpImgWidth;
    }

    /**
     * to get FpImgHeight
     *
     * @return int
     */
    public int getFpImgHeight() {

        return this.fpImgHeight;
    }

    /**
     * to get VeinImgWidth
     *
     * @return int
     */
    public int getVeinImgWidth() {

        return this.veinImgWidth;
    }

    /**
     * to get VeinImgHeight
     *
     * @return int
     */
    public int getVeinImgHeight() {

        return this.veinImgHeight;
    }

    public String getDeviceSn() {
        return this.mStrDevSn;
    }

    /**
     * to get fv sensor SDK version
     *
     * @return java.lang.String
     */
    public static String version() {

        return fvSensorVersion;
    }

    /*manage callback*/
    private ZKFVCallBack zkfvCallBack = new ZKFVCallBack(this);
    /**
     * Field initialisers pass this sensor to both callbacks, and open and destroy use these same
     * instances.
     */
    private ZKFPCallBack zkfpCallBack = new ZKFPCallBack(this);

    /**
     * Device internal class
     *
     * @see ZKBioFV.CBInterface
     */
    class ZKFVCallBack implements ZKBioFV.CBInterface {

        FingerVeinSensor fingerVeinSensor = null;

        ZKFVCallBack(FingerVeinSensor fingerVeinSensor) {

            this.fingerVeinSensor = fingerVeinSensor;
        }

        @Override
        public int CheckSensor(int flag) {

            // Forwards the check to the sensor at index 0.
            return this.fingerVeinSensor.ZKFPI_CheckSensor(0, flag);
        }
    }

    /**
     * This class implemented for FingerprintServiceCrypto got CheckSensor Callback.
     *
     */
    class ZKFPCallBack implements FingerprintServiceCrypto.CBInterface {

        ZKFPCallBack(FingerVeinSensor fingerVeinSensor) {

            this.fingerVeinSensor = fingerVeinSensor;
        }

        FingerVeinSensor fingerVeinSensor = null;

        /* (non-Javadoc)
         * @see com.quanetia.zkfinger.FingerprintServiceCrypto.CBInterface#CheckSensor(int)
         */
        @Override
        public int CheckSensor(int nCheckCode) {
            // Logs the code before forwarding it to the sensor at index 0.
            LogHelper.d("ZKFPCallBack checksensor, code=" + nCheckCode);

            return this.fingerVeinSensor.ZKFPI_CheckSensor(0, nCheckCode);
        }
    }
}
