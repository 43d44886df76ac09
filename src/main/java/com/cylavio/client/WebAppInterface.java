package com.cylavio.client;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavascriptからAndroidのメソッドを呼び出せるようにするためのインターフェースクラス
 */
public class WebAppInterface{
    /**
     * setSession and switchBoard cast this to HomeActivity. Any other context makes them throw
     * ClassCastException.
     */
    Context mContext;

    WebAppInterface(Context c) {
        mContext = c;
    }

    /**
     * Showing a native toast
     * @param toast Text to show in a toast
     * @see android.widget.Toast#makeText(Context, CharSequence, int)
     */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }
    

    /**
     * Setting a sessionID
     * @param session JSON format String
     */
    @JavascriptInterface
    public void setSession(String session) {
    	try {
			// Expects an object with "session_id", "user_id" and "username", as the login answer
			// has, and makes User.current from them. Malformed JSON or a missing key is only
			// logged, and what was not yet set is left unchanged.
			JSONObject jo=new JSONObject(session);
			((HomeActivity)mContext).session_id= jo.getString("session_id");
			User.current = new User(jo.getLong("user_id"), jo.getString("username"), jo.getString("session_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Switches the HomeActivity to the given board
     */
    @JavascriptInterface
    public void switchBoard(int id,int owner_id,int drawable){
    	((HomeActivity)mContext).switchToBoard(id,owner_id,drawable);
    }
    

}
