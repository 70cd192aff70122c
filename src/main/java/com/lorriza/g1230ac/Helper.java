/*
 * Static utilities used across the app: parsing server replies into row lists, posting files to
 * the content server, a disk image cache, and random key generation. Images go through the cache
 * in this order: searchImageCache looks up the file named by the hashed URL with
 * getCacheImageFileName, falls back to downloadToCache, and decodes whatever either one left in
 * the one-element path array. manageCache trims the same directory by last-modified time. Lookups
 * refresh that time, so the trim order is least recently used.
 */
package com.lorriza.g1230ac;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * Shared helpers: reply parsing, uploads, the image cache and key generation.
 */
public class Helper {
	/** Text made only of these characters is refused by the name filters. */
	public static String specialCharacters = "[!@#$%^&*'\"~`;:_=+\\-(){}\\[\\]<>/\\\\|?]+";

	public static String YOUTUBE_DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";

	/** Upload script of the content server. */
	static final String UPLOAD_URL = "http://content.example/upload.php";

	/** Cached images beyond this many bytes are removed, oldest first. */
	static final long CACHE_LIMIT = 30 * 1024 * 1024;

	/**
	 * The row elements of a server reply, in document order. null when the reply is empty or
	 * cannot be parsed, an empty list when it holds no rows.
	 */
	public static NodeList getXMLNodeList(String xml) {
		try {
			// The reply is turned into UTF-8 bytes for the parser. A null xml throws here and also
			// ends as null.
			InputStream is = new ByteArrayInputStream(xml.getBytes("utf-8"));
			// Matching rows are found at any depth below the root, so a root holding two row
			// elements gives a list of length 2.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement().getElementsByTagName("row");
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean uploadFile(String localPath, String remoteDir, String fileName, boolean bLarge) {
		try {
			// Any failure, including no network, becomes false, and the picture is sent with
			// rotation 0.
			return uploadFile(localPath, remoteDir, fileName, bLarge, 0);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Sends a file to remoteDir on the content server, which stores it turned by rotateDegrees.
	 * false when it was not stored, e.g. because the folder does not exist yet.
	 */
	public static boolean uploadFile(String localPath, String remoteDir, String fileName, boolean bLarge, int rotateDegrees) throws Exception {
		// Folder, name and rotation go URL-encoded in the query string, and the body carries the
		// raw file bytes.
		HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL + "?path=" + URLEncoder.encode(remoteDir, "UTF-8")
				+ "&name=" + URLEncoder.encode(fileName, "UTF-8") + "&rotate=" + rotateDegrees).openConnection();
		// Only connecting is limited to ten seconds; no read timeout is set here.
		conn.setConnectTimeout(10000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		InputStream in = new FileInputStream(localPath);
		OutputStream out = conn.getOutputStream();
		// The file is streamed in 8 KB chunks, and an I/O failure while copying is thrown to the
		// caller.
		imageCopy(in, out);
		in.close();
		out.close();
		// Reading the response code waits for the server's answer, and any status other than 200
		// counts as not stored.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			return false;
		byte[] reply = new byte[2];
		InputStream ris = conn.getInputStream();
		int n = ris.read(reply);
		ris.close();
		// Success needs the reply to begin with the bytes 'o' and 'k'; anything else, such as an
		// error text, gives false.
		return n == 2 && reply[0] == 'o' && reply[1] == 'k';
	}

	static File cacheFile(String url, Context context) {
		try {
			// The file name is the MD5 of the URL as 32 lowercase hex digits, so one URL always
			// maps to the same cache file and the name holds no path characters.
			byte[] d = MessageDigest.getInstance("MD5").digest(url.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			// %02x keeps leading zeros, so byte 0x0a gives "0a" and every name has the same
			// length.
			for (byte b : d)
				sb.append(String.format("%02x", b));
			return new File(context.getCacheDir(), sb.toString());
		} catch (Exception e) {
			// If MD5 or UTF-8 is unavailable, the URL's hash code names the file instead, and it
			// may carry a minus sign.
			return new File(context.getCacheDir(), String.valueOf(url.hashCode()));
		}
	}

	/** The decoded image of url, from the cache or downloaded into it; null when there is none. */
	public static Bitmap searchImageCache(String url, Context context) throws Exception {
		String[] path = new String[1];
		// On a hit getCacheImageFileName fills path[0]; on a miss the download tries to fill it.
		if (!getCacheImageFileName(url, context, path))
			downloadToCache(url, context, path);
		if (path[0] == null)
			return null;
		// decodeFile gives null for a file that is not a decodable picture.
		return BitmapFactory.decodeFile(path[0]);
	}

	/** true when url is cached; outPath[0] then holds the file. */
	public static boolean getCacheImageFileName(String url, Context context, String[] outPath) {
		File f = cacheFile(url, context);
		if (!f.exists())
			return false;
		// Touching the file on every hit is what makes manageCache remove the least recently used
		// images rather than the oldest downloads.
		f.setLastModified(System.currentTimeMillis());
		outPath[0] = f.getAbsolutePath();
		return true;
	}

	/** Downloads url into the cache; outPath[0] stays null when it fails. */
	public static void downloadToCache(String url, Context context, String[] outPath) {
		File f = cacheFile(url, context);
		// Writing to a .part file and renaming only after a full copy keeps a half-written file
		// from ever being found as a cache hit.
		File tmp = new File(f.getPath() + ".part");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			imageCopy(in, out);
			in.close();
			out.close();
			// If the rename fails, outPath[0] stays null.
			if (tmp.renameTo(f))
				outPath[0] = f.getAbsolutePath();
		} catch (Exception e) {
			// On failure the partial file is removed and outPath[0] is left as the caller passed
			// it.
			tmp.delete();
		}
	}

	/** Removes the least recently used images while the cache is over its limit. */
	public static void manageCache(Context context) {
		// Every file in the app cache directory is counted, not only images. null means the
		// directory could not be listed.
		File[] files = context.getCacheDir().listFiles();
		if (files == null)
			return;
		long total = 0;
		for (File f : files)
			total += f.length();
		// The sort puts the oldest last-modified first, so deletion starts with the least recently
		// used file.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// The limit is 31,457,280 bytes. With 33 MB in total, files are deleted from the oldest
		// until the running total is at most that.
		for (int i = 0; i < files.length && total > CACHE_LIMIT; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}

	/**
	 * Copies until end of stream and closes neither stream, so the callers close both.
	 */
	public static void imageCopy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
	}

	/** length random upper-case letters and digits, for access keys. */
	public static String RandomStringZGenerator(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		// Each character is one of 36, so an 8-character key has 36^8, about 2.8 trillion,
		// possible values; length 0 gives an empty string.
		Random random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}
}
