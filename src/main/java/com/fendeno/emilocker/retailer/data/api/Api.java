/*
 * Declares the HTTP contract for the retailer app as a Retrofit interface, one method per backend
 * route. Each method only describes a request: Retrofit's create() builds the implementation, and
 * the caller must execute() or enqueue() the returned Call to send it. Most write routes identify
 * the shop and session by passing shop_id and login_token as form fields in the body, not as
 * headers. This interface stores neither value, so callers must keep them from a sign-in response
 * and pass them on every call. Several logical actions share one path and differ only in which
 * fields they send.
 */
package com.fendeno.emilocker.retailer.data.api;

import com.fendeno.emilocker.coreui.BannerModel;
import com.fendeno.emilocker.coreui.GeoModel;
import com.fendeno.emilocker.coreui.SessionListModel;
import com.fendeno.emilocker.retailer.data.models.AgreementModel;
import com.fendeno.emilocker.retailer.data.models.AllUserListModel;
import com.fendeno.emilocker.retailer.data.models.ApprovalListModel;
import com.fendeno.emilocker.retailer.data.models.AuthModel;
import com.fendeno.emilocker.retailer.data.models.AvailableKeyListModel;
import com.fendeno.emilocker.retailer.data.models.DeviceActivityModel;
import com.fendeno.emilocker.retailer.data.models.FinanceNameResponseModel;
import com.fendeno.emilocker.retailer.data.models.LoginModelList;
import com.fendeno.emilocker.retailer.data.models.NotificationListModel;
import com.fendeno.emilocker.retailer.data.models.PaymentHistoryModel;
import com.fendeno.emilocker.retailer.data.models.ProfileModel;
import com.fendeno.emilocker.retailer.data.models.ReferralHistoryModel;
import com.fendeno.emilocker.retailer.data.models.ReferralLookupModel;
import com.fendeno.emilocker.retailer.data.models.ReferralMeModel;
import com.fendeno.emilocker.retailer.data.models.RegisterModel;
import com.fendeno.emilocker.retailer.data.models.ResponseModel;
import com.fendeno.emilocker.retailer.data.models.UpdateRetailerDataModel;
import com.fendeno.emilocker.retailer.data.models.UsageStatsModel;
import com.fendeno.emilocker.retailer.data.models.WallpaperUploadModel;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import com.google.gson.JsonObject;

/**
 * Retrofit backs this interface with a dynamic proxy. Every model, List and JsonObject return type
 * needs a converter on the Retrofit instance that can build it from the response body.
 * ResponseBody returns skip conversion. Paths have no leading slash, so they resolve against the
 * path of the configured base URL. A Call object can run only once; use clone() to retry the same
 * request.
 */
public interface Api {
    /**
     * GET with the shop as a query parameter, so shop 7 requests banners?shop_id=7 with no body.
     * The converter must produce a List, so it expects the body to be a top-level collection, not
     * an object.
     */
    @GET("banners")
    Call<List<BannerModel>> getBanners(@Query("shop_id") int shop_id);

    @FormUrlEncoded
    @POST("Retailer/getProfile")
    Call<ProfileModel> getProfile(@Field("mobile") String mobile, @Field("shop_id") int shop_id, @Field("login_token") String login_token);

    /**
     * This is one of three sign-in routes. The others are the OTP pair and googleAuth below, and
     * all of them send admin_id and device_name. Whatever session data later calls need has to be
     * read from the returned model, since nothing here keeps it.
     */
    @FormUrlEncoded
    @POST("Retailer/loginRetailer")
    Call<LoginModelList> loginRetailer(
            @Field("mobile") String mobile, @Field("password") String password, @Field("admin_id") int adminId, @Field("device_name") String deviceName, @Field("country") String country
    );

    @POST("Retailer/getAllFinanceName")
    Call<FinanceNameResponseModel> getAllFinanceName();


    /**
     * The filters is_lock, isDeleted and id are Strings rather than ints. Passing null for one
     * leaves that field out of the body entirely. shop_id, being a primitive int, is always sent.
     * allUsersExt posts to this same path with one extra field.
     */
    @FormUrlEncoded
    @POST("Retailer/allUsers")
    Call<AllUserListModel> allUsers(@Field("shop_id") int shop_id,
                                    @Field("is_lock") String is_lock,
                                    @Field("isDeleted") String isDeleted,
                                    @Field("id") String id, @Field("login_token") String login_token,
                                    @Field("oder_by_column") String oder_by_column);

    // Same as allUsers, plus the with_ext field to request the extended columns.
    @FormUrlEncoded
    @POST("Retailer/allUsers")
    Call<AllUserListModel> allUsersExt(@Field("shop_id") int shop_id,
                                       @Field("is_lock") String is_lock,
                                       @Field("isDeleted") String isDeleted,
                                       @Field("id") String id,
                                       @Field("login_token") String login_token,
                                       @Field("oder_by_column") String oder_by_column,
                                       @Field("with_ext") String with_ext);

