package com.quanetia.ai.http.bean;

/**
 * A face added to the face set.
 */
public class AISetAddfaceRep {

    private String faceId;
}
