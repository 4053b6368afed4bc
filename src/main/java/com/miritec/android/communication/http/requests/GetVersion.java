/*
 * Posts to "/ver" with no parameters, no OAuth and no headers, and ignores both the reply and any
 * failure; the call only blocks until the request finishes.
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;

public class GetVersion {

  private static HttpRunner httpRunner = new HttpRunner();

  public static void send() {
    HttpRunner.Bean bean = new HttpRunner.Bean();
    bean.setMethod("POST");
    bean.setUrl("/ver");

    HttpRunner.ResponseReader responseReader = new HttpRunner.ResponseReader() {
      public void read(String responseBody) {
      }

      public void handleFailure(String error) {
      }

      public void handleSuccess() {
      }

    };

    httpRunner.execute(bean, responseReader);
  }
}
