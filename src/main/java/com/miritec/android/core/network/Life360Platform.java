package com.miritec.android.core.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.communication.http.URLs;
import com.miritec.android.communication.http.requests.OAuth;
import com.miritec.android.core.models.gson.Place;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The server's places API. A circle is a family, named by its family pin; requests are signed
 * with the signed-in member's OAuth token as the program's own requests are.
 */
public interface Life360Platform {

    @FormUrlEncoded
    @POST("api/mobile/createPlace")
    Call<Place> createPlace(@Field("circleId") String circleId, @Field("name") String name, @Field("latitude") double latitude,
            @Field("longitude") double longitude, @Field("radius") float radius, @Field("type") int type);

    /**
     * A null address is not sent, and the place keeps the one it has.
     */
    @FormUrlEncoded
    @POST("api/mobile/updatePlace")
    Call<Place> updatePlace(@Field("circleId") String circleId, @Field("placeId") String placeId, @Field("name") String name,
            @Field("latitude") double latitude, @Field("longitude") double longitude, @Field("radius") float radius,
            @Field("address") String address);

    static Life360Platform getInterface(Context context) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpRunner.Bean bean = new HttpRunner.Bean();
                bean.setMethod(request.method());
                bean.setUrl(request.url().encodedPath());
                FormBody form = (FormBody) request.body();
                for (int i = 0; i < form.size(); i++) {
                    bean.addParam(form.name(i), form.value(i));
                }
                OAuth.addOAuthParams(bean);
                FormBody.Builder signed = new FormBody.Builder();
                for (NameValuePair param : bean.params) {
                    signed.add(param.getName(), param.getValue());
                }
                return chain.proceed(request.newBuilder().method(request.method(), signed.build()).build());
            }
        }).build();
        // Answers reach the callbacks on the main thread, as Retrofit does on Android's own VM.
        final Handler main = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder().baseUrl("https://" + URLs.HOST + "/").client(client).callbackExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                main.post(command);
            }
        }).addConverterFactory(GsonConverterFactory.create()).build().create(Life360Platform.class);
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
