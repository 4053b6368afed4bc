/*
 * Posts to /api/mobile/registerSkyhook with the OAuth parameters on a new HttpRunner, with a
 * reader that ignores the reply.
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;

public class SkyhookReg {

    public static void send(String uid)
    {
        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.setMethod("POST");
        bean.setUrl("/api/mobile/registerSkyhook");
        // These OAuth values are the only parameters the request carries.
        OAuth.addOAuthParams(bean);

        HttpRunner httpRunner = new HttpRunner();
        // Every callback is empty, so no outcome reaches the caller.
        HttpRunner.ResponseReader responseReader = new HttpRunner.ResponseReader() {
            public void read(String response) {}
            public void handleSuccess() {}
            public void handleFailure(String response) {  }
        };
        httpRunner.execute(bean, responseReader);
    }

}
