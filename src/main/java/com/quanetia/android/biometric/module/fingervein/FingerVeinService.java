/*
 * Static wrapper over two matching libraries: FingerprintServiceCrypto for fingerprints and
 * ZKBioFV for finger-vein templates, with the sensor supplying image sizes. init must succeed
 * first, because it sets bInited; all other methods return early until then, mostly with
 * ERR_NOT_INIT. Enrollment writes a user ID into both template stores and keeps fpCount and
 * veinCount in step. The 1:N searches return results as text of "ID", tab, "score" in byte
 * buffers, which the hybrid methods parse. The hybrid methods then combine fingerprint candidates
 * with vein checks under the shared static thresholds.
 */
package com.quanetia.android.biometric.module.fingervein;

import com.quanetia.id3xx.util.LogHelper;
import com.quanetia.biometric.ZKBioFV;
import com.quanetia.zkfinger.FingerprintServiceCrypto;

public class FingerVeinService {

    //返回状态值
    public final static int ERR_OK = 0;
    public final static int ERR_FAIL  = -1;    //失败
    public final static int ERR_INVALID_PARAM = -2; //参数非法
    public final static int ERR_INIT_BIOFP = -3;    //初始化指纹算法失败
    public final static int ERR_INIT_BIOFV  = -4;   //初始化指纹静脉算法失败
    public final static int ERR_EXTACTFP  = -5;     //提取指纹特征
    public final static int ERR_EXTACTFV  = -6;     //提取指静脉特征失败
    public final static int ERR_ADD_FP  = -7;       //添加指纹模板失败
    public final static int ERR_ADD_FV  = -8;       //添加指静脉模板失败
    public final static int ERR_NOT_INIT = -9;      //算法未初始化
    public final static int ERR_NOT_SUPPORT = -10; //功能不支持


    /**
     * Kept only by this class and always changed together: raised in addRegTemplate, lowered in
     * delRegTemplate, zeroed in init and clearRegTemplates; the libraries are never asked for
     * their real sizes.
     */
    private static int fpCount = 0;
    private static int veinCount = 0;

    /**
     * fpThreshold is the candidate floor for the three hybrid methods, while fpMThreshold is
     * passed to identifyFinger; neither is given to the fingerprint library outside those calls.
     */
    private static int fpThreshold = 35;   //指纹识别阀值
    private static int fpMThreshold = 55;
    /**
     * The vein thresholds stay 0 until init copies the library's own defaults into them;
     * fvThreshold gates the 1:1 vein checks and fvMThreshold gates identifyFingerVein.
     */
    private static int fvThreshold = 0;     //静脉识别阀值
    private static int fvMThreshold = 0;

    /**
     * Supplies the fingerprint and vein image width and height that extraction and vein init
     * depend on.
     */
    private static FingerVeinSensor fingerVeinSensor = null;
    private static ZKBioFV zkBioFV = new ZKBioFV();

    /**
     * Set to true only at the end of a fully successful init; no shown code sets it back to false.
     */
    private static boolean bInited = false;

    //////////////////////////////////////////////////////////////////////////
    //Test Params
    private static int MIN_IDENTIFY_FV_SCORE = 60,MAX_IDENTIFY_FV_SCORE = 100;
    /**
     * Sizes the candidate arrays in normalHybridIdentify and fakeHybridIdentify; it is public and
     * not final, so other code can change it.
     */
    public static int MAX_MATCH_FP_COUNT = 10;

