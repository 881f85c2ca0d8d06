/*
 * Stand-in for the achievements server, for runs and tests on this machine. It serves a data file
 * given at its start, one record a line (fields split by tabs; a badge file is relative to the
 * data file):
 *   user NAME PASSWORD SCORE
 *   set HASH                         (the MD5 of a ROM's content)
 *   ach ID POINTS BADGE TITLE DESCRIPTION   (of the set above)
 *   badge NAME FILE
 *   unlock USER ID
 * Start: java -cp target/classes io.github.cyrania.tp4droid.CheevosServer PORT DATAFILE
 */
package io.github.cyrania.tp4droid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class CheevosServer {
	private final Map<String, String[]> users = new HashMap<>();
	private final Map<String, List<String[]>> sets = new HashMap<>();
	private final Map<String, File> badges = new HashMap<>();
	private final Set<String> unlocks = new HashSet<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final HttpServer http;

	public CheevosServer(int port, File data) throws IOException {
		List<String[]> set = null;
		for (String line : Files.readAllLines(data.toPath())) {
			String[] f = line.split("\t");
			if (f[0].equals("user")) users.put(f[1], f);
			else if (f[0].equals("set")) sets.put(f[1], set = new ArrayList<>());
			else if (f[0].equals("ach")) set.add(f);
			else if (f[0].equals("badge")) badges.put(f[1], new File(data.getParentFile(), f[2]));
			else if (f[0].equals("unlock")) unlocks.add(f[1] + "\t" + f[2]);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private synchronized void handle(HttpExchange x) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = x.getRequestURI().getRawQuery();
		if (query != null)
			for (String kv : query.split("&")) {
				String[] p = kv.split("=", 2);
				q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
			}
		String path = x.getRequestURI().getPath();
		byte[] body;
		if (path.equals("/login")) {
			String[] u = users.get(q.get("user"));
			if (u == null || !u[2].equals(q.get("password"))) body = bytes("ERR\tWrong user name or password.");
			else {
				String token = UUID.randomUUID().toString();
				tokens.put(token, u[1]);
				body = bytes("OK\t" + token);
			}
		} else if (path.equals("/set")) {
			String user = tokens.get(q.get("token"));
			List<String[]> set = sets.get(q.get("hash"));
			if (user == null) body = bytes("ERR\tPlease sign in again.");
			else if (set == null) body = bytes("NOSET");
			else {
				StringBuilder sb = new StringBuilder("OK\t" + users.get(user)[3] + "\n");
				for (String[] a : set)
					sb.append(a[4]).append('\t').append(a[5]).append('\t').append(a[2]).append('\t').append(a[3]).append('\t')
							.append(unlocks.contains(user + "\t" + a[1]) ? 1 : 0).append('\n');
				body = bytes(sb.toString());
			}
		} else if (path.equals("/badge") && badges.containsKey(q.get("name"))) {
			body = Files.readAllBytes(badges.get(q.get("name")).toPath());
		} else {
			x.sendResponseHeaders(404, -1);
			x.close();
			return;
		}
		x.sendResponseHeaders(200, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		new CheevosServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("achievements stand-in on 127.0.0.1:" + args[0]);
	}
}
