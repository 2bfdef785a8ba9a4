/*
 * Reports whether shared external storage is mounted with read and write access.
 */
package com.velverel.TNRMagazine;

import android.os.Environment;

public class ExternalStorage {
	public static boolean canWrite() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
