package com.quanetia.ai.http.service;

import com.google.gson.JsonObject;
import com.quanetia.ai.constant.AIConstant;
import com.quanetia.ai.http.callback.AIBaseCallback;

/**
 * Asks the face service for the token that its other requests carry, and keeps it in
 * AIConstant.token.
 */
public class AITokenService extends AIBaseService {

    /** callback may be null; it gets the token. */
    public void getToken(final AIBaseCallback<String> callback) {
        post("/token", new JsonObject(), JsonObject.class, new AIBaseCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject answer) {
                AIConstant.token = answer.get("token").getAsString();
                if (callback != null) {
                    callback.onResponse(AIConstant.token);
                }
            }

            @Override
            public void onFail(String msg, String code) {
                if (callback != null) {
                    callback.onFail(msg, code);
                }
            }
        });
    }
}
