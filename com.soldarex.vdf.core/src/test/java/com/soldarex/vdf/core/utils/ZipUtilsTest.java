/*
 * Zips a folder through a FileFilter and reads the archive back with ZipInputStream to check entry
 * names and contents. Entries are named relative to the folder, with / between levels. Filtered
 * files are left out. A relative source folder is rejected with IllegalArgumentException.
 */
package com.soldarex.vdf.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Zips a folder and unzips the archive again */
class ZipUtilsTest {

	@TempDir
	Path tmp;

	@Test
	void zipAndUnzipFolder() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("logs/sub"));
		Files.writeString(tmp.resolve("logs/a.txt"), "first");
		Files.writeString(dir.resolve("b.txt"), "second");
		Files.writeString(dir.resolve("skip.tmp"), "filtered out");
		// The out folder is not created here, so zipFolder has to make the archive's parent.
		Path zip = tmp.resolve("out/logs.zip");

		FileFilter noTmp = f -> !f.getName().endsWith(".tmp");
		ZipUtils.zipFolder(tmp.resolve("logs").toString(), zip.toString(), noTmp);

		Map<String, String> unzipped = new TreeMap<>();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				unzipped.put(e.getName(), new String(in.readAllBytes()));
			}
		}
		// skip.tmp is filtered out, and the file in sub is named sub/b.txt. No entries are made
		// for the folders themselves, since such entries would also land in the map and break the
		// equality.
		assertEquals(Map.of("a.txt", "first", "sub/b.txt", "second"), unzipped);
	}

	@Test
	void rejectsRelativePaths() {
		assertThrows(IllegalArgumentException.class, () -> ZipUtils.zipFolder("logs", tmp.resolve("x.zip").toString(), null));
	}
}
