package com.miritec.android.core.network;

import android.content.Context;

import com.miritec.android.communication.http.URLs;
import com.miritec.android.core.models.gson.Place;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The server's circle places API. A circle is a family, named by its family pin.
 */
public interface Life360Platform {

    @FormUrlEncoded
    @POST("api/mobile/circles/{circleId}/places")
    Call<Place> createPlace(@Path("circleId") String circleId, @Field("name") String name, @Field("latitude") double latitude,
            @Field("longitude") double longitude, @Field("radius") float radius, @Field("type") int type);

    /**
     * A null address is not sent, and the place keeps the one it has.
     */
    @FormUrlEncoded
    @PUT("api/mobile/circles/{circleId}/places/{placeId}")
    Call<Place> updatePlace(@Path("circleId") String circleId, @Path("placeId") String placeId, @Field("name") String name,
            @Field("latitude") double latitude, @Field("longitude") double longitude, @Field("radius") float radius,
            @Field("address") String address);

    static Life360Platform getInterface(Context context) {
        return new Retrofit.Builder().baseUrl("https://" + URLs.HOST + "/").addConverterFactory(GsonConverterFactory.create())
                .build().create(Life360Platform.class);
    }

    /**
     * The "errorMessage" of a failed response's JSON body, or null when it has none.
     */
    static String getErrorMessage(Context context, Response<?> response) {
        try {
            return response.errorBody() == null ? null : new JSONObject(response.errorBody().string()).optString("errorMessage", null);
        } catch (IOException e) {
            return null;
        } catch (JSONException e) {
            return null;
        }
    }
}