    /**
     * Every device setting here is a String, so a caller can change only some settings by passing
     * null for the rest. Null fields are dropped from the body. shop_id and id are primitive ints
     * and are always sent, including 0. sendCommand and requestAppUpdate post to this same path
     * with narrower field sets.
     */
    @FormUrlEncoded
    @POST("Retailer/updateUser")
    Call<RegisterModel> updateUser(@Field("imei") String imei, @Field("shop_id") int shop_id, @Field("id") int id, @Field("is_lock") String is_lock,
                                   @Field("factory_reset") String factory_reset, @Field("bypass_mail") String bypass_mail,
                                   @Field("data_transfer") String data_transfer, @Field("memory_slot") String memory_slot,
                                   @Field("voice") String voice, @Field("isDeleted") String isDeleted, @Field("login_token") String login_token);

    // Generic command sender: caller passes any combination of command fields
    // for the updateUser endpoint in the map.
    @FormUrlEncoded
    @POST("Retailer/updateUser")
    Call<RegisterModel> sendCommand(
            @Field("imei") String imei,
            @Field("shop_id") int shop_id,
            @Field("id") int id,
            @Field("login_token") String login_token,
            @FieldMap Map<String, String> commands);

    /**
     * The signature travels as a form-encoded string in the body. If the caller passes base64
     * text, each '+', '/' and '=' is percent-encoded (for example '+' becomes %2B), so the body
     * grows beyond the raw string length.
     */
    @FormUrlEncoded
    @POST("Retailer/setSignature")
    Call<RegisterModel>setSignature(@Field("imei") String imei, @Field("shop_id")    int shop_id, @Field("id") int id, @Field("login_token") String login_token,
                                    @Field("consent_signature") String consent_signature);

    /**
     * This is shop-level, unlike setSignature above: no device imei or id is sent, only the shop,
     * session token and signature string.
     */
    @FormUrlEncoded
    @POST("Retailer/setRetailerSignature")
    Call<ResponseModel> setRetailerSignature(@Field("shop_id") int shop_id, @Field("login_token") String login_token, @Field("signature") String signature);


    /**
     * It takes 26 positional parameters, and several neighbours share a type. emi_amount,
     * mobile_amount, down_payment, processing_fee and emi_duration are all int, so a swapped
     * argument compiles silently. Those five ints are always sent, even as 0. Every String is
     * omitted when null. The Java parameter token maps to the login_token field.
     */
    @FormUrlEncoded
    @POST("Retailer/updateUserDetails")
    Call<ResponseModel>updateUserDetails(
                                        @Field("shop_id") int shop_id,
                                        @Field("id") int id,
                                        @Field("name") String name,
                                        @Field("email") String email,
                                        @Field("mobile") String mobile,
                                        @Field("customer_address") String customer_address,
                                        @Field("emi_amount") int emi_amount,
                                        @Field("mobile_amount") int mobile_amount,
                                        @Field("down_payment")int down_payment,
                                        @Field("processing_fee") int processing_fee,
                                        @Field("emi_duration")int emi_duration,
                                        @Field("purchase_date") String purchase_date,
                                        @Field("emi_date") String emi_date,
                                        @Field("imei") String imei,
                                        @Field("login_token") String token,
                                        @Field("profile_img") String profile_img,
                                        @Field("finance_name_id") String finance_name_id,
                                        @Field("loan_kind") String loan_kind,
                                        @Field("kyc_type") String kyc_type,
                                        @Field("kyc_number") String kyc_number,
                                        @Field("kyc_doc") String kyc_doc,
                                        @Field("remark") String remark,
                                        @Field("aadhaar_number") String aadhaar_number,
                                        @Field("aadhaar_doc") String aadhaar_doc,
                                        @Field("pan_number") String pan_number,
                                        @Field("pan_doc") String pan_doc);

    /**
     * The ints come in the order id then shop_id, the reverse of most neighbours such as
     * usageStats. Both are int, so swapping them compiles and sends the wrong values.
     */
    @FormUrlEncoded
    @POST("Retailer/refresh")
    Call<RegisterModel> RefreshUser(@Field("id") int id,@Field("shop_id") int shop_id,@Field("login_token") String login_token);

    /**
     * Setting an MPIN needs a live login_token. The resetMpin route below instead authenticates
     * the change with the account password.
     */
    @FormUrlEncoded
    @POST("Retailer/setMpin")
    Call<ResponseModel>setMpin(@Field("shop_id") int shop_id,@Field("login_token") String login_token,@Field("mpin") String mpin);

