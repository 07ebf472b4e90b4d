/*
 * Retrofit declarations for two remote services. The two GET calls take a whole URL through @Url,
 * so the base URL does not apply to them, while the POST and DELETE name paths on it. Each method
 * returns a Call that does nothing until it is executed or enqueued.
 */
package zensator.com.kcrdateforecaster.network;

import com.squareup.okhttp.ResponseBody;

import java.util.List;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Url;

import zensator.com.kcrdateforecaster.model.Country;
import zensator.com.kcrdateforecaster.model.Notification;
import zensator.com.kcrdateforecaster.model.PublicHoliday;

/**
 * The holiday API (full URLs) and the reminder-mail service (under Static.getApiInterface's base URL).
 */
public interface ApiInterface {

    @GET
    Call<List<Country>> getSupportedCountries(@Url String url);

    @GET
    Call<PublicHoliday> isPublicHoliday(@Url String url);

    @POST("/notifications")
    Call<Notification> createNotification(@Header("Authorization") String authorization,
                                          @Header("Content-Type") String contentType,
                                          @Header("Accept") String accept,
                                          @Body Notification notification);

    /**
     * The key is the one the notification carries; the tests answer "/notifications/key1" for the
     * key "key1".
     */
    @DELETE("/notifications/{key}")
    Call<ResponseBody> deleteNotification(@Path("key") String key,
                                          @Header("Content-Type") String contentType);
}
