package com.quanetia.ai.http.bean;

/**
 * The person a registered face belongs to.
 */
public class AIGetInfoRep {

    private String name;

    public String getName() {
        return name;
    }
}