    /**
     * No login_token is sent here. The password field is what lets a user replace the MPIN without
     * a session, so callers must pass it alongside the new MPIN.
     */
    @FormUrlEncoded
    @POST("Retailer/resetMpin")
    Call<ResponseModel>resetMpin(@Field("shop_id") int shop_id,@Field("password") String password,@Field("mpin") String mpin);

    /**
     * This needs only the shop and session token. No MPIN or password is sent to remove it.
     */
    @FormUrlEncoded
    @POST("Retailer/clearMpin")
    Call<ResponseModel> clearMpin(@Field("shop_id") int shopId, @Field("login_token") String loginToken);

    /**
     * The new value rides in data_update. The device is identified by both imei and id under the
     * shop and session.
     */
    @FormUrlEncoded
    @POST("Retailer/updateMobileNumber")
    Call<ResponseModel>updateMobileNumber(@Field("data_update") String data_update,@Field("imei") String imei,@Field("shop_id") int shop_id,@Field("id") int id,@Field("login_token") String login_token);

    /**
     * The state list is scoped by admin_id. A chosen state's id is what geo_cities expects as
     * state_id, and registerRetailer needs both ids.
     */
    @GET("geo/states")
    Call<List<GeoModel>> geo_states(@Query("admin_id") int adminId);

    /**
     * Cities depend on a state_id taken from the geo_states result, so the two calls run in that
     * order when filling a location picker.
     */
    @GET("geo/cities")
    Call<List<GeoModel>> geo_cities(@Query("state_id") int state_id);

    /**
     * Setting a password requires an existing session token. changePassword below instead proves
     * identity with the current password and sends no token.
     */
    @FormUrlEncoded
    @POST("Retailer/set-password")
    Call<ResponseModel> setPassword(
            @Field("password") String password,
            @Field("shop_id") int shopId,
            @Field("login_token") String loginToken
    );

    /**
     * This is sent before any session exists, so no login_token is included. The token field here
     * is a separate value and must not be confused with it. city_id and state_id are ints and
     * always sent. Null Strings such as gst_no or referral_code are dropped. The three utm fields
     * match those sent by verifyOtp and googleAuth.
     */
    @FormUrlEncoded
    @POST("Retailer/registerRetailer")
    Call<ResponseModel>registerRetailer(
            @Field("first_name") String first_name,
            @Field("last_name") String last_name,
            @Field("email") String email,
            @Field("mobile") String mobile,
            @Field("address") String address,
            @Field("city_id") int city_id,
            @Field("state_id") int state_id,
            @Field("pincode") String pincode,
            @Field("gst_no") String gst_no,
            @Field("password") String password,
            @Field("shop_name") String shop_name,
            @Field("gumasta") String gumasta,
            @Field("token") String token,
            @Field("referral_code") String referral_code,
            @Field("utm_source") String utm_source,
            @Field("utm_campaign") String utm_campaign,
            @Field("utm_medium") String utm_medium
    );

    // Phone OTP login: request an OTP, then verify it.
    @FormUrlEncoded
    @POST("Auth/retailer/request-otp")
    Call<AuthModel> requestOtp(
            @Field("phone") String phone,
            @Field("admin_id") int adminId
    );

    /**
     * This is the second step after requestOtp. The phone and admin_id should match the request
     * that produced the OTP. A null name or utm value is omitted from the body rather than sent
     * empty.
     */
    @FormUrlEncoded
    @POST("Auth/retailer/verify-otp")
    Call<AuthModel> verifyOtp(
            @Field("phone") String phone,
            @Field("otp") String otp,
            @Field("name") String name,
            @Field("admin_id") int adminId,
            @Field("device_name") String deviceName,
            @Field("utm_source") String utmSource,
            @Field("utm_campaign") String utmCampaign,
            @Field("utm_medium") String utmMedium
    );

    // Google Sign-In: sends the Google ID token to the backend.
    @FormUrlEncoded
    @POST("Auth/retailer/google")
    Call<AuthModel> googleAuth(
            @Field("idToken") String idToken,
            @Field("admin_id") int adminId,
            @Field("device_name") String deviceName,
            @Field("utm_source") String utmSource,
            @Field("utm_campaign") String utmCampaign,
            @Field("utm_medium") String utmMedium
    );

    /**
     * Like deviceActivity and generateAgreement below, this is a per-device read keyed by imei
     * plus id, under the shop and session token.
     */
    @FormUrlEncoded
    @POST("Retailer/usageStats")
    Call<UsageStatsModel> usageStats(@Field("imei") String imei, @Field("shop_id") int shop_id, @Field("id") int id, @Field("login_token") String login_token);

    /**
     * It takes the same four identifying fields as usageStats but converts the body into a
     * DeviceActivityModel.
     */
    @FormUrlEncoded
    @POST("Retailer/deviceActivity")
    Call<DeviceActivityModel> deviceActivity(@Field("imei") String imei, @Field("shop_id") int shop_id, @Field("id") int id, @Field("login_token") String login_token);

