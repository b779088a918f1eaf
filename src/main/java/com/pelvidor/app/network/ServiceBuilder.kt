/*
 * Builds one Retrofit Endpoints proxy when the object first initializes and hands that same
 * instance to every caller. The base URL comes from the system property treasuretracker.api.url,
 * with a default.
 */
package com.pelvidor.app.network

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ServiceBuilder {

    private val client: OkHttpClient = OkHttpClient.Builder().build()
    private val retrofit: Endpoints = Retrofit.Builder()
            .baseUrl(System.getProperty("treasuretracker.api.url", "https://api.example/"))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(Endpoints::class.java)

    /**
     * Builds nothing per call; every caller shares the cached proxy and its OkHttp client.
     */
    fun buildService() = retrofit


}
