// Stand-in for the Weibo SDK's User model: the fields the app reads, parsed from the API's JSON.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public String id;
	public String name;
	public String avatar_large;
	public String gender;
	public String description;

	public static User parse(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			User user = new User();
			user.id = json.optString("id", "");
			user.name = json.optString("name", "");
			user.avatar_large = json.optString("avatar_large", "");
			user.gender = json.optString("gender", "");
			user.description = json.optString("description", "");
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}