    /**
     * The agreement is requested per device with the same imei, shop_id, id and login_token set
     * used by the other device reads.
     */
    @FormUrlEncoded
    @POST("Retailer/generateAgreement")
    Call<AgreementModel> generateAgreement(@Field("imei") String imei, @Field("shop_id") int shop_id, @Field("id") int id, @Field("login_token") String login_token);

    /**
     * As in RefreshUser, id comes before shop_id here, so argument order must follow this
     * signature and not the other methods.
     */
    @FormUrlEncoded
    @POST("Retailer/availableKey")
    Call<AvailableKeyListModel> availableKey(@Field("id") int id, @Field("shop_id") int shop_id, @Field("login_token") String login_token);

    /**
     * This returns the same ProfileModel type as getProfile, so a caller can refresh its profile
     * view from the update response. A null field such as upi_id is omitted from the body.
     */
    @FormUrlEncoded
    @POST("Retailer/updateProfile")
    Call<ProfileModel> updateProfile(@Field("shop_name") String shop_name,@Field("retailer_name") String retailer_name,@Field("email") String email,@Field("address") String address,@Field("upi_id") String upi_id,
                                     @Field("shop_id") int shop_id,@Field("login_token") String login_token);

    /**
     * Only id and login_token are sent. Unlike most routes, no shop_id field is included.
     */
    @FormUrlEncoded
    @POST("Retailer/approvalStatus")
    Call<ApprovalListModel> approvalStatus(@Field("id") int id, @Field("login_token") String login_token);

    /**
     * No login_token is sent. The current password in password and the replacement in newpassword,
     * together with shop_id, are all the route receives.
     */
    @FormUrlEncoded
    @POST("Retailer/changePassword")
    Call<ResponseModel> changePassword(@Field("password") String password, @Field("newpassword") String newpassword,
                                       @Field("shop_id") int shop_id);

    /**
     * This returns AllUserListModel, the same type as allUsers. A single device therefore comes
     * back in list form, and the list parsing can be reused.
     */
    @FormUrlEncoded
    @POST("Retailer/SingleUserRetailer")
    Call<AllUserListModel> SingleUser(@Field("imei") String imei, @Field("shop_id") int shop_id,
                                      @Field("id") int id, @Field("login_token") String login_token);

    /**
     * The field is named bypassmail here, while updateUser sends bypass_mail. Each route has its
     * own spelling, and the two must not be unified. The affilicant_id field name is used exactly
     * as written.
     */
    @FormUrlEncoded
    @POST("Retailer/updateRetailerData")
    Call<UpdateRetailerDataModel> updateRetailerData(@Field("token") String token, @Field("app_version") String app_version,
                                                     @Field("affilicant_id") String affilicant_id, @Field("bypassmail") String bypassmail,
                                                     @Field("shop_id") int shop_id, @Field("login_token") String login_token);

    // Same as updateRetailerData, plus the with_ext field to request the extended data.
    @FormUrlEncoded
    @POST("Retailer/updateRetailerData")
    Call<UpdateRetailerDataModel> updateRetailerDataExt(
            @Field("token") String token, @Field("app_version") String app_version,
            @Field("affilicant_id") String affilicant_id, @Field("bypassmail") String bypassmail,
            @Field("shop_id") int shop_id, @Field("login_token") String login_token,
            @Field("with_ext") String with_ext);

    /**
     * This posts to the same path as updateUser and sendCommand but sends only update_app besides
     * the identifying fields. The request therefore carries no lock or restriction settings.
     */
    @FormUrlEncoded
    @POST("Retailer/updateUser")
    Call<RegisterModel>  requestAppUpdate(@Field("imei") String imei, @Field("shop_id") int shop_id,
                                          @Field("id") int id,
                                          @Field("update_app") String update_app,
                                          @Field("login_token") String login_token);

    /**
     * A device is claimed by IMEI alone under the shop and session. No device id is passed, unlike
     * updateUser.
     */
    @FormUrlEncoded
    @POST("Retailer/claimByImei")
    Call<ResponseModel> claimByImei(@Field("imei") String imei, @Field("shop_id") int shop_id,
                                    @Field("login_token") String login_token);

    /**
     * It returns a raw ResponseBody, so no converter runs. The caller must read it, and string()
     * can be consumed only once. The body must then be closed to free the connection.
     */
    @GET("Config/app")
    Call<ResponseBody> getAppConfig(@Query("shop_id") int shop_id);

    /**
     * This is a raw body, like getAppConfig, and is queried by shop only. Parsing and closing the
     * body are left to the caller.
     */
    @GET("Config/frp")
    Call<ResponseBody> getFrpConfig(@Query("shop_id") int shop_id);

