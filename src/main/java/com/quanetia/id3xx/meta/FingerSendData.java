/*
 * Builds outgoing byte frames: a fixed 13-byte header of 0x70, cmd, para, three zero bytes, len1,
 * len2, two zero bytes, flag, a one-byte header checksum and 0x0A, optionally followed by a data
 * payload and its 4-byte little-endian byte sum. Callers set the fields, size a buffer with
 * getPacketLen, then call packet to fill it. isCMD decides whether the payload and its sum are
 * written at all. len1 and len2 are copied as given and are never derived from data.
 */
package com.quanetia.id3xx.meta;

// 命令格式：13 字节命令头, 非命令包在其后附加 data 和 data 的 4 字节校验和(低位在前)

public class FingerSendData {
    byte cmd;
    byte para;
    boolean isCMD;
    byte len1;
    byte len2;
    byte flag;

    /**
     * Payload sent after the header only when isCMD is false, held as a copy made by setData.
     */
    byte[] data;

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public void setPara(byte para) {
        this.para = para;
    }

    public byte getPara() {
        return para;
    }

    public void setIsCMD(boolean isCMD) {
        this.isCMD = isCMD;
    }

    public void setLen1(byte len1) {
        this.len1 = len1;
    }

    public void setLen2(byte len2) {
        this.len2 = len2;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    /**
     * A null or empty argument leaves any earlier payload in place rather than clearing it.
     */
    public void setData(byte[] data) {
        if (data != null && data.length > 0) {
            this.data = new byte[data.length];
            System.arraycopy(data, 0, this.data, 0, data.length);
        }
    }

    /**
     * Uses the same length rule as packet: a command is 13 bytes, otherwise header plus data plus
     * 4 sum bytes, so 5 data bytes give 22; a non-command with no data gives 0.
     */
    public int getPacketLen() {
        int len = 0;
        if (isCMD) {
            len = 13;
        } else {
            if (data != null && data.length > 0) {
                len = data.length + 13 + 4;
            }
        }

        return len;
    }

    public boolean packet(byte[] buffer) {
        boolean bRet = true;

        int len = 0;

        if (isCMD) {
            len = 13;
        } else {
            if (data != null && data.length > 0) {
                len = data.length + 13 + 4;
            }
        }

        if (buffer == null || buffer.length < len) {
            System.out.println("Finger unPacket fail, buffer length not enough, length=" + (len + 7));
            bRet = false;
        } else {
            buffer[0] = 0x70;
            buffer[1] = cmd;
            buffer[2] = para;
            buffer[3] = 0;
            buffer[4] = 0;
            buffer[5] = 0;
            buffer[6] = len1;
            buffer[7] = len2;
            buffer[8] = 0;
            buffer[9] = 0;
            buffer[10] = flag;

            // Must run after bytes 0 to 9 are written, since Checksum reads them back from the
            // buffer.
            buffer[11] = Checksum(buffer);
            buffer[12] = 0x0A;

            if (!isCMD) {
                int pos = 13;

                if (data != null && data.length > 0) {
                    System.arraycopy(data, 0, buffer, pos, data.length);
                    pos += data.length;
                    byte[] checkData = countCheckSumByteArray(data);
                    // The sum lands right after the payload; for data {0xFF, 0x02} the sum 257 is
                    // written as 01 01 00 00.
                    System.arraycopy(checkData, 0, buffer, 13 + data.length, checkData.length);
                }
            }
        }

        return bRet;
    }

    // sum of the first 10 header bytes
    private byte Checksum(byte[] buffer) {
        byte checksum = 0;
        for (int i = 0; i < 10; i++) {
            checksum += buffer[i];
        }
        return (byte) (checksum & 0x00FF);
    }

    /**
     * Treats each byte as unsigned 0 to 255 and sums into an int; null or empty input returns
     * null.
     */
    public static byte[] countCheckSumByteArray(byte[] dataArray) {
        if (dataArray != null && dataArray.length > 0) {
            int checkSum = 0;

            for (byte c : dataArray) {
                int temp = c;
                if (temp < 0) {
                    temp += 256;
                }

                checkSum += temp;
            }

            return integerToByteArray(checkSum);
        }

        return null;
    }

    // little-endian, 4 bytes
    public static byte[] integerToByteArray(int value) {
        // Lowest byte first, so 0x01020304 becomes 04 03 02 01.
        byte[] retArray = new byte[4];

        for (int i = 0; i < retArray.length; i++) {
            retArray[i] = (byte) (value & 0xFF);
            value >>= 8;
        }

        return retArray;
    }
}
