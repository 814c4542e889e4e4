/*
 * Constants shared across the app: a key name, a success code, a timeout, two scores, mode flags,
 * face-set names, gender codes, a device error code, and one mutable static token.
 */
package com.quanetia.ai.constant;

public class AIConstant {

    public static final String UID = "zkai_uid";

    public static final String SUCCESS = "00000000";

    public static final int TIME_OUT = 30;

    public static final int FACE_IDCARD_SCORE = 570;
    public static final int FACE_SCORE = 600;

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_SET_ADD = 1;

    public static final String FACESETNAME = "ZKBIoWisidonMobileFaces";
    public static final String FACESETID = "YOUR_FACESET_ID";
    public static final String GLASSES = "None";
    public static final int MAN = 1;

    public static final int WOMAN = 0;

    public static final int UN_CONNECT_DEVICE = -20001;             // 没有设备

    /**
     * Unlike every other member this is not final, so any code may assign it; it holds null until
     * something does.
     */
    public static String token;

}
