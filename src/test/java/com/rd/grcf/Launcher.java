/*
 * Runs LaunchProbe through JUnitCore from a plain main method, prints each failure's stack trace,
 * and exits with status 0 when every test passed and 1 otherwise.
 */
package com.rd.grcf;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (mvn -q test-compile exec:java): boots the app under Robolectric, its host here,
 * through LaunchProbe, and ends the JVM (Robolectric's main thread would keep it alive).
 */
public class Launcher {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(LaunchProbe.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
