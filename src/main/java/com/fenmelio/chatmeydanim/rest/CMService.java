/*
 * Retrofit interface of the CM API, implemented by the client that CMAdapter.getService builds.
 * Each method is asynchronous and delivers either the parsed reply or a RetrofitError to the given
 * Callback. Request bodies are the Gson-written models. Replies are Common or its subtypes, with
 * data under "response", so a caller checks the envelope and then reads the typed member.
 */
package com.fenmelio.chatmeydanim.rest;

import com.fenmelio.chatmeydanim.model.cmapimodel.AgreementResponse;
import com.fenmelio.chatmeydanim.model.cmapimodel.Common;
import com.fenmelio.chatmeydanim.model.cmapimodel.Complain;
import com.fenmelio.chatmeydanim.model.cmapimodel.ProfileViewedListResponse;
import com.fenmelio.chatmeydanim.model.cmapimodel.PurchaseReceipt;
import com.fenmelio.chatmeydanim.model.cmapimodel.RoomListResponse;
import com.fenmelio.chatmeydanim.model.cmapimodel.SessionResponse;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserActivityRequest;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserInteractionActivityRequest;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserListResponse;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserResponse;
import com.fenmelio.chatmeydanim.model.cmapimodel.UsersExternalIdsRequest;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The CM API. Every call but getSession needs the session token, which CMAdapter sends.
 */
public interface CMService {

    /**
     * While no token is held, the adapter adds no token header, so this first call goes out
     * without one.
     */
    @GET("/session")
    void getSession(Callback<SessionResponse> callback);

    /** The account stored for a device id (guid) of the old app version. */
    @GET("/migration/{deviceId}")
    void startMigration(@Path("deviceId") String deviceId, Callback<UserResponse> callback);

    /** Creates the user (id 0) or updates it; the session is bound to that user. */
    @POST("/users")
    void signup(@Body User user, Callback<UserResponse> callback);

    /**
     * The id goes into the path as text, so a caller holding a numeric id must convert it first.
     */
    @GET("/users/{id}")
    void getUser(@Path("id") String id, Callback<UserResponse> callback);

    /**
     * Looks up several users by their external ids in a single request body.
     */
    @POST("/users/by-external-ids")
    void getUsersByExternalIds(@Body UsersExternalIdsRequest request, Callback<UserListResponse> callback);

    /**
     * Country and paging go out as query text; Retrofit drops a query parameter whose value is
     * null.
     */
    @GET("/users/online")
    void getOnlineUsers(@Query("country") String country, @Query("start") String start,
                        @Query("limit") String limit, Callback<UserListResponse> callback);

    @GET("/rooms")
    void getAllRoomIds(Callback<RoomListResponse> callback);

    @GET("/profile-views")
    void getProfileViewedUsers(Callback<ProfileViewedListResponse> callback);

    /**
     * Also serves contact-form messages; the reply is only the envelope.
     */
    @POST("/complaints")
    void complain(@Body Complain complain, Callback<Common> callback);

    @GET("/agreement")
    void getAgreement(Callback<AgreementResponse> callback);

    @POST("/activities")
    void sendUserActivity(@Body UserActivityRequest request, Callback<Common> callback);

    @POST("/interactions")
    void sendUserInteractionActivity(@Body UserInteractionActivityRequest request, Callback<Common> callback);

    /**
     * Replies with a UserResponse rather than a bare Common.
     */
    @POST("/purchases")
    void sendPurchaseReceipt(@Body PurchaseReceipt receipt, Callback<UserResponse> callback);
}
