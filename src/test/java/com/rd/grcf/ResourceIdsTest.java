/*
 * Checks by reflection that every resource id in the library's generated R equals the same-named
 * field in the app's R, one nested class at a time.
 */
package com.rd.grcf;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The app reads its resources through the hand-kept R; aapt's packaged table (whose ids its generated
 * PullToRefresh R mirrors) must give every resource the same id.
 */
public class ResourceIdsTest {

	@Test
	public void packagedIdsEqualTheHandKeptR() throws Exception {
		for (Class<?> packaged : com.handmark.pulltorefresh.library.R.class.getClasses()) {
			// styleable holds int arrays as well as ints, so it is skipped.
			if (packaged.getSimpleName().equals("styleable")) {
				continue;
			}
			// The "$" form names the nested class, for example R$id. A missing class or field
			// throws and fails the test.
			Class<?> kept = Class.forName("com.rd.grcf.R$" + packaged.getSimpleName());
			for (Field field : packaged.getFields()) {
				assertEquals(packaged.getSimpleName() + "." + field.getName(), field.getInt(null),
						kept.getField(field.getName()).getInt(null));
			}
		}
	}
}