    //初始化函数,如果初始化失败，其它函数都不能运行
    protected static int init(FingerVeinSensor veinSensor){
        // The sensor is stored before the null check, and all later steps use this field rather
        // than the parameter.
        fingerVeinSensor = veinSensor;

        if(veinSensor == null){
            return ERR_INVALID_PARAM;
        }

        int[] fpmaxTemplateSize = new int[1];
        byte[] version = new byte[1024];
        FingerprintServiceCrypto.version(version);
        LogHelper.i( "fingerprint version = "+new String(version));

        // Here 0 means success, unlike zkBioFV.init below, where 0 means failure.
        int ret = FingerprintServiceCrypto.init(fpmaxTemplateSize);

        if(ret!=0){
            return ERR_INIT_BIOFP;
        }

        // The vein engine is sized to the sensor's vein image and given ":memory:" as its database
        // argument.
        if(0 == zkBioFV.init(fingerVeinSensor.getVeinImgWidth(),fingerVeinSensor.getVeinImgHeight(),":memory:")){
            return ERR_INIT_BIOFV;
        }

        // Both template stores start empty after init, and so do their counts.
        FingerprintServiceCrypto.clear();
        zkBioFV.dbReset();
        fpCount = 0;
        veinCount = 0;

        // A repeated init puts the fingerprint thresholds back to 35 and 55, dropping values from
        // an earlier setThreshold.
        fpThreshold = 35;
        fpMThreshold = 55;

        // The vein thresholds mirror the library's current parameters, so getters and comparisons
        // in this class match what the engine uses.
        fvThreshold = zkBioFV.getParem(ZKBioFV.PARAM_MATCH_THRESHOLD);
        fvMThreshold = zkBioFV.getParem(ZKBioFV.PARAM_IDENTIFY_THRESHOLD);

        bInited = true;

        return ERR_OK;
    }

    //设置识别阀值
    public static int setThreshold(int fpTreshod,int fpMThreshold,int fvThreshold,int fvMThreshold){

        int ret = ERR_OK;

        if(!bInited){
            return ERR_NOT_INIT;
        }

        // All four values must lie in 0..100 inclusive and are checked before anything changes, so
        // one bad value leaves every threshold as it was.
        if(fpTreshod > 100 || fpTreshod < 0 ||
           fpMThreshold > 100 || fpMThreshold < 0 ||
           fvThreshold > 100 || fvThreshold < 0 ||
           fvMThreshold > 100|| fvMThreshold < 0 ){
            return ERR_INVALID_PARAM;
        }

        // Only the vein thresholds go into the library; the fingerprint ones stay in this class
        // and are passed to each fingerprint call.
        zkBioFV.setParam(ZKBioFV.PARAM_MATCH_THRESHOLD,fvThreshold);
        zkBioFV.setParam(ZKBioFV.PARAM_IDENTIFY_THRESHOLD,fvMThreshold);

        FingerVeinService.fpThreshold = fpTreshod;
        FingerVeinService.fpMThreshold = fpMThreshold;
        FingerVeinService.fvThreshold = fvThreshold;
        FingerVeinService.fvMThreshold = fvMThreshold;

        return ret;
    }


