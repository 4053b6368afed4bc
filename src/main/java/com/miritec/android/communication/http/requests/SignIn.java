/*
 * Signs a user in against the mobile API and rebuilds the family member list in Model from the
 * JSON reply. Each public entry point resets the shared static fields and builds a form-encoded
 * POST. It runs the request through the shared HttpRunner, whose reader stores the parsed reply in
 * signinResult, and then calls a private handler that reads signinResult. Outcomes come back
 * through the return value and the public static fields status, statusMessage, isRequestFailed and
 * isAdmin, so callers read those right after the call returns.
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.managers.RequestsManager;
import com.miritec.android.utils.Utils;
import com.miritec.android.utils.log.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignIn {

    /**
     * One client, taken from RequestsManager when the class loads and reused by every sign-in
     * call.
     */
    private static HttpRunner httpRunner = RequestsManager.getHttpClient();
    /**
     * The reply as parsed by the response reader. Null means no reply could be parsed. It is reset
     * to null at the start of each call so a handler never reads a reply from an earlier request.
     */
    private static JSONObject signinResult = null;
    /**
     * Only send sets this. A null token makes send return before any sign-in request goes out.
     */
    private static OAuth.OAuthToken requestToken = null;

    /**
     * Holds the reply's Status text. It is "200" on success and "" until a reply has been read.
     */
    public static String status = "";
    /**
     * Holds either the server's Message for a non-200 reply or the fixed text "Temporary Internal
     * Error".
     */
    public static String statusMessage = "";
    /**
     * Set by the reader when the body is not valid JSON or handleFailure is called. The handlers
     * decide from signinResult alone.
     */
    public static boolean isRequestFailed = false;
    /**
     * Only handleCheckLogin updates this, from the reply's IsAdmin flag.
     */
    public static boolean isAdmin = false;


    /**
     * Checks credentials at /api/mobile/checkLogin without an OAuth token. It returns the member
     * whose PersonalPin equals the reply's top-level PersonalPin, or null.
     */
    public static FamilyMember sendCheckLogin(String login, String pwd)
    {
        isRequestFailed = false;
        status = "";
        signinResult = null;

        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.setMethod("POST");
        bean.setUrl("/api/mobile/checkLogin");
        bean.addParam("login", login);
        bean.addParam("password", pwd);

        Log.v("LoginUser", "sendCheckLogin login is " + login);
        bean.addHeader("Content-Type", "application/x-www-form-urlencoded");
        bean.setCookie(false);
        
        // A body that fails to parse leaves signinResult null, which the handler reports as
        // "Temporary Internal Error". handleFailure only raises the flag.
        HttpRunner.ResponseReader responseReader = new HttpRunner.ResponseReader() {
            public void read(String response) {
                try {
                    signinResult = new JSONObject(response);
                    Log.v("LoginUser", "send: result = " + signinResult);
                } catch (JSONException e) {
                    isRequestFailed = true;
                }
            }

            public void handleSuccess() {}
            
            public void handleFailure(String response) {
                isRequestFailed = true;
            }
        };

        httpRunner.execute(bean, responseReader);

        // The handler reads signinResult as soon as execute returns, so it relies on read having
        // run by then. pwd is passed on so the matching member can be flagged in Model.
        return handleCheckLogin(pwd);
    }


    /**
     * Status is compared as text. FamilyPin, PersonalPin, Email, IsAdmin and Family are all
     * required, and any missing one ends in the outer catch with a null result.
     */
    private static FamilyMember handleCheckLogin(String pwd)
    {
        FamilyMember retFm = null;

        if (signinResult == null)
        {
            statusMessage = "Temporary Internal Error";
            retFm = null;
        }
        else {

            // This is reset only once a reply exists. With no reply, isAdmin keeps its earlier
            // value.
            isAdmin = false;

            try {

                status = signinResult.getString("Status");
                Log.v("LoginUser", "send: status = " + status);

                // Only the exact text "200" counts as success. For "401", for example,
                // statusMessage takes the reply's Message. If Message is missing, the outer catch
                // sets the generic text instead.
                if (status.equals("200") == false) {
                    statusMessage = signinResult.getString("Message");
                    retFm = null;

                } else {

                    String family_pin = signinResult.getString("FamilyPin");
                    String root_personal_pin = signinResult.getString("PersonalPin");
                    String email = signinResult.getString("Email");
                    isAdmin = signinResult.getBoolean("IsAdmin");

                    JSONArray families = null;
                    // Family is read as text. The literal "null" means no members. Any other text
                    // is parsed again as a JSON array.
                    if (signinResult.getString("Family").equals("null") == false)
                        families = new JSONArray(signinResult.getString("Family"));

                    // Falling back to an empty array lets the loop run zero times while the model
                    // list is still cleared.
                    if (families == null)
                        families = new JSONArray();

                    // Clearing comes after the required top-level fields are read. A reply missing
                    // one of them therefore leaves the previous list untouched.
                    Model.clearFamilyMembersList();

                    for (int i = 0; i < families.length(); i++) {
                        // A member missing a field is logged and skipped, and the remaining
                        // members are still added.
                        try {
                            JSONObject fmJO = new JSONObject(families.getString(i));
                            Log.v("LoginUser", "family member = " + fmJO);

                            String personalPin = fmJO.getString("PersonalPin");

                            FamilyMember fm = new FamilyMember(
                                    fmJO.getString("FirstName"),
                                    fmJO.getString("LastName"),
                                    fmJO.getString("UserId"),
                                    family_pin,
                                    personalPin
                            );
                            fm.skyhookRegistered = fmJO.getString("Skyhook");

                            // "A" marks an admin. An empty value or any other value leaves isAdmin
                            // false.
                            String type = fmJO.getString("UserType");
                            if (type != null && type.length() > 0)
                                fm.isAdmin = type.equals("A");
                            else
                                fm.isAdmin = false;

                            // The member matching the account's own PersonalPin gets the account
                            // email and becomes the result. If no member matches, the call returns
                            // null even though Status was "200" and Model was rebuilt.
                            if (personalPin.equals(root_personal_pin)) {
                                fm.email = email;
                                retFm = fm;
                            }

                            // The flag is true for the member whose personal pin equals the
                            // password given to the call.
                            Model.addFamilyMember(fm, personalPin.equals(pwd));
                        } catch (JSONException e) {
                            Log.v("LoginUser", "Family member absent " + e);
                        }
                    }
                }
            } catch (Exception ex) {
                // Catches missing fields and malformed Family text alike, so every parse problem
                // reports the same message.
                statusMessage = "Temporary Internal Error";
                retFm = null;
            }
        }
        return retFm;
    }



    /**
     * Authorizes the user by pin or e-mail with a fresh OAuth request token
     * and rebuilds the family member list.
     *
     * @return Current user if successful
     */
    public static FamilyMember send(String login, String password)
    {
        // Clears state from any earlier sign-in so a stale reply or status cannot be read.
        isRequestFailed = false;
        status = "";
        signinResult = null;

        // Stored OAuth values are cleared before a new request token is fetched. The token then
        // goes with the sign-in request.
        OAuth.resetOAuthValues();
        requestToken = OAuth.getRequestToken();

        if (requestToken == null)
        {
            statusMessage = "Temporary Internal Error";
            return null;
        }

        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.setMethod("POST");

        // a numeric login is a family pin
        boolean isPin = (Utils.isNum(login));

        // The branch picks both the endpoint and the parameter names. On the pin path the password
        // is sent as personal_pin.
        if (isPin) {
            bean.setUrl("/api/mobile/authorizeWithPin");
            bean.addParam("family_pin", login);
            bean.addParam("personal_pin", password);
        } else {
            bean.setUrl("/api/mobile/authorizeAndroid");
            bean.addParam("email", login);
            bean.addParam("password", password);
        }
        // Both paths send the request token obtained above.
        bean.addParam("oauth_token", requestToken.getToken());

        bean.addHeader("Content-Type", "application/x-www-form-urlencoded");
        bean.setCookie(false);

        // Behaves the same as the reader in sendCheckLogin.
        HttpRunner.ResponseReader responseReader = new HttpRunner.ResponseReader() {
            public void read(String response) {
                try {
                    signinResult = new JSONObject(response);
                    Log.v("LoginUser", "send: result = " + signinResult);
                } catch (JSONException e) {
                    isRequestFailed = true;
                }
            }

            public void handleSuccess() {}

            public void handleFailure(String response) {
                isRequestFailed = true;
            }
        };

        httpRunner.execute(bean, responseReader);

        return handleLogin(password);
    }


    /**
     * Unlike handleCheckLogin, a missing reply leaves statusMessage unchanged. AccountId,
     * FamilyPin and Email are optional, and isAdmin is not touched.
     */
    private static FamilyMember handleLogin(String pwd)
    {
        FamilyMember retFm = null;

        if (signinResult == null)
        {
            retFm = null;
        }
        else {
            try {
                status = signinResult.getString("Status");
                Log.v("LoginUser", "send: status = " + status);

                if (status.equals("200") == false) {
                    statusMessage = signinResult.getString("Message");
                    retFm = null;
                } else {

                    // Each optional field has its own try, so one absent field is logged and stays
                    // "" without affecting the others.
                    String accountId = "";
                    try {
                        accountId = signinResult.getString("AccountId");
                    } catch (Exception e) {
                        Log.v("LoginUser", "AccountId absent " + e);
                    }

                    String family_pin = "";
                    try {
                        family_pin = signinResult.getString("FamilyPin");
                    } catch (Exception e) {
                        Log.v("LoginUser", "FamilyPin absent " + e);
                    }

                    String email = "";
                    try {
                        email = signinResult.getString("Email");
                    } catch (Exception e) {
                        Log.v("LoginUser", "Email absent " + e);
                    }

                    JSONArray families = null;
                    // Family stays required: if it is missing, getString throws and the outer
                    // catch returns null.
                    if (signinResult.getString("Family").equals("null") == false)
                        families = new JSONArray(signinResult.getString("Family"));

                    if (families == null)
                        families = new JSONArray();

                    // Clearing follows the reads of the optional fields, which cannot throw past
                    // their own catches.
                    Model.clearFamilyMembersList();

                    for (int i = 0; i < families.length(); i++) {
                        try {
                            JSONObject fmJO = new JSONObject(families.getString(i));
                            Log.v("LoginUser", "family member = " + fmJO);

                            String personalPin = fmJO.getString("PersonalPin");

                            FamilyMember fm = new FamilyMember(
                                    fmJO.getString("FirstName"),
                                    fmJO.getString("LastName"),
                                    fmJO.getString("UserId"),
                                    family_pin,
                                    personalPin
                            );
                            // Every member gets the same top-level account id and email.
                            fm.accountId = accountId;
                            fm.email = email;
                            fm.skyhookRegistered = fmJO.getString("Skyhook");
                            Model.addFamilyMember(fm, personalPin.equals(pwd));

                        } catch (JSONException e) {
                            Log.v("LoginUser", "Family member absent " + e);
                        }
                    }

                    // The result comes from Model, not from the reply. The member flagged true
                    // above is the one whose pin equalled the password.
                    retFm = Model.getCurrentUser();

                }
            } catch (Exception ex) {
                // Any failure while parsing gives the generic message and a null result.
                statusMessage = "Temporary Internal Error";
                retFm = null;
            }
        }
        return retFm;
    }

}
