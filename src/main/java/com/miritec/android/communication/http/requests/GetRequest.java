package com.miritec.android.communication.http.requests;

import android.content.Context;

import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.utils.Utils;

import java.io.IOException;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A blocking GET of a full url through the program's https client, OAuth-signed as the signed-in member (as the program alone when
 * no one is signed in). Any status comes back as a response; only a failed exchange throws.
 */
public class GetRequest {

    public static HttpClient.Response execute(Context context, String url) throws IOException {
        HttpGet get = new HttpGet(url);
        get.setHeader("User-Agent", Utils.getVersionNumber(context));
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(OAuth.CONSUMER_KEY, OAuth.CONSUMER_SECRET);
        DBProvider.getInstance(context);
        OAuth.OAuthToken token = DBProvider.getActiveUserOAuth();
        if (token != null) {
            consumer.setTokenWithSecret(token.getToken(), token.getTokenSecret());
        }
        try {
            consumer.sign(get);
        } catch (OAuthException e) {
            throw new IOException(e);
        }
        HttpResponse response = new HttpRunner().execute(get);
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        JSONObject json = null;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            // not a JSON object: json stays null
        }
        return new HttpClient.Response(response.getStatusLine().getStatusCode(), json);
    }
}
