/*
 * Talks to the achievements server with plain HTTP GET requests. login keeps the returned token in
 * the "cheevos" preferences. load sends that token with the MD5 of the ROM's bytes and parses the
 * reply into a GameSet, and badge downloads an image into the cache on its own thread. Every
 * request goes through open, which puts server() in front of the path and sets 5-second timeouts;
 * get then reads the whole reply as trimmed UTF-8. Until a login succeeds, load sends an empty
 * token. Failures come back as return values, not exceptions, and an empty string means there was
 * no usable answer.
 */
package io.github.cyrania.tp4droid;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The achievements client: the signed-in user, a game's set by the hash of its ROM, and badges.
 * The server's address is the "server" preference (default this machine's loopback port 8790).
 * Answers are lines of tab-separated fields.
 */
final class Cheevos {
	private Cheevos() {}

	/**
	 * One achievement parsed from a reply line; unlocked is true only when the fifth field is
	 * exactly "1".
	 */
	static final class Ach {
		String title, description, badge;
		boolean unlocked;
		int points;
	}

	/**
	 * Result of load: noSet, a non-null error (empty for no answer or an unreadable reply), or a
	 * score with the list filled.
	 */
	static final class GameSet {
		String error;
		boolean noSet;
		/**
		 * -1 stays until an OK header's score field has been parsed.
		 */
		int score = -1;
		final List<Ach> list = new ArrayList<>();

		int unlocked() {
			int n = 0;
			for (Ach a : list) if (a.unlocked) n++;
			return n;
		}

		/**
		 * Adds the points of unlocked entries only; with one unlocked 5-point and one locked
		 * 10-point entry this gives 5, while points() gives 15.
		 */
		int pointsUnlocked() {
			int n = 0;
			for (Ach a : list) if (a.unlocked) n += a.points;
			return n;
		}

		int points() {
			int n = 0;
			for (Ach a : list) n += a.points;
			return n;
		}
	}

	/**
	 * One preferences file holds the server, user and token keys.
	 */
	private static android.content.SharedPreferences prefs(Context c) {
		return c.getSharedPreferences("cheevos", Context.MODE_PRIVATE);
	}

	static String server(Context c) {
		return prefs(c).getString("server", "http://127.0.0.1:8790");
	}

	/**
	 * Null until a successful login stores the name.
	 */
	static String user(Context c) {
		return prefs(c).getString("user", null);
	}

	/** Signs in; null on success (user and token kept), else the server's message ("" for no answer). */
	static String login(Context c, String user, String password) {
		try {
			// Limit 2 keeps any further tabs inside the token or message; "OK\tabc" splits into
			// "OK" and "abc".
			String[] a = get(c, "/login?user=" + enc(user) + "&password=" + enc(password)).split("\t", 2);
			// A failed sign-in returns the text after the first tab, or the bare status word when
			// no tab follows.
			if (!"OK".equals(a[0])) return a.length > 1 ? a[1] : a[0];
			// apply() saves in the background, so the caller gets null before the write reaches
			// disk.
			prefs(c).edit().putString("user", user).putString("token", a[1]).apply();
			return null;
		} catch (Exception e) {
			// Network and parse failures all become "", which the caller shows as its no-answer
			// message.
			return "";
		}
	}

	static GameSet load(Context c, File rom) {
		GameSet s = new GameSet();
		try {
			String hash = hash(rom);
			// The hash is already lowercase hex and needs no encoding, unlike the token.
			String body = get(c, "/set?token=" + enc(prefs(c).getString("token", "")) + "&hash=" + hash);
			String[] lines = body.split("\n");
			String[] head = lines[0].split("\t");
			if ("NOSET".equals(head[0])) s.noSet = true;
			else if (!"OK".equals(head[0])) s.error = head.length > 1 ? head[1] : head[0];
			else {
				// A header without a numeric second field throws, and the catch turns that into
				// error "".
				s.score = Integer.parseInt(head[1]);
				for (int i = 1; i < lines.length; i++) {
					String[] f = lines[i].split("\t");
					// Lines with fewer than five fields are skipped, not treated as errors.
					if (f.length < 5) continue;
					Ach a = new Ach();
					a.title = f[0];
					a.description = f[1];
					// A non-numeric points field ends the parse with error "" and leaves the
					// entries read so far in list.
					a.points = Integer.parseInt(f[2]);
					a.badge = f[3];
					a.unlocked = "1".equals(f[4]);
					s.list.add(a);
				}
			}
		} catch (Exception e) {
			s.error = "";
		}
		return s;
	}

	/** Fetches the badge once into the cache dir, then shows it; locked badges are drawn faded and grey. */
	static void badge(Context c, String badge, boolean locked, ImageView view) {
		// Each character other than letters, digits, '_', '.' and '-' becomes '_', so "a/b" is
		// cached as the single file badge_a_b.
		File f = new File(c.getCacheDir(), "badge_" + badge.replaceAll("[^A-Za-z0-9_.-]", "_"));
		new Thread(() -> {
			try {
				if (!f.exists()) {
					// Downloading to a .part file and then renaming it means the exists() check
					// only finds complete downloads.
					File tmp = new File(f.getPath() + ".part");
					try (InputStream in = open(c, "/badge?name=" + enc(badge))) {
						Files.copy(in, tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					}
					tmp.renameTo(f);
				}
				android.graphics.Bitmap b = BitmapFactory.decodeFile(f.getPath());
				view.post(() -> {
					view.setImageBitmap(b);
					if (locked) {
						android.graphics.ColorMatrix m = new android.graphics.ColorMatrix();
						// Saturation 0 turns the badge grey, and alpha 120 out of 255 fades it.
						m.setSaturation(0);
						view.setColorFilter(new android.graphics.ColorMatrixColorFilter(m));
						view.setImageAlpha(120);
					}
				});
			} catch (Exception ignored) {
			}
		}).start();
	}

	private static String hash(File rom) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Reads the ROM in 64 KiB chunks, so a large ROM never has to fit in memory at once.
		try (InputStream in = new FileInputStream(rom)) {
			byte[] b = new byte[65536];
			int n;
			while ((n = in.read(b)) > 0) md.update(b, 0, n);
		}
		StringBuilder sb = new StringBuilder();
		// "%02x" gives two digits per byte, leading zero included, so the result is always 32
		// lowercase hex characters.
		for (byte x : md.digest()) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static InputStream open(Context c, String path) throws Exception {
		HttpURLConnection h = (HttpURLConnection) new URL(server(c) + path).openConnection();
		h.setConnectTimeout(5000);
		h.setReadTimeout(5000);
		return h.getInputStream();
	}

	private static String get(Context c, String path) throws Exception {
		try (InputStream in = open(c, path)) {
			// trim() drops a trailing newline, so splitting the body does not yield an empty last
			// line.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}
}
