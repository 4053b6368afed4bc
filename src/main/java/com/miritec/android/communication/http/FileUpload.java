package com.miritec.android.communication.http;

import android.content.Context;

import com.miritec.android.communication.http.requests.OAuth;

import java.io.File;
import java.net.URL;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * Uploads a picture that the app keeps in its private files.
 */
public class FileUpload {

	/**
	 * POSTs the PNG file as the body to url, with the member's uid and the OAuth parameters in the
	 * query, and returns the response body. Throws when the server can't be reached or answers an
	 * error.
	 */
	public static String uploadPicture(Context ctx, String url, String file, String uid) throws Exception {
		HttpRunner.Bean bean = new HttpRunner.Bean();
		bean.setMethod("POST");
		bean.setUrl(new URL(url).getPath());
		bean.addParam("uid", uid);
		OAuth.addOAuthParams(bean);

		HttpPost post = new HttpPost(url + "?" + URLEncodedUtils.format(bean.params, "UTF-8"));
		post.setEntity(new FileEntity(new File(ctx.getFilesDir(), file), ContentType.create("image/png")));
		return new HttpRunner().execute(post, new BasicResponseHandler());
	}
}
