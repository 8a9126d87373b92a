/*
 * Loads typefaces from app assets and caches them by asset path, then applies one to the text
 * views in a view tree.
 */
package com.norvotia.recorders.android.web;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Hashtable;

public class Typefaces {
	private static final Hashtable<String, Typeface> mCache = new Hashtable<String, Typeface>();
	
	public static String FONT_AWESOME = "fontawesome-webfont.ttf";
	
	/**
	 * Locking the cache makes the check, load and store one step, so concurrent callers load each
	 * path only once. A null load is returned without being cached, so a later call tries again.
	 */
	public static Typeface get(Context context, String assetPath) {
		synchronized (mCache) {
			if (!mCache.containsKey(assetPath)) {
				Typeface typeface = Typeface.createFromAsset(
						context.getAssets(), 
						assetPath);
				if (typeface == null)
					return null;
				mCache.put(assetPath, typeface);
			}
			return mCache.get(assetPath);
		}
	}
	
	/**
	 * Recurses depth first into every ViewGroup and sets the cached typeface on each TextView it
	 * reaches, loading the font on first use.
	 */
	public static void overrideFonts(
				final Context context,
				final View v,
				final String fontAssetName) {
		if (ViewGroup.class.isInstance(v)) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				final View child = vg.getChildAt(i);
				overrideFonts(context, child, fontAssetName);
			}
		} else if (TextView.class.isInstance(v)) {
			((TextView) v).setTypeface(get(context, fontAssetName));
		} else if (Button.class.isInstance(v)) {
			((Button) v).setTypeface(get(context, fontAssetName));
		} else if (ToggleButton.class.isInstance(v)) {
			((ToggleButton) v).setTypeface(get(context, fontAssetName));
		}
	}
}
