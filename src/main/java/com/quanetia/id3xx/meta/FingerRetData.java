package com.quanetia.id3xx.meta;

// The reader's answer to a fingerprint command: one response code (0x61, 0x63 or 0x6A).

public class FingerRetData {
    byte response;

    public byte getResponse() {
        return response;
    }

    public void setResponse(byte response) {
        this.response = response;
    }
}
