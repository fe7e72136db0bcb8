/*
 * Keeps crash-report settings in the private preferences file "ZalvovanS.CrashReport", reached
 * through the shared instance from getInstance. initialize must run before any getter or setter,
 * since they all use the preferences field it sets. Only its first call in a process opens the
 * file, and that call also deletes three keys so their values do not carry over. Every setter
 * writes with commit, which blocks until the value is stored.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class CrashPreferences {
	private SharedPreferences preferences;
	
	public static CrashPreferences getInstance() {
		return CrashPreferencesHolder.instance;
	}
		
	public void initialize(Context context) {
		if(preferences == null) {
			preferences = context.getSharedPreferences("ZalvovanS.CrashReport", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("CrashReport.LastCrashPopup");
			editor.remove("CrashReport.Logging");
			editor.remove("CrashReport.Immediately");
			editor.commit();
		}
	}
	
	public String getUserName() {
		return preferences.getString("CrashReport.UserName", "");
	}
	
	public void setUserName(String userName) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("CrashReport.UserName", userName);
		editor.commit();
		
		// Besides being stored, the name is passed to the bridge, but only while the reporter says
		// that integration is active.
		if(CrashReporterImpl.getInstance().isCrittercismActive()) {
			CrittercismBridge.invoke(5, new Object[] {userName}, CrashSource.CRITTERCISM);
		}
	}
	
	public boolean isNdkSupported() {
		// Defaults to true when the key has never been written.
		return preferences.getBoolean("CrashReport.NDKSupport", true);
	}
	
	public void setNdkSupported(boolean ndkSupported) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("CrashReport.NDKSupport", ndkSupported);
		editor.commit();
	}
	
	public String getUnityVersion() {
		return preferences.getString("CrashReport.UnityVersion", "");
	}
	
	public void setUnityVersion(String unityVersion) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("CrashReport.UnityVersion", unityVersion);
		editor.commit();
	}
	
	public String getUnityScriptingBackend() {
		String scriptingBackend = preferences.getString("CrashReport.UnityScriptingBackend", "");
		// An unset or empty stored value reads back as "mono", so storing "" also yields "mono".
		return TextUtils.isEmpty(scriptingBackend) ? "mono" : scriptingBackend;
	}
	
	public void setUnityScriptingBackend(String scriptingBackend) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("CrashReport.UnityScriptingBackend", scriptingBackend);
		editor.commit();
	}
}