    //提取指纹、静脉特征值，如果失败返回ERR_EXTACTFP,ERR_EXTACTFV , 成功返回 ERR_OK
    protected static int extractFvTemplate(byte[] fpImage, byte[] veinImage,byte[] fpTemplate, int[] fCbTmp,String[]fvTemplate, int[]fvQuality){

        int ret = ERR_OK;

        LogHelper.i( "extractFvTemplate class="+zkBioFV);

        if(!bInited){
            LogHelper.e( "extractFvTemplate not init");
            return ERR_NOT_INIT;
        }

        if(veinImage == null || fpTemplate == null || fCbTmp == null || fvTemplate == null || fvQuality == null){
            LogHelper.e( "extractFvTemplate invalid param");
            return ERR_INVALID_PARAM;
        }

        // The fingerprint image is optional: when it is null the fingerprint step is skipped and
        // fpTemplate and fCbTmp are left untouched.
        if(fpImage != null){
            ret = FingerprintServiceCrypto.extract(fpImage,fingerVeinSensor.getFpImgWidth(),fingerVeinSensor.getFpImgHeight(),fpTemplate,fCbTmp);
            // The fingerprint extractor signals success with a positive result; zero or below is
            // treated as failure.
            if(ret <= 0){
                LogHelper.e( "extractFvTemplate extract fail,ret="+ret);
                return ERR_EXTACTFP;
            }
        }

        // Cleared so the error logged on a failed extraction belongs to this call.
        zkBioFV.lastError = 0;

        // Flips the vein image upside down: source row r goes to row height-1-r, so with height 4,
        // row 0 lands in row 3. veinImage must hold at least width*height bytes or arraycopy
        // throws.
        byte[] tempFVImg = new byte[fingerVeinSensor.getVeinImgWidth()*fingerVeinSensor.getVeinImgHeight()];
        for(int row = 0; row < fingerVeinSensor.getVeinImgHeight(); row++){
            System.arraycopy(veinImage,fingerVeinSensor.getVeinImgWidth()*row,tempFVImg,(fingerVeinSensor.getVeinImgHeight()-1-row)*fingerVeinSensor.getVeinImgWidth(),fingerVeinSensor.getVeinImgWidth());
        }

        String strTmp = zkBioFV.extract(tempFVImg);
        if(strTmp == null){
            LogHelper.e( "extractFvTemplate extract fail, lasterr="+zkBioFV.lastError);
            return ERR_EXTACTFV;
        }

        LogHelper.i( "extract, fvTemplate="+strTmp);

        // The output slots are written only on success; on any error return they keep their old
        // contents.
        fvTemplate[0] = strTmp;
        // fvQuality receives the extraction quality.
        fvQuality[0] = zkBioFV.quality;

        return ERR_OK;
    }


    //获取注册的静脉、指纹模板个数，成功返回 ERR_OK
    public static int getRegTemplateCount(int[] fCbTmp, int[] vCbTmp){

        int ret = ERR_OK;

        if(!bInited){
            return ERR_NOT_INIT;
        }

        if(fCbTmp == null || vCbTmp == null){
            return ERR_INVALID_PARAM;
        }

        // Reports the counters kept by this class, not a fresh count from either library.
        fCbTmp[0] = fpCount;
        vCbTmp[0] = veinCount;

        return ret;
    }


    //合并指纹模板
    public static int mergeFPRegTemplate(byte[] fpTemp1,byte[] fpTemp2,byte[] fpTemp3,byte[] fpregTemplate){

        int ret = ERR_OK;

        // With no init or a null argument, this method returns ERR_OK without merging; otherwise
        // it passes the library's result through unchanged.
        if(!bInited){
            return ret;
        }

        if(fpTemp1 == null || fpTemp2 == null || fpTemp3 == null || fpregTemplate == null ){
            return ret;
        }

        ret = FingerprintServiceCrypto.merge(fpTemp1,fpTemp2,fpTemp3,fpregTemplate);

        return ret;
    }


    //添加静脉、指纹注册模板,如果失败返回ERR_ADD_FP或ERR_ADD_FV , 成功返回 ERR_OK
    public static int addRegTemplate(String userId,byte[] fpRegTemplate,String[]fvRegTemplate){

        int ret = ERR_OK;

        if(!bInited){
            return ERR_NOT_INIT;
        }

        if(userId == null || fpRegTemplate == null || fvRegTemplate == null || fvRegTemplate.length == 0){
            return ERR_INVALID_PARAM;
        }

        // The fingerprint is saved first; a negative result aborts before the vein store is
        // touched.
        ret = FingerprintServiceCrypto.save(fpRegTemplate,userId);
        if(ret < 0){
            LogHelper.e("FingerprintService.save failed, ret="+ret);
            return ERR_ADD_FP;
        }


        // The vein store must report exactly 1; on any other result the fingerprint just saved is
        // deleted, so neither store keeps a half-enrolled user.
        ret = zkBioFV.dbSet(userId,fvRegTemplate);
        if(1 != ret){
            FingerprintServiceCrypto.del(userId);
            return ERR_ADD_FV;
        }

        // The counts rise only after both stores have accepted the user.
        fpCount++;
        veinCount++;

        return ERR_OK;
    }


