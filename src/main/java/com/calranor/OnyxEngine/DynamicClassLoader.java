/*
 * Loads a class by its fully qualified name from this app's own installed APK and initializes it.
 * CreateClass finds the APK path through the package manager and builds a new PathClassLoader on
 * it, and FindClass then does the lookup.
 */
package com.calranor.OnyxEngine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.PathClassLoader;

public class DynamicClassLoader {

	public static Class<?> CreateClass(Context context, String className) throws ClassNotFoundException, LinkageError, ExceptionInInitializerError, PackageManager.NameNotFoundException
	{
		//Get the application's package name
		String packageName = context.getPackageName();
 
		//Get the apk file path and build a class loader on it
		PackageManager manager = context.getPackageManager();
		ApplicationInfo info = manager.getApplicationInfo (packageName, 0);
		String apkFilePath = info.sourceDir;
		// The parent is the system class loader rather than the app's loader, and each call builds
		// a new loader, so loading the same name twice yields two distinct Class objects.
		PathClassLoader classLoader = new PathClassLoader (apkFilePath, ClassLoader.getSystemClassLoader ());
 		
		return FindClass(className, classLoader);
	}
	
	private static Class<?> FindClass (String qClassName, ClassLoader classLoader) throws ClassNotFoundException, LinkageError, ExceptionInInitializerError 
	{
		// Passing true runs static initializers now, which is why ExceptionInInitializerError can
		// surface here.
		return Class.forName (qClassName, true, classLoader);
	}
}
