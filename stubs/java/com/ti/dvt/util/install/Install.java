/* Stand-in for the CCS DVT install helper: the user's folders, each ending with a separator. */
package com.ti.dvt.util.install;

import java.io.File;

public class Install {

	/** @return the folder for the user's DVT settings: ~/.ti/dvt/ */
	public static String getUserDirectory() {
		File dir = new File(System.getProperty("user.home"), ".ti" + File.separator + "dvt");
		dir.mkdirs();
		return dir.getPath() + File.separator;
	}

	public static String getUserTempDirectory() {
		return System.getProperty("java.io.tmpdir") + File.separator;
	}
}
