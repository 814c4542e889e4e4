/*
 * Runs a bound Android service that drives a palm-vein USB camera through a USBMonitor and
 * UVCCamera, and loads stored palm templates into a ZKBioPalmVein engine. onCreate registers the
 * USB monitor and initialises the engine. When the monitor reports a connection, the listener
 * opens the camera on a pool thread, starts capture and initialises infrared, and every frame goes
 * to the registered PalmCallback. A reconnect cycle posted through the handler closes and reopens
 * the connection, checks a shared flag on Timer threads, and moves from soft resets to hard resets
 * to rebootTablet after repeated failures. mSync guards the camera and monitor fields, and engine
 * calls lock on the engine object.
 */
package com.quanetia.palm.lib.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.USBMonitor.OnDeviceConnectListener;
import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.serenegiant.usb.UVCCamera;
import com.quanetia.biometric.ZKBioPalmVein;
import com.quanetia.biometric.ZKBioPalmVeinDistort;
import com.quanetia.palm.lib.R;
import com.quanetia.palm.lib.callback.PalmCallback;
import com.quanetia.palm.lib.dao.TemplatesDao;
import com.quanetia.palm.lib.utils.CollectionsUtils;
import com.quanetia.palm.lib.utils.ShellUtils;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UsbCameraService extends Service {
    private static final String TAG = "UsbCameraService";
    private static final String WATCHDOG_TAG = "zkwatchdog";
    private static final String ADC_TAG = "distance";
    private static final String KEY_TAG = "keyboard";
    /**
     * Written and read only through the synchronized accessors at the end of the class.
     */
    private boolean mSavePalmGrayscale = false;
    private static final boolean DEBUG = true;
    private IServiceBinder binder = new IServiceBinder();
    /**
     * Holds the value returned by init; 0 means the engine failed to start, and getPalmEngine then
     * hands out null.
     */
    private long mPalmEngineHandle = 0;
    private ZKBioPalmVein mPalmEngine;
    private ZKBioPalmVeinDistort mPalmVeinDistort;
    private static final int CORE_POOL_SIZE = 1;        // initial pool size
    private static final int MAX_POOL_SIZE = 4;            // maximum pool size
    private static final int KEEP_ALIVE_TIME = 10;        // time periods while keep the idle thread
    /**
     * Used by writeLog to put a timestamp down to the millisecond after each message.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss:SSS");
    /**
     * Both hard-reset tasks share the one timer field with the soft-reset task, so cancelling
     * either kind cancels whatever is pending on that timer.
     */
    private TimerTask hardReconnectTask;
    private TimerTask hardReconnectSubTask;
    private TimerTask softReconnectTask;
    private Timer timer;
    /**
     * Counts failed post-reconnect checks in the current soft or hard phase. It is reset to 0 when
     * a cycle starts and again when the soft phase moves to the hard phase.
     */
    private int mFaceReconnectFailureTimes = 0;
    /**
     * After three failed checks, the soft phase gives way to hard resets, and the hard phase calls
     * rebootTablet.
     */
    private static final int MAX_GET_FACE_IMAGE_FAILURE_TIMES = 3;
    /**
     * Picks only the wording of the log lines written during reconnects.
     */
    private boolean isTopCameraReconnect = true;
    /**
     * The device id that mCheckUSBRunnable looks for in lsusb output.
     */
    private static final String USB_PALM    = "1b55:3530";//手掌
    /**
     * The decimal forms of the hexadecimal ids in USB_PALM: 0x1b55 is 6997 and 0x3530 is 13616.
     */
    private static final int USB_VID_PALMVEIN = 6997;//手掌
    private static final int USB_PID_PALMVEIN = 13616;//手掌
    private USBMonitor mUSBMonitor = null;
    /**
     * Lock for mUVCCamera, isPreview, mIsInit and mUSBMonitor, which the pool thread, the USB
     * callbacks and the reset runnables all touch.
     */
    private final Object mSync = new Object();
    private UVCCamera mUVCCamera;
    private boolean isPreview;
    /**
     * Stream index returned by UVCCamera.open, passed back to setPictureSize, startCapture,
     * stopCapture and close.
     */
    private int palmIndex = -1;
    /**
     * When null, frames are still received but dropped.
     */
    private PalmCallback mPalmCallback= null;


    @Override
    public IBinder onBind(Intent intent) {
        // Clients get the service instance through IServiceBinder.getService.
        return binder;
    }

    /**
     * Each key is a distinct power of two, and the sixteen entries cover bits 0 to 15 once each,
     * so one set bit names one key: 256 is bit 8 and maps to ENTER.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer ,Integer> KEYBOARD_MAP = new HashMap<Integer ,Integer>();
    static{
        KEYBOARD_MAP.put(8, KeyEvent.KEYCODE_0);
        KEYBOARD_MAP.put(16, KeyEvent.KEYCODE_1);
        KEYBOARD_MAP.put(1, KeyEvent.KEYCODE_2);
        KEYBOARD_MAP.put(32768, KeyEvent.KEYCODE_3);
        KEYBOARD_MAP.put(32, KeyEvent.KEYCODE_4);
        KEYBOARD_MAP.put(2, KeyEvent.KEYCODE_5);
        KEYBOARD_MAP.put(16384, KeyEvent.KEYCODE_6);
        KEYBOARD_MAP.put(128, KeyEvent.KEYCODE_7);
        KEYBOARD_MAP.put(4, KeyEvent.KEYCODE_8);
        KEYBOARD_MAP.put(8192, KeyEvent.KEYCODE_9);
        KEYBOARD_MAP.put(64, KeyEvent.KEYCODE_STAR);
        KEYBOARD_MAP.put(4096, KeyEvent.KEYCODE_POUND);
        KEYBOARD_MAP.put(256, KeyEvent.KEYCODE_ENTER);
        KEYBOARD_MAP.put(2048, KeyEvent.KEYCODE_ESCAPE);
        KEYBOARD_MAP.put(1024, KeyEvent.KEYCODE_DPAD_UP);
        KEYBOARD_MAP.put(512, KeyEvent.KEYCODE_DPAD_DOWN);
    }
    /**
     * Because the queue is an unbounded LinkedBlockingQueue, the pool does not grow past its
     * single core thread, so camera-open tasks run one after another in submission order.
     */
    protected static final ThreadPoolExecutor USB_MONITOR_EXECUTER = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    // 自动更新模板
    public void updatePalmTemplate() {
        // Refreshes the engine from TemplatesDao.getPalmTemplates. Each user's template set has
        // its empty strings removed, and a user left with no templates is skipped. Each remaining
        // user is written with dbSet while holding the engine lock. Nothing is written if the
        // engine is null.
        Map<String, Set<String>> palmTemplateSet = TemplatesDao.getInstance().getPalmTemplates(this);
        if (null != palmTemplateSet && !palmTemplateSet.isEmpty()) {
            Iterator<Entry<String, Set<String>>> iterator = palmTemplateSet.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, Set<String>> entry = iterator.next();
                String userid = entry.getKey();
                Set<String> templateSet = entry.getValue();
                if (null != templateSet) {
                    // A set of three strings where one is empty becomes a two-element array before
                    // dbSet is called.
                    String[] template = templateSet.toArray(new String[0]);
                    template = CollectionsUtils.removeEmptyString(template);
                    if (!CollectionsUtils.isEmptyStringArray(template)) {
                        // 更新
                        if(mPalmEngine != null){
                            // Locks on the engine object so this write does not interleave with
                            // finish in releasePalmEngine or with the load in initPalmEngine.
                            synchronized(mPalmEngine){
                                int ret = mPalmEngine.dbSet(userid,template);
                                Log.i(TAG,"update palm template:"+ret);
                            }
                        }
                    }
                }
            }
        }
    }
    public void finishOnLineRegistration(int registerType, int deviceIndex) {

    }

    /**
     * Binder returned from onBind; it only gives bound clients a direct reference to this service.
     */
    public class IServiceBinder extends  Binder {

        public UsbCameraService getService(){
            return UsbCameraService.this;
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The pool is static and shared, so this handler is set again on every onCreate. A
        // rejected task is only logged and never runs.
        USB_MONITOR_EXECUTER.setRejectedExecutionHandler(new RejectedExecutionHandler() {

            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                Log.i(TAG,"Reject executing...");
            }
        });

        // Camera
        openPalmConnection();
        initPalmEngine();
        startNotification();
    }




    @Override
    public void onDestroy() {
        // The posted runnables are removed before teardown so that a pending reset or USB check
        // cannot reopen the connection or poll after the service is gone.
        if(handler != null && mSoftResetRunnable != null){
            handler.removeCallbacks(mSoftResetRunnable);
        }
        if(handler != null && mHardResetRunnable != null){
            handler.removeCallbacks(mHardResetRunnable);
        }
        if(handler != null && mCheckUSBRunnable != null){
            handler.removeCallbacks(mCheckUSBRunnable);
        }
        // Timers are cancelled before the engine and camera are released, so no Timer task fires
        // against released objects.
        cancelSoftReconnect();
        cancelHardReconnect();
        releasePalmEngine();
        closePalmConnection();
        // Passing true also removes the foreground notification.
        stopForeground(true);
        super.onDestroy();
    }
    private boolean mPalmReconnect = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first matching extra is acted on. The boot extra takes a delay with a default
        // of 1000 ms, and any earlier post is removed first so repeated boot intents do not stack.
        if (intent != null && intent.hasExtra("bootApp") && intent.getBooleanExtra("bootApp",false)) {
            int mills = intent.getIntExtra("delay",1000);
            Log.d(TAG, "bootApp");
            handler.removeCallbacks(mBootAppRunnable);
            handler.postDelayed(mBootAppRunnable, mills);
        } else if (intent != null && intent.hasExtra("disableWatchdog")
                && intent.getBooleanExtra("disableWatchdog", false)) {
            Log.d(TAG, "Disable Watchdog");
        } else if (intent != null && intent.hasExtra("alarm_reboot")
                && intent.getBooleanExtra("alarm_reboot", false)) {
            Log.d(TAG, "alarm_reboot");
            rebootTablet();
        }

        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, which the null checks above allow for.
        return START_STICKY;
    }
    /**
     * Created when the service object is constructed, so it posts to the main looper. Reset
     * runnables, USB checks and toasts all run there.
     */
    private Handler handler = new Handler();

    private Runnable mBootAppRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    private void startNotification() {
    }

    public void updateNotificationText(int resId) {
    }

    private void initPalmEngine() {
        // init returns a handle, and 0 means failure. On failure only a toast is shown and no
        // templates are loaded, but mPalmVeinDistort is still created below.
        mPalmEngine = new ZKBioPalmVein();
        mPalmEngineHandle = mPalmEngine.init(480, 640, ":memory:");
        if (mPalmEngineHandle == 0) {
            Toast.makeText(this, R.string.pv_init_engine_failure, Toast.LENGTH_SHORT).show();
        }
        else{
            if(DEBUG){
                Log.v(TAG,"Initialize palm vein success:" + mPalmEngineHandle);
            }
            // 初始化成功，读取相应参数
            int matchThreshold = mPalmEngine.getParem(ZKBioPalmVein.PARAM_MATCH_THRESHOLD);
            int maxIdentifyThreshold = mPalmEngine.getParem(ZKBioPalmVein.PARAM_MAX_IDENTIFY_THRESHOLD);
            int identifyThreshold = mPalmEngine.getParem(ZKBioPalmVein.PARAM_IDENTIFY_THRESHOLD);
            int detectQualityThreshold = mPalmEngine.getParem(ZKBioPalmVein.PARAM_DETECT_QUALITY_THRESHOLD);
            // The stored templates are reloaded after dbReset, so the engine starts from a reset
            // store on each init.
            mPalmEngine.dbReset();
            // queryAll is used here, while updatePalmTemplate reads through getPalmTemplates. Both
            // feed the same per-user dbSet loop.
            Map<String, Set<String>> palmTemplateSet = TemplatesDao.getInstance().queryAll(this, TemplatesDao.TEMPLATE_TYPE_PALM);
            Log.i(TAG,"palm count:"+palmTemplateSet.size());
            if (null != palmTemplateSet && !palmTemplateSet.isEmpty()) {
                Iterator<Entry<String, Set<String>>> iterator = palmTemplateSet.entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<String, Set<String>> entry = iterator.next();
                    String userid = entry.getKey();
                    Log.i(TAG,"userid:"+userid);
                    Set<String> templateSet = entry.getValue();
                    if (null != templateSet) {
                        String[] template = templateSet.toArray(new String[0]);
                        // 更新
                        if(mPalmEngine != null){
                            synchronized(mPalmEngine){
                                // Empty strings are dropped inside the lock. A user whose set
                                // holds only empty strings gets no dbSet call.
                                template = CollectionsUtils.removeEmptyString(template);
                                if (!CollectionsUtils.isEmptyStringArray(template)) {
                                    int ret = mPalmEngine.dbSet(userid,template);
                                    Log.i(TAG,"update palm template:"+ret);
                                }
                            }
                        }
                    }
                }
            }
            if(DEBUG){
                Log.v(TAG,"matchThreshold=" + matchThreshold + ",maxIdentifyThreshold=" + maxIdentifyThreshold
                        + ",identifyThreshold=" + identifyThreshold + ",detectQualityThreshold=" + detectQualityThreshold);
            }
        }
        mPalmVeinDistort = new ZKBioPalmVeinDistort();
    }

    private void releasePalmEngine() {
        // finish runs under the engine lock so it waits for any dbSet in progress. The handle is
        // left unchanged, but getPalmEngine still returns the now-null field.
        if (mPalmEngineHandle != 0 && mPalmEngine != null) {
            synchronized(mPalmEngine){
                mPalmEngine.finish();
            }
            mPalmEngine = null;
        }
        mPalmVeinDistort = null;
    }

    public synchronized ZKBioPalmVein getPalmEngine() {
        // A failed init leaves the handle at 0, so callers get null rather than an engine that
        // never started.
        return mPalmEngineHandle != 0 ? mPalmEngine : null;
    }

    public ZKBioPalmVeinDistort getPalmDistort() {

        return mPalmVeinDistort;
    }


    public void rebootTablet() {
    }

    private void showMessage(final String msg) {
        // Posted through the main-thread handler because the reset checks that call this run on
        // Timer threads.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UsbCameraService.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private Runnable mHardResetRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs only while a reconnect is pending. A successful onConnect clears the flag, so a
            // stale post does nothing.
            if (mPalmReconnect) {
                closePalmConnection();
                disableCheckUSBDevices();
                openPalmConnection();
                // Cancelling here also drops any soft-reset task still on the shared timer before
                // a fresh Timer is created.
                cancelHardReconnect();
                timer = new Timer();
                // The failure check runs two stages later: 5000 ms to the outer task, then 2000 ms
                // to the inner one, so about 7 s after the reopen.
                hardReconnectTask = new TimerTask() {
                    @Override
                    public void run() {
                        hardReconnectSubTask = new TimerTask() {
                            @Override
                            public void run() {
                                if (isTopCameraReconnect) {
                                    writeLog("Top camera hard reset: ");
                                } else {
                                    writeLog("Bottom camera hard reset: ");
                                }
                                showMessage("硬重启: " + Integer.toString(mFaceReconnectFailureTimes) );
                                // If onConnect has not cleared the flag by now, the reopen counts
                                // as failed. On the third failure rebootTablet is called, and the
                                // hard reset is posted again 500 ms later either way.
                                if (mPalmReconnect) {
                                    mFaceReconnectFailureTimes++;
                                    if (mFaceReconnectFailureTimes >= MAX_GET_FACE_IMAGE_FAILURE_TIMES ) {
                                        if (isTopCameraReconnect) {
                                            writeLog("Top camera: Reboot Device: ");
                                        } else {
                                            writeLog("Bottom camera: Reboot Device: ");
                                        }
                                        Log.d(TAG, "HardRest: failed to open connection, will do reboot!");
                                        rebootTablet();
                                    }

                                    Log.d(TAG, "HardRest: post HardReset again. failureCounter = " + mFaceReconnectFailureTimes);
                                    mPalmReconnect = true;
                                    handler.removeCallbacks(mHardResetRunnable);
                                    handler.postDelayed(mHardResetRunnable, 500);
                                } else {
                                    Log.d(TAG, "HardRest: open connection success!");
                                    // After a successful open, lsusb polling resumes one second
                                    // later.
                                    enableCheckUSBDevices();
                                }
                            }
                        };
                        if(hardReconnectSubTask != null){
                            timer.schedule(hardReconnectSubTask, 2000);
                        }
                    }
                };
                // This task is always non-null here, so the check only guards the schedule call.
                if(hardReconnectTask != null){
                    timer.schedule(hardReconnectTask, 5000);
                }
            }
        }
    };

    private Runnable mSoftResetRunnable = new Runnable() {
        @Override
        public void run() {
            // Closes the connection, waits 200 ms on the main thread, then reopens. The result is
            // judged 2000 ms later on the Timer thread.
            if (mPalmReconnect) {
                closePalmConnection();
                disableCheckUSBDevices();
                try {
                    Thread.sleep(200);//休眠200
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                openPalmConnection();
                // Replaces any previous timer, so only the latest soft-reset check is pending.
                cancelSoftReconnect();
                timer = new Timer();
                softReconnectTask = new TimerTask() {
                    @Override
                    public void run() {
                        Log.d(TAG, "mSoftResetRunnable mPalmReconnect = " + mPalmReconnect);
                        if (isTopCameraReconnect) {
                            writeLog("Top camera soft reset: ");
                        } else {
                            writeLog("Bottom camera soft reset: ");
                        }
                        showMessage("软重启: " + Integer.toString(mFaceReconnectFailureTimes));
                        if (mPalmReconnect) {
                            mFaceReconnectFailureTimes++;
                            // After three failed soft checks, the counter is set back to 0 before
                            // the hard reset is posted, so the hard phase counts its own three
                            // failures from 1. The flag is set again so the posted runnable does
                            // not exit early.
                            if (mFaceReconnectFailureTimes >= MAX_GET_FACE_IMAGE_FAILURE_TIMES) {
                                Log.d(TAG, "SoftRest: failed to open connection, will do HardRest!");
                                mFaceReconnectFailureTimes = 0;
                                mPalmReconnect = true;
                                handler.removeCallbacks(mHardResetRunnable);
                                handler.postDelayed(mHardResetRunnable, 200);
                            } else {
                                Log.d(TAG, "SoftRest: post SoftReset again. failureCounter = " + mFaceReconnectFailureTimes);
                                // When fewer than three checks have failed, another soft reset is
                                // posted 200 ms later with the flag still set.
                                mPalmReconnect = true;
                                handler.removeCallbacks(mSoftResetRunnable);
                                handler.postDelayed(mSoftResetRunnable, 200);
                            }

                        } else {
                            // Reaching this branch means onConnect ran and cleared mPalmReconnect
                            // during the 2000 ms wait.
                            Log.d(TAG, "SoftRest: open connection success!");
                            enableCheckUSBDevices();
                        }
                    }
                };
                if (softReconnectTask != null) {
                    timer.schedule(softReconnectTask, 2000);
                }
            }
        }
    };

    /**
     * Not removed first, so calling it twice leaves two polling chains running.
     */
    private void enableCheckUSBDevices() {
        handler.postDelayed(mCheckUSBRunnable, 1000);
    }

    /**
     * Stops the polling chain while a reset deliberately takes the device away.
     */
    private void disableCheckUSBDevices() {
        handler.removeCallbacks(mCheckUSBRunnable);
    }

    private Runnable mCheckUSBRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs lsusb and checks that the palm device id appears in the output. If the command
            // succeeds (result 0) and the id is absent, it logs, shows a toast and calls
            // rebootTablet.
            ShellUtils.CommandResult commandResult = ShellUtils.execCommand("lsusb", false, true);
            if (commandResult != null && commandResult.successMsg != null) {
                if (commandResult != null && commandResult.result == 0 && !commandResult.successMsg.contains(USB_PALM) ) {
                    writeLog(USB_PALM + " gone:");
                    showMessage("手掌设备丢失");
                    rebootTablet();
                }
                // Polling continues every 4000 ms only when the command produced output. A null
                // result or null output ends the chain until enableCheckUSBDevices runs again.
                handler.postDelayed(mCheckUSBRunnable, 4000);
            }
        }
    };

    /**
     * Cancels the shared timer, which also cancels any hard-reset task scheduled on it.
     */
    private void cancelSoftReconnect() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (softReconnectTask != null) {
            softReconnectTask.cancel();
            softReconnectTask = null;
        }
    }

    /**
     * The timer is cancelled before the task references are dropped, so neither the outer task nor
     * its inner task can fire afterwards.
     */
    private void cancelHardReconnect() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (hardReconnectSubTask != null) {
            hardReconnectSubTask.cancel();
            hardReconnectSubTask = null;
        }
        if (hardReconnectTask != null) {
            hardReconnectTask.cancel();
            hardReconnectTask = null;
        }
    }

    public void writeLog(String logInfo) {
        // The timestamp goes after the message, for example "Top camera soft reset: " followed by
        // the time in yyyyMMdd HH:mm:ss:SSS form.
        String logTime = simpleDateFormat.format(new Date());
        String logMsg = logInfo + logTime;
        Log.d(TAG, "writeLog: " + logMsg);
    }


    /**
     * Starts a reconnect cycle only if none is running. It sets the flag and zeroes the counter,
     * then posts the soft reset 200 ms later. Synchronized so two callers cannot both start a
     * cycle.
     */
    private synchronized void restartConnection(boolean isTopCamera) {
        if (!mPalmReconnect) {
            Log.d(TAG, "restartFaceConnection");
            isTopCameraReconnect = isTopCamera;
            mFaceReconnectFailureTimes = 0;
            mPalmReconnect = true;
            handler.postDelayed(mSoftResetRunnable, 200);
        }
    }


    /**
     * Open手掌设备
     */
    public void openPalmConnection(){
        // Any previous monitor is unregistered and destroyed first, so two monitors never deliver
        // callbacks to the same listener.
        synchronized(mSync){
            if (mUSBMonitor != null) {
                mUSBMonitor.unregisterUSB();
                mUSBMonitor.destroyUSB();
            }
        }
        // Built outside the lock. Registering it starts the attach and connect callbacks handled
        // by mOnDeviceConnectListener.
        mUSBMonitor = new USBMonitor(UsbCameraService.this, mOnDeviceConnectListener);
        synchronized(mSync){
            mUSBMonitor.registerUSB();
        }
    }
    /**
     * 关闭手掌设备
     */
    public void closePalmConnection(){
        // Capture is stopped before the camera is destroyed, with 200 ms and 300 ms pauses between
        // the steps. All of it runs under mSync so the pool thread cannot open a camera halfway
        // through.
        synchronized(mSync){
            if (mUVCCamera != null && isPreview) {
                mUVCCamera.stopCapture(palmIndex);
            }
            isPreview = false;
            try {
                Thread.sleep(200);//休眠200
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mUVCCamera != null) {
                mUVCCamera.destroy();
                mUVCCamera = null;
                try {
                    Thread.sleep(300);//休眠300
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared so the next connection runs initPalmIR again.
            mIsInit  = false;
            isPreview = false;
            // The monitor is set to null, so a later openPalmConnection builds a new one without
            // trying to unregister this one.
            if (mUSBMonitor != null) {
                mUSBMonitor.unregisterUSB();
                mUSBMonitor.destroyUSB();
                mUSBMonitor = null;
            }
        }
    }
    /**
     * 初始化手掌红外
     */
    private  void initPalmIR(){
        // Runs once per connection. mIsInit blocks repeats until onConnect or closePalmConnection
        // clears it, and infrared is switched off straight after initialisation.
        if(mUVCCamera!=null && !mIsInit){
            int ret = mUVCCamera.irDetctionInit();
            Log.i(TAG, "initPalmIR. ret = " + ret);
            mIsInit = true;
            disablePalmInfrared();
        }
    }
    /**
     * 关闭手掌红外
     */
    private  void disablePalmInfrared(){
        // Does nothing until initPalmIR has run on the current camera.
        if (mUVCCamera != null && mIsInit) {
            int ret = mUVCCamera.setInfrared(0);
            Log.i(TAG, "disablePalmInfrared. ret = " + ret);
        }
    }
    /**
     * True once infrared has been initialised on the current camera. Exposed through getmIsInit.
     */
    private boolean mIsInit  = false;

    /**
     * Register a Palm Callback
     */
    public void setPalmCallback(PalmCallback callback) {
        // Replaces any earlier callback. Passing null stops frame delivery.
        mPalmCallback = callback;
    }
    /**
     * 相机连接监听
     */
    private final OnDeviceConnectListener mOnDeviceConnectListener = new OnDeviceConnectListener() {
        // Attach, detach and cancel are only logged. Connect and disconnect manage the camera
        // under mSync.
        @Override
        public void onAttach(final UsbDevice device) {
            Log.v(TAG, "onAttach:");
        }

        @Override
        public void onConnect(UsbDevice device, final UsbControlBlock ctrlBlock, final boolean createNew) {
            Log.v(TAG, "onConnect:");
            // The old camera is destroyed under the lock before the new one is built, but the
            // field keeps its old reference until the pool task assigns a new one.
            synchronized(mSync){
                if(mUVCCamera!=null){
                    mUVCCamera.destroy();
                }
                isPreview = false;
            }
            // The open runs on the shared single-thread pool rather than the callback thread, and
            // connects are handled in arrival order.
            USB_MONITOR_EXECUTER
                    .execute(new Runnable() {
                        @Override
                        public void run() {
                            synchronized(mSync){
                                mUVCCamera = new UVCCamera();
                                // The product and vendor ids are passed as their decimal values.
                                // The returned index is kept for later capture and close calls.
                                palmIndex = mUVCCamera.open(ctrlBlock, USB_PID_PALMVEIN, USB_VID_PALMVEIN);
                                mUVCCamera.setFrameCallback(mFrameCallback, 5);
                                // The 640 by 480 size is tried twice. If the second try also
                                // throws IllegalArgumentException, the camera is destroyed and set
                                // to null, and the steps below are skipped.
                                try {
                                    mUVCCamera.setPictureSize(640, 480, palmIndex);
                                } catch (final IllegalArgumentException e) {
                                    try {
                                        mUVCCamera.setPictureSize(640, 480, palmIndex);
                                    } catch (final IllegalArgumentException e1) {
                                        mUVCCamera.destroy();
                                        mUVCCamera = null;
                                    }
                                }
                                // Leaving the failure path with a null camera keeps mPalmReconnect
                                // set, so a pending reset check counts this as a failure.
                                if (mUVCCamera != null) {
                                    mUVCCamera.startCapture(palmIndex);
                                    isPreview = true;
                                    if(DEBUG){
                                        Log.v(TAG, "onConnect: mPalmReconnect = false, mIsInit = false");
                                    }
                                    // Clearing the flag is what a pending soft or hard reset check
                                    // reads as success. mIsInit is cleared so initPalmIR runs on
                                    // this new camera.
                                    mPalmReconnect = false;
                                    mIsInit = false;
                                    // 初始化手掌红外
                                    initPalmIR();
                                }
                            }
                        }
                    });
        }

        @Override
        public void onDisconnect(final UsbDevice device, final UsbControlBlock ctrlBlock) {
            Log.v(TAG, "onDisconnect:");
            synchronized(mSync){
                if (mUVCCamera != null) {
                    // Only the stream is closed here. The object is kept and is destroyed by the
                    // next onConnect or closePalmConnection.
                    mUVCCamera.close(palmIndex);
                    try {
                        Thread.sleep(300);//休眠300
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    isPreview = false;
                }
            }
        }

        @Override
        public void onDettach(final UsbDevice device) {
            Log.v(TAG, "onDettach:");
        }

        @Override
        public void onCancel() {
            Log.v(TAG, "onCancel:");
        }
    };

    public UVCCamera getmUVCCamera() {
        // Returns the field as it is, so the result is null whenever no camera is open.
        return mUVCCamera != null ? mUVCCamera : null;
    }

    public boolean getmIsInit() {
        return mIsInit;
    }

    /**
     * 相机获取图片回调
     */
    private final IFrameCallback mFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(ByteBuffer frame) {
            // Logs every frame, then passes the buffer unchanged to the callback on the thread
            // that delivered it.
            Log.v(TAG,"ByteBuffer:"+frame.toString());
            if(mPalmCallback!= null){
                mPalmCallback.onPalmFrame(frame);
            }
        }
    };

    /**
     * Synchronized on the service, like restartConnection and getPalmEngine, so the flag is seen
     * across threads.
     */
    public synchronized void setmSavePalmGrayscale(boolean mSavePalmGrayscale) {
        this.mSavePalmGrayscale = mSavePalmGrayscale;
    }

    public synchronized boolean getmSavePalmGrayscale() {
        return mSavePalmGrayscale;
    }
}
