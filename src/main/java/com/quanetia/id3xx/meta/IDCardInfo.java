/*
 * Turns a raw reader packet into readable card fields, a photo block and, for the extended form, a
 * fingerprint block. unPacket or unPacketExt reads big-endian 16-bit block lengths from the packet
 * header and checks them against the valid byte count. They copy each block into its own array and
 * pass the text block to decodeIdCardBaseInfo. That method decodes the text as UTF-16LE and cuts
 * fixed character ranges into the fields. The character at index 124 selects one of two layouts: a
 * resident card, or a foreign layout that fills enName and looks the nationality up through
 * getCountryByCountryCode. Every setter is private, so fields change only during a parse, and each
 * parse writes over them rather than clearing them first.
 */
package com.quanetia.id3xx.meta;

import java.io.UnsupportedEncodingException;

public class IDCardInfo {
	/**
	 * Sex code that maps to 男; getSex maps every other code, including a blank, to 女.
	 */
	private static final String BOY_CODE = "1";
	/**
	 * Indexed directly by the numeric nation code, so index 0 stays empty and codes 1 to 56 land
	 * on the 56 names that follow. For example, code 01 gives 汉 and code 56 gives 基诺. getNation
	 * checks the range before indexing, so the array is never read outside 1 to 56.
	 */
	private static final String[] NATION_ARRAY = new String[] {"", "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", 
			"哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", 
			"撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔", "独龙", 
			"鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};
	
	/**
	 * Written only by the foreign layout, from the first 60 characters of the text, trimmed.
	 */
	private String enName;
	/**
	 * Starts true and is rewritten by each decode: false after a foreign-layout text block, true
	 * after a resident-card block.
	 */
	private boolean isIDCard = true;
	
	/**
	 * Chinese name, trimmed, taken from characters 0 to 15 for resident cards or 79 to 94 for the
	 * foreign layout.
	 */
	private String name;
	/**
	 * Holds 男 or 女 after getSex has mapped the raw code.
	 */
	private String sex;
	/**
	 * For resident cards this is an ethnic group name or a special label from getNation; for the
	 * foreign layout it is the Chinese country name from getCountryByCountryCode.
	 */
	private String nation;
	/**
	 * Formatted by getBirthDay as yyyy年MM月dd日.
	 */
	private String birth;
	/**
	 * Written only by the resident-card layout, from 35 characters at positions 26 to 61, trimmed.
	 */
	private String address;
	/**
	 * Formatted by getValidityTime as yyyy.MM.dd-yyyy.MM.dd or yyyy.MM.dd-长期.
	 */
	private String validityTime;
	/**
	 * Card number, trimmed: 18 characters at 61 to 79 for resident cards, 15 characters at 61 to
	 * 76 for the foreign layout.
	 */
	private String id;
	/**
	 * Copy of the text block from the latest packet that passed the size check, allocated to
	 * exactly contentLength bytes.
	 */
	private byte[] content;	
	/**
	 * Reset to 0 at the start of each parse and again when the size check fails.
	 */
	private int contentLength;	
	/**
	 * Replaced only when a packet passes the size check with a nonzero photo length; otherwise the
	 * earlier array stays.
	 */
	private byte[] photo;	
	private int photolength;
	/**
	 * Filled only by unPacketExt, from the bytes that follow the photo block.
	 */
	private byte[] fpdata;
	private int fplength;
	/**
	 * Issuing authority: read from characters 79 to 94 for resident cards, set to a fixed value
	 * for the foreign layout.
	 */
	private String depart;
	
	/**
	 * Returns the initial true until a parse has decoded a text block.
	 */
	public boolean isIDCard() {
		return isIDCard;
	}
	
	public String getEnName() {
		return enName;
	}

	private void setEnName(String enName) {
		this.enName = enName;
	}

	public String getName() {
		return name;
	}
	
	private void setName(String name) {
		this.name = name;
	}
	
	public String getBirth() {
		return birth;
	}

	private void setBirth(String birth) {
		this.birth = birth;
	}
	
	public String getId() {
		return id;
	}
	
	private void setId(String id) {
		this.id = id;
	}

	
	public String getAddress() {
		return address;
	}

	private void setAddress(String address) {
		this.address = address;
	}
	
	
	
	public String getDepart() {
		return depart;
	}
	private void setDepart(String depart) {
		this.depart = depart;
	}
	
	public String getSex() {
		return sex;
	}
	
	private void setSex(String sex) {
		this.sex = sex;
	}
	
	public String getNation() {
		return nation;
	}
	
	private void setNation(String nation) {
		this.nation = nation;
	}
	
	
	public String getValidityTime() {
		return validityTime;
	}
	
	private void setValidityTime(String validityTime) {
		this.validityTime = validityTime;
	}
	
	
	/**
	 * Compares the raw code exactly against BOY_CODE, so "1" gives 男 while "2", " " or any other
	 * string gives 女. Both callers pass a substring, so the argument is never null here.
	 */
	private String getSex(String sexCodeString) {
		return sexCodeString.equals(BOY_CODE) ? "男" : "女";
	}
	
	/**
	 * Parses the two-character code as a decimal int, so "01" gives 1 and then 汉. Code 97 and code
	 * 98 map to fixed labels, while 0, 57 to 96 and 99 give an empty string. A code containing a
	 * space or a letter makes parseInt throw NumberFormatException, and neither parse method
	 * catches it.
	 */
	private String getNation(String nationNumString) {
		int nationNum = Integer.parseInt(nationNumString);
		return nationNum == 97 ? "其他" : (nationNum == 98 ? "外籍人士" : ((nationNum > 0 && nationNum <= 56) ? NATION_ARRAY[nationNum] : ""));
	}
	
	/**
	 * Needs at least eight characters in yyyyMMdd order and inserts the Chinese year, month and
	 * day markers between the parts. For example, "19900215" becomes "1990年02月15日".
	 */
	private String getBirthDay(String birthdayString) {
		return new StringBuilder(birthdayString.substring(0, 4)).append("年").append(birthdayString.substring(4, 6)).append("月").append(birthdayString.substring(6, 8)).append("日").toString();
	}
	
	/**
	 * Takes the 16-character validity field, whose first eight characters are always the start
	 * date. In the plain case "2015060120350601" becomes "2015.06.01-2035.06.01", with characters
	 * 8 to 15 read as the end date.
	 */
	private String getValidityTime(String validityTimeString) {
		// When 长期 appears anywhere in the field, the end date is replaced by that word and
		// characters 8 to 15 are not read. For example, a field starting "20150601长期" gives
		// "2015.06.01-长期".
		if(validityTimeString.indexOf("长期") != -1) {
			return new StringBuilder(validityTimeString.substring(0, 4)).append(".").append(validityTimeString.substring(4, 6)).append(".").append(validityTimeString.substring(6, 8)).append("-").append("长期").toString();
		} else {
			return new StringBuilder(validityTimeString.substring(0, 4)).append(".").append(validityTimeString.substring(4, 6)).append(".").append(validityTimeString.substring(6, 8)).append("-").append(validityTimeString.substring(8, 12)).append(".").append(validityTimeString.substring(12, 14)).append(".").append(validityTimeString.substring(14, 16)).toString();
		}
	}
	
	/**
	 * Cuts fixed character ranges, end exclusive, from the decoded text into the fields. Positions
	 * count UTF-16 characters, two bytes each. The 256-byte minimum that both parse methods
	 * enforce gives at least 128 characters. That covers the marker at index 124 and the widest
	 * range read, which ends at 118.
	 */
	private void decodeIdCardBaseInfo(byte[] dataByte) throws UnsupportedEncodingException {
		// Each two-byte UTF-16LE unit becomes one char, so an n-byte block yields n/2 chars; 256
		// bytes give 128.
		String decodedText = new String(dataByte, "UTF-16LE");
		// Re-encodes the text as UTF-8 and decodes it with the platform default charset. The
		// character positions below assume this round trip returns the same text, which holds when
		// the default charset is UTF-8.
		String text = new String(decodedText.getBytes("UTF-8"));
		// an "I" at position 124 marks a foreigner's permanent residence card
		if(text.substring(124, 125).equals("I")) {
			// Foreign layout: English name 0 to 60, sex code 60, number 61 to 76, country code 76
			// to 79, Chinese name 79 to 94, validity 94 to 110, birth date 110 to 118.
			isIDCard = false;
			setEnName(text.substring(0, 60).trim());
			setSex(getSex(text.substring(60, 61).trim()));
			setId(text.substring(61, 76).trim());
			// The three characters are trimmed before the lookup, so "US " with a trailing space
			// still matches through its two-letter form. A code that matches nothing gives 未知国家.
			setNation(getCountryByCountryCode(text.substring(76, 79).trim()));//国籍
			setName(text.substring(79, 94).trim());
			setValidityTime(getValidityTime(text.substring(94, 110)));
			setBirth(getBirthDay(text.substring(110, 118)));
			// In this layout the issuing authority is not taken from the text; it is the fixed
			// string shown.
			setDepart("公安部");//签发机关
		} else {
			// Resident layout: name 0 to 15, sex code 15, nation code 16 to 18, birth date 18 to
			// 26, address 26 to 61, number 61 to 79, issuing authority 79 to 94, validity 94 to
			// 110.
			isIDCard = true;
			setName(text.substring(0, 15).trim());
			// Unlike the foreign layout, the sex and nation codes are passed untrimmed. They must
			// sit exactly at these positions, and a padded nation code makes getNation throw.
			setSex(getSex(text.substring(15, 16)));
			setNation(getNation(text.substring(16, 18)));
			setBirth(getBirthDay(text.substring(18, 26)));
			setAddress(text.substring(26, 61).trim());
			setId(text.substring(61, 79).trim());
			setDepart(text.substring(79, 94).trim());
			setValidityTime(getValidityTime(text.substring(94, 110)));
		}
	}
	
	private int getContentLength() {
		return contentLength;
	}
	
	/**
	 * Zero after any failed parse, since every failure path leaves it at 0. A positive value means
	 * getPhoto returns the array filled by the latest parse.
	 */
	public int getPhotolength() {
		return photolength;
	}
	
	/**
	 * Zero unless the latest call was an unPacketExt that passed the size check with fingerprint
	 * bytes. unPacket and every failure path leave it at 0.
	 */
	public int getFplength() {
		return fplength;
	}
	private byte[] getContent() {
		return content;
	}
	
	/**
	 * Returns the internal array itself, so changes the caller makes to it show through to this
	 * object.
	 */
	public byte[] getPhoto() {
		return photo;
	}
	

	public byte[] getFpdata() {
		return fpdata;
	}

	/**
	 * Parses a packet laid out as content length (2 bytes), photo length (2 bytes), then content
	 * and photo back to back. length is the number of valid bytes in buffer, not buffer.length.
	 * Returns 0 on success, -1 when fewer than 4 bytes are given, and -2 when the content is under
	 * 256 bytes or the header and the two lengths add up to more than length. fplength is reset to
	 * 0 and fpdata is not touched.
	 */
	public int unPacket(byte[] buffer, int length) {
		// Stays -2 unless the size check passes, so the oversize branch falls through to return -2
		// with the lengths zeroed.
		int rv = -2;
		
		contentLength = 0;
		photolength = 0;
		fplength = 0;
		
		if (length < 4) return -1;
		
		// Reads a big-endian 16-bit length. Masking with 0xFF00 and 0xFF drops the sign extension
		// Java applies to bytes. For example, bytes 0x01 and 0x2C give 256 + 44 = 300 rather than
		// a negative value, and 0xFF 0xFF gives 65535.
		contentLength = (buffer[0] << 8) & 0xFF00;
		contentLength += buffer[1] & 0xFF;
		// Rejects a text block too short to hold the 128 characters that decodeIdCardBaseInfo
		// reads. photolength is still 0 when this return is taken.
		if (contentLength < 256) return -2;
		
		photolength = (buffer[2] << 8) & 0xFF00;
		photolength += buffer[3] & 0xFF;
		
		// Each length is at most 65535, so the sum stays well inside int. For example,
		// contentLength 256 and photolength 1024 need 4 + 256 + 1024 = 1284 valid bytes.
		if (4+contentLength+photolength > length)
		{
			contentLength = 0;
			photolength = 0;
		}
		else
		{
			if (contentLength > 0)
			{
				// A new array is allocated for each accepted packet, so the content from an
				// earlier parse is not overwritten in place.
				content = new byte[contentLength];
                System.arraycopy(buffer, 4, content, 0, contentLength);
                // Only UnsupportedEncodingException is caught, and it is just printed, after which
                // the method still returns 0. A NumberFormatException from a malformed nation code
                // leaves the call, with the copied content in place and the photo not yet copied.
                try {
					decodeIdCardBaseInfo(content);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			if (photolength > 0)
			{
				photo = new byte[photolength];
                // The photo begins right after the text block, at offset 4 + contentLength; for a
                // 256-byte text block that is offset 260.
                System.arraycopy(buffer, 4+contentLength, photo, 0, photolength);
			}
			
			rv = 0;
		}
		
		return rv;
	}
	
	/**
	 * Works like unPacket with a 6-byte header whose third length covers a fingerprint block
	 * placed after the photo. It returns 0 on success, -1 when fewer than 6 bytes are given, and
	 * -2 for a text block under 256 bytes or an oversize packet.
	 */
	public int unPacketExt(byte[] buffer, int length) {
		int rv = -2;
		
		contentLength = 0;
		photolength = 0;
		fplength = 0;
		
		// All six header bytes must be present before any length is read; a 4- or 5-byte packet
		// returns -1 here.
		if (length < 6) return -1;
		
		contentLength = (buffer[0] << 8) & 0xFF00;
		contentLength += buffer[1] & 0xFF;
		// As in unPacket, this return leaves photolength and fplength at 0 and does not touch any
		// array.
		if (contentLength < 256) return -2;
		
		photolength = (buffer[2] << 8) & 0xFF00;
		photolength += buffer[3] & 0xFF;
		
		// Bytes 4 and 5 hold the fingerprint length in the same masked big-endian form as the
		// other two lengths.
		fplength = (buffer[4] << 8) & 0xFF00;
		fplength += buffer[5] & 0xFF;
		
		// The fingerprint length and the 6-byte header count toward the size check as well. When
		// the sum exceeds length, all three lengths are zeroed, nothing is decoded and -2 is returned.
		if (6+contentLength+photolength+fplength > length)
		{
			contentLength = 0;
			photolength = 0;
			fplength = 0;
		}
		else
		{
			if (contentLength > 0)
			{
				content = new byte[contentLength];
                // Content starts after the 6-byte header, two bytes later than in unPacket.
                System.arraycopy(buffer, 6, content, 0, contentLength);
                try {
					// The text block is decoded before the photo and fingerprint are copied, so a
					// NumberFormatException from this call leaves photo and fpdata as they were
					// before this packet.
					decodeIdCardBaseInfo(content);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			if (photolength > 0)
			{
				photo = new byte[photolength];
                // The photo follows the text block at offset 6 + contentLength; for 256 text bytes
                // that is 262.
                System.arraycopy(buffer, 6+contentLength, photo, 0, photolength);
			}
			
			if (fplength > 0)
			{
				fpdata = new byte[fplength];
                // Fingerprint bytes follow the photo. With a 256-byte text block and a 1024-byte
                // photo they start at 6 + 256 + 1024 = 1286.
                System.arraycopy(buffer, 6+contentLength+photolength, fpdata, 0, fplength);
			}
			
			rv = 0;
		}
		
		return rv;
	}
	
	/**
	 * 根据国别编码 返回国家或者地区中文名称 包含ISO编码（包含2位字码，3位字码以及3位数字编码）
	 * 
	 * @param strCountryCode
	 *            国别编码：ISO 3166-1 的三位国家码
	 * @return 返回国家或地区中文名称
	 */
	private String getCountryByCountryCode(String strCountryCode) {
		// Walks one chained conditional from top to bottom and returns the first name whose
		// two-letter, three-letter or three-digit code equals the argument exactly. Because equals
		// is case-sensitive, "USA" gives 美国 while "usa" fails every test and gives 未知国家. An empty
		// string, for example a blank field after trimming, also falls through to 未知国家.
		return strCountryCode.equals("AF") || strCountryCode.equals("AFG") || strCountryCode.equals("004") ? "阿富汗"
				: strCountryCode.equals("AL") || strCountryCode.equals("ALB") || strCountryCode.equals("008") ? "阿尔巴尼亚"
				: strCountryCode.equals("DZ") || strCountryCode.equals("DZA") || strCountryCode.equals("012") ? "阿尔及利亚"
				: strCountryCode.equals("AS") || strCountryCode.equals("ASM") || strCountryCode.equals("016") ? "美属萨摩亚"
				: strCountryCode.equals("AD") || strCountryCode.equals("AND") || strCountryCode.equals("020") ? "安道尔"
				: strCountryCode.equals("AO") || strCountryCode.equals("AGO") || strCountryCode.equals("024") ? "安哥拉"
				: strCountryCode.equals("AI") || strCountryCode.equals("AIA") || strCountryCode.equals("660") ? "安圭拉"
				: strCountryCode.equals("AQ") || strCountryCode.equals("ATA") || strCountryCode.equals("010") ? "南极洲"
				: strCountryCode.equals("AG") || strCountryCode.equals("ATG") || strCountryCode.equals("028") ? "安提瓜和巴布达"
				: strCountryCode.equals("AR") || strCountryCode.equals("ARG") || strCountryCode.equals("032") ? "阿根廷"
				: strCountryCode.equals("AM") || strCountryCode.equals("ARM") || strCountryCode.equals("051") ? "亚美尼亚"
				: strCountryCode.equals("AW") || strCountryCode.equals("ABW") || strCountryCode.equals("533") ? "阿鲁巴"
				: strCountryCode.equals("AU") || strCountryCode.equals("AUS") || strCountryCode.equals("036") ? "澳大利亚"
				: strCountryCode.equals("AT") || strCountryCode.equals("AUT") || strCountryCode.equals("040") ? "奥地利"
				: strCountryCode.equals("AZ") || strCountryCode.equals("AZE") || strCountryCode.equals("031") ? "阿塞拜疆"
				: strCountryCode.equals("BS") || strCountryCode.equals("BHS") || strCountryCode.equals("044") ? "巴哈马"
				: strCountryCode.equals("BH") || strCountryCode.equals("BHR") || strCountryCode.equals("048") ? "巴林"
				: strCountryCode.equals("BD") || strCountryCode.equals("BGD") || strCountryCode.equals("050") ? "孟加拉国"
				: strCountryCode.equals("BB") || strCountryCode.equals("BRB") || strCountryCode.equals("052") ? "巴巴多斯"
				: strCountryCode.equals("BY") || strCountryCode.equals("BLR") || strCountryCode.equals("112") ? "白俄罗斯"
				: strCountryCode.equals("BE") || strCountryCode.equals("BEL") || strCountryCode.equals("056") ? "比利时"
				: strCountryCode.equals("BZ") || strCountryCode.equals("BLZ") || strCountryCode.equals("084") ? "伯利兹"
				: strCountryCode.equals("BJ") || strCountryCode.equals("BEN") || strCountryCode.equals("204") ? "贝宁"
				: strCountryCode.equals("BM") || strCountryCode.equals("BMU") || strCountryCode.equals("060") ? "百慕大"
				: strCountryCode.equals("BT") || strCountryCode.equals("BTN") || strCountryCode.equals("064") ? "不丹"
				: strCountryCode.equals("BO") || strCountryCode.equals("BOL") || strCountryCode.equals("068") ? "玻利维亚"
				: strCountryCode.equals("BA") || strCountryCode.equals("BIH") || strCountryCode.equals("070") ? "波黑"
				: strCountryCode.equals("BW") || strCountryCode.equals("BWA") || strCountryCode.equals("072") ? "博茨瓦纳"
				: strCountryCode.equals("BV") || strCountryCode.equals("BVT") || strCountryCode.equals("074") ? "布维岛"
				: strCountryCode.equals("BR") || strCountryCode.equals("BRA") || strCountryCode.equals("076") ? "巴西"
				: strCountryCode.equals("IO") || strCountryCode.equals("IOT") || strCountryCode.equals("086") ? "英属印度洋领土"
				: strCountryCode.equals("BN") || strCountryCode.equals("BRN") || strCountryCode.equals("096") ? "文莱"
				: strCountryCode.equals("BG") || strCountryCode.equals("BGR") || strCountryCode.equals("100") ? "保加利亚"
				: strCountryCode.equals("BF") || strCountryCode.equals("BFA") || strCountryCode.equals("854") ? "布基纳法索"
				: strCountryCode.equals("BI") || strCountryCode.equals("BDI") || strCountryCode.equals("108") ? "布隆迪"
				: strCountryCode.equals("KH") || strCountryCode.equals("KHM") || strCountryCode.equals("116") ? "柬埔寨"
				: strCountryCode.equals("CM") || strCountryCode.equals("CMR") || strCountryCode.equals("120") ? "喀麦隆"
				: strCountryCode.equals("CA") || strCountryCode.equals("CAN") || strCountryCode.equals("124") ? "加拿大"
				: strCountryCode.equals("CV") || strCountryCode.equals("CPV") || strCountryCode.equals("132") ? "佛得角"
				: strCountryCode.equals("KY") || strCountryCode.equals("CYM") || strCountryCode.equals("136") ? "开曼群岛"
				: strCountryCode.equals("CF") || strCountryCode.equals("CAF") || strCountryCode.equals("140") ? "中非"
				: strCountryCode.equals("TD") || strCountryCode.equals("TCD") || strCountryCode.equals("148") ? "乍得"
				: strCountryCode.equals("CL") || strCountryCode.equals("CHL") || strCountryCode.equals("152") ? "智利"
				: strCountryCode.equals("CN") || strCountryCode.equals("CHN") || strCountryCode.equals("156") ? "中国"
				: strCountryCode.equals("HK") || strCountryCode.equals("HKG") || strCountryCode.equals("344") ? "香港"
				: strCountryCode.equals("MO") || strCountryCode.equals("MAC") || strCountryCode.equals("446") ? "澳门"
				: strCountryCode.equals("TW") || strCountryCode.equals("TWN") || strCountryCode.equals("158") ? "台湾"
				: strCountryCode.equals("CX") || strCountryCode.equals("CXR") || strCountryCode.equals("162") ? "圣诞岛"
				: strCountryCode.equals("CC") || strCountryCode.equals("CCK") || strCountryCode.equals("166") ? "科科斯(基林)群岛"
				: strCountryCode.equals("Co") || strCountryCode.equals("COL") || strCountryCode.equals("170") ? "哥伦比亚"
				: strCountryCode.equals("KM") || strCountryCode.equals("COM") || strCountryCode.equals("174") ? "科摩罗"
				: strCountryCode.equals("CG") || strCountryCode.equals("COG") || strCountryCode.equals("178") ? "刚果（布）"
				: strCountryCode.equals("CD") || strCountryCode.equals("COD") || strCountryCode.equals("180") ? "刚果（金）"
				: strCountryCode.equals("CK") || strCountryCode.equals("COK") || strCountryCode.equals("184") ? "库克群岛"
				: strCountryCode.equals("CR") || strCountryCode.equals("CRI") || strCountryCode.equals("188") ? "哥斯达黎加"
				: strCountryCode.equals("CI") || strCountryCode.equals("CIV") || strCountryCode.equals("384") ? "科特迪瓦"
				: strCountryCode.equals("HR") || strCountryCode.equals("HRV") || strCountryCode.equals("191") ? "克罗地亚"
				: strCountryCode.equals("CU") || strCountryCode.equals("CUB") || strCountryCode.equals("192") ? "古巴"
				: strCountryCode.equals("CY") || strCountryCode.equals("CYP") || strCountryCode.equals("196") ? "塞浦路斯"
				: strCountryCode.equals("CZ") || strCountryCode.equals("CZE") || strCountryCode.equals("203") ? "捷克"
				: strCountryCode.equals("DK") || strCountryCode.equals("DNK") || strCountryCode.equals("208") ? "丹麦"
				: strCountryCode.equals("DJ") || strCountryCode.equals("DJI") || strCountryCode.equals("262") ? "吉布提"
				: strCountryCode.equals("DM") || strCountryCode.equals("DMA") || strCountryCode.equals("212") ? "多米尼克"
				: strCountryCode.equals("DO") || strCountryCode.equals("DOM") || strCountryCode.equals("214") ? "多米尼加共和国"
				: strCountryCode.equals("TP") || strCountryCode.equals("TMP") || strCountryCode.equals("626") ? "东帝汶"
				: strCountryCode.equals("EC") || strCountryCode.equals("ECU") || strCountryCode.equals("218") ? "厄瓜多尔"
				: strCountryCode.equals("EG") || strCountryCode.equals("EGY") || strCountryCode.equals("818") ? "埃及"
				: strCountryCode.equals("SV") || strCountryCode.equals("SLV") || strCountryCode.equals("222") ? "萨尔瓦多"
				: strCountryCode.equals("GQ") || strCountryCode.equals("GNQ") || strCountryCode.equals("226") ? "赤道几内亚"
				: strCountryCode.equals("ER") || strCountryCode.equals("ERI") || strCountryCode.equals("232") ? "厄立特里亚"
				: strCountryCode.equals("EE") || strCountryCode.equals("EST") || strCountryCode.equals("233") ? "爱沙尼亚"
				: strCountryCode.equals("ET") || strCountryCode.equals("ETH") || strCountryCode.equals("231") ? "埃塞俄比亚"
				: strCountryCode.equals("FK") || strCountryCode.equals("FLK") || strCountryCode.equals("238") ? "福克兰群岛(马尔维纳斯)"
				: strCountryCode.equals("FO") || strCountryCode.equals("FRO") || strCountryCode.equals("234") ? "法罗群岛"
				: strCountryCode.equals("FJ") || strCountryCode.equals("FJI") || strCountryCode.equals("242") ? "斐济"
				: strCountryCode.equals("FI") || strCountryCode.equals("FIN") || strCountryCode.equals("246") ? "芬兰"
				: strCountryCode.equals("FR") || strCountryCode.equals("FRA") || strCountryCode.equals("250") ? "法国"
				: strCountryCode.equals("GF") || strCountryCode.equals("GUF") || strCountryCode.equals("254") ? "法属圭亚那"
				: strCountryCode.equals("PF") || strCountryCode.equals("PYF") || strCountryCode.equals("258") ? "法属波利尼西亚"
				: strCountryCode.equals("TF") || strCountryCode.equals("ATF") || strCountryCode.equals("260") ? "法属南部领土"
				: strCountryCode.equals("GA") || strCountryCode.equals("GAB") || strCountryCode.equals("266") ? "加蓬"
				: strCountryCode.equals("GM") || strCountryCode.equals("GMB") || strCountryCode.equals("270") ? "冈比亚Gambia"
				: strCountryCode.equals("GE") || strCountryCode.equals("GEO") || strCountryCode.equals("268") ? "格鲁吉亚"
				: strCountryCode.equals("DE") || strCountryCode.equals("DEU") || strCountryCode.equals("276") ? "德国"
				: strCountryCode.equals("GH") || strCountryCode.equals("GHA") || strCountryCode.equals("288") ? "加纳"
				: strCountryCode.equals("GI") || strCountryCode.equals("GIB") || strCountryCode.equals("292") ? "直布罗陀"
				: strCountryCode.equals("GR") || strCountryCode.equals("GRC") || strCountryCode.equals("300") ? "希腊"
				: strCountryCode.equals("GL") || strCountryCode.equals("GRL") || strCountryCode.equals("304") ? "格陵兰"
				: strCountryCode.equals("GD") || strCountryCode.equals("GRD") || strCountryCode.equals("308") ? "格林纳达"
				: strCountryCode.equals("GP") || strCountryCode.equals("GLP") || strCountryCode.equals("312") ? "瓜德罗普"
				: strCountryCode.equals("GU") || strCountryCode.equals("GUM") || strCountryCode.equals("316") ? "关岛"
				: strCountryCode.equals("GT") || strCountryCode.equals("GTM") || strCountryCode.equals("320") ? "危地马拉"
				: strCountryCode.equals("GN") || strCountryCode.equals("GIN") || strCountryCode.equals("324") ? "几内亚"
				: strCountryCode.equals("GW") || strCountryCode.equals("GNB") || strCountryCode.equals("624") ? "几内亚比绍"
				: strCountryCode.equals("GY") || strCountryCode.equals("GUY") || strCountryCode.equals("328") ? "圭亚那"
				: strCountryCode.equals("HT") || strCountryCode.equals("HTI") || strCountryCode.equals("332") ? "海地"
				: strCountryCode.equals("HM") || strCountryCode.equals("HMD") || strCountryCode.equals("334") ? "赫德岛和麦克唐纳岛"
				: strCountryCode.equals("HN") || strCountryCode.equals("HND") || strCountryCode.equals("340") ? "洪都拉斯"
				: strCountryCode.equals("HU") || strCountryCode.equals("HUN") || strCountryCode.equals("348") ? "匈牙利"
				: strCountryCode.equals("IS") || strCountryCode.equals("ISL") || strCountryCode.equals("352") ? "冰岛"
				: strCountryCode.equals("IN") || strCountryCode.equals("IND") || strCountryCode.equals("356") ? "印度"
				: strCountryCode.equals("ID") || strCountryCode.equals("IDN") || strCountryCode.equals("360") ? "印度尼西亚"
				: strCountryCode.equals("IR") || strCountryCode.equals("IRN") || strCountryCode.equals("364") ? "伊朗"
				: strCountryCode.equals("IQ") || strCountryCode.equals("IRQ") || strCountryCode.equals("368") ? "伊拉克"
				: strCountryCode.equals("IE") || strCountryCode.equals("IRL") || strCountryCode.equals("372") ? "爱尔兰"
				: strCountryCode.equals("IL") || strCountryCode.equals("ISR") || strCountryCode.equals("376") ? "以色列"
				: strCountryCode.equals("IT") || strCountryCode.equals("ITA") || strCountryCode.equals("380") ? "意大利"
				: strCountryCode.equals("JM") || strCountryCode.equals("JAM") || strCountryCode.equals("388") ? "牙买加"
				: strCountryCode.equals("JP") || strCountryCode.equals("JPN") || strCountryCode.equals("392") ? "日本"
				: strCountryCode.equals("JO") || strCountryCode.equals("JOR") || strCountryCode.equals("400") ? "约旦"
				: strCountryCode.equals("KZ") || strCountryCode.equals("KAZ") || strCountryCode.equals("398") ? "哈萨克斯坦"
				: strCountryCode.equals("KE") || strCountryCode.equals("KEN") || strCountryCode.equals("404") ? "肯尼亚"
				: strCountryCode.equals("KI") || strCountryCode.equals("KIR") || strCountryCode.equals("296") ? "基里巴斯"
				: strCountryCode.equals("KP") || strCountryCode.equals("PRK") || strCountryCode.equals("408") ? "朝鲜"
				: strCountryCode.equals("KR") || strCountryCode.equals("KOR") || strCountryCode.equals("410") ? "韩国"
				: strCountryCode.equals("KW") || strCountryCode.equals("KWT") || strCountryCode.equals("414") ? "科威特"
				: strCountryCode.equals("KG") || strCountryCode.equals("KGZ") || strCountryCode.equals("417") ? "吉尔吉斯斯坦"
				: strCountryCode.equals("LA") || strCountryCode.equals("LAO") || strCountryCode.equals("418") ? "老挝"
				: strCountryCode.equals("LV") || strCountryCode.equals("LVA") || strCountryCode.equals("428") ? "拉脱维亚"
				: strCountryCode.equals("LB") || strCountryCode.equals("LBN") || strCountryCode.equals("422") ? "黎巴嫩"
				: strCountryCode.equals("LS") || strCountryCode.equals("LSO") || strCountryCode.equals("426") ? "莱索托"
				: strCountryCode.equals("LR") || strCountryCode.equals("LBR") || strCountryCode.equals("430") ? "利比里亚"
				: strCountryCode.equals("LY") || strCountryCode.equals("LBY") || strCountryCode.equals("434") ? "利比亚"
				: strCountryCode.equals("LI") || strCountryCode.equals("LIE") || strCountryCode.equals("438") ? "列支敦士登"
				: strCountryCode.equals("LT") || strCountryCode.equals("LTU") || strCountryCode.equals("440") ? "立陶宛"
				: strCountryCode.equals("LU") || strCountryCode.equals("LUX") || strCountryCode.equals("442") ? "卢森堡"
				: strCountryCode.equals("MK") || strCountryCode.equals("MKD") || strCountryCode.equals("807") ? "前南马其顿"
				: strCountryCode.equals("MG") || strCountryCode.equals("MDG") || strCountryCode.equals("450") ? "马达加斯加"
				: strCountryCode.equals("MW") || strCountryCode.equals("MWI") || strCountryCode.equals("454") ? "马拉维"
				: strCountryCode.equals("MY") || strCountryCode.equals("MYS") || strCountryCode.equals("458") ? "马来西亚"
				: strCountryCode.equals("MV") || strCountryCode.equals("MDV") || strCountryCode.equals("462") ? "马尔代夫"
				: strCountryCode.equals("ML") || strCountryCode.equals("MLI") || strCountryCode.equals("466") ? "马里"
				: strCountryCode.equals("MT") || strCountryCode.equals("MLT") || strCountryCode.equals("470") ? "马耳他"
				: strCountryCode.equals("MH") || strCountryCode.equals("MHL") || strCountryCode.equals("584") ? "马绍尔群岛"
				: strCountryCode.equals("MQ") || strCountryCode.equals("MTQ") || strCountryCode.equals("474") ? "马提尼克"
				: strCountryCode.equals("MR") || strCountryCode.equals("MRT") || strCountryCode.equals("478") ? "毛里塔尼亚"
				: strCountryCode.equals("MU") || strCountryCode.equals("MUS") || strCountryCode.equals("480") ? "毛里求斯"
				: strCountryCode.equals("YT") || strCountryCode.equals("MYT") || strCountryCode.equals("175") ? "马约特"
				: strCountryCode.equals("MX") || strCountryCode.equals("MEX") || strCountryCode.equals("484") ? "墨西哥"
				: strCountryCode.equals("FM") || strCountryCode.equals("FSM") || strCountryCode.equals("583") ? "密克罗尼西亚联邦"
				: strCountryCode.equals("MD") || strCountryCode.equals("MDA") || strCountryCode.equals("498") ? "摩尔多瓦"
				: strCountryCode.equals("MC") || strCountryCode.equals("MCO") || strCountryCode.equals("492") ? "摩纳哥"
				: strCountryCode.equals("MN") || strCountryCode.equals("MNG") || strCountryCode.equals("496") ? "蒙古"
				: strCountryCode.equals("MS") || strCountryCode.equals("MSR") || strCountryCode.equals("500") ? "蒙特塞拉特"
				: strCountryCode.equals("MA") || strCountryCode.equals("MAR") || strCountryCode.equals("504") ? "摩洛哥"
				: strCountryCode.equals("MZ") || strCountryCode.equals("MOZ") || strCountryCode.equals("508") ? "莫桑比克"
				: strCountryCode.equals("MM") || strCountryCode.equals("MMR") || strCountryCode.equals("104") ? "缅甸"
				: strCountryCode.equals("NA") || strCountryCode.equals("NAM") || strCountryCode.equals("516") ? "纳米比亚"
				: strCountryCode.equals("NR") || strCountryCode.equals("NRU") || strCountryCode.equals("520") ? "瑙鲁"
				: strCountryCode.equals("NP") || strCountryCode.equals("NPL") || strCountryCode.equals("524") ? "尼泊尔"
				: strCountryCode.equals("NL") || strCountryCode.equals("NLD") || strCountryCode.equals("528") ? "荷兰"
				: strCountryCode.equals("AN") || strCountryCode.equals("ANT") || strCountryCode.equals("530") ? "荷属安的列斯"
				: strCountryCode.equals("NC") || strCountryCode.equals("NCL") || strCountryCode.equals("540") ? "新喀里多尼亚"
				: strCountryCode.equals("NZ") || strCountryCode.equals("NZL") || strCountryCode.equals("554") ? "新西兰"
				: strCountryCode.equals("NI") || strCountryCode.equals("NIC") || strCountryCode.equals("558") ? "尼加拉瓜"
				: strCountryCode.equals("NE") || strCountryCode.equals("NER") || strCountryCode.equals("562") ? "尼日尔"
				: strCountryCode.equals("NG") || strCountryCode.equals("NGA") || strCountryCode.equals("566") ? "尼日利亚"
				: strCountryCode.equals("NU") || strCountryCode.equals("NIU") || strCountryCode.equals("570") ? "纽埃"
				: strCountryCode.equals("NF") || strCountryCode.equals("NFK") || strCountryCode.equals("574") ? "诺福克岛"
				: strCountryCode.equals("MP") || strCountryCode.equals("MNP") || strCountryCode.equals("580") ? "北马里亚纳"
				: strCountryCode.equals("NO") || strCountryCode.equals("NOR") || strCountryCode.equals("578") ? "挪威"
				: strCountryCode.equals("OM") || strCountryCode.equals("OMN") || strCountryCode.equals("512") ? "阿曼"
				: strCountryCode.equals("PK") || strCountryCode.equals("PAK") || strCountryCode.equals("586") ? "巴基斯坦"
				: strCountryCode.equals("PW") || strCountryCode.equals("PLW") || strCountryCode.equals("585") ? "帕劳"
				: strCountryCode.equals("PS") || strCountryCode.equals("PST") || strCountryCode.equals("374") ? "巴勒斯坦"
				: strCountryCode.equals("PA") || strCountryCode.equals("PAN") || strCountryCode.equals("591") ? "巴拿马"
				: strCountryCode.equals("PG") || strCountryCode.equals("PNG") || strCountryCode.equals("598") ? "巴布亚新几内亚"
				: strCountryCode.equals("PY") || strCountryCode.equals("PRY") || strCountryCode.equals("600") ? "巴拉圭"
				: strCountryCode.equals("PE") || strCountryCode.equals("PER") || strCountryCode.equals("604") ? "秘鲁"
				: strCountryCode.equals("PH") || strCountryCode.equals("PHL") || strCountryCode.equals("608") ? "菲律宾"
				: strCountryCode.equals("PN") || strCountryCode.equals("PCN") || strCountryCode.equals("612") ? "皮特凯恩群岛"
				: strCountryCode.equals("PL") || strCountryCode.equals("POL") || strCountryCode.equals("616") ? "波兰"
				: strCountryCode.equals("PT") || strCountryCode.equals("PRT") || strCountryCode.equals("620") ? "葡萄牙"
				: strCountryCode.equals("PR") || strCountryCode.equals("PRI") || strCountryCode.equals("630") ? "波多黎各"
				: strCountryCode.equals("QA") || strCountryCode.equals("QAT") || strCountryCode.equals("634") ? "卡塔尔"
				: strCountryCode.equals("RE") || strCountryCode.equals("REU") || strCountryCode.equals("638") ? "留尼汪"
				: strCountryCode.equals("RO") || strCountryCode.equals("ROM") || strCountryCode.equals("642") ? "罗马尼亚"
				: strCountryCode.equals("RU") || strCountryCode.equals("RUS") || strCountryCode.equals("643") ? "俄罗斯联邦"
				: strCountryCode.equals("RW") || strCountryCode.equals("RWA") || strCountryCode.equals("646") ? "卢旺达"
				: strCountryCode.equals("Sh") || strCountryCode.equals("SHN") || strCountryCode.equals("654") ? "圣赫勒拿"
				: strCountryCode.equals("KN") || strCountryCode.equals("KNA") || strCountryCode.equals("659") ? "圣基茨和尼维斯"
				: strCountryCode.equals("LC") || strCountryCode.equals("LCA") || strCountryCode.equals("662") ? "圣卢西亚"
				: strCountryCode.equals("PM") || strCountryCode.equals("SPM") || strCountryCode.equals("666") ? "圣皮埃尔和密克隆"
				: strCountryCode.equals("VC") || strCountryCode.equals("VCT") || strCountryCode.equals("670") ? "圣文森特和格林纳丁斯"
				: strCountryCode.equals("WS") || strCountryCode.equals("WSM") || strCountryCode.equals("882") ? "萨摩亚"
				: strCountryCode.equals("SM") || strCountryCode.equals("SMR") || strCountryCode.equals("674") ? "圣马力诺"
				: strCountryCode.equals("ST") || strCountryCode.equals("STP") || strCountryCode.equals("678") ? "圣多美和普林西比"
				: strCountryCode.equals("SA") || strCountryCode.equals("SAU") || strCountryCode.equals("682") ? "沙特阿拉伯"
				: strCountryCode.equals("SN") || strCountryCode.equals("SEN") || strCountryCode.equals("686") ? "塞内加尔"
				: strCountryCode.equals("SC") || strCountryCode.equals("SYC") || strCountryCode.equals("690") ? "塞舌尔"
				: strCountryCode.equals("SL") || strCountryCode.equals("SLE") || strCountryCode.equals("694") ? "塞拉利昂"
				: strCountryCode.equals("SG") || strCountryCode.equals("SGP") || strCountryCode.equals("702") ? "新加坡"
				: strCountryCode.equals("SK") || strCountryCode.equals("SVK") || strCountryCode.equals("703") ? "斯洛伐克"
				: strCountryCode.equals("SI") || strCountryCode.equals("SVN") || strCountryCode.equals("705") ? "斯洛文尼亚"
				: strCountryCode.equals("SB") || strCountryCode.equals("SLB") || strCountryCode.equals("090") ? "所罗门群岛"
				: strCountryCode.equals("SO") || strCountryCode.equals("SOM") || strCountryCode.equals("706") ? "索马里"
				: strCountryCode.equals("ZA") || strCountryCode.equals("ZAF") || strCountryCode.equals("710") ? "南非"
				: strCountryCode.equals("GS") || strCountryCode.equals("SGS") || strCountryCode.equals("239") ? "南乔治亚岛和南桑德韦奇岛"
				: strCountryCode.equals("ES") || strCountryCode.equals("ESP") || strCountryCode.equals("724") ? "西班牙"
				: strCountryCode.equals("LK") || strCountryCode.equals("LKA") || strCountryCode.equals("144") ? "斯里兰卡"
				: strCountryCode.equals("SD") || strCountryCode.equals("SDN") || strCountryCode.equals("736") ? "苏丹"
				: strCountryCode.equals("SR") || strCountryCode.equals("SUR") || strCountryCode.equals("740") ? "苏里南"
				: strCountryCode.equals("SJ") || strCountryCode.equals("SJM") || strCountryCode.equals("744") ? "斯瓦尔巴群岛"
				: strCountryCode.equals("SZ") || strCountryCode.equals("SWZ") || strCountryCode.equals("748") ? "斯威士兰"
				: strCountryCode.equals("SE") || strCountryCode.equals("SWE") || strCountryCode.equals("752") ? "瑞典"
				: strCountryCode.equals("CH") || strCountryCode.equals("CHE") || strCountryCode.equals("756") ? "瑞士"
				: strCountryCode.equals("SY") || strCountryCode.equals("SYR") || strCountryCode.equals("760") ? "叙利亚"
				: strCountryCode.equals("TJ") || strCountryCode.equals("TJK") || strCountryCode.equals("762") ? "塔吉克斯坦"
				: strCountryCode.equals("TZ") || strCountryCode.equals("TZA") || strCountryCode.equals("834") ? "坦桑尼亚"
				: strCountryCode.equals("TH") || strCountryCode.equals("THA") || strCountryCode.equals("764") ? "泰国"
				: strCountryCode.equals("TG") || strCountryCode.equals("TGO") || strCountryCode.equals("768") ? "多哥"
				: strCountryCode.equals("TK") || strCountryCode.equals("TKL") || strCountryCode.equals("772") ? "托克劳"
				: strCountryCode.equals("TO") || strCountryCode.equals("TON") || strCountryCode.equals("776") ? "汤加"
				: strCountryCode.equals("TT") || strCountryCode.equals("TTO") || strCountryCode.equals("780") ? "特立尼达和多巴哥"
				: strCountryCode.equals("TN") || strCountryCode.equals("TUN") || strCountryCode.equals("788") ? "突尼斯"
				: strCountryCode.equals("TR") || strCountryCode.equals("TUR") || strCountryCode.equals("792") ? "土耳其"
				: strCountryCode.equals("TM") || strCountryCode.equals("TKM") || strCountryCode.equals("795") ? "土库曼斯坦"
				: strCountryCode.equals("TC") || strCountryCode.equals("TCA") || strCountryCode.equals("796") ? "特克斯科斯群岛"
				: strCountryCode.equals("TV") || strCountryCode.equals("TUV") || strCountryCode.equals("798") ? "图瓦卢"
				: strCountryCode.equals("UG") || strCountryCode.equals("UGA") || strCountryCode.equals("800") ? "乌干达"
				: strCountryCode.equals("UA") || strCountryCode.equals("UKR") || strCountryCode.equals("804") ? "乌克兰"
				: strCountryCode.equals("AE") || strCountryCode.equals("ARE") || strCountryCode.equals("784") ? "阿联酋"
				: strCountryCode.equals("GB") || strCountryCode.equals("GBR") || strCountryCode.equals("826") ? "英国"
				: strCountryCode.equals("US") || strCountryCode.equals("USA") || strCountryCode.equals("840") ? "美国"
				: strCountryCode.equals("UM") || strCountryCode.equals("UMI") || strCountryCode.equals("581") ? "美国本土外小岛屿"
				: strCountryCode.equals("UY") || strCountryCode.equals("URY") || strCountryCode.equals("858") ? "乌拉圭"
				: strCountryCode.equals("UZ") || strCountryCode.equals("UZB") || strCountryCode.equals("860") ? "乌兹别克斯坦"
				: strCountryCode.equals("VU") || strCountryCode.equals("VUT") || strCountryCode.equals("548") ? "瓦努阿图"
				: strCountryCode.equals("VA") || strCountryCode.equals("VAT") || strCountryCode.equals("336") ? "梵蒂冈"
				: strCountryCode.equals("VE") || strCountryCode.equals("VEN") || strCountryCode.equals("862") ? "委内瑞拉"
				: strCountryCode.equals("VN") || strCountryCode.equals("VNM") || strCountryCode.equals("704") ? "越南"
				: strCountryCode.equals("VG") || strCountryCode.equals("VGB") || strCountryCode.equals("092") ? "英属维尔京群岛"
				: strCountryCode.equals("VI") || strCountryCode.equals("VIR") || strCountryCode.equals("850") ? "美属维尔京群岛"
				: strCountryCode.equals("WF") || strCountryCode.equals("WLF") || strCountryCode.equals("876") ? "瓦利斯和富图纳"
				: strCountryCode.equals("EH") || strCountryCode.equals("ESH") || strCountryCode.equals("732") ? "西撒哈拉"
				: strCountryCode.equals("YE") || strCountryCode.equals("YEM") || strCountryCode.equals("887") ? "也门"
				: strCountryCode.equals("YU") || strCountryCode.equals("YUG") || strCountryCode.equals("891") ? "南斯拉夫"
				: strCountryCode.equals("ZM") || strCountryCode.equals("ZMB") || strCountryCode.equals("894") ? "赞比亚"
				: strCountryCode.equals("ZW") || strCountryCode.equals("ZWE") || strCountryCode.equals("716") ? "津巴布韦"
				: "未知国家";
	}

}
