/* Stand-in for the TI utility plug-in's file helpers. */
package com.ti.util.File;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

public class FileUtil {

	public static boolean fileExist(String path) {
		return path != null && new File(path).exists();
	}

	/** @return true when the file is gone */
	public static boolean delete(String path) {
		File file = new File(path);
		return file.delete() || !file.exists();
	}

	/** Creates the folder with its parents. */
	public static boolean mkdir(String path) {
		File dir = new File(path);
		return dir.mkdirs() || dir.isDirectory();
	}

	/** @return the names of the folder's children that the filter accepts, or null when it is no folder */
	public static String[] getChildren(String dir, FilenameFilter filter) {
		return new File(dir).list(filter);
	}

	/** Deletes everything in the folder. */
	public static boolean deleteChildren(String dir) {
		File[] children = new File(dir).listFiles();
		if (children == null)
			return false;
		boolean ok = true;
		for (File child : children) {
			if (child.isDirectory())
				ok &= deleteChildren(child.getPath());
			ok &= child.delete();
		}
		return ok;
	}

	/** @return true when a file of that name can be made */
	public static boolean isValidFileName(String path) {
		try {
			File file = Paths.get(path).toFile();
			return !file.getName().isEmpty() && file.getCanonicalPath() != null;
		} catch (InvalidPathException | IOException e) {
			return false;
		}
	}
}
