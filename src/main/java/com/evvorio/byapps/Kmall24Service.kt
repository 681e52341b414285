/*
 * Declares the Retrofit GET to the app check endpoint, sending session cookie and user agent as
 * headers and the device details as query parameters. It returns an unstarted Call, so the caller
 * chooses sync or async execution.
 */
package com.evvorio.byapps

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface Kmall24Service {
    @GET("app-chk-info")
    fun getAppCheckInfo(
        @Header("Cookie") evvorio_2021_session: String,
        @Header("User-Agent") user_agent: String,
        @Query("login_id") login_id: String,
        @Query("device_id") device_id: String,
        @Query("device_token") device_token: String,
        @Query("country_code") country_code: String,
        @Query("os_type") os_type: String,
        @Query("os_version") os_version: String,
        @Query("pair_key") pair_key: String,
    ) : Call<Response>
}
