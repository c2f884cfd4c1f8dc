/*
 * Stand-in for the chat app's share SDK (com.tencent.mm.sdk.openapi), which no registry serves.
 * Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;
		public WXMediaMessage message;
		public int scene;
	}
}
