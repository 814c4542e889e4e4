package com.quanetia.ai.http.service;

import com.google.gson.JsonObject;
import com.quanetia.ai.constant.AIConstant;
import com.quanetia.ai.http.bean.AIFaceDetectRep;
import com.quanetia.ai.http.bean.AIGetInfoRep;
import com.quanetia.ai.http.bean.AIIdentifyRep;
import com.quanetia.ai.http.bean.AISetAddfaceRep;
import com.quanetia.ai.http.callback.AIBaseCallback;

/**
 * The face service's detect (with gender, age and glasses), add to the face set, identify against
 * the face set, and the person of a registered face. Pictures go as base64.
 */
public class AIFaceDetectService extends AIBaseService {

    /** Detects the faces of the picture. */
    public void faceDetect0(String base64, String name, AIBaseCallback<AIFaceDetectRep> callback) {
        post("/face/detect", detect(base64, name, AIConstant.MODE_DEFAULT), AIFaceDetectRep.class, callback);
    }

    /** Detects the face of the picture and adds it to the face set under name. */
    public void faceDetect1(String base64, String name, AIBaseCallback<AISetAddfaceRep> callback) {
        post("/face/detect", detect(base64, name, AIConstant.MODE_SET_ADD), AISetAddfaceRep.class, callback);
    }

    public void identity(String base64, AIBaseCallback<AIIdentifyRep> callback) {
        JsonObject body = image("image", base64);
        body.addProperty("faceSetId", AIConstant.FACESETID);
        post("/face/identify", body, AIIdentifyRep.class, callback);
    }

    public void getInfo(String faceId, AIBaseCallback<AIGetInfoRep> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("faceSetId", AIConstant.FACESETID);
        body.addProperty("faceId", faceId);
        post("/face/info", body, AIGetInfoRep.class, callback);
    }

    private static JsonObject detect(String base64, String name, int mode) {
        JsonObject body = image("image", base64);
        body.addProperty("mode", mode);
        body.addProperty("faceSetName", AIConstant.FACESETNAME);
        body.addProperty("faceSetId", AIConstant.FACESETID);
        body.addProperty("name", name);
        return body;
    }
}
