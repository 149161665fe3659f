/*
 * Reads named resources from the classpath root into byte arrays. Arrays read by preload are kept
 * in a table, so loadData and loadImage return them without reading again. release drops one
 * entry, and later loads of that name read the resource again. A missing or unreadable resource
 * yields null and is never cached. getInstance hands out one shared instance, which it creates on
 * the first call.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Reads resource files from the classpath root, keeping preloaded ones in memory until released. */
public final class ResourceLoader {
	private static ResourceLoader instance;
	private final Hashtable cache = new Hashtable();

	private ResourceLoader() {
	}

	public static synchronized ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	public void preload(String[] names) {
		for (int i = 0; i < names.length; i++) {
			byte[] data = read(names[i]);
			if (data != null) {
				cache.put(names[i], data);
			}
		}
	}

	public void release(String name) {
		cache.remove(name);
	}

	public byte[] loadData(String name) {
		byte[] data = (byte[]) cache.get(name);
		if (data == null) {
			data = read(name);
		}
		return data;
	}

	public Image loadImage(String name) {
		byte[] data = loadData(name);
		if (data == null) {
			return null;
		}
		return Image.createImage(data, 0, data.length);
	}

	private byte[] read(String name) {
		// The leading slash makes the name absolute from the classpath root; without it,
		// getResourceAsStream would look under the app/game package.
		InputStream in = getClass().getResourceAsStream("/" + name);
		if (in == null) {
			return null;
		}
		try {
			// The data is copied in 1024-byte chunks into a growing buffer, because the stream's
			// total length is not known beforehand.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			while ((n = in.read(chunk)) != -1) {
				out.write(chunk, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			// The close runs in finally so the stream is also closed after a failed read; an error
			// from close itself is ignored.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
