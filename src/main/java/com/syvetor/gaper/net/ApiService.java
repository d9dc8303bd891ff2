/*
 * Declares the server endpoints as a Retrofit interface. ApiClient.init builds the implementation,
 * and each method returns an unstarted Call that the caller enqueues or executes. Reads are GETs
 * with query parameters, while credentials, profile edits, reports, feedback and ads are sent as
 * form-encoded POSTs. Calls that need a session take it as an explicit token parameter, and every
 * reply is typed as Result for the converter factory set in ApiClient.
 */
package com.syvetor.gaper.net;

import com.syvetor.gaper.model.AdInfoList;
import com.syvetor.gaper.model.AppVersion;
import com.syvetor.gaper.model.ChatNumLeft;
import com.syvetor.gaper.model.City;
import com.syvetor.gaper.model.Country;
import com.syvetor.gaper.model.EncodeInfo;
import com.syvetor.gaper.model.LocationInfo;
import com.syvetor.gaper.model.MessageInfo;
import com.syvetor.gaper.model.MessageInfoList;
import com.syvetor.gaper.model.MessageInfoSubList;
import com.syvetor.gaper.model.OrderInfo;
import com.syvetor.gaper.model.PurchaseInfo;
import com.syvetor.gaper.model.PurchaseInfoList;
import com.syvetor.gaper.model.State;
import com.syvetor.gaper.model.TokenInfo;
import com.syvetor.gaper.model.TopPickInfo;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.model.UserInfoList;
import com.syvetor.gaper.model.VIPInfo;
import com.syvetor.gaper.model.VideoChatInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    /*获取服务器的 Key And IV*/
	@GET("v1/app/pwd_encode_info")
	Call<Result<EncodeInfo>> GetPwdEncodeInfo();

	/**
	 * Same VideoChatInfo reply type as GetCoinsInfo, but from the video_chat_info path.
	 */
	@GET("v1/app/video_chat_info")
	Call<Result<VideoChatInfo>> GetVideoChatInfo(@Query("token") String token);

	// Purchase Video Chat Packages
	@GET("v1/app/phurcase")
	Call<Result<OrderInfo>> RequestPay_Video(@Query("token") String token, @Query("product_id") String product_id);

	/**
	 * Sends store purchase data, its signature and trx_id for verification; VerifyGooglePay and
	 * VerifyGooglePay_Coins use the same path and parameters.
	 */
	@GET("v1/app/google_in_app_phurcase")
	Call<Result<Void>> VerifyGooglePay_Video(@Query("token") String token, @Query("purchase_data") String purchase_data, @Query("signature") String signature, @Query("trx_id") String trx_id);

	/**
	 * Returns VideoChatInfo from the coin_info path.
	 */
	@GET("v1/app/coin_info")
	Call<Result<VideoChatInfo>> GetCoinsInfo(@Query("token") String token);

	/**
	 * Same path and parameters as RequestPay_Video; both return an OrderInfo.
	 */
	@GET("v1/app/phurcase")
	Call<Result<OrderInfo>> requestPay(@Query("token") String token, @Query("product_id") String product_id);

	/**
	 * Builds the same request as VerifyGooglePay_Video and VerifyGooglePay_Coins.
	 */
	@GET("v1/app/google_in_app_phurcase")
	Call<Result<Void>> VerifyGooglePay(@Query("token") String token, @Query("purchase_data") String purchase_data, @Query("signature") String signature, @Query("trx_id") String trx_id);

	// TopPick
	@GET("v1/app/boost_info")
	Call<Result<TopPickInfo>> GetTopPickInfo(@Query("token") String token);

	/**
	 * Boost levels come back here as a plain PurchaseInfo list, unlike the v4 vip_products calls,
	 * which return a PurchaseInfoList.
	 */
	@GET("v2/app/boost_list")
	Call<Result<List<PurchaseInfo>>> GetTopPickLevel(@Query("token") String token);

	/**
	 * Places a boost order on a path separate from the video chat and coin orders.
	 */
	@GET("v1/app/google_boost_order")
	Call<Result<OrderInfo>> RequestPay_TopPick(@Query("token") String token, @Query("product_id") String product_id);

	/**
	 * Boost verification has its own path, while the video chat and coin verifications share one
	 * path.
	 */
	@GET("v1/app/google_in_app_boost")
	Call<Result<Void>> VerifyGooglePay_TopPick(@Query("token") String token, @Query("purchase_data") String purchase_data, @Query("signature") String signature, @Query("trx_id") String trx_id);

	/**
	 * Same request as VerifyGooglePay and VerifyGooglePay_Video.
	 */
	@GET("v1/app/google_in_app_phurcase")
	Call<Result<Void>> VerifyGooglePay_Coins(@Query("token") String token, @Query("purchase_data") String purchase_data, @Query("signature") String signature, @Query("trx_id") String trx_id);

	// coins
	@GET("v4/app/vip_products")
	Call<Result<PurchaseInfoList>> getCoinsLevel(@Query("token") String token, @Query("coins") int coins);

	/**
	 * Same v4 vip_products path as getCoinsLevel and getVIPLevel; only the extra int query
	 * parameter differs, here video_chat.
	 */
	@GET("v4/app/vip_products")
	Call<Result<PurchaseInfoList>> GetVideoChatLevel_New(@Query("token") String token, @Query("video_chat") int video_chat);

	/**
	 * Same path again, with a boost parameter in place of coins or video_chat.
	 */
	@GET("v4/app/vip_products")
	Call<Result<PurchaseInfoList>> GetTopPickLevel_New(@Query("token") String token, @Query("boost") int boost);

	/**
	 * Only the token is sent here; the client version itself travels in the X-APP-VERSION header
	 * that AddHeaderInterceptor adds to every request.
	 */
	@GET("v1/app/check_version")
	Call<Result<AppVersion>> checkAppversion(@Query("token") String token);

	/**
	 * Returns conversation summaries and the match list together in one MessageInfoList.
	 */
	@GET("v3/user/convs")
	Call<Result<MessageInfoList>> queryMessageList(@Query("token") String token);

	/**
	 * Deletes one conversation, identified by the conv_id carried in MessageInfo.
	 */
	@GET("v1/user/delete_conv")
	Call<Result<Void>> deleteMessage(@Query("token") String token, @Query("conv_id") int conv_id);

	/**
	 * Pages one conversation: page and per_page pick the slice and with_id names the other user,
	 * while min_id is an int and so is always sent.
	 */
	@GET("v2/user/conv")
	Call<Result<MessageInfoSubList>> queryMessageSubList(@Query("token") String token,
														 @Query("page") int page,
														 @Query("per_page") int per_page,
														 @Query("with_id") int with_id,
														 @Query("min_id") int min_id);

	/**
	 * Takes a minute count instead of a product id, unlike RequestPay_Video, and returns a single
	 * PurchaseInfo.
	 */
	@GET("v1/user/buy_video_chat")
	Call<Result<PurchaseInfo>> RequestPay_VideoChat_New(@Query("token") String token, @Query("mins") int mins);
	/**
	 * Takes a day count instead of a product id, unlike RequestPay_TopPick.
	 */
	@GET("v1/user/buy_boost")
	Call<Result<PurchaseInfo>> RequestPay_TopPick_New(@Query("token") String token, @Query("days") int days);

	/**
	 * Marks one conversation read by its conv_id.
	 */
	@GET("v1/user/mark_read_conv")
	Call<Result<Void>> markRead(@Query("token") String token, @Query("conv_id") int conv_id);

	/**
	 * Hides the user given by to_id from the like list; deleteLikeYouList does the same on the
	 * hide_like_me path.
	 */
	@GET("v1/user/hide_like")
	Call<Result<Void>> deleteYouLikeList(@Query("token") String token, @Query("to_id") int to_id);

	// 是否是隐藏模式
	@GET("v1/user/update/hidden")
	Call<Result<Void>> HiddenProfile(@Query("token") String token, @Query("is_hidden") int is_hidden);

	@GET("v1/user/hide_like_me")
	Call<Result<Void>> deleteLikeYouList(@Query("token") String token, @Query("to_id") int to_id);

	/**
	 * Returns the VIPInfo of the token's owner.
	 */
	@GET("v1/app/vip_info")
	Call<Result<VIPInfo>> getVIPInfo(@Query("token") String token);

	/**
	 * Same path and video_chat parameter as GetVideoChatLevel_New.
	 */
	@GET("v4/app/vip_products")
	Call<Result<PurchaseInfoList>> getVideoChatLevel(@Query("token") String token, @Query("video_chat") int video_chat);
	/**
	 * Sends no extra parameter, unlike the coins, video_chat and boost variants of this path.
	 */
	@GET("v4/app/vip_products")
	Call<Result<PurchaseInfoList>> getVIPLevel(@Query("token") String token);

	/**
	 * Email, pass and nonce go as form fields in the POST body rather than in the URL.
	 */
	@FormUrlEncoded
	@POST("v3/user/login")
	Call<Result<UserInfo>> loginUser(@Field("email") String email, @Field("pass") String pass, @Field("nonce") String user_nonce);

	/**
	 * Registration form; the GPS coordinates and birth are passed as strings, gender and
	 * orientation as ints.
	 */
	@FormUrlEncoded
	@POST("v3/user/create")
	Call<Result<UserInfo>> createUser(@Field("gender") int gender,
									  @Field("nickname") String nickname,
									  @Field("email") String email,
									  @Field("password") String password,
									  @Field("country_id") String country_id,
									  @Field("state_id") String state_id,
									  @Field("city_id") String city_id,
									  @Field("gps_lon") String gps_lon,
									  @Field("gps_lat") String gps_lat,
									  @Field("birth") String birth,
									  @Field("orientation") int orientation);

	/**
	 * GET on the same path that resetPwd POSTs to; only the email is sent here.
	 */
	@GET("v1/user/reset_password")
	Call<Result<Void>> resetPwdSendCode(@Query("email") String email);

	/**
	 * Needs the old and new email plus the account password.
	 */
	@FormUrlEncoded
	@POST("v1/user/change_email")
	Call<Result<Void>> changeEmail(@Field("token") String token, @Field("old_email") String old_email, @Field("new_email") String new_email, @Field("password") String password);

	@FormUrlEncoded
	@POST("v1/user/change_password")
	Call<Result<Void>> changePassword(@Field("token") String token, @Field("old_password") String old_password, @Field("new_password") String new_password);

	/**
	 * Disables the account, confirmed by the password.
	 */
	@FormUrlEncoded
	@POST("v1/user/set_disabled")
	Call<Result<Void>> disableAccount(@Field("token") String token, @Field("password") String password);

	/**
	 * Takes country, state and city as strings and sends no token.
	 */
	@GET("v1/location_lookup")
	Call<Result<LocationInfo>> locationLookup(@Query("country") String country, @Query("state") String state, @Query("city") String city);

	/**
	 * ApiClient.revokeToken executes this synchronously with the stored token and secret.
	 */
	@GET("v1/user/revoke_token")
	Call<Result<TokenInfo>> revokeToken(@Query("token") String token, @Query("secret") String secret);

	/**
	 * Takes no parameters; ApiClient.listCountries enqueues it.
	 */
	@GET("v1/country")
	Call<Result<List<Country>>> listCountries();

	/**
	 * States are listed per country_id and cities per state_id, so location lists are loaded
	 * country first, then state, then city.
	 */
	@GET("v1/state")
	Call<Result<List<State>>> listStates(@Query("country_id") String country_id);

	@GET("v1/city")
	Call<Result<List<City>>> listCities(@Query("state_id") String state_id);

	/**
	 * Profile of the token's owner; getUserInfoById fetches another user by user_id.
	 */
	@GET("v1/user")
	Call<Result<UserInfo>> getUserInfo(@Query("token") String token);

	@GET("v1/user/info")
	Call<Result<UserInfo>> getUserInfoById(@Query("token") String token,
											@Query("user_id") int user_id);

	@GET("v1/user/like")
	Call<Result<Void>> likeUser(@Query("token") String token, @Query("to_id") int id);

	/**
	 * A report is a POST that carries a free-text reason.
	 */
	@FormUrlEncoded
	@POST("v1/user/report")
	Call<Result<Void>> reportUser(@Field("token") String token, @Field("to_id") int id, @Field("reason") String reason);

	@GET("v1/user/logout")
	Call<Result<Void>> logout(@Query("token") String token);

	/**
	 * Updates nickname, location ids, orientation and birth in one form POST.
	 */
	@FormUrlEncoded
	@POST("v1/user/update/basic")
	Call<Result<Void>> updateUserBasicInfo(@Field("token") String token,
										   @Field("nickname") String nickname,
										   @Field("country_id") String country_id,
										   @Field("state_id") String state_id,
										   @Field("city_id") String city_id,
										   @Field("orientation") int orientation,
										   @Field("birth") String birth);

	/**
	 * Six fixed photo slots plus a delete_photo_ids string and a photo_cnt count.
	 */
	@FormUrlEncoded
	@POST("v1/user/update/photos")
	Call<Result<Void>> updateUserPhoto(@Field("token") String token,
										   @Field("delete_photo_ids") String delete_photo_ids,
										   @Field("photo_cnt") int photo_cnt,
										   @Field("photo_1") String photo_1,
										   @Field("photo_2") String photo_2,
										   @Field("photo_3") String photo_3,
										   @Field("photo_4") String photo_4,
										   @Field("photo_5") String photo_5,
										   @Field("photo_6") String photo_6);

	@FormUrlEncoded
	@POST("v1/user/update/bio")
    Call<Result<Void>> UpdateUserBio(@Field("token") String token, @Field("bio") String bio);

	/**
	 * Same six photo slots and count as updateUserPhoto, on the more_details path and without
	 * delete ids.
	 */
	@FormUrlEncoded
	@POST("v1/user/more_details")
	Call<Result<Void>> updateUserDetails(@Field("token") String token,
										 @Field("photo_cnt") int photo_cnt,
										 @Field("photo_1") String photo_1,
										 @Field("photo_2") String photo_2,
										 @Field("photo_3") String photo_3,
										 @Field("photo_4") String photo_4,
										 @Field("photo_5") String photo_5,
										 @Field("photo_6") String photo_6);

	/**
	 * The v1 meet listing filters by gender, orientation and location ids and pages the results,
	 * without the age or verified filters that queryMeet has.
	 */
	@GET("v1/user/meet")
	Call<Result<UserInfoList>> queryLike(@Query("token") String token,
										 @Query("gender") int gender,
										 @Query("orientation") String orientation,
										 @Query("country_id") String country_id,
										 @Query("state_id") String state_id,
										 @Query("city_id") String city_id,
										 @Query("page") int page,
										 @Query("per_page") int per_page);

	/**
	 * Ad feed filtered by gender and location ids; here page and per_page come before the filters
	 * in the parameter list.
	 */
	@GET("v3/ads/search")
	Call<Result<AdInfoList>> queryMainFeed(@Query("token") String token,
						 @Query("page") int page,
						 @Query("per_page") int per_page,
						 @Query("gender") int gender,
						 @Query("country_id") String country_id,
						 @Query("state_id") String state_id,
						 @Query("city_id") String city_id);

	/**
	 * Match list, with paging only.
	 */
	@GET("v3/user/match_list")
	Call<Result<UserInfoList>> queryMatchesUsers(@Query("token") String token,
												@Query("page") int page,
												@Query("per_page") int per_page);

	/**
	 * Search using the gender, age range, orientation, location id and verified fields of
	 * SearchFilterInfo, plus page and per_page.
	 */
	@GET("v4/user/search")
	Call<Result<UserInfoList>> queryMeet(@Query("token") String token,
									    @Query("gender") int gender,
										@Query("orientation") String orientation,
										@Query("country_id") String country_id,
										@Query("state_id") String state_id,
										@Query("city_id") String city_id,
										@Query("verified") int verified,
										@Query("min_age") int min_age,
										@Query("max_age") int max_age,
										@Query("page") int page,
										@Query("per_page") int per_page);

	/**
	 * Users the token's owner has liked, paged.
	 */
	@GET("v1/user/like_list")
	Call<Result<UserInfoList>> queryYouLikeUsers(@Query("token") String token,
										@Query("page") int page,
										@Query("per_page") int per_page);

	/**
	 * Users who liked the token's owner, paged.
	 */
	@GET("v1/user/like_me_list")
	Call<Result<UserInfoList>> queryLikeYouUsers(@Query("token") String token,
										@Query("page") int page,
										@Query("per_page") int per_page);

	/**
	 * blockUser and unblockUser take the same token and to_id pair.
	 */
	@GET("v1/user/block")
	Call<Result<Void>> blockUser(@Query("token") String token, @Query("to_id") int id);

	@GET("v1/user/unblock")
	Call<Result<Void>> unblockUser(@Query("token") String token, @Query("to_id") int id);

	/**
	 * Blocked users, paged.
	 */
	@GET("v1/user/block_list")
	Call<Result<UserInfoList>> queryBlockUserList(@Query("token") String token,
											 @Query("page") int page,
											 @Query("per_page") int per_page);

	/**
	 * Sets the one notification setting named by type to the int value.
	 */
	@GET("v1/user/push_switch")
	Call<Result<Void>> pushSwitch(@Query("token") String token,
								 @Query("type") String type,
								 @Query("value") int value);

	/**
	 * POST on the reset_password path that resetPwdSendCode calls by GET, here adding the code and
	 * the new password.
	 */
	@FormUrlEncoded
	@POST("v1/user/reset_password")
    Call<Result<Void>> resetPwd(@Field("email") String email, @Field("code") String code, @Field("password") String password);

	/**
	 * Returns a MessageInfo whose conv_id refers to the conversation with user_id.
	 */
	@GET("v1/user/get_conv_id")
	Call<Result<MessageInfo>> QueryConvId(@Query("token") String token, @Query("user_id") int user_id);

	/**
	 * The ChatNumLeft reply carries only free_chat_num.
	 */
	@GET("v1/user/left_chat_num")
	Call<Result<ChatNumLeft>> QueryLeftChatNum(@Query("token") String token);

	//////////////////////广告信息//////////////////////
	@FormUrlEncoded
	@POST("v1/ads/ads")
	Call<Result<Void>> sendAd(@Field("token") String token,
							  @Field("title") String title,
							  @Field("content") String content,
							  @Field("photo") String photo,
							  @Field("pic_width") int pic_width,
							  @Field("pic_height") int pic_height);

	/**
	 * Edits the ad given by ads_id with the same fields as sendAd, plus is_delete_photo.
	 */
	@FormUrlEncoded
	@POST("v1/ads/update")
	Call<Result<Void>> UpdateAd(@Field("token") String token,
								@Field("ads_id") int ads_id,
								@Field("title") String title,
								@Field("content") String content,
								@Field("photo") String photo,
								@Field("pic_width") int pic_width,
								@Field("pic_height") int pic_height,
								@Field("is_delete_photo") int is_delete_photo);

	/**
	 * deleteAd and reportAd both identify the ad only by ads_id.
	 */
	@GET("v1/ads/delete")
	Call<Result<Void>> deleteAd(@Query("token") String token,
								@Query("ads_id") int ads_id);

	@GET("v1/ads/report")
	Call<Result<Void>> reportAd(@Query("token") String token,
						 @Query("ads_id") int ads_id);

	/**
	 * Ads of the given user_id, paged, returned as an AdInfoList.
	 */
	@GET("v1/ads/user_ads")
	Call<Result<AdInfoList>> queryAdsInfo(@Query("token") String token,
										@Query("user_id") int user_id,
										@Query("page") int page,
										@Query("per_page") int per_page);

	////////////////////////上传头像////////////////////
	@FormUrlEncoded
	@POST("v1/user/verify")
	Call<Result<Void>> verifyUser(@Field("token") String token,
								 @Field("photo") String photo);

	//////////////////////反馈返回//////////////////////
	@FormUrlEncoded
	@POST("v1/user/feedback")
	Call<Result<Void>> feedBack(@Field("token") String token,
								 @Field("content") String content,
								 @Field("photo_1") String photo_1,
								 @Field("photo_2") String photo_2,
								 @Field("photo_3") String photo_3,
								 @Field("email") String email);
}
