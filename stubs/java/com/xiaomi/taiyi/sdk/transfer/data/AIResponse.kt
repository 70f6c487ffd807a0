// Stand-in for the TaiYi SDK's response (vendor SDK, not in the tree): a result code, headers, a
// body, and the ability binder when the response answers a load.
package com.xiaomi.taiyi.sdk.transfer.data

import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

/**
 * Parcels the api, code, both Bundles and the ability binder, and reads them back in that order;
 * create copies only the request's api and clientId, and a code of 0 counts as success.
 */
class AIResponse private constructor(val api: String, val headers: AIHeaders, val body: AIBody) : Parcelable {
    var code = 0
    var ability: IBinder? = null

    val isSuccessful: Boolean
        get() = code == 0

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(api)
        dest.writeInt(code)
        dest.writeBundle(headers.bundle)
        dest.writeBundle(body.bundle)
        dest.writeStrongBinder(ability)
    }

    override fun toString() = "AIResponse($api, $code)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AIResponse> = object : Parcelable.Creator<AIResponse> {
            override fun createFromParcel(source: Parcel): AIResponse {
                val loader = AIResponse::class.java.classLoader
                val api = source.readString() ?: ""
                val code = source.readInt()
                return AIResponse(api, AIHeaders(source.readBundle(loader) ?: Bundle()),
                    AIBody(source.readBundle(loader) ?: Bundle())).also {
                    it.code = code
                    it.ability = source.readStrongBinder()
                }
            }

            override fun newArray(size: Int) = arrayOfNulls<AIResponse>(size)
        }

        @JvmStatic
        fun create(request: AIRequest): AIResponse {
            val headers = AIHeaders()
            headers.clientId = request.headers.clientId
            return AIResponse(request.api, headers, AIBody())
        }
    }
}
