/*
 * Runs a palm enrollment session. verifyTemplate checks new templates against a temporary cache
 * that saveTemplateToCache fills, and getBestTemplate picks one of the first three cached
 * templates. Templates collected with addTemplate are then written to the engine database by
 * insertTemplate. Every engine call runs inside a block synchronized on the passed ZKBioPalmVein
 * object, so threads sharing that object never call it at once. The two lists and the failure
 * counter are not guarded by any lock.
 */
package com.quanetia.palm.lib;

import android.util.Log;

import com.quanetia.biometric.ZKBioPalmVein;

import java.util.ArrayList;

public class EnrollController {
    private static final String TAG = "ZKPalm";
    private static final boolean DEBUG = true;
    public static final int MAX_ENROLL_TEMPLATE_COUNT = 3;
    public static final int MAX_ENROLL_TEMPLATE_TIMES = 3;
    private static final int MAX_VERIFY_FAILURE_TIMES = 5;
    /**
     * Templates for the current enrollment round; resetCache, reset and too many consecutive
     * failed verifications clear it.
     */
    private ArrayList<String> mTemporaryTemplates = new ArrayList<String>();
    /**
     * Templates accepted for storage, sent to the database as one array by insertTemplate; only
     * reset and release clear it.
     */
    private ArrayList<String> mEnrollTemplates = new ArrayList<String>();
    /**
     * Count of consecutive verifyTemplate rejections; any accepted template sets it back to zero.
     */
    private int mVerifyFailureTimes;
    /**
     * Minimum score a new template needs against every cached template; public, and also set
     * through setDefaultEnrollScore.
     */
    public int mEnrollScore = 70;

    /**
     * Accepts the template only if its lowest score against all cached templates reaches
     * mEnrollScore; with an empty cache the loop never runs and the template is accepted. Example:
     * threshold 70 and scores 85 and 64 give a minimum of 64, so it fails.
     */
    public boolean verifyTemplate(ZKBioPalmVein zkbiopalmvein, String template) {
        // Starting at the threshold caps the minimum there, so high scores cannot lift it.
        int score = mEnrollScore;
        synchronized (zkbiopalmvein) {
            for (String temp : mTemporaryTemplates) {
                int temScore = zkbiopalmvein.verify(template, temp);
                if (DEBUG) {
                    Log.d(TAG, "Enroll(" + mTemporaryTemplates.size() + "):verify:score=" + temScore + "\n");
                }
                score = Math.min(score, temScore);
            }
        }
        if (DEBUG) {
            Log.v(TAG, "verifyTemplate:score=" + score);
        }
        boolean enroll = score >= mEnrollScore;
        if (!enroll) {
            mVerifyFailureTimes++;
            // The fifth consecutive rejection discards the cached templates, so the round starts
            // over.
            if (mVerifyFailureTimes >= MAX_VERIFY_FAILURE_TIMES) {
                mVerifyFailureTimes = 0;
                resetCache();
            }
        } else {
            mVerifyFailureTimes = 0;
        }

        if (DEBUG) {
            Log.v(TAG, "verifyTemplate:verifyFailureTimes=" + mVerifyFailureTimes);
        }
        return enroll;
    }

    /**
     * Needs at least three cached templates, otherwise get throws IndexOutOfBoundsException;
     * templates past the third are ignored.
     */
    public String getBestTemplate(ZKBioPalmVein zkbiopalmvein) {
        String result;
        ArrayList<String> templates = mTemporaryTemplates;
        synchronized (zkbiopalmvein) {
            int similarity12 = zkbiopalmvein.verify(templates.get(0), templates.get(1));
            int similarity13 = zkbiopalmvein.verify(templates.get(0), templates.get(2));
            int similarity23 = zkbiopalmvein.verify(templates.get(1), templates.get(2));

            if (DEBUG) {
                Log.d(TAG,
                        "Enroll(" + mTemporaryTemplates.size() + "):verify template:similarity12=" + similarity12 + ",similarity13=" + similarity13
                                + ",similarity23=" + similarity23 + "\n");
            }
            // Solves share0+share1=s12, share0+share2=s13, share1+share2=s23 for per-template
            // shares, truncating by integer division. Example: s12=80, s13=90, s23=70 gives
            // share0=50, share1=30, share2=40, so template 0 wins.
            int share0 = (similarity12 + similarity13 - similarity23) / 2;
            int share1 = similarity12 - share0;
            int share2 = similarity13 - share0;
            int max = Math.max(Math.max(share0, share1), share2);
            if (DEBUG) {
                Log.v(TAG, "getBestTemplate:max=" + max);
            }
            // Ties go to the lower index because share0 is tested first.
            if (max == share0) {
                result = templates.get(0);
            } else if (max == share1) {
                result = templates.get(1);
            } else {
                result = templates.get(2);
            }
        }
        return result;
    }

    public void saveTemplateToCache(String template) {
        mTemporaryTemplates.add(template);
    }

    public void addTemplate(String template) {
        mEnrollTemplates.add(template);
    }

    public void reset() {
        mVerifyFailureTimes = 0;
        mEnrollTemplates.clear();
        mTemporaryTemplates.clear();
    }

    public void resetCache() {
        mVerifyFailureTimes = 0;
        mTemporaryTemplates.clear();
    }

    /**
     * Nulls both lists, so any later call that reads them throws NullPointerException.
     */
    public void release() {
        mVerifyFailureTimes = 0;
        mEnrollTemplates.clear();
        mEnrollTemplates = null;
        mTemporaryTemplates.clear();
        mTemporaryTemplates = null;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter what insertTemplate
     * stores.
     */
    public ArrayList<String> getEnrollTemplates() {
        return mEnrollTemplates;
    }

    public int getCacheCount() {
        return mTemporaryTemplates.size();
    }

    public int getEnrollTemplateCount() {
        return mEnrollTemplates.size();
    }

    /**
     * Stores all accepted templates under userId in one dbSet call; a negative result code counts
     * as failure.
     */
    public boolean insertTemplate(ZKBioPalmVein zkbiopalmvein, String userId) {
        int result;
        synchronized (zkbiopalmvein) {
            result = zkbiopalmvein.dbSet(String.valueOf(userId), mEnrollTemplates.toArray(new String[0]));
        }
        if (DEBUG) {
            Log.v(TAG, "dbSet:result=" + result);
        }
        return result >= 0;
    }

    public void setDefaultEnrollScore(int score) {
        mEnrollScore = score;
    }

    public int getDefaultEnrollScore() {
        return mEnrollScore;
    }

}
