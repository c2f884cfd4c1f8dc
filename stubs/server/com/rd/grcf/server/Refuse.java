/*
 * Part of the stand-in for the lending site's backend: thrown by an endpoint to answer
 * {"res_code": code, "res_msg": message}.
 */
package com.rd.grcf.server;

public class Refuse extends RuntimeException {

	public final String code;

	public Refuse(String code, String msg) {
		super(msg);
		this.code = code;
	}
}
