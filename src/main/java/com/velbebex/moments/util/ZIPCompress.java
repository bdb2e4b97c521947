/*
 * Zips a file or folder tree into one archive, and unzips an archive into a folder. Both
 * directions stream through the shared copy helper, which uses an 8 KB buffer. Each method closes
 * the streams it opens in a finally block, so on failure a partly written archive or file can be
 * left behind.
 */
package com.velbebex.moments.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具类: packs are unzipped where they are saved, and shared diaries are zipped.
 */
public class ZIPCompress {
	private static final int BUFFER = 8192;

	/**
	 * Zips a file, or a folder with everything in it, into zipFile. Entries are named relative
	 * to the folder's parent, so unzipping gives back the folder itself.
	 */
	public static void zipFile(File src, File zipFile) throws IOException {
		File parent = zipFile.getParentFile();
		if (parent != null) {
			// Missing folders above the archive are created first, so FileOutputStream can create
			// the archive file.
			parent.mkdirs();
		}
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			// The source's own name is the root of every entry. Zipping a folder named diary that
			// holds x.txt gives the entries "diary/" and "diary/x.txt".
			addEntry(out, src, src.getName());
		} finally {
			out.close();
		}
	}

	/**
	 * Unzips every entry of zipFile into desDir, making the folders it needs.
	 * @throws ZipException for a broken archive
	 */
	public static void unZipFile(File zipFile, String desDir) throws ZipException, IOException {
		File dir = new File(desDir);
		dir.mkdirs();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				// Each entry's name is resolved under desDir, so the archive's folder layout is
				// rebuilt there.
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are made for every file, because an archive may list a file
				// without, or before, its folder entry.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					// ZipInputStream reports end-of-stream at the end of the current entry, so
					// copy writes just this entry. getNextEntry then moves on to the next one.
					copy(in, out);
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}

	private static void addEntry(ZipOutputStream out, File file, String name) throws IOException {
		if (file.isDirectory()) {
			// The trailing "/" marks a directory entry, so empty folders also come back when
			// unzipping.
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			File[] children = file.listFiles();
			// listFiles returns null for a folder it cannot read, and that folder's contents are
			// then skipped.
			if (children != null) {
				for (File child : children) {
					addEntry(out, child, name + "/" + child.getName());
				}
			}
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// copy closes neither stream; the caller owns both.
		byte[] buffer = new byte[BUFFER];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
