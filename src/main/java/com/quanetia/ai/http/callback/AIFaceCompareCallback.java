package com.quanetia.ai.http.callback;

/**
 * Answer of a face compare request, delivered on the main thread.
 */
public interface AIFaceCompareCallback {

    /** score: the similarity of the two faces, 0 to 1000. */
    void onResponse(int score);

    void onFail(String msg, int status);
}
