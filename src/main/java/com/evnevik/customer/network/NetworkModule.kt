/*
 * Builds the one OkHttp client and the Retrofit-backed ApiService that the app shares, reading the
 * base URL from a system property when it is set. Each request passes first through the
 * header-mirroring interceptor and then through the logging one, in the order they were added.
 */
package com.evnevik.customer.network

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object NetworkModule {
    /**
     * Retrofit rejects a base URL whose path does not end in a slash, and because apiService is
     * lazy, that error surfaces on its first access.
     */
    private val BASE_URL = System.getProperty("evnevik.baseUrl") ?: "https://taxi-portal.example/app/"

    /**
     * HTTP logging is turned off (level NONE).
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE
    }

    /**
     * When Authorization header is present, also send X-Authorization with the same value.
     */
    private val authHeaderMirrorInterceptor = Interceptor { chain ->
        val original = chain.request()
        val auth = original.header("Authorization")
        val builder = original.newBuilder()
        // Null or blank values are not mirrored, and header() replaces any existing
        // X-Authorization rather than appending a second one.
        if (!auth.isNullOrBlank()) {
            builder.header("X-Authorization", auth)
        }
        chain.proceed(builder.build())
    }

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        // Hard cap per HTTP call.
        .callTimeout(45, TimeUnit.SECONDS)
        .addInterceptor(authHeaderMirrorInterceptor)
        .addInterceptor(loggingInterceptor)
        .build()

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
