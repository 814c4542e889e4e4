package com.quanetia.id3xx.meta;

// Master -> Slave, reader commands (firmware version, ...):
// AA   AA  AA    96  69  LEN1  LEN2  STATIONID  CMD  CS

// LEN counts STATIONID, CMD and CS
// CS is LEN1^LEN2^STATIONID^CMD

public class MFCardSendData {
    byte stationid;
    byte cmd;

    public void setStationid(byte stationid) {
        this.stationid = stationid;
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public int getPacketLen() {
        return 10;
    }

    public boolean Packet(byte buffer[]) {
        if (buffer == null || buffer.length < getPacketLen()) {
            System.out.println("MFCardSendData Packet fail, buffer length not enough, length=" + getPacketLen());
            return false;
        }
        buffer[0] = (byte) 0xAA;
        buffer[1] = (byte) 0xAA;
        buffer[2] = (byte) 0xAA;
        buffer[3] = (byte) 0x96;
        buffer[4] = (byte) 0x69;
        buffer[5] = 0;
        buffer[6] = 3;
        buffer[7] = stationid;
        buffer[8] = cmd;
        buffer[9] = (byte) (buffer[5] ^ buffer[6] ^ stationid ^ cmd);
        return true;
    }
}
