/*
 * Cancels the wrapped OkHttp call when invoked, ignoring the given cause.
 */
package com.zenvaria.tv.data.repository

internal class CallCancelHandler(private val call: okhttp3.Call) : (Throwable?) -> Unit {
    override fun invoke(_cause: Throwable?) { call.cancel() }
}
