/*
 * Stand-in for the chat app's share SDK (com.tencent.mm.sdk.openapi), which no registry serves.
 * Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
