// Stand-in for the TaiYi SDK's request (vendor SDK, not in the tree): the api it asks for, its
// headers and body, parcelled for the provider call and the bound service.
package com.xiaomi.taiyi.sdk.transfer.data

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * Parcels the api, then the header and body Bundles, and reads them back in that order, with a
 * missing string or Bundle becoming "" or an empty Bundle; each factory records the caller's
 * package and a type in the headers.
 */
class AIRequest private constructor(val api: String, val headers: AIHeaders, val body: AIBody) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(api)
        dest.writeBundle(headers.bundle)
        dest.writeBundle(body.bundle)
    }

    override fun toString() = "AIRequest($api, ${headers.clientId})"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AIRequest> = object : Parcelable.Creator<AIRequest> {
            override fun createFromParcel(source: Parcel): AIRequest {
                val loader = AIRequest::class.java.classLoader
                return AIRequest(source.readString() ?: "", AIHeaders(source.readBundle(loader) ?: Bundle()),
                    AIBody(source.readBundle(loader) ?: Bundle()))
            }

            override fun newArray(size: Int) = arrayOfNulls<AIRequest>(size)
        }

        private fun create(context: Context, api: String, type: String): AIRequest {
            val headers = AIHeaders()
            headers.putString("caller", context.packageName)
            headers.putString("type", type)
            return AIRequest(api, headers, AIBody())
        }

        @JvmStatic
        fun createAbilityRequest(context: Context, api: String) = create(context, api, "ability")

        @JvmStatic
        fun createProviderRequest(context: Context, api: String) = create(context, api, "provider")

        @JvmStatic
        fun createServiceRequest(context: Context) = create(context, "", "service")
    }
}
