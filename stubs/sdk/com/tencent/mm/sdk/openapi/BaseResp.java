/*
 * Stand-in for the chat app's share SDK (com.tencent.mm.sdk.openapi), which no registry serves.
 * Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
}
