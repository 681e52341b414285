/*
 * Lets Retrofit turn a zero-length response body into an EmptyResponse instead of passing it to
 * the next converter; all other bodies go to the converter registered after this factory.
 */
package com.evvorio.byapps

import java.lang.reflect.Type

import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit

class NullOnEmptyConverterFactory : Converter.Factory() {
    class EmptyResponse

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation?>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> {
        val delegate = retrofit.nextResponseBodyConverter<Any>(this, type, annotations)
        // An unknown length reports -1 and still goes to the delegate.
        return Converter<ResponseBody, Any> { body -> if (body.contentLength() == 0L) EmptyResponse() else delegate.convert(body) }
    }
}
