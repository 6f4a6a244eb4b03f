package com.galbevel.confluence.plugin.archiving;

import com.atlassian.confluence.standin.Host;
import com.atlassian.upm.api.license.PaidLicense;
import com.atlassian.upm.api.util.Option;

import java.util.concurrent.CountDownLatch;

/**
 * Test set-up shared by the archiving run tests: a licensed host with an administrator logged in, and
 * a licence whose check holds archiving tasks until the test lets them go.
 */
public final class ArchivingTestSupport {

	private ArchivingTestSupport() {
	}

	/** Boots the host with a paid licence; user admin (an administrator) is logged in. */
	public static Host licensedHost() throws Exception {
		Host host = Host.boot();
		PaidLicense.install(host);
		host.run("user admin admin");
		host.run("login admin");
		return host;
	}

	/**
	 * Installs a paid licence that holds each task thread (named "... [CARCH]" by the task) at its licence
	 * check until the returned latch is opened, so a task stays running while the test acts.
	 */
	public static CountDownLatch holdTasks(Host host) {
		CountDownLatch release = new CountDownLatch(1);
		PaidLicense.install(host, () -> {
			if (Thread.currentThread().getName().endsWith("[CARCH]")) {
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			return Option.none();
		});
		return release;
	}

	/** The task id of a redirect to the task monitor. */
	public static String taskId(String out) {
		return out.replaceAll("(?s).*taskId=([\\w-]+).*", "$1");
	}
}
