package com.quanetia.zkfinger;

/**
 * Every method is a static native call, so this class holds no state of its own; results come back
 * as int return codes and through arrays the caller supplies.
 */
public class FingerprintServiceCrypto {
    static {
        // Runs once, when the class is first used; if the library cannot be found, that first use
        // throws UnsatisfiedLinkError and no native method here can be called.
        System.loadLibrary("zkfinger10crypto");
    }

	/**
	 * Implemented by the caller and passed to the native SetCallBack and ResetCallBack methods.
	 */
	public interface CBInterface
	{
	    int CheckSensor(int uiState);
	}
	
    // initialize finger print
    public static native int init( int maxTemplateSize[] );

    // close finger print
    public static native int close();
    
    // set the param value of finger print
    public static native int setParameter(int id, int value);
    
    // extract a feature from an image
    public static native int extract(byte image[], int w, int h, byte fpfeature[], int fpfeaturelen[]);

    // merge 3 fingerprint's info to one template.
    public static native int merge(byte input1[], byte input2[], byte input3[], byte output[]);

    // compare the two fingerprint data
    public static native int verify(byte fpdata1[], byte fpdata2[]);

    // search a template in the given fingerprint data
    public static native int identify(byte fptemp[], byte data[], int threshold, int maxCount);   

    // Save the fingerprint data with personal id.
    public static native int save(byte fpTemplate[], String id);

    // load the fingerprint data by id
    public static native int get(byte fpTemplate[], String id);

    // 删除设备中某个指定ID的指纹
    public static native int del(String id);

    public static native int clear();

    // 取得当前设备中store 的finger print数
    public static native int count();
    
    public static native int version(byte data[]);
    
    /** 
    * 验证指纹 
    * 参数1:要验证的指纹模板数据 
    * 参数2:该ID下的指纹模板数据 
     */
    public static native int verifyId(byte fingerprint[],String id);
    
    // register the sensor callback
    public static native void SetCallBack(CBInterface interfaces);

    // release the sensor callback
    public static native void ResetCallBack(CBInterface interfaces);
}
