package com.quanetia.id3xx.meta;

// Slave -> Master:
// AA   AA  AA    96  69  LEN1  LEN2  STATUS  DATA  CS

// LEN counts STATUS, DATA and CS
// CS is LEN1^LEN2^STATUS^DATA[0]^...^DATA[n]

public class MFCardRetData {
    byte status;
    /** STATUS followed by DATA. */
    byte[] data;

    public byte getStatus() {
        return status;
    }

    public byte[] getData() {
        return data;
    }

    private static boolean hasPreamble(byte buffer[]) {
        return buffer != null && buffer.length >= 7
                && buffer[0] == (byte) 0xAA
                && buffer[1] == (byte) 0xAA
                && buffer[2] == (byte) 0xAA
                && buffer[3] == (byte) 0x96
                && buffer[4] == (byte) 0x69;
    }

    /**
     * The whole frame length, LEN + 7, read from the header; 0 for a bad preamble.
     */
    public int PreGetLen(byte buffer[]) {
        if (!hasPreamble(buffer)) {
            System.out.println("MFCardRetData invalid buffer");
            return 0;
        }
        return (((buffer[5] << 8) & 0xFF00) | (buffer[6] & 0xFF)) + 7;
    }

    /**
     * Takes STATUS and DATA from a whole frame; false for a bad preamble, a frame longer than the
     * buffer or a wrong checksum.
     */
    public boolean UnPacket(byte buffer[]) {
        int len = PreGetLen(buffer) - 7;
        if (len < 2 || len + 7 > buffer.length) {
            return false;
        }
        byte checksum = (byte) (buffer[5] ^ buffer[6]);
        for (int i = 7; i < len + 6; i++) {
            checksum ^= buffer[i];
        }
        if (checksum != buffer[len + 6]) {
            System.out.println("MFCardRetData checksum error");
            return false;
        }
        data = new byte[len - 1];
        System.arraycopy(buffer, 7, data, 0, len - 1);
        status = data[0];
        return true;
    }
}
