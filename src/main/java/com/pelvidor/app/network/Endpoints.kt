/*
 * Declares the Retrofit HTTP API the app calls; each method returns an RxJava2 Observable that
 * emits the parsed response body. Retrofit turns each @Query parameter into a URL query pair and
 * sends @Body objects as JSON through the Gson converter set up in ServiceBuilder. All five user
 * calls (login, signup, offline login, purchase check, coupon check) are GETs returning a User.
 * Treasure and route calls use HTTP verbs on shared paths. Paths have no leading slash, so they
 * resolve under the base URL's path.
 */
package com.pelvidor.app.network

import com.obnefen.treasuretracker.data.models.Treasure
import com.obnefen.treasuretracker.data.models.User
import com.obnefen.treasuretracker.data.models.dto.RouteDto

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Query

interface Endpoints {

    @GET("prod/user/login")
    fun login(@Query("userId") userId : String,
              @Query("email") email : String? = null,
              @Query("versionCode") versionCode : Int): Observable<User>

    @GET("prod/user/signup")
    fun signup(@Query("userId") userId : String,
               @Query("profilePictureUrl") profilePictureUrl : String,
               @Query("userName") name : String,
               @Query("userSurname") surname : String,
               @Query("userEmail") email : String,
               @Query("source") source: String,
               @Query("userIdOffline") userIdOffline: String
    ): Observable<User>

    @GET("prod/user/loginoffline")
    fun loginOffline(@Query("userId") userId : String,
              @Query("device") device : String,
              @Query("location") location : String,
              @Query("versionCode") versionCode : Int,
              @Query("source") source: String): Observable<User>

    @GET("prod/purchases/check")
    fun checkPurchase(@Query("userId") userId : String,
                      @Query("productId") productId : String? = null,
                      @Query("purchaseToken") purchaseToken : String) : Observable<User>

    @GET("prod/purchases/coupon")
    fun checkCoupon(@Query("userId") userId: String,
                    @Query("coupon") coupon: String): Observable<User>


    @POST("prod/treasure")
    fun createTreasure(@Body treasure : Treasure) : Observable<String>

    @DELETE("prod/treasure")
    fun deleteTreasure(@Query("treasureId") id : String,
                       @Query("userId") userId : String) : Observable<String>

    /**
     * Treasures split create and modify between POST and PATCH, while routes use a single POST for
     * both.
     */
    @PATCH("prod/treasure")
    fun modifyTreasure(@Body treasure : Treasure) : Observable<String>

    @GET("prod/all-treasures")
    fun getAllTreasure(@Query("userId") userId : String,
                       @Query("timestamp") timestamp : Long) : Observable<List<Treasure>>

    /**
     * The lookup sends the treasure id under the key "id", whereas deleteTreasure sends it as
     * "treasureId".
     */
    @GET("prod/treasure")
    fun getTreasureDetails(@Query("id") id : String,
                               @Query("userId") userId : String) : Observable<Treasure>



    @POST("prod/routes")
    fun createOrModifyRoute(@Body route : RouteDto) : Observable<String>

    @DELETE("prod/routes")
    fun deleteRoute(@Query("routeId") id : String,
                    @Query("userId") userId : String) : Observable<String>

    @GET("prod/routes")
    fun getAllRoutes(@Query("userId") userId : String,
                     @Query("timestamp") timestamp : Long) : Observable<List<RouteDto>>




}
