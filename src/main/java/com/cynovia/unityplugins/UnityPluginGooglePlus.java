/*
 * Loading the class registers it with Common as an activity handler and logs its creation. Later,
 * init logs once more, and isConnected returns false to callers.
 */
package com.cynovia.unityplugins;

import com.cynovia.common.Common;
import com.cynovia.common.Log;

import java.util.HashSet;

public class UnityPluginGooglePlus {
	static {
		// The static block runs once on class load, so registration happens as soon as anything
		// first references this class, before create or init are called.
		Log.Print("Created UnityPluginGooglePlus.");

		// Register this class as an activity handler
		Common.addActivityHandler(UnityPluginGooglePlus.class);
	}

	private static int RC_UNUSED = 5001;

	private static HashSet<String> questsSet = new HashSet<String>();
	private static boolean isQuestsOpened = false;
	
	public static void create(){

	}
	public static void init(){
		Log.Print("init UnityPluginGooglePlus.");
	}

	public static void reportScore(String leaderBoardID, long score) {
	}

	public static void reportAchivement(String achivementID) {
	}
	
	public static void reportEvent(String eventId, int count) {
	}

	public static void showAchievements() {
	}

	public static void showLeaderboards() {
	}
	
	public static void showQuests() {

	}

	// 네트마블 콜백
	public static void onConnectToChannel(){
	}
	public static void onDisconnectFromChannel() {
	}
	public static boolean isConnected() {
		return false;
	}

	public static void onResume() {

	}
}
