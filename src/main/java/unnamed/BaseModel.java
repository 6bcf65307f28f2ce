/*
 * Keeps the chat login id and password in a private SharedPreferences file, writing each value
 * synchronously and reading null when it is absent.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 聊天模块的数据层：保存环信登录的用户名和密码
 */
public class BaseModel {
	private static final String PREF_NAME = "preferences_hx_user";
	protected Context context;
	private SharedPreferences preferences;

	public BaseModel(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public boolean saveHXId(String hxId) {
		// commit writes synchronously and reports whether the value reached storage, which setHXId
		// relies on.
		return preferences.edit().putString("hx_id", hxId).commit();
	}

	public String getHXId() {
		return preferences.getString("hx_id", null);
	}

	public String getPassword() {
		return preferences.getString("hx_password", null);
	}

	public boolean savePassword(String password) {
		// Storing null removes the key, so getPassword then returns null.
		return preferences.edit().putString("hx_password", password).commit();
	}
}