    /**
     * Although sent as a form POST, only shop_id goes in the body. The result is an unconverted
     * ResponseBody that the caller must parse and close.
     */
    @FormUrlEncoded
    @POST("Retailer/wallpaperTemplates")
    Call<ResponseBody> wallpaperTemplates(@Field("shop_id") int shop_id);

    // ── Sessions ────────────────────────────────────────────────────────────
    @FormUrlEncoded
    @POST("Retailer/sessions")
    Call<SessionListModel> getSessions(@Field("shop_id") int shopId,
                                       @Field("login_token") String loginToken,
                                       @Field("device_name") String deviceName);

    /**
     * The session_id must come from a prior getSessions result. The current login_token still
     * authenticates the caller ending that session.
     */
    @FormUrlEncoded
    @POST("Retailer/logoutSession")
    Call<ResponseModel> logoutSession(@Field("shop_id") int shopId,
                                      @Field("login_token") String loginToken,
                                      @Field("session_id") int sessionId);

    // ── EMI payments ────────────────────────────────────────────────────────
    @FormUrlEncoded
    @POST("Payment/record")
    Call<ResponseModel> recordPayment(@Field("id") int deviceId,
                                      @Field("amount") String amount,
                                      @Field("mode") String mode,
                                      @Field("note") String note,
                                      @Field("shop_id") int shopId,
                                      @Field("login_token") String loginToken);

    /**
     * The device is identified by the same id field that recordPayment sends. Only shop_id, id and
     * token are included, with no date range or paging.
     */
    @FormUrlEncoded
    @POST("Retailer/paymentHistory")
    Call<PaymentHistoryModel> paymentHistory(@Field("shop_id") int shopId,
                                             @Field("id") int deviceId,
                                             @Field("login_token") String loginToken);

    // ── Wallpaper upload ────────────────────────────────────────────────────
    @FormUrlEncoded
    @POST("Retailer/uploadWallpaper")
    Call<WallpaperUploadModel> uploadWallpaper(@Field("login_token") String loginToken,
                                               @Field("shop_id") int shopId,
                                               @Field("image") String base64Image);

    // ── Notifications ───────────────────────────────────────────────────────
    @FormUrlEncoded
    @POST("Retailer/notifications")
    Call<NotificationListModel> retailerNotifications(@Field("shop_id") int shopId,
                                                      @Field("login_token") String loginToken,
                                                      @Field("page") int page);

    // ── Profile photo ───────────────────────────────────────────────────────
    @FormUrlEncoded
    @POST("Retailer/updateProfilePhoto")
    Call<ResponseModel> updateProfilePhoto(@Field("shop_id") int shopId,
                                           @Field("login_token") String loginToken,
                                           @Field("image") String base64Image);

    // ── Marketing ad ────────────────────────────────────────────────────────
    @FormUrlEncoded
    @POST("Retailer/sendAd")
    Call<ResponseModel> sendAd(@Field("shop_id") int shopId,
                               @Field("login_token") String loginToken,
                               @Field("text") String text,
                               @Field("image") String imageUrl,
                               @Field("click_url") String clickUrl);

    // ── Referral program ────────────────────────────────────────────────────
    @FormUrlEncoded
    @POST("Retailer/referral")
    Call<ReferralMeModel> referral(@Field("shop_id") int shopId,
                                   @Field("login_token") String loginToken);

    /**
     * History is read with only shop and token. No page or filter fields are sent.
     */
    @FormUrlEncoded
    @POST("Retailer/referralHistory")
    Call<ReferralHistoryModel> referralHistory(@Field("shop_id") int shopId,
                                               @Field("login_token") String loginToken);

    /**
     * The amount is a whole int of rupees, so 250 goes out as "250" and fractions cannot be sent.
     * A null upi is omitted from the body.
     */
    @FormUrlEncoded
    @POST("Retailer/referralPayout")
    Call<ResponseModel> referralPayout(@Field("shop_id") int shopId,
                                       @Field("login_token") String loginToken,
                                       @Field("amount") int amountRupees,
                                       @Field("upi") String upi);

    // Referral code lookup; sends no login token
    @FormUrlEncoded
    @POST("Retailer/referralLookup")
    Call<ReferralLookupModel> referralLookup(@Field("code") String code);

    // ── Compliance / Lock Workflow ──────────────────────────────────────────

    @FormUrlEncoded
    @POST("Compliance/clearLock")
    Call<ResponseModel> clearLock(@Field("id") int deviceId);

    /**
     * grace_days is a String, so passing null drops it from the body and leaves the grace period
     * to the server. An int would always send a number.
     */
    @FormUrlEncoded
    @POST("Compliance/initiateLock")
    Call<ResponseModel> initiateLock(@Field("id") int deviceId,
                                     @Field("grace_days") String graceDays,
                                     @Field("shop_id") int shopId,
                                     @Field("login_token") String loginToken);

