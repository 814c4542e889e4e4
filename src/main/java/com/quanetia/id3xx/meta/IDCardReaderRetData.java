/*
 * Parses a reader response frame made of AA AA AA 96 69, a big-endian length in bytes 5 and 6,
 * three status bytes, optional data and a one-byte XOR checksum. preGetDataLen reads the header to
 * tell how many bytes the whole frame spans, and unPacket then splits a complete frame into the
 * fields. calcCheckSum recomputes the XOR so a caller can compare it with getChecksum; unPacket
 * itself does not compare them.
 */
package com.quanetia.id3xx.meta;

public class IDCardReaderRetData {
    /**
     * Smallest frame: the 10 bytes through SW3 plus the checksum byte.
     */
    public final static int min_len = 10 + 1;
    byte sw1;
    byte sw2;
    byte sw3;
    byte len1;
    byte len2;
    byte checksum;

    byte[] data;

    public byte getSw1() {
        return sw1;
    }

    public byte getSw2() {
        return sw2;
    }

    public byte getSw3() {
        return sw3;
    }

    public byte getChecksum() {
        return checksum;
    }

    public byte calcCheckSum() {
        byte res = 0;
        res = (byte) (res ^ len1);
        res = (byte) (res ^ len2);
        res = (byte) (res ^ sw1);
        res = (byte) (res ^ sw2);
        res = (byte) (res ^ sw3);

        if (data != null && data.length > 0) {
            for (int i = 0; i < data.length; ++i) {
                res = (byte) (res ^ data[i]);
            }
        }

        return res;
    }

    public int getDataLen() {
        int len = 0;

        if (data != null) {
            len = data.length;
        }

        return len;
    }

    /**
     * The buffer must hold at least getDataLen bytes; nothing is copied when there is no data.
     */
    public void getData(byte[] buffer) {
        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, buffer, 0, data.length);
        }
    }

    /**
     * Returns the whole frame length, the encoded length plus the 7 bytes of preamble and length
     * field, or 0 for a short or mismatched header; length bytes 00 08 give 15.
     */
    public int preGetDataLen(byte buffer[]){
        int iRet = 0;

        byte len1 = 0;
        byte len2 = 0;

        if (buffer != null && buffer.length >= (min_len)) {
            if (buffer[0] == (byte) 0xAA
                    && buffer[1] == (byte) 0xAA
                    && buffer[2] == (byte) 0xAA
                    && buffer[3] == (byte) 0x96
                    && buffer[4] == (byte) 0x69) {

                len1 = buffer[5];
                len2 = buffer[6];

                // Masking after the shift drops the sign extension of a negative byte.
                iRet += (len1 << 8) & 0xFF00;
                iRet += len2 & 0xFF;
                iRet += 7;
            } else {
                System.out.println("invalid buffer1");
            }
        } else {
            System.out.println("invalid buffer1");
        }

        return iRet;
    }

    public boolean unPacket(byte buffer[]) {
        boolean bRet = false;

        int i = 0;

        int len = 0;

        if (buffer != null && buffer.length >= (min_len)) {
            if (buffer[0] == (byte) 0xAA
                    && buffer[1] == (byte) 0xAA
                    && buffer[2] == (byte) 0xAA
                    && buffer[3] == (byte) 0x96
                    && buffer[4] == (byte) 0x69) {

                this.len1 = buffer[5];
                this.len2 = buffer[6];

                len += (this.len1 << 8) & 0xFF00;
                len += this.len2 & 0xFF;

                if (len + 7 > buffer.length) {
                    System.out.println("invalid buffer2");
                    bRet = false;
                } else {
                    this.sw1 = buffer[i + 7];
                    this.sw2 = buffer[i + 8];
                    this.sw3 = buffer[i + 9];
                    i = 10;

                    // len covers SW1-SW3 and the checksum byte
                    if (len > 4) {
                        // With len 8, four data bytes are taken from offsets 10 to 13 and the
                        // checksum from offset 14; a len of 4 or less creates no data array.
                        this.data = new byte[len - 4];
                        System.arraycopy(buffer, i, this.data, 0, len - 4);
                        i += len - 4;
                    }

                    checksum = buffer[i];

                    bRet = true;
                }
            } else {
                System.out.println("invalid buffer1");
                bRet = false;
            }
        } else {
            System.out.println("invalid buffer1");
            bRet = false;
        }

        return bRet;
    }

}
