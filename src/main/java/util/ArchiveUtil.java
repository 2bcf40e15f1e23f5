/*
 * Both methods call start before the work and call finish in a finally block, so finish runs even
 * when an I/O error ends the work. In between, updateProgress gets the share done after each item.
 */
package util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder and unzips an archive, reporting progress to a ProgressCallback.
 */
public class ArchiveUtil {

	/**
	 * Writes every file under dir that the filter accepts (all when it is null) into archive,
	 * named by its path below dir.
	 */
	public static File createArchive(File dir, File archive, FileFilter filter, ProgressCallback callback) throws IOException {
		List<File> files = new ArrayList<>();
		// Files are gathered before start, so the total used for progress is known up front.
		collect(dir, filter, files);
		if (callback != null) {
			callback.start();
		}
		archive.getParentFile().mkdirs();
		String base = dir.getCanonicalPath();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			int done = 0;
			for (File f : files) {
				// Entry names are paths relative to dir with '/' separators. With dir /p and file
				// /p/dashboard/a.dash, base.length()+1 also strips the separator and gives
				// dashboard/a.dash.
				String name = f.getCanonicalPath().substring(base.length() + 1).replace(File.separatorChar, '/');
				zip.putNextEntry(new ZipEntry(name));
				try (InputStream in = new FileInputStream(f)) {
					in.transferTo(zip);
				}
				zip.closeEntry();
				if (callback != null) {
					// With three files, progress goes 0.333…, 0.666…, 1.0. An empty file list
					// writes an archive with no entries and never calls updateProgress.
					callback.updateProgress((double) ++done / files.size());
				}
			}
		} finally {
			if (callback != null) {
				callback.finish();
			}
		}
		return archive;
	}

	/**
	 * Unpacks archive into destDir: the entries the filter accepts (all when it is null).
	 */
	public static void extractArchive(File archive, File destDir, FileFilter filter, ProgressCallback callback) throws IOException {
		if (callback != null) {
			callback.start();
		}
		try (ZipFile zip = new ZipFile(archive)) {
			int total = zip.size();
			int done = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else if (filter == null || filter.accept(target)) {
					target.getParentFile().mkdirs();
					try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
						in.transferTo(out);
					}
				}
				if (callback != null) {
					// Progress counts every entry, including directories and entries the filter
					// skipped, against zip.size().
					callback.updateProgress((double) ++done / total);
				}
			}
		} finally {
			if (callback != null) {
				callback.finish();
			}
		}
	}

	private static void collect(File dir, FileFilter filter, List<File> files) {
		File[] children = dir.listFiles();
		// listFiles gives null for a non-directory or on a read error; either way nothing is
		// added.
		if (children == null) {
			return;
		}
		for (File f : children) {
			// Subfolders are always walked; the filter applies to plain files only.
			if (f.isDirectory()) {
				collect(f, filter, files);
			} else if (filter == null || filter.accept(f)) {
				files.add(f);
			}
		}
	}
}
