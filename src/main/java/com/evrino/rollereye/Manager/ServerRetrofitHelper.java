/*
 * Builds the ServerServiceApi Retrofit service against ServerConstent.baseURL, using a lazily
 * created OkHttpClient with 30-second timeouts, a TokenInterceptor that inspects every response,
 * and the SSL socket factory from ServerConstent. The serviceAPI field initializer builds all of
 * this while the object is constructed; getServiceAPI rebuilds it only if that field is null.
 */
package com.evrino.rollereye.Manager;

import com.evrino.rollereye.Api.ServerServiceApi;
import com.evrino.rollereye.Common.ServerConstent;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServerRetrofitHelper {
    private OkHttpClient okHttpServerClient;
    private long timeOut = 30L;

    /**
     * Must stay below timeOut: field initializers run in declaration order, so if this came first
     * the client would be built while timeOut was still 0, which OkHttp treats as no timeout.
     */
    private ServerServiceApi serviceAPI = onCreate(ServerServiceApi.class, ServerConstent.baseURL);

    /**
     * 获取Service实例
     *
     * @return ServiceApi
     */
    public ServerServiceApi getServiceAPI() {
        if (serviceAPI == null) {
            synchronized (ServerServiceApi.class) {
                serviceAPI = onCreate(ServerServiceApi.class, ServerConstent.baseURL);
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
    private <T> T onCreate(Class<T> clazz, String baseUrl) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(getServerOkHttpClient())
                .build();
        return retrofit.create(clazz);
    }

    /**
     * 获取服务器OkhttpClient
     *
     * @return OkHttpServerClient
     */
    public OkHttpClient getServerOkHttpClient() {
        if (okHttpServerClient == null) {
            okHttpServerClient = initServerOkhttpClient();
        }
        return okHttpServerClient;
    }

    /**
     * 构建OkHttpClient对象
     *
     * @return okHttpClient
     */
    private OkHttpClient initServerOkhttpClient() {
        // The interceptor runs on every call made through this client, so a token-expired code in
        // any server response sends the app back to the launch screen.
        okHttpServerClient = new OkHttpClient.Builder()
                .connectTimeout(timeOut, TimeUnit.SECONDS)            //设置连接超时时间
                .readTimeout(timeOut, TimeUnit.SECONDS)               //设置读取超时时间
                .writeTimeout(timeOut, TimeUnit.SECONDS)              //设置写的超时时间
                .addInterceptor(new TokenInterceptor())               //设置拦截器检查token是否过期
                .sslSocketFactory(ServerConstent.createSSLSocketFactory())
                .build();
        return okHttpServerClient;
    }
}