    //删除指纹、静脉注册模板，成功返回 ERR_OK
    public static int delRegTemplate(String userId){

        int ret = ERR_OK;

        if(!bInited){
            return ERR_NOT_INIT;
        }

        if(userId == null){
            return ERR_INVALID_PARAM;
        }

        // Only a registered user lowers the counts.
        String[] registered = zkBioFV.dbGet(userId);

        FingerprintServiceCrypto.del(userId);

        zkBioFV.dbDel(userId);

        if(registered != null && registered.length > 0){
            fpCount--;
            veinCount--;
        }

        return ret;
    }

    //清空静脉注册模板,成功返回 ERR_OK
    public static int clearRegTemplates(){
        if(!bInited){
            return ERR_NOT_INIT;
        }

        // Both stores and both counts are reset, while the thresholds keep their current values.
        zkBioFV.dbReset();
        FingerprintServiceCrypto.clear();

        fpCount = 0;
        veinCount = 0;

        return ERR_OK;
    }

    //判断两个指纹模板是否属于同一个指头，用于注册和登录的一对一认证
    public static int matchFinger(byte[] fpTemplate1,byte[] fpTemplate2){

        int ret = 0;

        if(!bInited){
            return ERR_NOT_INIT;
        }

        if(fpTemplate1 == null || fpTemplate2 == null){
            return ERR_INVALID_PARAM;
        }

        // The library's result is returned raw, with no threshold applied here, unlike
        // matchFingerVein.
        ret = FingerprintServiceCrypto.verify(fpTemplate1,fpTemplate2);

        return ret;
    }

    //通过ID 判断指纹是否已经注册，用于登录指纹一对一认证
    public static int verifyFingerByID(String strUserID, byte[]bFPTemp){

        int ret = 0;

        if(!bInited){
            return ERR_NOT_INIT;
        }

        if(strUserID == null || bFPTemp == null){
            return ERR_INVALID_PARAM;
        }

        ret = FingerprintServiceCrypto.verifyId(bFPTemp,strUserID);

        return ret;
    }


    //在指纹注册库中执行一对N识别，用于登录指纹一对N
    public static int identifyFinger(byte[]bFPTemp,byte[]strIDs,int len){

        int ret = 0;

        if(!bInited){
            return ERR_NOT_INIT;
        }

        if(bFPTemp == null || strIDs == null ){
            return ERR_INVALID_PARAM;
        }

        // Uses fpMThreshold, and the library writes its matches into strIDs.
        ret = FingerprintServiceCrypto.identify(bFPTemp,strIDs,fpMThreshold,len);

        return ret;

    }



    //判断两个静脉特征值是否属于同一个静脉，用于注册和登录的一对一认证
    public static int matchFingerVein(String fvTemplate1,String fvTemplate2){

        int ret = 0;

        if(!bInited){
            return ERR_NOT_INIT;
        }

        if(fvTemplate1 == null || fvTemplate2 == null){
            return ERR_INVALID_PARAM;
        }

        LogHelper.e("xxx matchFingerVein verify enter\r\n");

        ret = zkBioFV.verify(fvTemplate1,fvTemplate2);

        LogHelper.e("xxx matchFingerVein verify leave\r\n");

        // A score below fvThreshold becomes 0, so with fvThreshold 70 a score of 65 returns 0 and
        // 82 returns 82.
        if(ret < fvThreshold){
            ret = 0;
        }

        return ret;
    }


