package com.quanetia.android.biometric.util;

public class IMGCorrect {
    static
    {
        // Every native method below needs this library. Loading it at class init means a missing
        // library fails on first use of the class, before any handle exists.
        System.loadLibrary("zkcorrectimg");
    }
    /*--图像校正参数设置接口--*/
    /*入参hZKIc-算法句柄
    /*parameter-参数JSON串，如果想启用镜像，需在参数JSON串里加上{"mirror":1} 红外指静脉使用图像不镜像
    */
    public native static int SetParameter(long hZKIc, byte [] parameter);
    /*--指静脉图像校正接口--*/
    /*入参hZKIc-算法句柄
    /*pBufImage-指静脉原始图像数据，图像尺寸为320*240
    /*出参pBufImage-图像校正后的数据，若使用Mirror()函数做了图像水平镜像变换，返回的图像数据为水平镜像之后的图像数据
    /*返回值：1   图像校正成功
              0   图像校正失败
    */
    public native static int CorrectFP(long hZKIc, byte [] pBufImage,byte[] pDest);
    /*--静脉图像镜像变换--*/
    /*入参pBufImage-原始图像数据
          width 图像宽度: 320
          height 图像高度: 240
    /*出参pBufImage-图像水平镜像变换后的数据
    */
    public native static void Mirror(byte [] pBufImage, int width, int height);
    /*--算法初始化接口--*/
    /*返回值：算法句柄，句柄为0表示初始化失败
    */
    public native static long Initialize();
    /*--反初始化算法--*/
    /*入参hZKIc-算法句柄
    */
    public native static void Finalize(long hZKIc);


}
