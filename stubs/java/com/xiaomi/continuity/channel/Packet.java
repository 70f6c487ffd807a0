// Stand-in for the continuity SDK's packet: a block of bytes sent over a channel.
package com.xiaomi.continuity.channel;

public class Packet {
    private final byte[] mBytes;

    private Packet(byte[] bytes) {
        mBytes = bytes;
    }

    public static Packet fromBytes(byte[] bytes) {
        return new Packet(bytes);
    }

    public byte[] asBytes() {
        return mBytes;
    }
}
