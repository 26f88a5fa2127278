/*
 * Declares the cloud server's HTTP API as a Retrofit interface. Retrofit generates the
 * implementation and resolves each annotated path against the base URL given to its builder. Each
 * method returns an RxJava Observable that runs the request when subscribed and emits the decoded
 * response bean. POST methods marked @FormUrlEncoded send their @Field arguments as a form body,
 * while GET methods send only headers and any @Query value in the URL. The caller supplies the
 * token string on every call that takes the ROBOT-AUTHORIZATION header.
 */
package com.evrino.rollereye.Api;

import com.evrino.rollereye.Bean.ServerBean.BindBean;
import com.evrino.rollereye.Bean.ServerBean.CheckOutBean;
import com.evrino.rollereye.Bean.ServerBean.CloudDownloadScratchBean;
import com.evrino.rollereye.Bean.ServerBean.CloudOrderBean;
import com.evrino.rollereye.Bean.ServerBean.CloudScratchBean;
import com.evrino.rollereye.Bean.ServerBean.EmailCodeBean;
import com.evrino.rollereye.Bean.ServerBean.LoginBean;
import com.evrino.rollereye.Bean.ServerBean.MemoryBean;
import com.evrino.rollereye.Bean.ServerBean.MessageBean;
import com.evrino.rollereye.Bean.ServerBean.NormalBean;
import com.evrino.rollereye.Bean.ServerBean.ProductsBean;
import com.evrino.rollereye.Bean.ServerBean.QuerRobotBean;
import com.evrino.rollereye.Bean.ServerBean.QueryPushMessageSettingBean;
import com.evrino.rollereye.Bean.ServerBean.QueryRecordBean;
import com.evrino.rollereye.Bean.ServerBean.QuerySkillBean;
import com.evrino.rollereye.Bean.ServerBean.RecommendScratchBean;
import com.evrino.rollereye.Bean.ServerBean.ResetPasswordBean;
import com.evrino.rollereye.Bean.ServerBean.SimpleDataBean;
import com.evrino.rollereye.Bean.ServerBean.TFAkeyBean;
import com.evrino.rollereye.Bean.ServerBean.UserBean;
import com.evrino.rollereye.Bean.ServerBean.VerifyEmailBean;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Method names need not match paths, because the annotation alone picks the URL; for example
 * enbleSkill posts to user/enableSkill and transactionsNonce posts to user/checkouts.
 */
public interface ServerServiceApi {



    /**
     * The endpoints down to tfa take no ROBOT-AUTHORIZATION header. Every later method
     * sends it.
     */
    @FormUrlEncoded
    @POST("login")
    Observable<LoginBean> login(@Field("username") String username, @Field("password") String password);

    /**
     * Sends password and rePassword exactly as given; nothing here compares the two.
     */
    @FormUrlEncoded
    @POST("verifyEmail")
    Observable<VerifyEmailBean> verifyEmail(@Field("email") String email, @Field("username") String username, @Field("password") String password, @Field("rePassword") String rePassword);

    @FormUrlEncoded
    @POST("sendEmailCode")
    Observable<EmailCodeBean> sendEmailCode(@Field("sendNo") String sendNo);


    /**
     * Registration returns the same LoginBean type as login and tfa, and sends the same msgNo and
     * code field pair that tfa sends.
     */
    @FormUrlEncoded
    @POST("emailRegister")
    Observable<LoginBean> emailRegister(@Field("email") String email, @Field("username") String username, @Field("password") String password, @Field("msgNo") String msgNo, @Field("code") String code);


    @FormUrlEncoded
    @POST("resetPassword")
    Observable<ResetPasswordBean> resetPassword(@Field("username") String username);

    @FormUrlEncoded
    @POST("tfa")
    Observable<LoginBean> tfa(@Field("email") String email, @Field("msgNo") String msgNo, @Field("code") String code);



    /**
     * The whole script goes in one form field, which Retrofit URL-encodes in the request body.
     */
    @FormUrlEncoded
    @POST("user/saveScratch")
    Observable<NormalBean> saveScratch(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("name") String name, @Field("scratch") String scratch );

