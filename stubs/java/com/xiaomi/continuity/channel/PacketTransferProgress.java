// Stand-in for the continuity SDK's progress report of a packet being sent.
package com.xiaomi.continuity.channel;

public class PacketTransferProgress {
}
