/*
 * Sends account creation, family member addition and invite-resend requests to the mobile API and
 * applies the replies to Model. Each public method clears createresult and statusMessage and
 * builds a form-encoded POST. It runs the request on this class's own HttpRunner, whose reader
 * stores the parsed JSON in createresult, then calls a matching private handler that reads it.
 * Handlers read Status as an int, copy Message into statusMessage and count only 200 as success.
 * An unparseable reply leaves createresult null, so the handler returns false or null at once.
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.utils.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp {

    protected static final String LOG_TAG = "SignUp";

    /**
     * A separate HttpRunner instance, not the one RequestsManager provides.
     */
    private static HttpRunner httpRunner = new HttpRunner();
    /**
     * The last parsed reply. Null means nothing could be parsed.
     */
    public static JSONObject createresult = null;
    public static String statusMessage = "";
    /**
     * Set only by _handleCreateAccountResponse, from the reply's AccountId.
     */
    public static String accountId = "";

    /**
     * Creates an account at /api/mobile/signup and returns true only when Status is 200.
     */
    public static boolean sendCreate(String login, String password, String invite_code, String invite_src)
	{

        OAuth.resetOAuthValues();

        createresult = null;
        statusMessage = "";

        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.setMethod("POST");
        bean.setUrl("/api/mobile/signup");
        bean.addParam("email", login);
        bean.addParam("password", password);
        bean.addParam("zip", "00000");		//NOT provided
        bean.addParam("invite_code", invite_code);
        bean.addParam("invite_src", invite_src);

        bean.addHeader("Content-Type", "application/x-www-form-urlencoded");
        bean.setCookie(false);

        HttpRunner.ResponseReader responseReader = new HttpRunner.ResponseReader() {
            public void read(String response) {
                try {
                    // A parse error is swallowed, so createresult stays null and the handler
                    // returns false.
                    createresult = new JSONObject(response);
                } catch (JSONException e) {
                }
            }
            public void handleSuccess() {
            }
            public void handleFailure(String response) {
            }
        };
        
        httpRunner.execute(bean, responseReader);
        
        return _handleCreateAccountResponse(login, password);

    }


    /**
     * Adds a member to the family of the current user.
     *
     * @param fname first name
     * @param lname last name
     * @param email optional e-mail of the new member
     * @return user id of the new member, or null on failure
     */
    public static String sendAddMember(String fname, String lname, String email)
    {
        createresult = null;
        statusMessage = "";

        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.setMethod("POST");
        bean.setUrl("/api/mobile/addFamilyMember");

        // Pins come from the current user. Without one, they come from the first family member. If
        // there is neither, no pin parameters are sent.
        if (Model.getCurrentUser() == null) {
            if (Model.getFamilyMembersList().size() > 0) {
                bean.addParam("personalPin", Model.getFamilyMembersList().get(0).personalPin);
                bean.addParam("familyPin", Model.getFamilyMembersList().get(0).familyPin);
            }
        } else {
            bean.addParam( "personalPin", Model.getCurrentUser().personalPin  );
            bean.addParam( "familyPin", Model.getCurrentUser().familyPin  );
        }


        bean.addParam("firstName", fname);
        bean.addParam("lastName", lname);
        // The email parameter is sent only when non-null and non-empty.
        if (email != null && email.length() > 0)
            bean.addParam("email", email);

        // REST header params
        bean.addHeader("Content-Type", "application/x-www-form-urlencoded");
        bean.setCookie(false);

        HttpRunner.ResponseReader responseReader = new HttpRunner.ResponseReader() {
            public void read(String response) {
                try {
                    createresult = new JSONObject(response);
                    Log.v(LOG_TAG, "result - " + createresult);
                } catch (JSONException e) {
                }
            }
            public void handleSuccess() {
            }
            public void handleFailure(String response) {
            }
        };

        // The handler reads createresult as soon as execute returns.
        httpRunner.execute(bean, responseReader);

        return _handleAddMemberResponse(fname, lname);
    }


    /**
     * Unlike the other two requests here, this one carries OAuth parameters. It returns true only
     * when Status is 200.
     */
    public static boolean resendInviteEmail(String uid, String email)
    {
        createresult = null;
        statusMessage = "";

        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.setMethod("POST");
        bean.setUrl("/api/mobile/resendInviteEmail");
        bean.addParam("invite_user_id", uid);
        bean.addParam("email", email);
        OAuth.addOAuthParams(bean);

        // REST header params
        bean.addHeader("Content-Type", "application/x-www-form-urlencoded");
        bean.setCookie(false);

        HttpRunner.ResponseReader responseReader = new HttpRunner.ResponseReader() {
            public void read(String response) {
                try {
                    createresult = new JSONObject(response);
                    Log.v(LOG_TAG, "result - " + createresult);
                } catch (JSONException e) {
                }
            }
            public void handleSuccess() {
            }
            public void handleFailure(String response) {
            }
        };

        httpRunner.execute(bean, responseReader);

        return _handleResendInviteEmail();
    }


    /**
     * Message is read right after Status, so statusMessage holds the server text even when a later
     * field is missing. Any missing field makes the result false.
     */
    private static boolean _handleCreateAccountResponse(String pLogin, String pPassword)
    {
        boolean retVal = false;

        if ( createresult == null ) {
            return retVal;
        }

        try {

            int status 	= createresult.getInt("Status");
            statusMessage  = createresult.getString("Message");

            String pin = createresult.getString("PersonalPin");
            String userId = createresult.getString("UserId");
            accountId = createresult.getString("AccountId");
            String familyPin = createresult.getString("FamilyPin");
            // Builds a member with the placeholder name "@Created" and fills it with the ids from
            // the reply.
            FamilyMember fm = new FamilyMember("@Created");
            fm.uid = userId;
            fm.accountId = accountId;
            fm.personalPin = pin;
            fm.familyPin = familyPin;
            Model.addFamilyMember(fm, true);


            if ( status == 200 ) {
                retVal 	= true;
            } else {
            	retVal = false;
            }
        }
        catch ( Throwable ex ) {
        	retVal = false;
        }

        return retVal;
    }


    /**
     * Returns the new member's UserId on Status 200, otherwise null. The names come from the
     * caller, and the pins come from the reply.
     */
    private static String _handleAddMemberResponse(String fname, String lname)
    {
        String retVal = null;

        if ( createresult == null ) {
            return retVal;
        }

        try {

            int status 	= createresult.getInt("Status");
            statusMessage  = createresult.getString("Message");

            if ( status == 200 ) {

                String uid = createresult.getString("UserId");
                FamilyMember fm = new FamilyMember(fname, lname, uid,
                        createresult.getString("FamilyPin"),
                        createresult.getString("PersonalPin")
                );

                // Adds the new member with the flag false, unlike account creation.
                Model.addFamilyMember(fm, false);
                retVal = uid;

            } else {
                retVal = null;
            }
        }
        catch ( Throwable ex ) {
            retVal = null;
        }

        return retVal;
    }


    /**
     * Only Status and Message are read. There is no model change.
     */
    private static boolean _handleResendInviteEmail()
    {
        boolean retVal = false;

        if ( createresult == null ) {
            return retVal;
        }

        try {

            int status  = createresult.getInt("Status");
            statusMessage  = createresult.getString("Message");

            if ( status == 200 ) {
                retVal = true;
            } else {
                retVal = false;
            }
        }
        catch ( Throwable ex ) {
            retVal = false;
        }

        return retVal;
    }


    /**
     * Accepts anything Double.parseDouble accepts. "1234", "1e3" and " 12 " give true, "12a" gives
     * false, and null gives false without parsing.
     */
    public static boolean isNum(String strNum)
    {
        boolean ret = false;
        if ( strNum != null )
        {
            try {
                Double.parseDouble(strNum);
                ret = true;
            } catch (NumberFormatException nfe) {}
        }
        return ret;
    }

}