    @FormUrlEncoded
    @POST("user/queryScratch")
    Observable<CloudScratchBean> queryScratch(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("id") long id , @Field("num") int num );

    @FormUrlEncoded
    @POST("user/deleteScratch")
    Observable<NormalBean> deleteScratch(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("id") long id );

    /**
     * Unlike the other scratch calls, this GET puts id in the URL query string instead of a form
     * body.
     */
    @GET("user/downloadScratch")
    Observable<CloudDownloadScratchBean> downloadScratch(@Header("ROBOT-AUTHORIZATION") String authorization, @Query("id") long id);



    /*------------------Mine Setting------------------*/
    @GET("user/memoryStatistics")
    Observable<MemoryBean> memoryStatistics(@Header("ROBOT-AUTHORIZATION") String authorization);

    /**
     * ids is a single string that the interface passes through unchanged, so several ids must
     * already be joined by the caller.
     */
    @FormUrlEncoded
    @POST("user/deleteVideos")
    Observable<NormalBean> deleteVideos(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("ids") String ids);

    /**
     * Bulk video deletion, and account deletion below, are plain GETs that carry only the token,
     * so subscribing to the returned Observable is enough to perform them.
     */
    @GET("user/deleteAllVideos")
    Observable<NormalBean> deleteAllVideos(@Header("ROBOT-AUTHORIZATION") String authorization);

    @GET("user/deleteAccount")
    Observable<NormalBean> deleteAccount(@Header("ROBOT-AUTHORIZATION") String authorization);

    @FormUrlEncoded
    @POST("user/changePassword")
    Observable<NormalBean> changePassword(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("oldPassword") String oldPasword,@Field("password") String newPasword);

    @GET("user/queryPushMsgSettings")
    Observable<QueryPushMessageSettingBean> queryPushMsgSettings(@Header("ROBOT-AUTHORIZATION") String authorization);

    /**
     * appPush and emailPush are ints sent as decimal text; for example 1 and 0 become
     * appPush=1&emailPush=0.
     */
    @FormUrlEncoded
    @POST("user/pushMsgSettings")
    Observable<NormalBean> pushMsgSettings(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("sn") String sn , @Field("appPush") int appPush ,@Field("emailPush") int emailPush);

    @GET("user/TOTPKey")
    Observable<TFAkeyBean> TOTPKey(@Header("ROBOT-AUTHORIZATION") String authorization);

    @FormUrlEncoded
    @POST("user/verifyTOTP")
    Observable<NormalBean> verifyTOTP(@Header("ROBOT-AUTHORIZATION") String authorization,@Field("secretKey") String secretKey,@Field("code") String code);

    @FormUrlEncoded
    @POST("user/TFASettings")
    Observable<NormalBean> TFASettings(@Header("ROBOT-AUTHORIZATION") String authorization,@Field("flag") int flag);

    @FormUrlEncoded
    @POST("user/cloudServiceSettings")
    Observable<NormalBean> cloudServiceSettings(@Header("ROBOT-AUTHORIZATION") String authorization,@Field("flag") int flag);


    @FormUrlEncoded
    @POST("user/enableSkill")
    Observable<NormalBean> enbleSkill(@Header("ROBOT-AUTHORIZATION") String authorization,@Field("skill") String skill,@Field("code") String code);


    @GET("user/deleteTOTP")
    Observable<NormalBean> deleteTOTP(@Header("ROBOT-AUTHORIZATION") String authorization);


    @GET("user/deleteAllPushMessage")
    Observable<NormalBean> deleteAllPushMessage(@Header("ROBOT-AUTHORIZATION") String authorization);


    /**
     * score is a boxed Integer, and if it is null Retrofit leaves the score field out of the form
     * instead of sending a value.
     */
    @FormUrlEncoded
    @POST("user/questionNaire")
    Observable<NormalBean> questionNaire(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("score") Integer score, @Field("comment") String comment, @Field("remark") String remark);



