// Stand-in for the continuity SDK's discovery options: only the kinds of discovery data.
package com.xiaomi.continuity.netbus;

public class DiscoveryOptions {
    public enum DiscoveryDataType {
        NORMAL
    }
}
