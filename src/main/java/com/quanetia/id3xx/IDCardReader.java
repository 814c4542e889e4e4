/*
 * Drives a Bluetooth RFCOMM identity card reader: openDevice connects to the address given by
 * setDevice, and closeDevice releases the socket and streams. Each command is packed by a
 * send-data object and written by sendBuffer. One of three controlDevice overloads (ID card, MF
 * card, fingerprint) then polls readBuffer until the expected reply length arrives or a timeout
 * passes, and hands the bytes to a reply object. The sdt methods build SAM ID, card search,
 * selection and reading on the ID card overload, and readCard/readCardEx chain them into a JSON
 * string with a Base64 JPEG photo.
 */
package com.quanetia.id3xx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.quanetia.android.IDReader.IDPhotoHelper;
import com.quanetia.android.IDReader.WLTService;
import com.quanetia.id3xx.meta.FingerRetData;
import com.quanetia.id3xx.meta.FingerSendData;
import com.quanetia.id3xx.meta.IDCardInfo;
import com.quanetia.id3xx.meta.IDCardReaderRetData;
import com.quanetia.id3xx.meta.IDCardReaderSendData;
import com.quanetia.id3xx.meta.MFCardRetData;
import com.quanetia.id3xx.meta.MFCardSendData;
import com.quanetia.id3xx.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Formatter;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance owns at most one socket and stream pair at a time. setDevice must come before
 * openDevice, and every command method needs an open connection; otherwise sendBuffer returns
 * false and the command reports its failure value.
 */
public class IDCardReader {
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSocket mBluetoothSocket;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    /**
     * Status codes: zero means success and each failure is a distinct negative value. openDevice
     * returns them, and readCard/readCardEx copy them into the "ret" field of their JSON.
     */
    static public int ERROR_SUCC = 0;
    static public int ERROR_GET_ADAPTER_FAIL = -1;
    static public int ERROR_ENABLE_BLUETOOTH = -2;
    static public int ERROR_NULL_MAC = -3;
    static public int ERROR_GET_DEVICE_FAIL = -4;
    static public int ERROR_CONNECT_FAIL = -5;
    static public int ERROR_NOT_SUPPORT = -6;
    static public int ERROR_READ = -7;
    /**
     * Bluetooth address used by the next openDevice; null or empty makes openDevice return
     * ERROR_NULL_MAC.
     */
    private String mac = null;
    /**
     * Shared by openDevice, closeDevice and all three controlDevice overloads, so connecting,
     * disconnecting and each command/reply exchange cannot interleave on the same streams.
     */
    protected  Object deviceLock = new Object();
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when opening the socket.
     */
    public static final UUID myuuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Only stores the address; nothing connects until openDevice runs.
     */
    public void setDevice(String mac)
    {
        this.mac = mac;
    }

