// Stand-in for the TaiYi SDK's memory bridge (vendor SDK, not in the tree): the pool that keeps an
// ability's large request values until the service is done with them.
package com.xiaomi.taiyi.sdk.core

import com.xiaomi.taiyi.sdk.transfer.data.AIMemoryPool

class MemoryBridge(ability: AIAbility) {
    val pool = lazy { AIMemoryPool() }
    val poolHolder = PoolHolder()

    /** The pool the next request uses: the bridge's own, or the one the last response returned. */
    inner class PoolHolder {
        private var synced: AIMemoryPool? = null

        fun get(): AIMemoryPool? = synced ?: pool.value

        fun sync(pool: AIMemoryPool) {
            synced = pool
        }
    }
}
