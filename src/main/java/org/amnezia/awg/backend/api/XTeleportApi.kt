/*
 * Declares the Retrofit endpoints of the account backend as suspend functions, covering sign-in,
 * profile and settings, tariffs, payments, orders, support, signals, vouchers and VPN
 * configuration. Most calls take the caller's token as the Authorization header value. Retrofit
 * throws HttpException for a non-2xx status on every call that returns a decoded type or Unit. The
 * ticket call returns a raw Response instead, and the extension below reads it: it throws only on
 * a failing status and builds a fallback ticket when the body is empty or not parseable.
 */
package org.amnezia.awg.backend.api

import com.google.gson.Gson
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface XTeleportApi {
    /**
     * Retrofit leaves out a header whose value is null, so calling without a token sends no
     * Authorization header from this parameter.
     */
    @GET("tariffs")
    suspend fun getTariffs(@Header("Authorization") token: String? = null): List<TariffDto>

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): AuthResponse

    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): AuthResponse

    /**
     * With no return type the body is discarded, and only a failing status surfaces, as
     * HttpException.
     */
    @POST("auth/forgot-password")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest)

    @GET("user/profile")
    suspend fun getProfile(@Header("Authorization") token: String): User

    @GET("user/services")
    suspend fun getServices(@Header("Authorization") token: String): List<UserService>

    @POST("user/recovery")
    suspend fun updateRecovery(@Header("Authorization") token: String, @Body request: RecoveryRequest)

    @POST("user/country")
    suspend fun updateCountry(@Header("Authorization") token: String, @Body request: CountryRequest)

    @POST("user/language")
    suspend fun updateLanguage(@Header("Authorization") token: String, @Body request: LanguageRequest)

    @POST("payments/charge")
    suspend fun chargePayment(
        @Header("Authorization") token: String,
        @Body request: PaymentChargeRequest
    ): PaymentResponse

    @POST("payments/stripe/checkout-session")
    suspend fun createStripeCheckoutSession(
        @Header("Authorization") token: String,
        @Body request: StripeCheckoutSessionRequest
    ): StripeCheckoutSessionResponse

    @POST("user/purchase-tariff")
    suspend fun purchaseTariff(
        @Header("Authorization") token: String,
        @Body request: PurchaseTariffRequest
    ): PurchaseTariffResponse

    @GET("user/tickets")
    suspend fun getTickets(@Header("Authorization") token: String): List<SupportTicketResponse>

    /**
     * Returning the raw Response keeps Retrofit from throwing on status or decoding the body, so
     * createSupportTicketTolerant can inspect both.
     */
    @POST("support/tickets")
    suspend fun createSupportTicketRaw(
        @Header("Authorization") token: String,
        @Body request: SupportTicketRequest
    ): Response<ResponseBody>

    @POST("feedback")
    suspend fun submitFeedback(@Header("Authorization") token: String, @Body request: FeedbackRequest)

    @GET("signals")
    suspend fun getSignals(@Header("Authorization") token: String): SignalsResponse

    @POST("signals/{id}/acknowledge")
    suspend fun acknowledgeSignal(@Header("Authorization") token: String, @Path("id") id: String)

    /**
     * The leading slash makes this path absolute, so Retrofit resolves it against the host root
     * and drops the base URL's path segment.
     */
    @GET("/geoip")
    suspend fun getGeoIp(): GeoIpResponse

    @POST("user/change-password")
    suspend fun changePassword(@Header("Authorization") token:String, @Body request: ChangePasswordRequest)

    @POST("user/change-email")
    suspend fun changeEmail(@Header("Authorization") token: String, @Body request: ChangeEmailRequest)

    @POST("orders/esim")
    suspend fun orderEsim(@Header("Authorization") token: String, @Body request: EsimOrderRequest): OrderResponse

    @POST("orders/rdp")
    suspend fun orderRdp(@Header("Authorization") token: String, @Body request: RdpOrderRequest): OrderResponse

    /**
     * The caller gets the unbuffered body and must close it after reading the file.
     */
    @GET("user/services/{id}/config-download")
    suspend fun downloadServiceConfig(
        @Header("Authorization") token: String,
        @Path("id") id: String
    ): ResponseBody

    @GET("user/vpn-keys")
    suspend fun getVpnKeys(@Header("Authorization") token: String): List<VpnKey>

    @GET("user/vpn-config/{name}")
    suspend fun getVpnConfig(
        @Header("Authorization") token: String,
        @Path("name") name: String
    ): String

    @POST("user/services/{id}/renew")
    suspend fun renewService(
        @Header("Authorization") token: String,
        @Path("id") id: String
    ): RenewResponse

    @POST("user/rdp/change-password")
    suspend fun requestRdpPasswordChange(
        @Header("Authorization") token: String,
        @Body request: RdpPasswordChangeRequest
    )

    @POST("user/bind-telegram")
    suspend fun bindTelegram(@Header("Authorization") token: String): BindTelegramResponse

    @POST("vouchers/redeem")
    suspend fun redeemVoucher(
        @Header("Authorization") token: String,
        @Body request: VoucherRedeemRequest
    ): VoucherRedeemResponse
}

/**
 * Creates a ticket while accepting an empty or non-JSON success body.
 */
suspend fun XTeleportApi.createSupportTicketTolerant(
    token: String,
    request: SupportTicketRequest
): SupportTicketResponse {
    val response = createSupportTicketRaw(token, request)
    if (!response.isSuccessful) {
        throw HttpException(response)
    }

    // Reading the string consumes and closes the body; a missing body or one of only whitespace
    // becomes an empty string.
    val rawBody = response.body()?.string()?.trim().orEmpty()
    if (rawBody.isEmpty()) {
        // The fallback echoes the submitted description with status created, so the caller still
        // gets a usable result.
        return SupportTicketResponse("", request.description, "created", null, "")
    }

    return try {
        // For a body of literally null Gson returns null, the !! throws, and the catch turns it
        // into the same fallback as malformed JSON.
        Gson().fromJson(rawBody, SupportTicketResponse::class.java)!!
    } catch (_: Exception) {
        SupportTicketResponse("", request.description, "created", null, "")
    }
}
