/*
 * Carries one image path relative to the site, which DataProvingAdapter appends to the base URL.
 */
package com.rd.grcf.homepage;

public class DateProvingBean {
	private String imagepath;

	public String getImagepath() {
		return imagepath;
	}

	public void setImagepath(String imagepath) {
		this.imagepath = imagepath;
	}
}
