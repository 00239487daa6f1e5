/* Stand-in for the maker's tools library image helpers, which no registry serves. */
package com.mob.tools.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class BitmapHelper {
	/** Saves the URL's bytes in the context's cache folder and gives the path. */
	public static String downloadBitmap(Context context, String url) throws IOException {
		File file = new File(context.getCacheDir(), "image_" + Integer.toHexString(url.hashCode()));
		try (InputStream in = new URL(url).openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file.getPath();
	}

	/** The image type read from the file's first bytes, or null when it is none of these. */
	public static String getMime(String path) throws IOException {
		byte[] head = new byte[4];
		try (InputStream in = new FileInputStream(path)) {
			in.read(head);
		}
		return getMime(head);
	}

	/** The image type read from the first bytes given, or null when it is none of these. */
	public static String getMime(byte[] head) throws IOException {
		String magic = new String(head, "ISO-8859-1");
		if (magic.startsWith("\u0089PNG")) {
			return "png";
		} else if (magic.startsWith("\u00ff\u00d8")) {
			return "jpg";
		} else if (magic.startsWith("GIF8")) {
			return "gif";
		} else if (magic.startsWith("BM")) {
			return "bmp";
		}
		return null;
	}
}