    //通过ID 判断静脉是否已经注册，用于登录静脉一对一认证
    public static int verifyFingerVeinByID(String strUserID, String strFV){

        int ret = 0;

        if(!bInited){
            return ERR_NOT_INIT;
        }

        if(strUserID == null || strFV == null){
            return ERR_INVALID_PARAM;
        }

        // A user may have several stored vein templates; they are tried in order, and the first
        // score at or above fvThreshold is returned. 0 means the user is unknown or nothing
        // passed.
        String[] strTmps = zkBioFV.dbGet(strUserID);
        if(strTmps != null && strTmps.length  > 0)
        {
            for(int i = 0;i < strTmps.length;i++)
            {
                ret = zkBioFV.verify(strFV,strTmps[i]);

                if(fvThreshold <= ret)
                {
                    return ret;
                }
            }
        }

        return 0;
    }


    //在静脉注册库中执行一对N识别，用于登录静脉一对N
    //结果以 "ID\t分数" 的形式写入 strIDs
    public static int identifyFingerVein(String bFVTemp,byte[]strIDs, int len){

        if(!bInited){
            return ERR_NOT_INIT;
        }

        if(bFVTemp == null || strIDs == null){
            return ERR_INVALID_PARAM;
        }

        LogHelper.d("zkBioFV.dbIdentify Enter\r\n");

        // dbIdentify returns the best ID and leaves its score in identify_score, which the check
        // below reads.
        String strId = zkBioFV.dbIdentify(bFVTemp,MIN_IDENTIFY_FV_SCORE,MAX_IDENTIFY_FV_SCORE);

        LogHelper.d("zkBioFV.dbIdentify Leave\r\n");

        if(strId != null && zkBioFV.identify_score >= fvMThreshold)
        {
            // Builds text such as "1001\t87" using the platform default charset; if it does not
            // fit, ERR_INVALID_PARAM is returned and strIDs is untouched.
            byte[] idAndScore = (strId + "\t" + zkBioFV.identify_score).getBytes();
            if(idAndScore.length > strIDs.length){
                return ERR_INVALID_PARAM;
            }
            // Bytes after the copied text are not cleared; callers pass fresh zeroed buffers, so
            // trim() strips the trailing NUL characters.
            System.arraycopy(idAndScore,0,strIDs,0,idAndScore.length);
        }
        else
        {
            return ERR_FAIL;
        }

        return ERR_OK;
    }


