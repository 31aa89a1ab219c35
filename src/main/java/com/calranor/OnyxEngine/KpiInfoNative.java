/*
 * Static getters that report device, locale, app and channel details as strings, each built fresh
 * on every call. The values come from Build, the default Locale, secure settings, the package
 * manager and the running OnyxActivity. Several read OnyxActivity's static context or activity, so
 * those must be set before they are called. The two version getters return "0" if the package
 * lookup throws.
 */
package com.calranor.OnyxEngine;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KpiInfoNative
{
	/**
	 * For example, brand A, model B1 and device b1x give "A B1@b1x"; trim only strips whitespace
	 * at the outer ends of the joined string.
	 */
	public static final String brand() { return String.format("%s %s@%s", Build.BRAND, Build.MODEL, Build.DEVICE).trim(); }
	public static final String systemVersion() { return Build.VERSION.RELEASE; }
	public static final String currentDate()
	{
		// The pattern gives, for example, 2000-01-02T03:04:05.006+0100, in the default time zone,
		// with ASCII digits whatever the device's locale.
		final String format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
		return dateFormat.format(new Date());
	}
	
	public static final String language() { return Locale.getDefault().getLanguage(); }
	public static final String country() { return Locale.getDefault().getCountry(); }
	public static final String deviceID() {
		// Reads ANDROID_ID through the app context's content resolver.
		return Settings.Secure.getString(OnyxActivity.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	public static final String idsUserId() { return OnyxActivity.getOnyxActivity().getIdsUserId(); }
	
	public static final String screenResolution()
	{
		WindowManager wm = (WindowManager) OnyxActivity.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
			// A display 1080 pixels wide and 1920 high yields "1080x1920".
			size.x = display.getWidth();
			size.y = display.getHeight();
		return String.format("%dx%d", size.x, size.y);
	}
	
	public static final String channelID() { return OnyxActivity.getOnyxActivity().getChannelID(); }
	/**
	 * Fixed at "true" whatever the build type.
	 */
	public static final String isRelease() { return "true"; }
	public static final String appVersionCode()
	{
		String appVer = "0";
		try {
			// The integer versionCode is formatted in decimal, so 42 becomes "42", and any
			// exception leaves the "0" default.
			int versionCode = OnyxActivity.getAppContext().getPackageManager().getPackageInfo(OnyxActivity.getAppContext().getPackageName(), 0).versionCode;
			appVer = String.format("%d", versionCode);
		} catch (Throwable e) {}

		return appVer;
	}
	
	public static final String appVersionName()
	{
		String appVer = "0";
		try {
			appVer = OnyxActivity.getAppContext().getPackageManager().getPackageInfo(OnyxActivity.getAppContext().getPackageName(), 0).versionName;
		} catch (Throwable e) {}

		return appVer;
	}
}
