/*
 * Writes the files under a directory tree into one zip archive, naming each entry by its path
 * relative to the top directory. zipFolder checks the paths, creates the archive's parent
 * directories and opens the output stream. doZipFolder then recurses through the tree and adds one
 * entry per regular file.
 */
package com.soldarex.vdf.core.utils;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Compress the files under the specified <em>dir</em> into a zip archive
	 * 
	 * @param dir
	 * @param zipPath
	 * @param filter
	 * @throws Exception
	 */
	public static void zipFolder(String dir, String zipPath, FileFilter filter) throws Exception {

		Path contentDir = Paths.get(dir);
		Path zipFile = Paths.get(zipPath);
		// Both paths must be absolute, so neither the output location nor the relative entry names
		// depend on the working directory.
		if (!contentDir.isAbsolute() || !zipFile.isAbsolute()) {
			throw new IllegalArgumentException("Absolute path is expected.");
		}

		// Need to ensure that the parent directories exist
		File parent = zipFile.toFile().getParentFile();
		if ((parent != null) && !parent.exists()) {
			if (!parent.mkdirs()) {
				throw new Exception("Failed to create parent directories for the zip file: " + zipPath);
			}
		}

		// try-with-resources closes the archive, which writes its central directory, even when
		// adding an entry fails.
		try (ZipOutputStream zs = new ZipOutputStream(Files.newOutputStream(zipFile))) {
			doZipFolder(contentDir, contentDir, zs, filter);
		}
	}

	private static void doZipFolder(Path contentDir, Path baseDir, ZipOutputStream zs, FileFilter filter) throws Exception {
		// The filter applies to directories as well as files, so a directory it rejects is skipped
		// with everything under it. A directory that cannot be listed yields null and is skipped,
		// and an empty directory produces no entry.
		File[] files = contentDir.toFile().listFiles(filter);
		if ((files != null) && (files.length != 0)) {
			for (File file : files) {
				if (file.isDirectory()) {
					//recursive call
					doZipFolder(file.toPath(), baseDir, zs, filter);
				}
				else {
					// add entry to zip
					try {
						Path filePath = file.toPath();
						// Names are relative to the top directory: with base /data, the file
						// /data/logs/a.txt becomes logs/a.txt. On Windows the backslashes become
						// forward slashes, which zip entry names use.
						String relPath = baseDir.relativize(filePath).toString();
						if (File.separatorChar == '\\') {
							relPath = relPath.replace('\\', '/');
						}
						ZipEntry zipEntry = new ZipEntry(relPath);
						zipEntry.setTime(file.lastModified());
						zs.putNextEntry(zipEntry);
						Files.copy(filePath, zs);
						zs.closeEntry();
					}
					catch (Exception ex) {
						throw new Exception("Failed add zip entry: " + file + "\nReason: " + ex.getMessage());
					}
				}
			}
		}
	}
}
