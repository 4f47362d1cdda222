/*
 * Wraps a directory path and lists what it holds for browsing. It lists files whose extension is
 * ice in any letter case and subdirectories, each sorted by name with FileComparator. A combined
 * listing puts the directories before the ICE files.
 */
package net.talletor.iceplayer;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class IceFile extends File {
	private static final long serialVersionUID = 2153945880184817016L;
	private FileFilter ffilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			if (pathname.isFile()) {
				String fname = pathname.getName();
				// This takes the text after the last dot; a name without a dot is compared whole,
				// so a file named just ice is accepted too.
				String ext = fname.substring(fname.lastIndexOf(".") + 1)
						.toLowerCase();
				return ext.equals("ice");
			}
			return false;
		}
	};

	private FileFilter dfilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};

	public IceFile(String dirPath) {
		super(dirPath);
	}

	public File[] listIces() {
		File[] ices = this.listFiles(ffilter);
		if (ices != null)
			Arrays.sort(ices, new FileComparator());
		return ices;
	}

	public File[] listDirs() {
		File[] dirs = this.listFiles(dfilter);
		if (dirs != null)
			Arrays.sort(dirs, new FileComparator());
		return dirs;
	}

	/**
	 * List Directories and ICEs which sorted, and let directories in front of
	 * ICEs.
	 */
	public File[] listDirsAndIces() {
		File[] files = listIces();
		File[] dirs = listDirs();
		// A null listing counts as zero length when sizing the combined array.
		int fileslen = files == null ? 0 : files.length;
		int dirslen = dirs == null ? 0 : dirs.length;
		File[] dirsAndIces = new File[fileslen + dirslen];
		if (dirs != null && dirs.length > 0)
			System.arraycopy(dirs, 0, dirsAndIces, 0, dirs.length);
		if (files != null && files.length > 0)
			System.arraycopy(files, 0, dirsAndIces, dirs.length, files.length);
		return dirsAndIces;
	}
}
