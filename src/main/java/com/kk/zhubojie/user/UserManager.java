/*
 * Gives static access to the signed-in user. The login flag and id are read from SessionPrefs each
 * time, while the User record is loaded from UserDao once and cached in a static field until
 * setCurrentUser or logout replaces it.
 */
package com.kk.zhubojie.user;

import android.content.Context;
import android.content.Intent;

import com.kk.zhubojie.db.UserDao;
import com.kk.zhubojie.db.entity.User;
import com.kk.zhubojie.utils.SessionPrefs;

public class UserManager {

	private static User currentUser;

	public static boolean isLoggedIn() {
		return SessionPrefs.getPreferences().isUserLoggedIn();
	}

	public static int getUserId() {
		return SessionPrefs.getPreferences().getLoginId();
	}

	/**
	 * Never returns null: if no stored row matches the login id, an empty User is cached and
	 * returned. The cache is not refreshed afterwards.
	 */
	public synchronized static User getCurrentUser() {
		if (currentUser == null) {
			currentUser = UserDao.getInstance().queryUser("user_id = ?",
					new String[] { "" + SessionPrefs.getPreferences().getLoginId() });
			if (currentUser == null) {
				currentUser = new User();
			}
		}
		return currentUser;
	}

	public static void setCurrentUser(User user) {
		currentUser = user;
	}

	/**
	 * The null selection deletes every stored user. The cache and session id are then cleared, and
	 * the saved password is erased unless remember-password is set.
	 */
	public static void logout() {
		UserDao.getInstance().deleteUser(null, null);
		if (currentUser != null) {
			currentUser.clear();
		}
		currentUser = null;
		SessionPrefs.getPreferences().setUserLoggedIn(false);
		SessionPrefs.getPreferences().setSessionId("");
		if (!SessionPrefs.getPreferences().isRememberPassword()) {
			SessionPrefs.getPreferences().setLoginPassword("");
		}

	}
	
	public static void openLogin(final Context context) {
		if (context != null) {
			context.startActivity(new Intent(context, LoginActivity.class));
		}
	}
}