    /**
     * Two overloads share this path. Passing a null date here gives the same request as the
     * two-argument overload, because Retrofit drops null fields.
     */
    @FormUrlEncoded
    @POST("user/queryPushMessage")
    Observable<MessageBean> queryPushMessage(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("id") String id ,  @Field("num") int num ,  @Field("date") String date);


    /**
     * Same path without a date parameter, so the form holds only id and num.
     */
    @FormUrlEncoded
    @POST("user/queryPushMessage")
    Observable<MessageBean> queryPushMessage(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("id") String id ,  @Field("num") int num);


    @GET("user/queryCurrentOrder")
    Observable<CloudOrderBean> queryCurrentOrder(@Header("ROBOT-AUTHORIZATION") String authorization);


    @GET("user/queryProducts")
    Observable<ProductsBean> queryProducts(@Header("ROBOT-AUTHORIZATION") String authorization);


    @FormUrlEncoded
    @POST("user/checkouts")
    Observable<NormalBean> transactionsNonce(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("productId") String productId , @Field("nonce") String nonce);



    @GET("user/queryRobot")
    Observable<QuerRobotBean> queryRobot(@Header("ROBOT-AUTHORIZATION") String authorization);


    @GET("user/queryEarliestPushMessage")
    Observable<SimpleDataBean> queryEarliestPushMessage(@Header("ROBOT-AUTHORIZATION") String authorization);



    /**
     * num is a long here but an int in the other paged calls; either way the form carries it as
     * decimal text.
     */
    @FormUrlEncoded
    @POST("user/queryOrders")
    Observable<CloudOrderBean> queryOrders(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("id") String id ,  @Field("num") long num);



    @GET("user/querySkills")
    Observable<QuerySkillBean> querySkills(@Header("ROBOT-AUTHORIZATION") String authorization);


    @GET("user/queryNotice")
    Observable<MessageBean> queryNotice(@Header("ROBOT-AUTHORIZATION") String authorization);


    @FormUrlEncoded
    @POST("user/queryExampleScratch")
    Observable<RecommendScratchBean> queryExampleScratch(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("id") long id, @Field("num")int num);


    @FormUrlEncoded
    @POST("user/cancelOrder")
    Observable<NormalBean> cancelOrder(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("id") String id);



    @GET("user/info")
    Observable<UserBean> queryInfo(@Header("ROBOT-AUTHORIZATION") String authorization);



    /**
     * isFirst is an int flag sent as decimal text, and bind is the only call here that returns
     * BindBean.
     */
    @FormUrlEncoded
    @POST("user/bind")
    Observable<BindBean> bindRobot(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("sn") String sn ,@Field("bindKey") String bindKey , @Field("isFirst") int isFirst);


    @FormUrlEncoded
    @POST("user/unbind")
    Observable<NormalBean> unbind(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("sn") String sn);


    /**
     * queryVideos takes a long id, whereas queryPushMessage and queryOrders take a String id; the
     * form body carries text in both cases.
     */
    @FormUrlEncoded
    @POST("user/queryVideos")
    Observable<QueryRecordBean> queryVideos(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("id") long id ,  @Field("num") int num ,  @Field("date") String date);



    /**
     * Same path as the previous overload, with the date field left out of the form.
     */
    @FormUrlEncoded
    @POST("user/queryVideos")
    Observable<QueryRecordBean> queryVideos(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("id") long id ,  @Field("num") int num );


    /**
     * Both payment overloads post to user/payment; this one adds an id field, while the other
     * sends productId alone.
     */
    @FormUrlEncoded
    @POST("user/payment")
    Observable<CheckOutBean> payment(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("productId") String productId, @Field("id")  String id);


    @FormUrlEncoded
    @POST("user/payment")
    Observable<CheckOutBean> payment(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("productId") String productId);


    /**
     * Posts the same productId field as payment but returns NormalBean instead of CheckOutBean.
     */
    @FormUrlEncoded
    @POST("user/trial")
    Observable<NormalBean> trial(@Header("ROBOT-AUTHORIZATION") String authorization, @Field("productId") String productId);




}
