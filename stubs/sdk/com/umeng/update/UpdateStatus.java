/*
 * Stand-in for the app-update SDK's status codes (com.umeng.update.UpdateStatus), which no
 * registry serves.
 */
package com.umeng.update;

public class UpdateStatus {
	public static final int Yes = 0;
	public static final int No = 1;
}
