package com.miritec.android.ui.account;

import android.content.Context;
import android.os.AsyncTask;

import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.requests.GetRequest;
import com.miritec.android.ui.ResultHolder;
import com.miritec.android.utils.HttpUtils;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Asks the server whether the member with this name and e-mail is one of the company's
 * employees. The answer goes to the result holder: false when the server says no or can't be
 * asked.
 */
public class EmployeeServiceTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final ResultHolder resultHolder;

    public EmployeeServiceTask(Context context, String firstName, String lastName, String email, ResultHolder resultHolder) {
        this.context = context;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.resultHolder = resultHolder;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            HttpClient.Response response = GetRequest.execute(context, "https://mobile.example/v3/users/employee?firstName="
                    + URLEncoder.encode(firstName, "UTF-8") + "&lastName=" + URLEncoder.encode(lastName, "UTF-8")
                    + "&email=" + URLEncoder.encode(email, "UTF-8"));
            return HttpUtils.isSuccess(response.statusCode) && response.json != null && response.json.optBoolean("employee");
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean employee) {
        resultHolder.result = employee;
    }
}