    /**
     * consent_given is a String, so the caller picks the literal sent. consent_version records
     * which consent text applied. This route sends no shop_id or login_token.
     */
    @FormUrlEncoded
    @POST("Compliance/recordConsent")
    Call<ResponseModel> recordConsent(@Field("id") int deviceId,
                                      @Field("consent_given") String consentGiven,
                                      @Field("consent_signature") String consentSignature,
                                      @Field("consent_version") String consentVersion);

    /**
     * Only the device id is sent. No shop, token or resolution detail accompanies it.
     */
    @FormUrlEncoded
    @POST("Compliance/resolveDispute")
    Call<ResponseModel> resolveDispute(@Field("id") int deviceId);

    // ── Pending customers + Submit for Approval ─────────────────────────────

    @FormUrlEncoded
    @POST("Retailer/createCustomer")
    Call<JsonObject> createCustomer(@Field("shop_id") int shopId,
                                    @Field("login_token") String loginToken,
                                    @Field("name") String name,
                                    @Field("mobile") String mobile,
                                    @Field("mobile_amount") String mobileAmount,
                                    @Field("down_payment") String downPayment,
                                    @Field("processing_fee") String processingFee,
                                    @Field("emi_duration") String emiDuration,
                                    @Field("finance_name_id") String financeNameId,
                                    @Field("imei") String imei,
                                    @Field("photo") String photo);

    /**
     * This lists what createCustomer stored. Each row's id is what deletePendingCustomer and
     * submitForApproval expect, and the result is an untyped JsonObject tree.
     */
    @FormUrlEncoded
    @POST("Retailer/pendingCustomers")
    Call<JsonObject> pendingCustomers(@Field("shop_id") int shopId,
                                      @Field("login_token") String loginToken);

    /**
     * The id must be a pending-customer id from pendingCustomers, not a device id from allUsers.
     */
    @FormUrlEncoded
    @POST("Retailer/deletePendingCustomer")
    Call<JsonObject> deletePendingCustomer(@Field("shop_id") int shopId,
                                           @Field("login_token") String loginToken,
                                           @Field("id") int id);

    /**
     * A pending record moves forward by its id from pendingCustomers. The JsonObject reply must be
     * inspected by the caller, since no model describes its fields.
     */
    @FormUrlEncoded
    @POST("Retailer/submitForApproval")
    Call<JsonObject> submitForApproval(@Field("shop_id") int shopId,
                                       @Field("login_token") String loginToken,
                                       @Field("id") int pendingId);

    // CIBIL soft pull for a customer's PAN and mobile number, with consent.
    @FormUrlEncoded
    @POST("Retailer/cibilSoftPull")
    Call<JsonObject> cibilSoftPull(@Field("panNumber") String panNumber,
                                   @Field("mobileNumber") String mobileNumber,
                                   @Field("name") String name,
                                   @Field("consent") boolean consent,
                                   @Field("shop_id") int shopId,
                                   @Field("login_token") String loginToken);

    // ── SIM Alerts ──────────────────────────────────────────────────────────

    @FormUrlEncoded
    @POST("Retailer/simAlerts")
    Call<JsonObject> simAlerts(@Field("shop_id") int shopId,
                               @Field("login_token") String loginToken);

    /**
     * Several ids travel as one comma-separated string. Ids 3, 8 and 12 become "3,8,12", which
     * form-encodes to 3%2C8%2C12.
     */
    @FormUrlEncoded
    @POST("Retailer/markSimAlertsSeen")
    Call<JsonObject> markSimAlertsSeen(@Field("shop_id") int shopId,
                                       @Field("login_token") String loginToken,
                                       @Field("ids") String idsCsv);

    /**
     * mute and on are Strings, not booleans, so the caller chooses the exact text sent. A null
     * value drops that field from the body.
     */
    @FormUrlEncoded
    @POST("Retailer/setSimAlert")
    Call<JsonObject> setSimAlert(@Field("shop_id") int shopId,
                                 @Field("login_token") String loginToken,
                                 @Field("id") int deviceId,
                                 @Field("mute") String muteText,
                                 @Field("on") String onText);

    /**
     * One message is set per shop. No device id is sent, so it is not tied to a single device.
     */
    @FormUrlEncoded
    @POST("Retailer/setLockMessage")
    Call<ResponseModel> setLockMessage(@Field("shop_id") int shopId,
                                       @Field("login_token") String loginToken,
                                       @Field("message") String message);

    // ── Subscription ────────────────────────────────────────────────────────

    @FormUrlEncoded
    @POST("Retailer/subscription/status")
    Call<JsonObject> subStatus(@FieldMap Map<String, String> fields);

