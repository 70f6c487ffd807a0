// Stand-in for the continuity SDK's details of a channel request shown to the server side.
package com.xiaomi.continuity.channel;

public class ConfirmInfo {
}
