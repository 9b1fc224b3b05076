/*
 * Holds one process-wide Context and serves it to callers. getResourceAsStream uses that Context
 * to open a named resource: it tries a drawable resource first and falls back to the asset folder.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AppContext {

	public static boolean debugEnabled = true;

	/**
	 * Null until setContext runs. Every method here dereferences getContext() without a check, so
	 * setContext must be called before any lookup.
	 */
	private static Context mContext = null;

	public static Context getContext() {
		return mContext;
	}

	public static void setContext(Context context) {
		mContext = context;
	}

	// Looks for a forward-lock protected drawable "res_<name>" first, then falls back to the assets.
	public static final InputStream getResourceAsStream(String key) {

		InputStream in = null;

		if (key.startsWith("/")) {
			key = key.substring(1);
		}
		// Keeps only the file name, lowercased and cut at its first dot. For "/img/Hero.PNG" the
		// key becomes "img/Hero.PNG" and basename becomes "hero"; for "a.b.png" basename is "a".
		String basename = key.substring(key.lastIndexOf('/') + 1).toLowerCase();
		int pointPos = basename.indexOf('.');
		if (pointPos != -1) {
			basename = basename.substring(0, pointPos);
		}
		int lastSlash = key.lastIndexOf('/');
		// Puts the directory part back in front of the prefixed name, so "img/Hero.PNG" is looked
		// up as "img/res_hero".
		String protectedResourceName = key.substring(0, lastSlash + 1) + "res_" + basename;

		// getIdentifier returns 0 when no drawable of that name exists in the app package.
		int resID = getContext().getResources().getIdentifier(protectedResourceName, "drawable", getContext().getPackageName());
		if (resID != 0) {
			//ok, resource exists. Could be protected any way
			in = getContext().getResources().openRawResource(resID);
			if (in != null) {
				return in;
			}
		}

		// The key is opened as given, with its extension. A missing asset turns into a null
		// return, so callers must check for null.
		AssetManager assets = getContext().getAssets();
		try {
			in = assets.open(key);
		} catch (IOException e) {
			in = null;
		}
		return in;
	}

}
