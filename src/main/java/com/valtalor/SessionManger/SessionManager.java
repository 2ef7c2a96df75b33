/*
 * Keeps the signed-in user's profile, login flag and cart id/count in one private
 * SharedPreferences file. createLoginSession sets the flag and profile, the save methods update
 * single values, and Logout wipes the file. Each getter reads straight from the preferences, so
 * values survive process restarts.
 */
package com.valtalor.SessionManger;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    final private SharedPreferences pref;
    /**
     * One editor is reused by every save method, and each of them commits its own change straight
     * away.
     */
    final private SharedPreferences.Editor editor;
    private static final String PREF_NAME = "VALTALOR_PREFERNCE";

    private static final String IS_LOGIN = "IsLoggedIn";
    private static final String KEY_U_ID="id";
    private static final String KEY_FIRST_NAME="f_name";
    private static final String KEY_LAST_NAME="l_name";
    private static final String KEY_MOBILE="mobil";
    private static final String CART_COUNT="card_count";
    private static final String KEY_EMAIL="email";
    private final String KEY_CART_ID="cart_id";

    public SessionManager(Context context) {

        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public void saveCartCount(String cart_count) {
        editor.putString(CART_COUNT, cart_count);

        editor.commit();
    }
    public String getCartCount() {
      // Gives "0" when nothing has been saved yet, and also after Logout clears the key.
      return pref.getString(CART_COUNT, "0");
    }
    public String getUserId() {
        // Gives "0" until createLoginSession has stored an id.
        return pref.getString(KEY_U_ID, "0");
    }

    public void updateMobile(String mobile){
        editor.putString(KEY_MOBILE, mobile);

        editor.commit();
    }
    public String getMobile() {
        return pref.getString(KEY_MOBILE, "0");
    }

    public String getCartId() {
        return pref.getString(KEY_CART_ID, "0");
    }
    public void saveCartID(String cart_id) {
        editor.putString(KEY_CART_ID, cart_id);

        editor.commit();
    }

    /**
     * All five profile values and the flag are written by one commit; cart id and cart count are
     * left as they were.
     */
    public void createLoginSession(String u_id, String f_name, String l_name, String email, String mobile) {

        editor.putBoolean(IS_LOGIN, true);


        editor.putString(KEY_U_ID, u_id);
        editor.putString(KEY_FIRST_NAME, f_name);
        editor.putString(KEY_LAST_NAME, l_name);
        editor.putString(KEY_MOBILE, mobile);
        editor.putString(KEY_EMAIL, email);
        editor.commit();
    }
    /**
     * Android applies clear() before any puts at commit, so this keeps IsLoggedIn stored as false
     * and removes every other key, including cart id and cart count.
     */
    public void Logout() {
        // A fresh local editor hides the shared field, so edits pending on the field are not part
        // of this commit.
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(IS_LOGIN, false);

        editor.clear();
        editor.commit();
    }

    public boolean isLogin() {
        // Gives false when the flag was never written.
        return pref.getBoolean(IS_LOGIN, false);
    }


}
