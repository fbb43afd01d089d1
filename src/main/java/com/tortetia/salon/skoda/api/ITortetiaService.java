/*
 * Declares the client's REST calls for Retrofit, which builds an implementation from these
 * annotations. Each method returns an RxJava 1 Observable that makes the request when subscribed
 * and emits the decoded response type. Form posts send @Field values as a URL-encoded body, @Path
 * values are URL-encoded into the path, and @Query values are appended to the URL. The two
 * multipart calls upload a part map plus one part per history type. Int constants for promotion
 * categories sit beside the endpoint string.
 */
package com.tortetia.salon.skoda.api;

import com.tortetia.salon.skoda.api.model.HistoryType;
import com.tortetia.salon.skoda.api.response.AccessoriesBooking;
import com.tortetia.salon.skoda.api.response.AccessoriesInfo;
import com.tortetia.salon.skoda.api.response.AuthCar;
import com.tortetia.salon.skoda.api.response.AuthLogin;
import com.tortetia.salon.skoda.api.response.AuthRegister;
import com.tortetia.salon.skoda.api.response.AuthReset;
import com.tortetia.salon.skoda.api.response.AuthUpdate;
import com.tortetia.salon.skoda.api.response.Beacon;
import com.tortetia.salon.skoda.api.response.CarCreate;
import com.tortetia.salon.skoda.api.response.CarDelete;
import com.tortetia.salon.skoda.api.response.CarUpdate;
import com.tortetia.salon.skoda.api.response.CarVIN;
import com.tortetia.salon.skoda.api.response.CrashText;
import com.tortetia.salon.skoda.api.response.EntertainmentInfo;
import com.tortetia.salon.skoda.api.response.FinancialBooking;
import com.tortetia.salon.skoda.api.response.FinancialInfo;
import com.tortetia.salon.skoda.api.response.FinancialProducts;
import com.tortetia.salon.skoda.api.response.GuarenteeResponse;
import com.tortetia.salon.skoda.api.response.HistoryCreate;
import com.tortetia.salon.skoda.api.response.HistoryDelete;
import com.tortetia.salon.skoda.api.response.HistoryList;
import com.tortetia.salon.skoda.api.response.Locations;
import com.tortetia.salon.skoda.api.response.Notifications;
import com.tortetia.salon.skoda.api.response.OfferFirmInfo;
import com.tortetia.salon.skoda.api.response.PromotionBookingResponse;
import com.tortetia.salon.skoda.api.response.Promotions;
import com.tortetia.salon.skoda.api.response.RepurchaseBooking;
import com.tortetia.salon.skoda.api.response.RepurchaseInfo;
import com.tortetia.salon.skoda.api.response.SaloonCatalog;
import com.tortetia.salon.skoda.api.response.ServiceBooking;
import com.tortetia.salon.skoda.api.response.ServiceInfo;
import com.tortetia.salon.skoda.api.response.Terms;
import com.tortetia.salon.skoda.api.response.TestDriveBooking;
import com.tortetia.salon.skoda.api.response.TestDriveDates;
import com.tortetia.salon.skoda.api.response.UsedCars;
import com.tortetia.salon.skoda.api.response.UsedCarsInfo;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface ITortetiaService {

    /**
     * Every relative path below starts with "/", so Retrofit resolves it against the host root of
     * the base URL. If this value is that base URL, a path segment appended to it would be
     * ignored.
     */
    String SERVICE_ENDPOINT = "http://dealer-api.example/";
    /**
     * promotions takes a plain int, so nothing in this interface limits its category path to these
     * three values.
     */
    int PROMOTION_SALOON = 1;
    int PROMOTION_SERVICE = 2;
    int PROMOTION_ACCESSORIES = 3;

    @FormUrlEncoded
    @POST("/api/auth/reset")
    Observable<AuthReset> authReset(@Field("login") String login);

    /**
     * beacon is a primitive int and is always sent. Retrofit leaves a null String or Long field
     * out of the form entirely.
     */
    @FormUrlEncoded
    @POST("/api/auth/register")
    Observable<AuthRegister> authRegister(
            @Field("firstName") String firstName,
            @Field("lastName") String lastName,
            @Field("login") String login,
            @Field("password") String password,
            @Field("phone") String phone,
            @Field("idLocation") Long idLocation,
            @Field("beacon") int beacon);

    /**
     * The second new-password argument is sent under the form name newPasswordR. Nothing here
     * checks that the two match; the server receives both.
     */
    @FormUrlEncoded
    @POST("/api/auth/update")
    Observable<AuthUpdate> authUpdate(
            @Field("idUser") Long idUser,
            @Field("login") String login,
            @Field("password") String password,
            @Field("idLocation") Long idLocation,
            @Field("firstName") String firstName,
            @Field("lastName") String lastName,
            @Field("newPassword") String newPassword,
            @Field("newPasswordR") String newPassword2,
            @Field("phone") String phone);

    @FormUrlEncoded
    @POST("/api/auth/login")
    Observable<AuthLogin> authLogin(
            @Field("login") String login,
            @Field("password") String password);

    /**
     * Two overloads share the name authCar. This one reads by user id in the path, while the POST
     * below sends user and car ids as form fields. Java tells them apart by parameter count.
     */
    @GET("/api/auth/car/{userId}")
    Observable<AuthCar> authCar(@Path("userId") Long userId);

    @FormUrlEncoded
    @POST("/api/auth/car")
    Observable<AuthCar> authCar(
            @Field("idUser") Long idUser,
            @Field("idCar") Long idCar);

    @POST("/api/check/{VIN}/{idUser}")
    Observable<CarVIN> postCarVin(
            @Path("VIN") String vin,
            @Path("idUser") Long userId);

    @GET("/api/used")
    Observable<UsedCars> usedCars();

    @GET("/api/used/info")
    Observable<UsedCarsInfo> usedCarsInfo();


    /**
     * A null locationId makes Retrofit omit the idLocation query parameter from the URL.
     */
    @GET("/api/service/info")
    Observable<ServiceInfo> serviceInfo(
            @Query("idLocation") Long locationId);

    @FormUrlEncoded
    @POST("/api/service/booking")
    Observable<ServiceBooking> serviceBooking(
            @Field("idUser") Long userId,
            @Field("idLocation") Long locationId
    );

    @GET("/api/salon/catalog")
    Observable<SaloonCatalog> saloonCatalog();

    /**
     * Decodes into the same SaloonCatalog type as the catalog call, from a different path.
     */
    @GET("/api/salon/otomoto")
    Observable<SaloonCatalog> saloonOtomoto();

    @FormUrlEncoded
    @POST("/api/repurchase/booking")
    Observable<RepurchaseBooking> repurchaseBooking(
            @Field("idUser") Long idUser,
            @Field("model") String model,
            @Field("year") String year,
            @Field("engine") String engine
    );

    @GET("/api/repurchase/info")
    Observable<RepurchaseInfo> repurchaseInfo();

    /**
     * As with serviceInfo, a null locationId drops the query parameter instead of sending an empty
     * value.
     */
    @GET("/api/accessories/info")
    Observable<AccessoriesInfo> accessoriesInfo(
            @Query("idLocation") Long locationId);

    @FormUrlEncoded
    @POST("/api/accessories/booking")
    Observable<AccessoriesBooking> accessoriesBooking(
            @Field("idUser") Long idUser,
            @Field("VIN") String VIN,
            @Field("model") String model,
            @Field("year") String year,
            @Field("engine") String engine,
            @Field("description") String description,
            @Field("idLocation") Long idLocation
    );

    @GET("/api/locations")
    Observable<Locations> locations();

    @GET("/api/entertainment/info")
    Observable<EntertainmentInfo> entertainmentInfo();

    /**
     * Both ids are path segments, and Retrofit throws when building the request if either is null.
     */
    @GET("/api/history/{idUser}/{idCar}")
    Observable<HistoryList> historyList(
            @Path("idUser") Long idUser,
            @Path("idCar") Long idCar);

    /**
     * The record id travels in the path and the owner id in the form body.
     */
    @FormUrlEncoded
    @POST("/api/history/delete/{idCarHistory}")
    Observable<HistoryDelete> historyDelete(
            @Path("idCarHistory") Long idCarHistory,
            @Field("idUser") Long idUser);

    /**
     * This is the only call that decodes a bare JSON array, here into a list of HistoryType. All
     * other calls return a single wrapper object.
     */
    @GET("/api/history/types")
    Observable<List<HistoryType>> historyTypes();


    /**
     * Each map entry becomes a part named by its key. Each HistoryType in the list becomes its own
     * part named idHistoryType[], serialized by whatever converter Retrofit is configured with.
     */
    @Multipart
    @POST("/api/history/create")
    Observable<HistoryCreate> historyCreate(
            @PartMap Map<String, RequestBody> partMap,
            @Part("idHistoryType[]") List<HistoryType> historyTypes);

    /**
     * Sends the same parts as historyCreate, with the record to change named by the path id.
     */
    @Multipart
    @POST("/api/history/update/{idCarHistory}")
    Observable<HistoryCreate> historyUpdate(
            @Path("idCarHistory") Long idCarHistory,
            @PartMap Map<String, RequestBody> partMap,
            @Part("idHistoryType[]") List<HistoryType> historyTypes);

    /**
     * The int category is written directly as the last path segment.
     */
    @GET("/api/promotions/{idCategory}")
    Observable<Promotions> promotions(@Path("idCategory") int idCategory);

    @FormUrlEncoded
    @POST("/api/promotions/booking")
    Observable<PromotionBookingResponse> promotionBooking(
            @Field("idUser") Long idUser,
            @Field("idPromotion") Long idPromotion);

    @FormUrlEncoded
    @POST("/api/finance/booking")
    Observable<FinancialBooking> financialBooking(
            @Field("idUser") Long idUser);

    @GET("/api/finance/info")
    Observable<FinancialInfo> financialInfo(
            @Query("idLocation") Long locationId);

    @GET("/api/finance/products")
    Observable<FinancialProducts> financialProducts();

    @FormUrlEncoded
    @POST("/api/settings/car/update")
    Observable<CarUpdate> carUpdate(
            @Field("idUser") Long idUser,
            @Field("idCar") Long idCar,
            @Field("name") String name,
            @Field("year") String year,
            @Field("engine") String engine,
            @Field("VIN") String vin,
            @Field("ocDate") String ocDate,
            @Field("inspectionDate") String inspectionDate
    );

    @FormUrlEncoded
    @POST("/api/settings/car/delete")
    Observable<CarDelete> carDelete(
            @Field("idCar") Long idCar,
            @Field("idUser") Long idUser
    );

    @FormUrlEncoded
    @POST("/api/settings/car/create")
    Observable<CarCreate> carCreate(
            @Field("idUser") Long idUser,
            @Field("name") String name,
            @Field("year") String year,
            @Field("engine") String engine,
            @Field("VIN") String vin,
            @Field("ocDate") String ocDate,
            @Field("inspectionDate") String inspectionDate);


    @FormUrlEncoded
    @POST("/api/testdrive/booking")
    Observable<TestDriveBooking> testDriveBooking(
            @Field("idCar") Long idCar,
            @Field("idUser") Long idUser,
            @Field("bookingTime") String bookingTime,
            @Field("idLocation") Long idLocation
    );

    /**
     * Location, car and date are all path segments, so none may be null. The date string is
     * inserted URL-encoded in whatever format the caller supplies.
     */
    @GET("/api/testdrive/date/{idLocation}/{idCar}/{date}")
    Observable<TestDriveDates> testDriveDates(
            @Path("idLocation") Long idLocation,
            @Path("idCar") Long idCar,
            @Path("date") String date
    );


    @GET("/api/notifications")
    Observable<Notifications> getNotifications();

    @GET("/api/terms")
    Observable<Terms> getTerms();

    @GET("/api/b2b/info")
    Observable<OfferFirmInfo> offerFirmInfo();

    @GET("/api/mobileguarantee")
    Observable<GuarenteeResponse> guarantee();

    @GET("/api/crashtext")
    Observable<CrashText> getCrashText();

    /**
     * The int major value becomes the last path segment.
     */
    @GET("/api/beacon/{major}")
    Observable<Beacon> getBeacon(@Path("major") int major);
}
