/*
 * Runs one blocking HTTP GET or POST against a single fixed HTTPS host and reports the outcome
 * through a callback. Callers fill a Bean with method, path and parameters and pass it with a
 * ResponseReader to execute, which calls read with the body or handleFailure with an exception
 * message. The static block builds one HTTPS-only scheme registry, one parameter set and one
 * thread-safe connection manager, shared by every runner made with the no-argument constructor.
 * Each execute call overwrites the runner's request, entity, bean and response fields.
 */
package com.miritec.android.communication.http;

import com.miritec.android.data.Model;
import com.miritec.android.utils.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpRunner extends DefaultHttpClient {
  private static final String LOG_TAG = "HttpRunner";

  HttpConnectionParams connectionParams = null;

  /**
   * Every request goes to this host on port 443, so a Bean's url holds only a path and optional
   * query, such as "/ver".
   */
  private final HttpHost target = new HttpHost(URLs.HOST, 443, "https");
  private HttpPost httppost = null;
  private HttpRequest httpMethod = null;
  private UrlEncodedFormEntity entity = null;

  private Bean bean;
  private String rsp;
  private static HttpParams defaultParameters = null;
  private static SchemeRegistry supportedSchemes = null;
  private static ClientConnectionManager ccm;

  static {
    supportedSchemes = new SchemeRegistry();

    final SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    supportedSchemes.register(new Scheme("https", sf, 443));

    final HttpParams hparams = new BasicHttpParams();
    HttpProtocolParams.setVersion(hparams, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(hparams, "UTF-8");
    HttpProtocolParams.setUseExpectContinue(hparams, true);
    HttpProtocolParams.setUserAgent(hparams, Model.user_agent);
    // Connecting and waiting for data each give up after 10000 ms, which surfaces as an exception
    // and so as handleFailure.
    HttpConnectionParams.setConnectionTimeout(hparams, 10000);
    HttpConnectionParams.setSoTimeout(hparams, 10000);
    defaultParameters = hparams;

    // Created last because it needs the registry and parameters built above.
    ccm = new ThreadSafeClientConnManager(defaultParameters, supportedSchemes);
  }

  public static class Bean {
    private String method = "";
    private String url = "";
    String body = "";

    private boolean ignoreCookie = false;

    private Map<String, ArrayList<String>> headers;
    public List<NameValuePair> params;

    public Bean() {
      headers = new HashMap<String, ArrayList<String>>();
      params = new ArrayList<NameValuePair>();
    }

    /**
     * Keeps every value per header name in insertion order, so adding the same name twice stores
     * two values instead of replacing one.
     */
    public void addHeader(String name, String value) {
      ArrayList<String> valuesList = headers.get(name);

      if (valuesList == null) {
        valuesList = new ArrayList<String>();
      }
      valuesList.add(value);
      headers.put(name, valuesList);
    }

    public void addParam(String name, String value) {
      params.add(new BasicNameValuePair(name, value));
    }

    @Override
    public String toString() {
      return "{method=" + getMethod() + ",url=" + getUrl() + ",headers=" + headers + ",parameters=" + params + "}";
    }

    public void setCookie(boolean ignoreCookie) {
      this.ignoreCookie = ignoreCookie;
    }

    public void setMethod(String method) {
      this.method = method;
    }

    public String getMethod() {
      return method;
    }

    public void setUrl(String url) {
      this.url = url;
    }

    /**
     * Appends "?" and the UTF-8 form-encoded params to url, e.g. "/ver" with a=1 and b="x y"
     * becomes "/ver?a=1&b=x+y"; each call appends again, so the url must not already carry a
     * query.
     */
    public void setParams() {
      String paramString = URLEncodedUtils.format(params, "UTF-8");
      this.url = this.url + "?" + paramString;
    }

    public String getUrl() {
      return url;

    }
  }

  public interface ResponseReader {
    public void read(String responseBody);
    public void handleFailure(String error);
    public void handleSuccess();
  }

  public HttpRunner (){
    super(ccm, defaultParameters);
  }

  public HttpRunner(ClientConnectionManager conman, HttpParams params) {
    super(conman, params);
  }

  /**
   * Aborts only the most recent POST; GET requests are not kept here and cannot be stopped this
   * way.
   */
  public void abortHttpPostSession(){
    if (httppost != null){
      httppost.abort();
    }
  }

  public void execute(Bean tBean, ResponseReader responseReader) {
    bean = tBean;
    try {
      if ("GET".equals(bean.getMethod())) {
        if (bean.params.size() > 0) {
          bean.setParams();
        }

        httpMethod = new BasicHttpRequest(bean.getMethod(), bean.getUrl(), HttpVersion.HTTP_1_1);
        // BasicResponseHandler returns the body for statuses below 300 and throws otherwise, so
        // error statuses reach handleFailure, not read.
        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
        rsp = execute(target, httpMethod, responseHandler);
      } else if ("POST".equals(bean.getMethod())) {
        httppost = new HttpPost(bean.getUrl());

        // Params become a form-encoded body here, unlike GET where they join the URL.
        if (bean.params.size() > 0) {
          entity = new UrlEncodedFormEntity(bean.params);
        }

        httppost.setEntity(entity);
        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
        rsp = execute(target, httppost, responseHandler);
      }
      responseReader.read(rsp);
    } catch (Exception e) {
      Log.v(LOG_TAG, "Exception talking to server " + e);
      responseReader.handleFailure(e.getMessage());
    }
  }
}
