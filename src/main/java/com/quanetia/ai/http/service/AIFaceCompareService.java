/*
 * Compares the faces in two base64 pictures through the shared POST path and passes only the
 * score, or the failure, to an AIFaceCompareCallback.
 */
package com.quanetia.ai.http.service;

import com.google.gson.JsonObject;
import com.quanetia.ai.http.callback.AIBaseCallback;
import com.quanetia.ai.http.callback.AIFaceCompareCallback;

/**
 * The face service's compare: the similarity of the faces of two pictures (base64).
 */
public class AIFaceCompareService extends AIBaseService {

    public void compareFaceWithPhoto(String base64Image1, String base64Image2, final AIFaceCompareCallback callback) {
        JsonObject body = image("image1", base64Image1);
        body.addProperty("image2", base64Image2);
        post("/face/compare", body, JsonObject.class, new AIBaseCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject answer) {
                // Only "score" is read from the successful answer.
                callback.onResponse(answer.get("score").getAsInt());
            }

            @Override
            public void onFail(String msg, String code) {
                // The string code becomes an int: -1 when the service was not reached, the HTTP
                // status after a parse error, or the service's own code.
                callback.onFail(msg, Integer.parseInt(code));
            }
        });
    }
}