    //通过指头信息进行混合比对，首先调用指纹一对N 识别，如果指纹分数未达阀值，则对候选ID通过指静脉进行一对一比对，如果失败，则
    //通过指静脉一对N识别，比对结果按优先级依次为：1，指纹通过 2，指纹未通过但是指静脉通过 3，指纹和静脉都未通过
    public static int normalHybridIdentify(byte[]bFPTemp,String bFVTemp,String[]strID,int[]score){

        int ret = 0;

        if(!bInited){
            return ERR_NOT_INIT;
        }

        if(bFPTemp == null || bFVTemp == null){
            return ERR_INVALID_PARAM;
        }


        int[]fpScores = new int[MAX_MATCH_FP_COUNT];
        String[]fphybridIDs = new String[MAX_MATCH_FP_COUNT];

        byte[]fpID = new byte[256];

        // Uses fpThreshold (35 unless setThreshold changed it) and asks for up to 10 candidates,
        // not fpMThreshold. The arrays above hold MAX_MATCH_FP_COUNT entries, so that value must
        // stay at least 10.
        int matchCount = FingerprintServiceCrypto.identify(bFPTemp,fpID,fpThreshold,10);

        if(matchCount > 0){

            // trim() drops the unused zero bytes, and turning tabs into newlines makes split yield
            // alternating tokens, for example ["7","48","9","40"]: candidate i is at 2*i and its
            // score at 2*i+1.
            String fpIdAndScore = new String(fpID).trim();

            fpIdAndScore = fpIdAndScore.replace("\t","\n");

            String []ids = fpIdAndScore.split("\n");

            for( int i = 0;i < matchCount;i++)
            {
                fphybridIDs[i] = ids[2*i];
                fpScores[i] = Integer.valueOf(ids[2*i+1]);
            }

            // Only the first candidate's score is compared, against a fixed 55 rather than
            // fpMThreshold; at 55 or above, that candidate is accepted without any vein check.
            if(fpScores[0] < 55){

                boolean bVerifyFVSucc = false;

                for(int i = 0;i < matchCount; i++){

                    // verifyFingerVeinByID returns 0 below fvThreshold, so a candidate must pass
                    // both that threshold and 55. For example, candidate 7 with a fingerprint
                    // score of 48 and a vein score of 60 yields strID "7" and score 60.
                    int verifyScore = verifyFingerVeinByID(fphybridIDs[i],bFVTemp);

                    if(verifyScore >= 55){

                        strID[0] = fphybridIDs[i];
                        score[0] = verifyScore;
                        bVerifyFVSucc = true;

                        break;

                    }
                }

                if(bVerifyFVSucc){

                    //指纹未达阀值，但是指静脉一对一比对通过
                    return ERR_OK;

                }
                else{

                    byte[]fvIdAndScore = new byte[256];
                    // Falls back to 1:N vein search and returns its error code (ERR_FAIL or
                    // ERR_INVALID_PARAM) unchanged when it finds no one.
                    ret = identifyFingerVein(bFVTemp,fvIdAndScore,1);

                    if(ret != 0){
                        return ret;
                    }

                    String fvIdAndScoreStr = new String(fvIdAndScore).trim();

                    fvIdAndScoreStr = fvIdAndScoreStr.replace("\t","\n");

                    String []scores = fvIdAndScoreStr.split("\n");

                    strID[0] = scores[0];
                    score[0] = Integer.valueOf(scores[1]);

                    //指纹失败，但是指静脉成功
                    ret = 0;
                }

            }
            else{

                strID[0] = fphybridIDs[0];
                score[0] = fpScores[0];

                //指纹成功
                ret = 0;
            }


        }
        else{        //match = 0

            byte[]fvIdAndScore = new byte[256];
            ret = identifyFingerVein(bFVTemp,fvIdAndScore,1);

            if(ret == 0){

                String fvIdAndScoreStr = new String(fvIdAndScore).trim();

                fvIdAndScoreStr = fvIdAndScoreStr.replace("\t","\n");

                String []scores = fvIdAndScoreStr.split("\n");

                strID[0] = scores[0];
                score[0] = Integer.valueOf(scores[1]);

                ret = 0;
            }
            else{

                // 0xFFFFFFEF is -17 as an int, not one of the ERR constants; this branch is also
                // reached when identify returns a negative count.
                ret = 0xFFFFFFEF;
            }
        }

        return ret;
    }

