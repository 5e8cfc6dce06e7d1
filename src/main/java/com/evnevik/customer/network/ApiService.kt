/*
 * Declares the customer backend's HTTP endpoints as a Retrofit interface, and NetworkModule
 * supplies the implementation, base URL and Gson conversion. Every method is a suspend call
 * returning Response, so non-2xx statuses come back as values to inspect through isSuccessful and
 * errorBody rather than as exceptions, while connection failures and timeouts still throw. Paths
 * have no leading slash, so they resolve beneath the base URL's path. Calls that take an
 * authorization string send it verbatim as the Authorization header, which NetworkModule also
 * copies into X-Authorization.
 */
package com.evnevik.customer.network

import com.evnevik.customer.models.ChangePasswordRequest
import com.evnevik.customer.models.ChangePasswordResponse
import com.evnevik.customer.models.CustomerBookingsResponse
import com.evnevik.customer.models.FavouritePlaceDeleteRequest
import com.evnevik.customer.models.FavouritePlaceDeleteResponse
import com.evnevik.customer.models.FavouritePlaceSaveRequest
import com.evnevik.customer.models.FavouritePlaceSaveResponse
import com.evnevik.customer.models.FavouritePlacesResponse
import com.evnevik.customer.models.LiveDriversResponse
import com.evnevik.customer.models.LoginRequest
import com.evnevik.customer.models.LoginResponse
import com.evnevik.customer.models.PlaceAutocompleteResponse
import com.evnevik.customer.models.ProfileResponse
import com.evnevik.customer.models.ProfileUpdateRequest
import com.evnevik.customer.models.ProfileUpdateResponse
import com.evnevik.customer.models.PushTokenRegisterRequest
import com.evnevik.customer.models.PushTokenRegisterResponse
import com.evnevik.customer.models.QuoteRequest
import com.evnevik.customer.models.QuoteResponse
import com.evnevik.customer.models.RegisterRequest
import com.evnevik.customer.models.RegisterResponse
import com.evnevik.customer.models.RoutePolylineResponse
import com.evnevik.customer.models.StripeCheckoutRequest
import com.evnevik.customer.models.StripePaymentSheetResponse
import com.evnevik.customer.models.StripePaymentSheetSuccessRequest
import com.evnevik.customer.models.StripePaymentSheetSuccessResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    /**
     * Register and login send no Authorization header; Gson serializes the request object as the
     * JSON body.
     */
    @POST("api/mobile/customer/register.php")
    suspend fun registerCustomer(
        @Body request: RegisterRequest
    ): Response<RegisterResponse>

    @POST("api/mobile/customer/login.php")
    suspend fun loginCustomer(
        @Body request: LoginRequest
    ): Response<LoginResponse>

    /**
     * The authorization argument is inserted exactly as passed, with no scheme prefix added here,
     * and a blank value is still sent as the header.
     */
    @GET("api/mobile/customer/live_drivers.php")
    suspend fun getLiveDrivers(
        @Header("Authorization") authorization: String
    ): Response<LiveDriversResponse>

    @GET("api/mobile/customer/profile.php")
    suspend fun getCustomerProfile(
        @Header("Authorization") authorization: String
    ): Response<ProfileResponse>

    @POST("api/mobile/customer/profile_update.php")
    suspend fun updateCustomerProfile(
        @Header("Authorization") authorization: String,
        @Body request: ProfileUpdateRequest
    ): Response<ProfileUpdateResponse>

    /**
     * Autocomplete sends no Authorization header; Retrofit URL-encodes input, so spaces or commas
     * in a typed address are encoded rather than splitting the query, and an empty string is still
     * sent as input=.
     */
    @GET("api/mobile/customer/places_autocomplete.php")
    suspend fun getPlaceAutocomplete(
        @Query("input") input: String
    ): Response<PlaceAutocompleteResponse>

    @POST("api/mobile/customer/quote.php")
    suspend fun getCustomerQuote(
        @Header("Authorization") authorization: String,
        @Body request: QuoteRequest
    ): Response<QuoteResponse>

    /**
     * Unlike the other endpoints, this path has no mobile/ segment and takes no Authorization
     * header; each coordinate is written with Double's toString, so 51.5 becomes origin_lat=51.5.
     */
    @GET("api/customer/route_polyline.php")
    suspend fun getRoutePolyline(
        @Query("origin_lat") originLat: Double,
        @Query("origin_lng") originLng: Double,
        @Query("dest_lat") destLat: Double,
        @Query("dest_lng") destLng: Double
    ): Response<RoutePolylineResponse>

    @POST("api/mobile/customer/register_push_token.php")
    suspend fun registerCustomerPushToken(
        @Header("Authorization") authorization: String,
        @Body request: PushTokenRegisterRequest
    ): Response<PushTokenRegisterResponse>

    /**
     * Starting a payment sheet and confirming it are two independent POSTs; nothing in this
     * interface links them, so any pairing comes only from the request and response models.
     */
    @POST("api/mobile/customer/stripe_payment_sheet.php")
    suspend fun startStripePaymentSheet(
        @Header("Authorization") authorization: String,
        @Body request: StripeCheckoutRequest
    ): Response<StripePaymentSheetResponse>

    @POST("api/mobile/customer/stripe_payment_sheet_success.php")
    suspend fun confirmStripePaymentSheetSuccess(
        @Header("Authorization") authorization: String,
        @Body request: StripePaymentSheetSuccessRequest
    ): Response<StripePaymentSheetSuccessResponse>

    @GET("api/mobile/customer/bookings.php")
    suspend fun getCustomerBookings(
        @Header("Authorization") authorization: String
    ): Response<CustomerBookingsResponse>

    @POST("api/mobile/customer/change_password.php")
    suspend fun changePassword(
        @Header("Authorization") authorization: String,
        @Body request: ChangePasswordRequest
    ): Response<ChangePasswordResponse>

    @GET("api/mobile/customer/favourite_places.php")
    suspend fun getFavouritePlaces(
        @Header("Authorization") authorization: String
    ): Response<FavouritePlacesResponse>

    /**
     * Saving and deleting favourites are both POSTs with JSON bodies; deletion does not use HTTP
     * DELETE.
     */
    @POST("api/mobile/customer/favourite_place_save.php")
    suspend fun saveFavouritePlace(
        @Header("Authorization") authorization: String,
        @Body request: FavouritePlaceSaveRequest
    ): Response<FavouritePlaceSaveResponse>

    @POST("api/mobile/customer/favourite_place_delete.php")
    suspend fun deleteFavouritePlace(
        @Header("Authorization") authorization: String,
        @Body request: FavouritePlaceDeleteRequest
    ): Response<FavouritePlaceDeleteResponse>
}