    /**
     * Connects under deviceLock and returns one of the ERROR_ codes. On success the streams used
     * by sendBuffer and readBuffer are set and the wake-up frame has already been sent.
     */
    public int openDevice()
    {
        synchronized (deviceLock){
            // Checked before touching the adapter, so a missing address fails without enabling
            // Bluetooth.
            if(mac == null || "".equals(mac)) {
                System.out.println("null mac");
                return ERROR_NULL_MAC;
            }

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                System.out.println("null adapter");
                return ERROR_GET_ADAPTER_FAIL;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                // enable() only starts switching the radio on, so the one-second sleep below gives
                // it time before the remote device is looked up; if enable() itself returns false
                // the method gives up with ERROR_ENABLE_BLUETOOTH.
                if (!mBluetoothAdapter.enable()) {
                    System.out.println("bluetooth is disable");
                    return ERROR_ENABLE_BLUETOOTH;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
            if(device == null) {
                System.out.println("null device");
                return ERROR_GET_DEVICE_FAIL;
            }
            try {
                mBluetoothSocket = device.createRfcommSocketToServiceRecord(myuuid);
                // connect() blocks until the link is up or throws IOException, which lands in the
                // catch below.
                mBluetoothSocket.connect();
                mInputStream = mBluetoothSocket.getInputStream();
                mOutputStream = mBluetoothSocket.getOutputStream();
                // wakeup goes through sendBuffer, which only writes once mOutputStream is set on
                // the line above; a write failure here is not reported and does not change the
                // return value.
                wakeup();
            } catch (IOException e) {
                e.printStackTrace();
                // Closes the half-open socket and clears the field, so a later openDevice starts
                // from a fresh socket.
                try {
                    if (mBluetoothSocket != null) mBluetoothSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                mBluetoothSocket = null;
                System.out.println("createRfcommSocketToServiceRecord or connect exception, msg=" + e.getMessage());
                return ERROR_CONNECT_FAIL;
            }

            return ERROR_SUCC;
        }
    }

    /**
     * Closes both streams and the socket under deviceLock. Nulling the streams makes readCard
     * return ERROR_CONNECT_FAIL and sendBuffer return false until openDevice runs again.
     */
    public void closeDevice()
    {
        synchronized (deviceLock){
            try {
                mOutputStream.close();
                mInputStream.close();
                mBluetoothSocket.close();
                mOutputStream = null;
                mInputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the fixed cmd_weak frame; openDevice calls this right after connecting.
     */
    public void wakeup(){
        sendBuffer(cmd_weak);
    }

    /**
     * Writes the fixed cmd_sleep frame; unlike controlDevice it does not take deviceLock and waits
     * for no reply.
     */
    public void sleep(){
        sendBuffer(cmd_sleep);
    }
    /**
     * Reads a card over a connection that is already open and returns {"ret", "samid", "data"} as
     * a JSON string. "data" holds the text fields plus "photo" on success, and is empty when ret
     * is ERROR_CONNECT_FAIL or ERROR_READ.
     */
    public String readCard() throws JSONException {
        JSONObject objResult = new JSONObject();
        JSONObject objData = new JSONObject();
        String samid = "";
        IDCardInfo idCardInfo = new IDCardInfo();

        int ret;
        // Streams are null before openDevice and after closeDevice; in that case no command is
        // sent and samid stays "".
        if (null == mInputStream || null == mOutputStream){
            ret = ERROR_CONNECT_FAIL;
        }else {
            // SAM ID, find and select run in this order before the read. Only sdtReadCard's
            // outcome decides ret; an empty SAM ID string still goes into "samid".
            samid = sdtSAMID();
            sdtFindCard();
            sdtSelectCard();

            // Mode 1 asks the reader for the extended record, which sdtReadCard parses with
            // unPacketExt.
            if (sdtReadCard(1, idCardInfo)){
                objData.put("name", idCardInfo.getName());
                objData.put("sex", idCardInfo.getSex());
                objData.put("nation", idCardInfo.getNation());
                objData.put("born", idCardInfo.getBirth());
                objData.put("address", idCardInfo.getAddress());
                objData.put("licenseid", idCardInfo.getId());
                objData.put("issueat", idCardInfo.getDepart());
                objData.put("vailddate", idCardInfo.getValidityTime());

                // wlt2Bmp decodes the card's packed photo into this buffer of WLTService.imgLength
                // bytes, and Bgr2Bitmap turns that BGR data into a Bitmap.
                byte[] buf = new byte[WLTService.imgLength];
                Bitmap bitmap = null;
                if (idCardInfo.getPhotolength() > 0) {
                    // Each failure branch (no photo bytes, wlt2Bmp not returning 1, null bitmap)
                    // stores an empty "photo" string, so the key is always present after a
                    // successful read.
                    if (1 == WLTService.wlt2Bmp(idCardInfo.getPhoto(), buf)){
                        bitmap = IDPhotoHelper.Bgr2Bitmap(buf);
                        if (null != bitmap) {
                            objData.put("photo", bitmapToBase64(bitmap));
                        }else {
                            objData.put("photo", "");
                        }
                    }else {
                        objData.put("photo", "");
                    }
                }else {
                    objData.put("photo", "");
                }

                ret = ERROR_SUCC;
            }else {
                ret = ERROR_READ;
            }

        }

        // On success ret is ERROR_SUCC; otherwise it is ERROR_CONNECT_FAIL or ERROR_READ.
        objResult.put("ret", ret);
        objResult.put("samid", samid);
        objResult.put("data", objData);
        return objResult.toString();
    }

    /**
     * Same card sequence and JSON shape as readCard, but it opens the connection itself and closes
     * it after the read, so each call is a full connect/read/disconnect cycle.
     */
    public String readCardEx() throws JSONException {
        JSONObject objResult = new JSONObject();
        JSONObject objData = new JSONObject();
        String samid = "";
        IDCardInfo idCardInfo = new IDCardInfo();

        // If openDevice fails, its negative code becomes "ret", samid stays "", data stays empty
        // and closeDevice is not called.
        int ret = openDevice();
        if (ERROR_SUCC == ret){
            samid = sdtSAMID();
            sdtFindCard();
            sdtSelectCard();

            if (sdtReadCard(1, idCardInfo)){
                objData.put("name", idCardInfo.getName());
                objData.put("sex", idCardInfo.getSex());
                objData.put("nation", idCardInfo.getNation());
                objData.put("born", idCardInfo.getBirth());
                objData.put("address", idCardInfo.getAddress());
                objData.put("licenseid", idCardInfo.getId());
                objData.put("issueat", idCardInfo.getDepart());
                objData.put("vailddate", idCardInfo.getValidityTime());

                byte[] buf = new byte[WLTService.imgLength];
                Bitmap bitmap = null;
                if (idCardInfo.getPhotolength() > 0) {
                    if (1 == WLTService.wlt2Bmp(idCardInfo.getPhoto(), buf)){
                        bitmap = IDPhotoHelper.Bgr2Bitmap(buf);
                        if (null != bitmap) {
                            objData.put("photo", bitmapToBase64(bitmap));
                        }else {
                            objData.put("photo", "");
                        }
                    }else {
                        objData.put("photo", "");
                    }
                }else {
                    objData.put("photo", "");
                }

                ret = ERROR_SUCC;
            }else {
                ret = ERROR_READ;
            }

            // Runs whether the read succeeded or not, after the JSON fields are filled.
            closeDevice();
        }

        objResult.put("ret", ret);
        objResult.put("samid", samid);
        objResult.put("data", objData);
        return objResult.toString();
    }

    /**
     * Lowercase digit table indexed by a nibble value 0 to 15; bytesToHexString uppercases the
     * result afterwards.
     */
    private static final  char[] HexCode = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Two hex characters per byte, high nibble first; null gives "" and an empty array also gives
     * "". Example: {0x0A, (byte) 0xF3} gives "0AF3".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // For a negative byte the int shift drags in sign bits, and the 0x0f mask keeps
                // only the high nibble: (byte) 0xF3 is -13, -13 >>> 4 & 0x0f is 15, giving 'f'.
                sb.append(HexCode[(bytes[i] >>> 4) & 0x0f]);
                sb.append(HexCode[bytes[i] & 0x0f]);
            }
            return sb.toString().toUpperCase();
        }
        return "";
    }

    /**
     * Returns false when no connection is open or the write throws IOException. On success it logs
     * the frame in hex and pauses 50 ms, so every command send costs at least that delay.
     */
    private boolean sendBuffer(byte[] buffer) {
        boolean fRet = true;

        try {
            if(mOutputStream != null) {
                mOutputStream.write(buffer);
                LogHelper.i(bytesToHexString(buffer));
                try {
                    // An interrupted sleep is only printed; the write has already happened and
                    // fRet stays true.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else {
                fRet = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            fRet = false;
        }

        return fRet;
    }

    /**
     * Non-blocking read: it returns 0 when available() reports nothing or when no stream is open,
     * and it never reads more than buffer.length bytes. Callers must therefore poll in a loop with
     * their own timeout.
     */
    private int readBuffer(byte[] buffer) {

          int iLen = 0;

                 try {
                    // available() is checked first so read() is only called when data is waiting
                    // and cannot stall the caller's timeout loop.
                    if(mInputStream != null && mInputStream.available() > 0) {
                        iLen = mInputStream.read(buffer);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println(e.getMessage());
                    iLen = 0;
                }

            if(iLen > 0) {
                LogHelper.i(bytesToHexString(buffer));
            }
            return iLen;
    }

    /**
     * ID card exchange under deviceLock. It packs and sends the request, then gathers reply bytes
     * until the length announced in the header arrives or timeout milliseconds pass. It returns
     * true only if enough bytes came and unPacket accepts them.
     */
    private boolean controlDevice(IDCardReaderSendData data, IDCardReaderRetData result, int timeout) {
        boolean fRet = false;

        synchronized (deviceLock)
        {
                int datalen = data.getPacketLen();
                byte[] inbuf = new byte[datalen];
                // Accumulates every chunk of the reply; chunks are appended at iActLen in arrival
                // order.
                byte[] outbuf = new byte[4096];

                fRet = data.packet(inbuf);
                if(fRet) {
                    fRet = sendBuffer(inbuf);
                    if(fRet) {
                        int iActLen = 0;
                        // Starts at 11 bytes, the amount read before asking preGetDataLen for the
                        // real total. Example: preGetDataLen returns 1295, so the loop keeps
                        // reading until 1295 bytes are in outbuf or the timeout expires.
                        int iRetlen = 11;
                        int iRetlen_Recv = 0;
                        long tick_read = System.currentTimeMillis();

                        // Busy-polls readBuffer; with 2000 ms passed by the sdt methods this is
                        // the longest a command waits for its reply.
                        while(System.currentTimeMillis() - tick_read < timeout) {
                            byte[] buftmp = new byte[4096];
                            int ilen = readBuffer(buftmp);
                            if(ilen > 0) {
                                System.arraycopy(buftmp, 0, outbuf, iActLen, ilen);
                                iActLen += ilen;
                            }
                            // once the header has arrived, ask it for the full packet length
                            if(iRetlen_Recv == 0 && iActLen >= iRetlen) {
                                iRetlen_Recv = result.preGetDataLen(outbuf);
                                // A non-positive length leaves iRetlen at 11 and iRetlen_Recv at
                                // 0, so the header is asked again on each later pass.
                                if(iRetlen_Recv > 0) {
                                    iRetlen = iRetlen_Recv;
                                }
                            }
                            if(iActLen >= iRetlen) {
                                break;
                            }
                        }

                        // A timeout with a short reply makes the result false without calling
                        // unPacket.
                        fRet = iActLen >= iRetlen && result.unPacket(outbuf);
                    }
                }

        }

        return fRet;
    }

    /**
     * MF card exchange with the same send-then-poll pattern as the ID card overload, but with a
     * 6-byte header step and PreGetLen/UnPacket on MFCardRetData.
     */
    private boolean controlDevice(MFCardSendData data, MFCardRetData result, int timeout)
    {
        boolean fRet = false;

        synchronized (deviceLock)
        {
                int datalen = data.getPacketLen();
                byte[] inbuf = new byte[datalen];
                byte[] outbuf = new byte[4096];
                fRet = data.Packet(inbuf);
                if(fRet) {
                    fRet = sendBuffer(inbuf);
                    if(fRet) {
                            int iActLen=0;
                            // Length known before the header is parsed; the check below needs more
                            // than 6 bytes (at least 7) before PreGetLen is asked.
                            int iRetlen=6;
                            int iRetlen_Recv = 0;
                            long tick_read = System.currentTimeMillis();
                            while(System.currentTimeMillis() - tick_read < timeout) {
                                byte[] buftmp = new byte[4096];
                                int ilen = readBuffer(buftmp);
                                if(ilen > 0) {
                                    System.arraycopy(buftmp, 0, outbuf, iActLen, ilen);
                                    iActLen += ilen;
                                }
                                if(iRetlen_Recv == 0 && iActLen > iRetlen){
                                    iRetlen_Recv = result.PreGetLen(outbuf);
                                    // Whatever PreGetLen returns replaces iRetlen unconditionally,
                                    // and iRetlen_Recv only changes when that value is non-zero.
                                    iRetlen = iRetlen_Recv;
                                }
                                if(iActLen >= iRetlen){
                                    break;
                                }
                            }
                        // Fails on timeout before enough bytes arrive, otherwise defers to
                        // UnPacket.
                        fRet = iActLen >= iRetlen && result.UnPacket(outbuf);
                    }
                }
        }
        return fRet;
    }

    /**
     * Sends command 0x12 with parameter 0xFF and, when the reply status byte getSw3 equals -112,
     * formats the first 16 data bytes into a decimal SAM ID string. Any failure returns "".
     */
    public String sdtSAMID() {
        String samID = "";
        IDCardReaderSendData sendData = new IDCardReaderSendData();
        IDCardReaderRetData retData = new IDCardReaderRetData();
        boolean fRet = false;
        sendData.setCmd((byte) 0x12);
        sendData.setPara((byte) 0xFF);
        fRet = controlDevice(sendData, retData, 2000);

        if(fRet) {
            // Bytes are signed in Java, so the status value is compared as the negative number
            // -112.
            if(retData.getSw3() == -112) {
                byte[] data = new byte[retData.getDataLen()];
                retData.getData(data);

                Formatter formatter = new Formatter();
                // Each of isam1, isam2 and isam3 is a little-endian 32-bit value from four data
                // bytes. Example: data[4..7] = 0x01, 0x02, 0x00, 0x00 gives 1 + 0x200 = 513.
                // Because int is signed, a top byte of 0x80 or more makes the value print as
                // negative.
                int isam1 = data[4] & 0x0FF;
                isam1 = isam1 + (((data[5] << 8) & 0x0FF00));
                isam1 = isam1 + (((data[6] << 16) & 0x0FF0000));
                isam1 = isam1 + ((data[7] << 24) & 0xFF000000);
                int isam2 = data[8] & 0x0FF;
                isam2 = isam2 + (((data[9] << 8) & 0x0FF00));
                isam2 = isam2 + (((data[10] << 16) & 0x0FF0000));
                isam2 = isam2 + ((data[11] << 24) & 0xFF000000);
                int isam3 = data[12] & 0x0FF;
                isam3 = isam3 + (((data[13] << 8) & 0x0FF00));
                isam3 = isam3 + (((data[14] << 16) & 0x0FF0000));
                isam3 = isam3 + ((data[15] << 24) & 0xFF000000);
                // Prints data[1], data[0], data[3] and data[2] in that swapped order as signed
                // bytes, then isam1, a literal "000", then isam2 and isam3, all as decimal text
                // joined without separators.
                formatter.format("%d%d%d%d%d000%d%d", data[1], data[0], data[3], data[2],isam1,isam2,isam3);

                samID = formatter.toString();

            }
        }

        return samID;
    }

    /**
     * Card search, command 0x20 with parameter 0x01. It returns true only when the exchange
     * succeeds and getSw3 equals -97.
     */
    public boolean sdtFindCard() {
        boolean fRet = false;
        IDCardReaderSendData sendData = new IDCardReaderSendData();
        IDCardReaderRetData retData = new IDCardReaderRetData();
        sendData.setCmd((byte) 0x20);
        sendData.setPara((byte) 0x01);
        fRet = controlDevice(sendData, retData, 2000);
        if(fRet) {
            // Search succeeds on a different status byte (-97) than select and read, which both
            // expect -112.
            if(retData.getSw3() == -97)
                fRet = true;
            else
                fRet = false;
        } else {
            fRet = false;
        }

        return fRet;
    }

    /**
     * Card selection, command 0x20 with parameter 0x02, meant to follow sdtFindCard. It returns
     * true only when getSw3 equals -112.
     */
    public boolean sdtSelectCard() {
        boolean fRet = false;
        IDCardReaderSendData sendData = new IDCardReaderSendData();
        IDCardReaderRetData retData = new IDCardReaderRetData();
        sendData.setCmd((byte) 0x20);
        sendData.setPara((byte) 0x02);
        fRet = controlDevice(sendData, retData, 2000);
        if(fRet) {
            if(retData.getSw3() == -112)
                fRet = true;
            else
                fRet = false;
        } else {
            fRet = false;
        }

        return fRet;
    }

    /**
     * Reads the card record into result. flgModel 0 sends parameter 0x01 and parses with unPacket;
     * 1 sends 0x10 and parses with unPacketExt. Any other mode returns false without talking to
     * the reader.
     */
    public boolean sdtReadCard(int flgModel, IDCardInfo result) {
        boolean fRet = false;
        IDCardReaderSendData sendData = new IDCardReaderSendData();
        IDCardReaderRetData retData = new IDCardReaderRetData();
        sendData.setCmd((byte) 0x30);
        if(flgModel == 0) {
            sendData.setPara((byte) 0x01);
        } else if (flgModel == 1) {
            sendData.setPara((byte) 0x10);
        } else {
            return fRet;
        }

        fRet = controlDevice(sendData, retData, 2000);
        if(fRet) {
            if(retData.getSw3() == -112) {
                byte[] data = new byte[retData.getDataLen()];
                retData.getData(data);
                // The parse methods' own outcomes are not checked; a -112 status alone makes this
                // return true.
                if(flgModel == 0) {
                    result.unPacket(data, data.length);
                } else if(flgModel == 1) {
                    result.unPacketExt(data, data.length);
                }
                fRet = true;
            } else {
                fRet = false;
            }
        } else {
            fRet = false;
        }
        return fRet;
    }

    /**
     * Encodes the bitmap as JPEG at quality 100, then as Base64 without line breaks. A null bitmap
     * or an IOException returns "".
     */
    public static  String bitmapToBase64(Bitmap bitmap) {
        String result = "";
        ByteArrayOutputStream bos = null;
        try {
            if (null != bitmap) {
                bos = new ByteArrayOutputStream();
                // compress writes the whole JPEG into bos before toByteArray reads it back two
                // lines later.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();

                result = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Flushing or closing a ByteArrayOutputStream has no effect, so running it again here
            // after the earlier close causes no error.
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Asks the MF channel for the firmware version string with command 0x86 at station 0. It
     * returns "" on exchange failure, non-zero status, or a reply of one byte or less.
     */
    public String getFirmwareVersion() {
        String strFwVersion = "";
        MFCardSendData sendData = new MFCardSendData();
        MFCardRetData retData = new MFCardRetData();
        boolean fRet = false;

        sendData.setStationid((byte) 0x00);
        sendData.setCmd((byte) 0x86);

        fRet = controlDevice(sendData, retData, 2000);
        if(fRet) {
            if(retData.getStatus() == 0) {
                byte[] bufData = retData.getData();
                if((bufData) != null && (bufData.length > 1)) {
                    // skip the leading status byte
                    byte[] bufStr = new byte[bufData.length - 1];
                    System.arraycopy(bufData, 1, bufStr, 0, bufData.length - 1);
                    // Uses the platform default charset. Example: data {0x00, 'V', '1'} becomes
                    // "V1".
                    strFwVersion = new String(bufStr);
                }
            }

        }

        return strFwVersion;
    }

    /**
     * Sends a fingerprint template to the reader with command 0x93 and returns true only if the
     * reply code is 0x61; data must be non-null because its length is read first.
     */
    public boolean uploadFinger(byte[] data)
    {
        boolean fRet = false;
        FingerSendData sendData = new FingerSendData();
        FingerRetData retData = new FingerRetData();
        // A 512-byte template sets the length bytes 0x04/0x02 and parameter 1. Any other size,
        // including one longer than 512 bytes, sets 0x04/0x04 and parameter 2.
        if(data.length==512)
        {
            sendData.setLen1((byte) 0x04);
            sendData.setLen2((byte) 0x02);
            sendData.setPara((byte) 1);
        }
        else{
            sendData.setLen1((byte) 0x04);
            sendData.setLen2((byte) 0x04);
            sendData.setPara((byte) 2);
        }
        sendData.setCmd((byte) 0x93);
        sendData.setData(data);
        sendData.setFlag((byte) 0x00);
        sendData.setIsCMD(false);
        fRet = controlDevice(sendData, retData,2000);
        if(fRet) {
            // controlDevice for finger data returns true whenever the send succeeded, so the reply
            // code is what separates success here.
            fRet = retData.getResponse() == 0x61;
        } else {
            fRet = false;
        }
        return fRet;
    }
    /**
     * Results of verifyFinger: 0 success, 1 fail, 2 no match. They are public and non-final like
     * the ERROR_ codes.
     */
    public static int VERIFY_SUCCESS = 0;
    public static int VERIFY_FAIL = VERIFY_SUCCESS + 1;
    public static int VERIFY_NO_MATCH = VERIFY_FAIL + 1;

    /**
     * Sends command 0x90 with no payload and maps the reply code: 0x61 gives VERIFY_SUCCESS, 0x63
     * gives VERIFY_FAIL. Any other code, or a failed send, gives VERIFY_NO_MATCH.
     */
    public int verifyFinger(){
        int iRet = VERIFY_NO_MATCH;
        FingerSendData sendData = new FingerSendData();
        FingerRetData retData = new FingerRetData();
        sendData.setIsCMD(true);
        sendData.setCmd((byte) 0x90);
        sendData.setFlag((byte) 0x00);
        sendData.setPara((byte) 0x00);
        sendData.setLen1((byte) 0x00);
        sendData.setLen2((byte) 0x00);
        boolean fRet = controlDevice(sendData, retData,2000);
        if(fRet) {
            if (retData.getResponse() == 0x61)
            {
                iRet = VERIFY_SUCCESS;
            }
            else if (retData.getResponse() == 0x63){
                iRet = VERIFY_FAIL;
            }
        } else {
            iRet = VERIFY_NO_MATCH;
        }

        return iRet;
    }

    /**
     * Fingerprint exchange under deviceLock. It waits for 11 reply bytes or the timeout, then
     * copies outbuf[2] into result only when it is 0x61, 0x63 or 0x6A. It returns true whenever
     * packing and sending succeeded, whatever the reply.
     */
    private boolean controlDevice(FingerSendData data, FingerRetData result, int timeout)
    {
        boolean fRet = false;
        synchronized (deviceLock)
        {
            int datalen = data.getPacketLen();
            byte[] inbuf = new byte[datalen];
            byte[] outbuf = new byte[4096];
            fRet = data.packet(inbuf);
            if(fRet) {
                fRet = sendBuffer(inbuf);
                if(fRet) {
                    Log.e("no false",""+bytesToHexString(inbuf));
                    int iActLen=0;
                    // Fixed reply length; unlike the other overloads no length is read from a
                    // header.
                    int iRetlen=11;
                    long tick_read = System.currentTimeMillis();
                    while(System.currentTimeMillis() - tick_read < timeout) {
                        byte[] buftmp = new byte[4096];
                        int ilen = readBuffer(buftmp);
                        if(ilen > 0) {
                            System.arraycopy(buftmp, 0, outbuf, iActLen, ilen);
                            iActLen += ilen;
                        }
                        if(iActLen >= iRetlen){
                            break;
                        }
                    }

                    // the response code is the reply's third byte
                    if (outbuf[2] == 0x61)
                        result.setResponse((byte) 0x61);
                    else if (outbuf[2] == 0x63)
                        result.setResponse((byte) 0x63);
                    else if (outbuf[2] == 0x6A)
                        result.setResponse((byte) 0x6A);
                    // Set after any successful send, even if the loop timed out with fewer than 11
                    // bytes; outbuf then still holds zeros where nothing arrived.
                    fRet = true;
                }else {
                    Log.e("send false",""+bytesToHexString(inbuf));
                }

            }else {
                Log.e("packe false",""+bytesToHexString(inbuf));
            }
        }

        return fRet;
    }

    /**
     * Fixed frame written by sleep(); it and cmd_weak differ only in their last two bytes.
     */
    byte cmd_sleep [] = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, 0, 2, 0 , 2};
    /**
     * Fixed frame written by wakeup(), which openDevice sends right after connecting.
     */
    byte cmd_weak [] = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, 0, 2, 1 , 3};

}