    /**
     * Each map entry becomes a form field with its key used verbatim. Retrofit throws
     * IllegalArgumentException while building the request if the map holds a null key or value.
     */
    @FormUrlEncoded
    @POST("Retailer/subscription/order")
    Call<JsonObject> subOrder(@FieldMap Map<String, String> fields);

    /**
     * The same FieldMap contract as subStatus applies: the caller supplies every field, shop and
     * token included, as map entries.
     */
    @FormUrlEncoded
    @POST("Retailer/subscription/upi-order")
    Call<JsonObject> subUpiOrder(@FieldMap Map<String, String> fields);

    /**
     * Fields come only from the map, so a missing key is simply absent from the body. No
     * compile-time check covers required fields.
     */
    @FormUrlEncoded
    @POST("Retailer/subscription/autopay")
    Call<JsonObject> subAutopay(@FieldMap Map<String, String> fields);

    /**
     * This takes the same map-only body as the other subscription routes. An autopay cancel
     * request carries whatever keys the caller puts in the map.
     */
    @FormUrlEncoded
    @POST("Retailer/subscription/cancel-autopay")
    Call<JsonObject> subCancelAutopay(@FieldMap Map<String, String> fields);

    // ── Key packs ───────────────────────────────────────────────────────────
    @FormUrlEncoded
    @POST("Retailer/keyAccount")
    Call<JsonObject> keyAccount(@FieldMap Map<String, String> fields);

    /**
     * Prices are requested through a caller-built map. Any shop or token needed must be added to
     * it as entries.
     */
    @FormUrlEncoded
    @POST("Retailer/keys/prices")
    Call<JsonObject> keyPrices(@FieldMap Map<String, String> fields);

