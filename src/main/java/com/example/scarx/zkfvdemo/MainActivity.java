/*
 * Demo screen that drives a USB sensor which delivers both a fingerprint image and a vein image
 * per touch. onCreate builds the sensor through the factory with vid and pid parameters, and
 * onDestroy releases it through the same factory. The begin button opens device 0, attaches a
 * capture listener and starts capturing, and the stop button stops and closes it, with bstart
 * guarding both. Every listener callback posts its work to the UI thread, where images are shown
 * and each extracted template pair is either collected for enrollment or used for identification,
 * as bIsRegister selects. Enrollment needs three consecutive matching samples before the
 * fingerprint templates are merged and stored under a generated id.
 */
package com.example.scarx.zkfvdemo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.id3xx.util.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.module.fingervein.FingerVeinCaptureListener;
import com.quanetia.android.biometric.module.fingervein.FingerVeinFactory;
import com.quanetia.android.biometric.module.fingervein.FingerVeinSensor;
import com.quanetia.android.biometric.module.fingervein.FingerVeinService;
import com.quanetia.android.biometric.module.fingervein.exception.FingerVeinException;
import com.quanetia.zkfinger.FingerprintServiceCrypto;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Passed to the factory as the param.key.vid value; PID below goes with it as param.key.pid.
     */
    private static final int VID = 6997;

    private static final int PID = 512;

    private TextView textView = null;
    private ImageView imageView = null;

    private ImageView imageView2 = null;

    private FingerVeinSensor fingerVeinSensor = null;
    /**
     * True between a successful begin and stop; begin does nothing while it is true, and register
     * and verify refuse to act while it is false.
     */
    private boolean bstart = false;

    /**
     * Selects how extractOK uses each template: true collects enrollment samples, false runs
     * identification. Set by OnBnRegister, cleared by OnBnVerify and after the final enrollment
     * sample.
     */
    private boolean bIsRegister  = false;

    /**
     * Number of samples one enrollment needs; regFVTemplates is sized from it, and regFPTemparray
     * has three rows with merge reading rows 0 to 2.
     */
    private int  enrollCount = 3;
    /**
     * Next slot to fill in both template arrays; reset to 0 by the register and verify buttons and
     * whenever two consecutive samples fail to match.
     */
    private int  enrollIndex = 0;




    /**
     * Fingerprint templates for the current enrollment, one 2048-byte row per sample; each
     * extracted template is copied into the row at enrollIndex, so it has to fit in 2048 bytes.
     */
    private  byte[][] regFPTemparray = new byte[3][2048];
    private  String[] regFVTemplates = new String[enrollCount];
    /**
     * Counter appended to "test" to form each stored id (test0, test1, ...); it only grows while
     * this activity instance lives and starts again at 0 when the activity is recreated.
     */
    private int regID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        textView = this.findViewById(R.id.textView);
        imageView = this.findViewById(R.id.imageView);
        imageView2 = this.findViewById(R.id.imageView2);

        // The sensor is created here but not opened; opening waits for the begin button.
        startFingerVeinSensor();
    }

    private void startFingerVeinSensor(){
        LogHelper.setLevel(Log.VERBOSE);
        Map<String, Object> fingerprintParams = new HashMap<>();
        //set vid
        fingerprintParams.put("param.key.vid", VID);
        //set pid
        fingerprintParams.put("param.key.pid", PID);
        fingerVeinSensor = FingerVeinFactory.createFingerprintSensor(this, TransportType.USB, fingerprintParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FingerVeinFactory.destroy(fingerVeinSensor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without doing anything; other items go to the default
        // handling.
        if(id == R.id.action_settings) return true;
        return super.onOptionsItemSelected(item);
    }
    /**
     * Appends the text plus a CRLF line ending, creating the file if missing; errors are printed
     * and swallowed, and the writer is closed in finally whether or not the write succeeded.
     */
    public static void writeTmplateToFile(String filePath,String conent){
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(filePath, true)));
            out.write(conent);
            out.write("\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Overwrites the file with the first nSize bytes of content. If nSize exceeds content.length,
     * the write throws and the exception is only printed; the stream is closed either way.
     */
    public void writeFile(String fileName,byte[] content,int nSize)
    {
        try (FileOutputStream fop = new FileOutputStream(new File(fileName))) {
            fop.write(content, 0, nSize);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    public void OnBnBegin(View view) throws FingerVeinException
    {
        try {
            if(!bstart)
            {
                // Device index 0 is used for open, setting the listener, startCapture, stopCapture
                // and close alike.
                fingerVeinSensor.open(0);
                // Each callback wraps its work in runOnUiThread, since views may only be changed
                // on the UI thread.
                FingerVeinCaptureListener captureListener = new FingerVeinCaptureListener() {
                    @Override
                    public void captureOK(final byte[] fpImage, final byte[] veinImage) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Either image may be null; each view is updated only when its own
                                // image arrives, scaled with the sensor's reported size for that
                                // image type.
                                if(fpImage!=null)
                                {
                                    Bitmap bitmapFp = ToolUtils.renderCroppedGreyScaleBitmap(fpImage, fingerVeinSensor.getFpImgWidth(), fingerVeinSensor.getFpImgHeight());
                                    imageView.setImageBitmap(bitmapFp);
                                }
                                if(veinImage != null)
                                {
                                    Bitmap bitmapVein = ToolUtils.renderCroppedGreyScaleBitmap(veinImage, fingerVeinSensor.getVeinImgWidth(), fingerVeinSensor.getVeinImgHeight());
                                    imageView2.setImageBitmap(bitmapVein);
                                }
                            }
                        });
                    }

                    @Override
                    public void captureError(final FingerVeinException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Capture errors are only logged; the text view is left unchanged.
                                LogHelper.d("captureError"+"  errno=" + e.getErrorCode() + ",Internal error code: " + e.getInternalErrorCode() + ",message=" + e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void extractError(final int err) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textView.setText("extract fail, errorcode:" + err);
                            }
                        });
                    }

                    @Override
                    public void extractOK(final byte[] fpTemplate, final String fvTemplate) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(bIsRegister){

                                    // The new sample is stored before any check, so the comparison
                                    // below measures it against the previous slot; after a
                                    // mismatch the next sample overwrites slot 0.
                                    regFVTemplates[enrollIndex] = fvTemplate;
                                    System.arraycopy(fpTemplate, 0, regFPTemparray[enrollIndex], 0, fpTemplate.length);
                                    // Each sample after the first is compared with the one
                                    // before. If either the fingerprint or the vein score is zero
                                    // or below, enrollment restarts at index 0 and registration
                                    // mode stays on.
                                    if(enrollIndex > 0){
                                        if((FingerVeinService.matchFinger(regFPTemparray[enrollIndex-1], regFPTemparray[enrollIndex]) <= 0)
                                                ||(FingerVeinService.matchFingerVein(regFVTemplates[enrollIndex-1], regFVTemplates[enrollIndex]) <= 0)){
                                            enrollIndex =0;
                                            textView.setText("Please press the same finger while registering");
                                            return;
                                        }
                                    }
                                    // Advances only after a match; with enrollCount 3 the third
                                    // accepted sample makes enrollIndex 3 and triggers merging.
                                    enrollIndex++;
                                    if(enrollIndex == enrollCount){
                                        byte[] regFPTemp = new byte[2048];
                                        // Merges the three fingerprint templates into regFPTemp; a
                                        // positive return counts as success, after which the
                                        // merged fingerprint and all vein templates are stored
                                        // together under the next id.
                                        int ret = FingerprintServiceCrypto.merge(regFPTemparray[0], regFPTemparray[1], regFPTemparray[2], regFPTemp);
                                        if(ret > 0){
                                            String strID = "test"+regID;
                                            regID++;
                                            ret = FingerVeinService.addRegTemplate(strID, regFPTemp, regFVTemplates);
                                            // addRegTemplate signals success with 0, whereas merge
                                            // above signals it with a positive value.
                                            if(ret == 0){
                                                textView.setText("enroll succ");
                                            }else{
                                                textView.setText("enroll failed, addRegTemplate ret=" + ret);
                                            }
                                        }else{
                                            textView.setText("enroll failed, merge ret="+ret);
                                        }
                                        // Registration mode ends whether enrollment succeeded or
                                        // failed, so the next capture is used for identification
                                        // unless register is pressed again.
                                        bIsRegister = false;
                                    }else{
                                        // Shows how many samples remain; for example, after the
                                        // first accepted sample enrollIndex is 1 and the prompt
                                        // shows 2.
                                        textView.setText("Please press your finger("+(enrollCount - enrollIndex)+")." );

                                    }
                                }else{
                                    String strLog = "";

                                    // The result buffer is decoded with the platform charset and
                                    // split on tabs, taking field 0 as the id and field 1 as the
                                    // score.
                                    byte[] idsfp = new byte[1024];
                                    if(FingerVeinService.identifyFinger(fpTemplate, idsfp, 1) > 0){
                                        String[] strRes = new String(idsfp).split("\t");
                                        strLog = strLog + "Identify Fingerprint Succ, id="+strRes[0]+",score="+strRes[1];
                                    }else{
                                        strLog = strLog + "Identify Fingerprint fail";
                                    }

                                    byte[] idsfv = new byte[1024];
                                    // The vein check counts a return of 0 as success, while the
                                    // fingerprint check above needs a positive value.
                                    if(FingerVeinService.identifyFingerVein(fvTemplate, idsfv, 1) >= 0) {
                                        String[] strRes1 = new String(idsfv).split("\t");
                                        strLog = strLog + "\nIdentify Fingervein Succ, id="+strRes1[0]+",score="+strRes1[1];
                                    }else{
                                        strLog = strLog + "\n Identify Fingervein Fail";
                                    }
                                    // Both results are shown together, fingerprint first and vein
                                    // on the next line.
                                    textView.setText(strLog);
                                }
                            }
                        });


                    }
                };
                 fingerVeinSensor.setFingerVeinCaptureListener(0, captureListener);//set listener
                fingerVeinSensor.startCapture(0);//start capture
                // bstart is set only after both calls succeed; if either throws, the catch below
                // reports the error and begin can be pressed again.
                bstart = true;
                textView.setText("start capture succ");
            }
        }
       catch (FingerVeinException e) {
                // Reports the error code, message and internal code; bstart is left false.
                textView.setText("begin capture fail.errorcode:" +e.getErrorCode() + "err message:" + e.getMessage() + "inner code:" + e.getInternalErrorCode());
        }
    }

    //stop capture button
    public void OnBnStop(View view)
    {
        try {
            if(bstart)
            {
                // Capture is stopped before the device is closed, and bstart is cleared in
                // between, so if close throws the state already reads stopped.
                fingerVeinSensor.stopCapture(0);
                bstart = false;

                fingerVeinSensor.close(0);
                textView.setText("stop capture succ");
            }
            else
            {
                    textView.setText("already stop");
            }
        } catch (FingerVeinException e) {
                textView.setText("stop fail, errno=" + e.getErrorCode() + "\nmessage=" +e.getMessage());
        }
    }

    public void OnBnRegister(View view)
    {
        if (bstart)
        {
            // Starts a fresh enrollment from slot 0; samples collected so far are overwritten by
            // the next captures.
            bIsRegister = true;
            enrollIndex = 0;
        }
        else
        {
            textView.setText("please start capture first");
        }
    }


    public void OnBnVerify(View view)
    {
        if(bstart){
            // Switches back to identification and drops any partial enrollment by resetting the
            // slot index.
            bIsRegister = false;
            enrollIndex = 0;
        }
        else
        {
            textView.setText("please start capture first");
        }
    }


}
