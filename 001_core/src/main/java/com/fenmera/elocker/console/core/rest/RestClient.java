package com.fenmera.elocker.console.core.rest;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.springframework.beans.factory.annotation.Value;
import retrofit2.Retrofit;

/**
 * Retrofit over OkHttp with fastjson's converter, for the locker cloud at cloud.base.url. Every
 * request carries the API key last given to setApiKey in the x-api-key header.
 */
public class RestClient {

    @Value("${cloud.base.url}")
    private String baseUrl;

    private volatile String apiKey;

    private Retrofit retrofit;

    public synchronized Retrofit getRetrofit() {
        if (null == retrofit) {
            OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request.Builder builder = chain.request().newBuilder();
                if (null != apiKey) {
                    builder.header("x-api-key", apiKey);
                }
                return chain.proceed(builder.build());
            }).build();
            retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(httpClient)
                    .addConverterFactory(new Retrofit2ConverterFactory()).build();
        }
        return retrofit;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
