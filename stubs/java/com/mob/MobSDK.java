/* Stand-in for the maker's tools library entry, which no registry serves: it keeps the app's context. */
package com.mob;

import android.content.Context;

public class MobSDK {
	private static Context context;

	public static void init(Context context) {
		MobSDK.context = context.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
