// Stand-in for the TaiYi SDK's per-ability settings (vendor SDK, not in the tree): abilities run
// in the service and are not tracked unless the caller turns these on.
package com.xiaomi.taiyi.sdk.core

class AISettings {
    val trackSettings = TrackSettings()
    var runInternal = false
    var enableTrack = false

    /** Sent with each request: how the service tracks it (type), and how often (period, num). */
    class TrackSettings {
        var type = 0
        var period = 0
        var num = 0
    }
}