    /**
     * This is the UPI variant of keyBuy. Both take free-form maps, so the fields each one needs
     * are set by the caller.
     */
    @FormUrlEncoded
    @POST("Retailer/keys/upi-buy")
    Call<JsonObject> keyUpiBuy(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("Retailer/keys/buy")
    Call<JsonObject> keyBuy(@FieldMap Map<String, String> fields);

    // ── Extended lock routes ────────────────────────────────────────────────
    // Body fields differ per route, so each route takes a FieldMap.
    @FormUrlEncoded
    @POST("Retailer/extlockEmiDetails")
    Call<JsonObject> extlockEmiDetails(@FieldMap Map<String, String> fields);

    /**
     * The list of extended-lock records is fetched with a caller-built map and returned as a raw
     * JsonObject.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockList")
    Call<JsonObject> extlockList(@FieldMap Map<String, String> fields);

    /**
     * This is the single-record counterpart of extlockList. Its identifying keys must be placed in
     * the map by the caller.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockSingle")
    Call<JsonObject> extlockSingle(@FieldMap Map<String, String> fields);

    // ── Paid unlock ─────────────────────────────────────────────────────────
    @GET("unlock/info")
    Call<JsonObject> unlockInfo(@Query("shop_id") int shopId, @Query("imei") String imei);

    /**
     * This form-posts shop and imei only. Any link id needed by unlockVerify has to come from the
     * caller, since nothing here produces or stores it.
     */
    @FormUrlEncoded
    @POST("unlock/pay")
    Call<JsonObject> unlockPay(@Field("shop_id") int shopId, @Field("imei") String imei);

    /**
     * A GET with the link id in the query string. A null linkId is omitted, leaving unlock/verify
     * with no parameter.
     */
    @GET("unlock/verify")
    Call<JsonObject> unlockVerify(@Query("link_id") String linkId);

    // Fetches the unlock code for a device's IMEI.
    @FormUrlEncoded
    @POST("unlock/code")
    Call<JsonObject> unlockCode(@Field("shop_id") int shopId,
                                @Field("imei") String imei,
                                @Field("user_id") int userId);

    // ── Warranty ────────────────────────────────────────────────────────────
    @FormUrlEncoded
    @POST("warranty/pay")
    Call<JsonObject> warrantyPay(@Field("shop_id") int shopId,
            @Field("imei") String imei, @Field("user_id") int userId,
            @Field("plan_id") String planId);
    /**
     * This has the same shape as unlockVerify: a link id sent as a query parameter, with a raw
     * JsonObject reply.
     */
    @GET("warranty/verify")
    Call<JsonObject> warrantyVerify(@Query("link_id") String linkId);
    /**
     * Both parameters are query values, and Retrofit omits a null one. A lookup by IMEI alone
     * therefore sends only imei.
     */
    @GET("warranty/lookup")
    Call<JsonObject> warrantyLookup(@Query("imei") String imei,
            @Query("mobile") String mobile);
    /**
     * A GET with no parameters: no shop, token or device is sent.
     */
    @GET("warranty/plans")
    Call<JsonObject> warrantyPlans();
    /**
     * Unlike most methods, the login token travels in the URL query string rather than the form
     * body.
     */
    @GET("warranty/keys")
    Call<JsonObject> warrantyKeys(@Query("shop_id") int shopId,
            @Query("login_token") String loginToken);
    /**
     * Activation sends the device, plan and customer contact details with the session token. A
     * null customerEmail is dropped from the body, while shopId and userId are ints and always
     * present.
     */
    @FormUrlEncoded
    @POST("warranty/activate")
    Call<JsonObject> warrantyActivate(@Field("shop_id") int shopId,
            @Field("imei") String imei, @Field("user_id") int userId,
            @Field("plan_id") String planId,
            @Field("customer_name") String customerName,
            @Field("customer_mobile") String customerMobile,
            @Field("customer_email") String customerEmail,
            @Field("login_token") String loginToken);

    /**
     * This is the first of the Dlc routes. Like the other extended-lock routes, every field comes
     * from the caller's map.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockDlcRegister")
    Call<JsonObject> extlockDlcRegister(@FieldMap Map<String, String> fields);

    /**
     * The action to perform is expressed only through map entries. The shared path does not
     * distinguish one action from another.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockDlcAction")
    Call<JsonObject> extlockDlcAction(@FieldMap Map<String, String> fields);

    /**
     * A temporary unlock uses the same map-only body, so any duration or device key must be put in
     * the map.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockDlcTempUnlock")
    Call<JsonObject> extlockDlcTempUnlock(@FieldMap Map<String, String> fields);

    /**
     * Eligibility is checked with a map-built body and a raw JsonObject reply that the caller must
     * read.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockDlcEligibility")
    Call<JsonObject> extlockDlcEligibility(@FieldMap Map<String, String> fields);

    /**
     * App-lock requests for Dlc devices use the map-only body, like the iOS app-lock route further
     * down.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockDlcAppLock")
    Call<JsonObject> extlockDlcAppLock(@FieldMap Map<String, String> fields);

    /**
     * Unregistering takes its identifying keys from the map. A null value there makes request
     * building throw.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockDlcUnregister")
    Call<JsonObject> extlockDlcUnregister(@FieldMap Map<String, String> fields);

    /**
     * It adds an EMI record through a free-form map. Its reply, like the other extlock routes, is
     * an untyped JsonObject.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockEmiAdd")
    Call<JsonObject> extlockEmiAdd(@FieldMap Map<String, String> fields);

    // Extended lock EMI routes.
    @FormUrlEncoded
    @POST("Retailer/extlockEmiPlan")
    Call<JsonObject> extlockEmiPlan(@FieldMap Map<String, String> fields);

    /**
     * Payments on the extended-lock EMI plan are sent as map entries. Amount formatting is left to
     * the caller, since every value is a String.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockEmiPay")
    Call<JsonObject> extlockEmiPay(@FieldMap Map<String, String> fields);

    /**
     * Logs are fetched with a map body. Paging or filter keys, if any, must be supplied as
     * entries.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockEmiLogs")
    Call<JsonObject> extlockEmiLogs(@FieldMap Map<String, String> fields);

    // Extended lock iOS routes.
    @FormUrlEncoded
    @POST("Retailer/extlockIosLocation")
    Call<JsonObject> extlockIosLocation(@FieldMap Map<String, String> fields);

    /**
     * An iOS device action is chosen only by what the caller puts in the map.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockIosAction")
    Call<JsonObject> extlockIosAction(@FieldMap Map<String, String> fields);

    /**
     * Uninstall uses the same map-only body as the other iOS routes.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockIosUninstall")
    Call<JsonObject> extlockIosUninstall(@FieldMap Map<String, String> fields);

    /**
     * Registration fields for iOS devices are supplied as map entries, with no typed parameters to
     * enforce them.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockIosRegister")
    Call<JsonObject> extlockIosRegister(@FieldMap Map<String, String> fields);

    /**
     * This is the iOS counterpart of extlockDlcAppLock, with the body built from the map.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockIosAppLock")
    Call<JsonObject> extlockIosAppLock(@FieldMap Map<String, String> fields);

    /**
     * Configurator data is requested with a caller-built map and returned unconverted as a
     * JsonObject.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockIosConfigurator")
    Call<JsonObject> extlockIosConfigurator(@FieldMap Map<String, String> fields);

    /**
     * The brand list is fetched through a map body. Even a call needing only shop and token must
     * pass them as entries.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockBrands")
    Call<JsonObject> extlockBrands(@FieldMap Map<String, String> fields);

    /**
     * Customer changes for extended-lock records travel as map entries. Unlike updateUserDetails,
     * no field here is sent unless the caller adds it.
     */
    @FormUrlEncoded
    @POST("Retailer/extlockUpdateCustomer")
    Call<JsonObject> extlockUpdateCustomer(@FieldMap Map<String, String> fields);
}
