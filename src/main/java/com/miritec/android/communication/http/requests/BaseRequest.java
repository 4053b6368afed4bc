/*
 * Base for typed web-service calls: execute builds a Bean from the stored method and URL, lets the
 * subclass add parameters through setParameters, optionally adds OAuth parameters, runs it
 * synchronously and turns the JSON reply into a Result through parseResult. The reply's Status and
 * Message stay readable afterwards through the getters.
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.utils.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest<Result> {

  protected static final String LOG_TAG = "BaseRequest";

  private int status = -1;
  private String statusMessage = "";

  private final Boolean addOAuth;

  private final String method;

  private final String url;

  private Result result;
  private RequestException exception;

  /**
   * Defaults to POST with OAuth parameters added.
   */
  protected BaseRequest(String url) {
    this.url = url;
    this.addOAuth = true;
    this.method = "POST";
  }

  protected BaseRequest(String url, Boolean addOAuth) {
    this.url = url;
    this.addOAuth = addOAuth;
    this.method = "POST";
  }

  protected BaseRequest(String url, Boolean addOAuth, String method) {
    this.url = url;
    this.addOAuth = addOAuth;
    this.method = method;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  public int getStatus() {
    return status;
  }

  public abstract void setParameters(HttpRunner.Bean bean);

  public abstract Result parseResult(JSONObject result) throws JSONException, RequestException;

  /**
   * Resets all per-call state first so an earlier call on the same object cannot leak its result,
   * status or exception into this one.
   */
  public Result execute() throws RequestException {
    this.result = null;
    this.statusMessage = "";
    this.status = -1;
    this.exception = null;

    HttpRunner.Bean bean = new HttpRunner.Bean();
    bean.setMethod(method);
    bean.setUrl(url);
    setParameters(bean);

    if (addOAuth) {
      OAuth.addOAuthParams(bean);
    }

    bean.addHeader("Content-Type", "application/x-www-form-urlencoded");
    bean.setCookie(false);
    
    HttpRunner.ResponseReader responseReader = new HttpRunner.ResponseReader() {
      public void read(String responseBody) {
        try {
          JSONObject json = new JSONObject(responseBody);
          Log.v(LOG_TAG, "Parsed to json request result: " + json);

          // Status and Message are read before parseResult, so they stay set even if parsing the
          // rest fails; a missing Status or Message throws JSONException and parseResult is
          // skipped.
          extractStatus(json);
          result = parseResult(json);
        } catch (JSONException je) {
          Log.e(LOG_TAG, "Failed to parse result to JSON", je);
          exception = new RequestException("Failed to parse result to JSON", je);
        } catch (RequestException e) {
          Log.e(LOG_TAG, "Failed to read data from json: ", e);
          exception = e;
        }
      }

      public void handleSuccess() {
      }

      // Transport errors and HTTP error statuses end here, leaving status at -1.
      public void handleFailure(String error) {
        Log.e(LOG_TAG, "Web service request failure: " + error);
        exception = new RequestException(error);
      }
    };

    HttpRunner httpRunner = new HttpRunner();
    httpRunner.execute(bean, responseReader);

    // The reader only records the exception, so it is rethrown here once the blocking call has
    // returned.
    if (exception != null) {
      throw exception;
    }
    return result;
  }

  private void extractStatus(JSONObject json) throws JSONException {
    status = json.getInt("Status");
    statusMessage = json.getString("Message");
  }
}
