/*
 * Checks the converter Retrofit picks for Response bodies when NullOnEmptyConverterFactory is
 * added before Gson. An empty body becomes EmptyResponse, and JSON is parsed by Gson into
 * Response.
 */
package com.evvorio.byapps

import okhttp3.MediaType
import okhttp3.ResponseBody

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NullOnEmptyConverterFactoryTest {
    /**
     * Uses the same factory order as Kmall24ServiceRequester, so this is the chain its calls use.
     */
    private val converter = Retrofit.Builder()
        .baseUrl("http://127.0.0.1/")
        .addConverterFactory(NullOnEmptyConverterFactory())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .responseBodyConverter<Any>(Response::class.java, arrayOf())

    @Test
    fun emptyBodyIsEmptyResponseAndJsonIsResponse() {
        assertTrue(converter.convert(ResponseBody.create(null, "")) is NullOnEmptyConverterFactory.EmptyResponse)
        val json = ResponseBody.create(MediaType.get("application/json"), """{"code":401,"message":"no login"}""")
        assertEquals(Response(401, "no login"), converter.convert(json))
    }
}
