package com.quanetia.biometric;

/**
 * vein identification module
 * 
 */
public class ZKBioPalmVein {

	/**
	 * x and y hold 15 entries each and roi_x and roi_y hold 4, so any indexing into them must stay
	 * within those lengths.
	 */
	public int x[] = new int[15];
	public int y[] = new int[15];
	public int quality;
	
	public int roi_x[] = new int[4];
	public int roi_y[] = new int[4];

	
	private long handle;

	public int identify_score;

	static {
		// Loaded at class init; a missing library fails on first use of the class, before init can
		// return a handle.
		System.loadLibrary("zkpalmvein");
	}

	/**
	 * init vein identification module system init and load the template library
	 * 
	 * @param width
	 *            image width
	 * @param height
	 *            image height
	 * @param dbFile
	 *            a sqlite3 db file
	 * 
	 * @return handle, 0 if failed.
	 */
	public native long init(int width, int height, String dbFile);

	/**
	 * Finish vein identification module
	 * 
	 * 
	 */
	public native void finish();

	/**
	 * template size
	 * 
	 * @param strTemp
	 *            template info
	 * @return template size.
	 */
	public native int getTemplateSize(String strTemp);

	/**
	 * extract features for template.
	 * 
	 * @param m_Image
	 *            a vein image
	 * @param flag
	 *            extraction flag
	 * @return template.
	 */
	public native String extract(byte[] m_Image, int flag);

	/**
	 * match two feature
	 * 
	 * @param strTemp1
	 *            a template
	 * @param strTemp2
	 *            a template
	 * @return score.
	 */
	public native int verify(String strTemp1, String strTemp2);

	/**
	 * get template count.
	 * 
	 * @return template count in template lib.
	 */
	public native int dbCount();

	/**
	 * delete all template in lib .
	 * 
	 * @return current template count in lib.
	 */
	public native int dbReset();

	/**
	 * delete a template from lib by name.
	 * 
	 * @return current template count in lib.
	 */
	public native int dbDel(String strName);

	/**
	 * set templates to lib by name.
	 * 
	 * @return current template count in lib.
	 */
	public native int dbSet(String strName, String[] arrTemp);

	/**
	 * get templates from lib by name.
	 * 
	 * @return templates.
	 */
	public native String[] dbGet(String strName);

	/**
	 * identify a template in lib, ignore the base score.
	 * 
	 * @param strTemp
	 *            a template
	 * @param nBaseScore
	 *            the base score < 50
	 * @param nMaxCount
	 *            the max count to return
	 * @return {strUserName, score, ..., strUserName, score}
	 */
	public native String dbIdentify(String strTemp, int nBaseScore,
			int nMaxCount);

	public native int getParem(int i);

	public native int setParam(int param, int value);

	public native int dbTemplateCountById(String strUserName);
	// direct test
	
	public void test(String db_file) {
		ZKBioPalmVein palmvein = new ZKBioPalmVein();
		 // Passes width 480 and height 640, and opens the template library in db_file.
		 long h = palmvein.init(480, 640, db_file);
		System.out.println("palmvein.init return " + h);
		// A zero handle means init failed, so no db call or finish is made.
		if (h != 0) {
			System.out.println("palmvein.dbCount" + palmvein.dbCount());
			String[] temps = palmvein.dbGet("test_user");
			// A null result is treated as an unknown user. Otherwise each template is printed with
			// its index.
			if (temps != null) {
				for (int i = 0; i < temps.length; i++)
					System.out.printf("%s%d:\n%s\n", "Temp ", i, temps[i]);
			} else {
				System.out.printf("No such a user");
			}
			palmvein.finish();
		} else {
			System.out.println("palmvein.init failed");
		}
	}

	public final static int PARAM_MATCH_THRESHOLD     = 1;
	public final static int PARAM_MAX_IDENTIFY_THRESHOLD = 2;
	public final static int PARAM_IDENTIFY_THRESHOLD = 3;
	/**
	 * Id 100 stands apart from the 1..3 threshold ids above.
	 */
	public final static int PARAM_DETECT_QUALITY_THRESHOLD = 100;
}
