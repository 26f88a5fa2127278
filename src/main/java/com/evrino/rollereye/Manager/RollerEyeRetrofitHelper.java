/*
 * Builds a Retrofit service for RollerEyeServiceApi at RollerEyeConstent.baseURL, backed by one
 * lazily made OkHttpClient with 10-second connect, read and write timeouts. The serviceAPI field
 * initializer calls onCreate during construction, which in turn calls getRollerEyeOkHttpClient, so
 * the client exists as soon as the helper does. getServiceAPI rebuilds the service only if the
 * field is null.
 */
package com.evrino.rollereye.Manager;

import com.evrino.rollereye.Api.RollerEyeServiceApi;
import com.evrino.rollereye.Common.RollerEyeConstent;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RollerEyeRetrofitHelper {

    private OkHttpClient okHttpRollerEyeClient;
    private RollerEyeServiceApi serviceAPI = onCreate(RollerEyeServiceApi.class, RollerEyeConstent.baseURL);

    /**
     * 获取Service实例
     *
     * @return ServiceApi
     */
    public RollerEyeServiceApi getServiceAPI() {
        if (serviceAPI == null) {
            synchronized (RollerEyeServiceApi.class) {
                serviceAPI = onCreate(RollerEyeServiceApi.class, RollerEyeConstent.baseURL);
            }
        }
        return serviceAPI;
    }

    /**
     * 构建Retrofit实例
     *
     * @param clazz   serviceAPI
     * @param baseUrl 基本地址
     * @return ServiceApi（RollerEyeServiceApi或ServerServiceApi）
     */
    public <T> T onCreate(Class<T> clazz, String baseUrl) {
        // Gson converts JSON request and response bodies, the RxJava2 adapter lets interface
        // methods return RxJava types, and Retrofit requires baseUrl to end with a slash or build
        // throws.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(getRollerEyeOkHttpClient())
                .build();
        return retrofit.create(clazz);
    }

    /**
     * 获取OkhttpClient
     *
     * @return OkHttpRollerEyeClient
     */
    public OkHttpClient getRollerEyeOkHttpClient() {
        // Reuses one client for every service built here, so all of them share its connection pool
        // and timeouts.
        if (okHttpRollerEyeClient == null) {
            okHttpRollerEyeClient = initRollerEyeOkhttpClient();
        }
        return okHttpRollerEyeClient;
    }

    /**
     * 构建OkHttpClient对象
     *
     * @return okHttpClient
     */
    private OkHttpClient initRollerEyeOkhttpClient() {
        okHttpRollerEyeClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)           //设置连接超时时间
                .readTimeout(10L, TimeUnit.SECONDS)              //设置读取超时时间
                .writeTimeout(10L, TimeUnit.SECONDS)             //设置写的超时时间
                .build();
        return okHttpRollerEyeClient;
    }

}
