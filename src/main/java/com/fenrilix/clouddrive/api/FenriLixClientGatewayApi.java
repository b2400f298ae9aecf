/*
 * Declares the client gateway's HTTP endpoints as a Retrofit interface: login lookup, device
 * login, change-journal chunk fetching and public-link creation. Methods that take a Callback
 * return void and deliver their result asynchronously through the callback. Methods that return a
 * value block the calling thread until the response has been converted.
 */
package com.fenrilix.clouddrive.api;

import com.fenrilix.clouddrive.model.PublicLinkApiResponse;
import com.fenrilix.clouddrive.model.fs.Chunk;
import com.fenrilix.clouddrive.model.fs.DomainMaster;
import com.fenrilix.clouddrive.model.login.UserData;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

public interface FenriLixClientGatewayApi {
    @GET("/ClientLogin.aspx")
    public void getDomainMaster(@Query("userEmail") String userEmail, @Query("token") String token, @Query("API") int api, Callback<DomainMaster> callback);

    /**
     * Synchronous form of the login call. validateUserAsync below uses the same path and the same
     * headers, so any header change must be made in both.
     */
    @GET("/Login2.aspx")
    public UserData validateUser(@Header("useremail") String userEmail, @Header("password2") String encryptedPassword,
                                        @Header("deviceid") String deviceId, @Header("devicename") String deviceName,
                                        @Header("devicetype") String deviceType, @Header("deviceos") String deviceOs,
                                        @Header("deviceauth") String dummyHash);

    @GET("/Login2.aspx")
    public void validateUserAsync(@Header("useremail") String userEmail, @Header("password2") String encryptedPassword,
                                  @Header("deviceid") String deviceId, @Header("devicename") String deviceName,
                                  @Header("devicetype") String deviceType, @Header("deviceos") String deviceOs,
                                  @Header("deviceauth") String dummyHash, Callback<UserData> callback);

    /**
     * The tick bounds and the count are sent as request headers rather than query parameters.
     */
    @GET("/Catchup7.aspx")
    public Chunk fetchChunk(@Header("token") String token, @Header("share") String share, @Header("tickfrom") Long tickFrom,
                            @Header("tickstart") Long tickStart, @Header("ticktake") Long count);

    /**
     * The adapter's converter serializes the body object, and the Authorization header carries
     * whatever the caller passes as cookie.
     */
    @POST("/api/publiclinks")
    void createPublicLink(@Header("Authorization") String cookie,
                          @Body Object body,
                          Callback<PublicLinkApiResponse> callback);
}
