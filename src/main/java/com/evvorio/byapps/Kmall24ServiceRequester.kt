/*
 * Sends an app check-in request to the shop server and only logs the reply. getAppCheckInfo builds
 * a Retrofit client from the current baseUrl and queues the call on Kmall24Service. Its callback
 * writes one line under the app_chk_info tag for a parsed reply, an empty body or a failure.
 */
package com.evvorio.byapps

import android.util.Log

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Kmall24ServiceRequester {
    // 앱 정보를 받는 쇼핑몰 서버 주소
    var baseUrl = "https://www.shop-app.example/"

    fun getAppCheckInfo(
        evvorio_2021_session: String,
        user_agent: String,
        login_id: String,
        device_id: String,
        device_token: String,
        country_code: String,
        os_type: String,
        os_version: String,
        pair_key: String,
    ) {
        // NullOnEmptyConverterFactory is added before Gson, so it sees each body first and turns
        // an empty one into EmptyResponse instead of a Gson parse error.
        val service = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Kmall24Service::class.java)

        service.getAppCheckInfo(evvorio_2021_session, user_agent, login_id, device_id, device_token, country_code, os_type, os_version, pair_key)
            .enqueue(object : Callback<Response> {
                override fun onResponse(call: Call<Response>, response: retrofit2.Response<Response>) {
                    // 빈 응답은 NullOnEmptyConverterFactory.EmptyResponse 로 온다
                    val body = (response as retrofit2.Response<*>).body()
                    if (body is Response) {
                        Log.d("app_chk_info", "code: ${body.code} / message: ${body.message}")
                    } else {
                        Log.d("app_chk_info", "empty response: ${response.code()}")
                    }
                }

                // Reached for transport errors, such as a connection dropped before any reply.
                override fun onFailure(call: Call<Response>, t: Throwable) {
                    Log.d("app_chk_info", "failure: $t")
                }
            })
    }
}