    //通过指头信息进行混合比对，首先调用指纹一对N 识别，然后对候选ID通过指静脉进行一对一比对，如果失败，则
    //通过指静脉一对N识别，比对结果按优先级依次为：1，指纹候选中指静脉一对一通过 2，指静脉一对N通过 3，指纹和静脉都未通过
    public static int fakeHybridIdentify(byte[]bFPTemp,String bFVTemp,String[]strID,int[]score){

        int ret = 0;

        if(!bInited){
            return ERR_NOT_INIT;
        }

        if(bFPTemp == null || bFVTemp == null){
            return ERR_INVALID_PARAM;
        }


        int[]fpScores = new int[MAX_MATCH_FP_COUNT];
        String[]fphybridIDs = new String[MAX_MATCH_FP_COUNT];

        byte[]fpID = new byte[256];

        // Unlike normalHybridIdentify, no fingerprint score accepts a candidate by itself; every
        // candidate needs a vein score strictly above 55.
        int matchCount = FingerprintServiceCrypto.identify(bFPTemp,fpID,fpThreshold,10);

        if(matchCount > 0){

            boolean bVerifyFVSucc = false;
            int verifyScore = 0;
            int i = 0;

            String fpIdAndScore = new String(fpID).trim();

            fpIdAndScore = fpIdAndScore.replace("\t","\n");

            String []ids = fpIdAndScore.split("\n");

            for( i = 0;i < matchCount;i++)
            {
                fphybridIDs[i] = ids[2*i];
                fpScores[i] = Integer.valueOf(ids[2*i+1]);
            }

            for( i = 0;i < matchCount;i++){

                String candidateId = fphybridIDs[i];

                verifyScore = verifyFingerVeinByID(candidateId,bFVTemp);

                if(verifyScore > 55){

                    strID[0] = candidateId;
                    score[0] = verifyScore;

                    bVerifyFVSucc = true;

                    break;

                }
            }

            if(bVerifyFVSucc){

                //指纹候选中指静脉一对一比对通过
                return ERR_OK;

            }
            else {

                byte[] fvIdAndScore = new byte[256];
                // If this fallback fails, its own error code is returned, not -17 as in the
                // no-candidate branch below; strID and score are then left untouched.
                ret = identifyFingerVein(bFVTemp,fvIdAndScore, 1);

                if(ret == 0){

                    String fvIdAndScoreStr = new String(fvIdAndScore).trim();

                    fvIdAndScoreStr = fvIdAndScoreStr.replace("\t", "\n");

                    String []scores = fvIdAndScoreStr.split("\n");

                    strID[0] = scores[0];
                    score[0] = Integer.valueOf(scores[1]);

                    //指纹失败，但是指静脉成功
                    ret = 0;
                }
            }
        }
        else{        //match = 0

            byte[]fvIdAndScore = new byte[256];
            ret = identifyFingerVein(bFVTemp,fvIdAndScore,1);

            if(ret == 0){

                String fvIdAndScoreStr = new String(fvIdAndScore).trim();

                fvIdAndScoreStr = fvIdAndScoreStr.replace("\t","\n");

                String []scores = fvIdAndScoreStr.split("\n");

                strID[0] = scores[0];
                score[0] = Integer.valueOf(scores[1]);

                ret = 0;
            }
            else{

                ret = 0xFFFFFFEF;
            }
        }

        return ret;
    }

    //通过指头信息进行混合比对，首先调用指纹一对N 识别，然后对候选ID通过指静脉进行一对一比对，
    //指纹和指静脉都通过才算成功
    public static int securityHybridIdentify(byte[]bFPTemp,String bFVTemp,String[]strID,int[]score){

        byte[] fpID = new byte[256];
        int match = 0;
        String[] fphybridIDs = new String[MAX_MATCH_FP_COUNT];


        if(!bInited){
            return ERR_NOT_INIT;
        }

        if(bFPTemp == null || bFVTemp == null ){
            return ERR_INVALID_PARAM;
        }

        // Preset to -17 so that every path without a passing vein check returns it.
        int ret = 0xFFFFFFEF;


        match = FingerprintServiceCrypto.identify(bFPTemp,fpID,fpThreshold,10);

        if(match > 0){

            boolean bVerifyFVSucc = false;
            int verifyScore = 0;

            String fpIdAndScore = new String(fpID).trim();

            fpIdAndScore = fpIdAndScore.replace("\t","\n");

            String []ids = fpIdAndScore.split("\n");

            // Candidate IDs are read straight from the token array, and there is no vein 1:N
            // fallback, so a user must appear among the fingerprint candidates and pass a vein
            // check above 55.
            for(int i = 0;i < match; i++){

                String candidateId = ids[2*i];

                verifyScore = verifyFingerVeinByID(candidateId,bFVTemp);

                if(verifyScore > 55){

                    strID[0] = candidateId;
                    score[0] = verifyScore;

                    bVerifyFVSucc = true;
                    break;

                }
            }

            if(bVerifyFVSucc){

                //指纹和指静脉都通过
                ret = ERR_OK;

            }
        }
        else{
            //未匹配到指纹
            ret = 0xFFFFFFEF;
        }


        return ret;
    }
}
