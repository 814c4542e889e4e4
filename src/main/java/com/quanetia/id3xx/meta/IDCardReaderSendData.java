/*
 * Builds the command frame described above into a caller-supplied buffer. packet first derives
 * len1, len2 and the XOR checksum from cmd, para and data and stores them in fields, then writes
 * the frame only if the buffer is large enough; getPacketLen gives that required size.
 */
package com.quanetia.id3xx.meta;

// Master -> Slave
// 命令格式：
// AA   AA  AA    96  69  LEN1  LEN2  CMD  PARA  DATA    CS

// LEN表示DATA的长度+3， 其中CMD、PARA和CS算3个字节
// CS是 LEN1^LEN2^CMD^PARA^DATA[0]^...^DATA[n]

public class IDCardReaderSendData {
    byte cmd;
    byte para;
    byte len1;
    byte len2;
    byte checksum;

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

    public void setData(byte[] data) {
        if (data != null && data.length > 0) {
            this.data = new byte[data.length];
            System.arraycopy(data, 0, this.data, 0, data.length);
        }
    }

    /**
     * Data length plus 10, which equals the encoded length plus the 7 bytes of preamble and length
     * field.
     */
    public int getPacketLen() {
        int len = 0;
        if (data != null && data.length > 0) {
            len += data.length;
        }
        len += 10;

        System.out.println("IDCardReader SendData getPacketLen length =" + len);
        return len;
    }

    public boolean packet(byte buffer[]) {
        boolean bRet = true;

        int i = 0;
        // Reset on every call because the checksum is kept in a field and XOR would otherwise fold
        // in the previous frame.
        checksum = 0;
        int len = 3;
        if (data != null && data.length > 0) {
            len += data.length;
        }
        // With 2 data bytes len is 5, giving len1 0, len2 5 and a 12-byte frame.
        len1 = (byte) ((len & 0xFF00) >> 8);
        len2 = (byte) (len & 0x00FF);

        {
            checksum ^= len1;

            checksum ^= len2;

            checksum ^= cmd;

            checksum ^= para;

            if (data != null && data.length > 0) {
                for (i = 0; i < data.length; ++i) {
                    checksum ^= data[i];
                }
            }
        }

        // On a short buffer nothing is written, though len1, len2 and checksum have already been
        // updated.
        if (buffer == null || buffer.length < len + 0x07) {
            System.out.println("IDCardReaderSendData unPacket fail, buffer length not enough, length=" + (len + 0x07));
            bRet = false;
        } else {

            i = 0;
            buffer[i] = (byte) 0xAA;

            i++;
            buffer[i] = (byte) 0xAA;

            i++;
            buffer[i] = (byte) 0xAA;

            i++;
            buffer[i] = (byte) 0x96;

            i++;
            buffer[i] = (byte) 0x69;

            i++;

            buffer[i] = len1;

            i++;

            buffer[i] = len2;

            i++;

            buffer[i] = cmd;

            i++;
            buffer[i] = para;

            i++;
            if (data != null && data.length > 0) {
                System.arraycopy(data, 0, buffer, i, data.length);
                i += data.length;
            }

            // The checksum is the last byte, right after the data, or after para when there is
            // none.
            buffer[i] = checksum;
        }

        return bRet;
    }

}
