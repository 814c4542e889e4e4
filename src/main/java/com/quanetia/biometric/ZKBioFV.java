package com.quanetia.biometric;

/**
 * vein identification module
 * 
 */
public class ZKBioFV {
	private long handle;
	
	static{
		// Loaded at class init, so a missing library throws UnsatisfiedLinkError before any native
		// call is reached.
		System.loadLibrary("zkfv");
	}
	
	
	/**	init vein identification module system
	 *	init and load the template library
	 *	
	 *	@param width		image width
	 *	@param height		image height
	 *	@param dbFile		a sqlite3 db file
	 *   
	 *	@return handle, 0 if failed.
	 */
	public native long init(int width, int height, String dbFile);
	
	
	/**	Finish vein identification module
	 *	
	 *
	 */
	public native void finish();
	
	
	/**	template size
	 *	
	 *	@param strTemp		template info
	 * 	@return	template size.
	 */
	public native int getTemplateSize(String strTemp);
	
	
	/**	extract features for template.
	 *	
	 *	@param m_Image		a vein image
	 *  @return	template.
	 */
	public native String extract(byte[] m_Image);
		
	
	/**	match two feature
	 *	
	 *	@param strTemp1		a template
	 *	@param strTemp2		a template
	 * 	@return	score.
	 */
	public native int verify(String strTemp1, String strTemp2);

	
	/**	get template count.
	 *
	 * 	@return	template count in template lib.
	 */
	public native int dbCount();
	
	
	/**	delete all template in lib .
	 *
	 * 	@return	current template count in lib.
	 */
	public native int dbReset();

	
	/**	delete a template from lib by name.
	 *
	 * 	@return	current template count in lib.
	 */
	public native int dbDel(String strName);
	
	
	/**	set templates to lib by name.
	 *
	 * 	@return	current template count in lib.
	 */
	public native int dbSet(String strName, String[] arrTemp);

	
	/**	get templates from lib by name.
	 *
	 * 	@return	templates.
	 */
	public native String[] dbGet(String strName);
	
	
	/**	identify a template in lib, ignore the base score.
	 *
	 * 	@param strTemp		a template
	 *	@param nBaseScore	the base score < 50
	 *	@param nMaxCount	the max count to return
	 * 	@return	{strUserName, score, ..., strUserName, score}
	 */
	public native String dbIdentify(String strTemp, int nBaseScore, int nMaxCount);

	public native int getParem(int i);
	
	public native int setParam(int param, int value);
	
	public native int dbTemplateCountById(String strUserName);
	
	public int lastError;
	public int width;
	public int left;
	public int quality;
	public float a1, b1;
	public float a2, b2;
	public int identify_score;

	// Match Threshold
	public static final int PARAM_MATCH_THRESHOLD = 1;
	
	// Max Identify Base
	public static final int PARAM_MAX_IDENTIFY_THRESHOLD = 2;
	
	
	// Identify Single Threshold	
	// Score greater than the threshold, identify return
	public static final int PARAM_IDENTIFY_THRESHOLD = 3;
	
	// direct test
	public void test(String db){
		// Works on a fresh instance, so init and finish here leave this object's own state alone.
		ZKBioFV fv = new ZKBioFV();
		// 320x240 is the same finger vein image size IMGCorrect documents for CorrectFP.
		long h = fv.init(320,240,db);
		System.out.println("fv.init return "+h);
		// A zero handle means init failed. No db call and no finish are made then; finish runs
		// only after a successful init.
		if(h != 0){
			System.out.println("fv.dbCount: "+fv.dbCount());
			String[] temps = fv.dbGet("test-user");
			
			
			// A null result is treated as an unknown user. Otherwise each stored template is
			// printed with its index.
			if(temps != null){
				for(int i = 0; i < temps.length; i++)
					System.out.printf("%s%d:\n%s\n","Temp ",i,temps[i]);
			}else{
				System.out.printf("No such a user");
			}
			fv.finish();
		}else{
			System.out.println("fv.init failed");
		}
		
		
	}
	
	public native static int TestFunc();
	
	/**
	 * Handed to native code by SetCallBack; ResetCallBack takes the same kind of object.
	 */
	public interface CBInterface {
		public int CheckSensor(int msg);
	} 
	
	public native static void SetCallBack(CBInterface fun);
	
	public native static void ResetCallBack(CBInterface fun);
}
