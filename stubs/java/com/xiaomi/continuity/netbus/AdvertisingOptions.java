// Stand-in for the continuity SDK's advertising options: only the kinds of advertised data.
package com.xiaomi.continuity.netbus;

public class AdvertisingOptions {
    public enum AdvertisingDataType {
        NORMAL
    }
}
