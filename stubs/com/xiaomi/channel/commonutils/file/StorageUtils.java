// Stand-in for the MiPush common utilities' StorageUtils (outside code that can't be had).
package com.xiaomi.channel.commonutils.file;

import android.os.Environment;

public class StorageUtils {
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
