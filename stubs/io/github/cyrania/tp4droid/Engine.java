/*
 * Stand-in for the native game engine, which can't be had here. It runs no game: it keeps the
 * settings in a "key value" file, takes the menu's actions, writes crash reports, and links two
 * copies of the app over TCP for net play, exchanging which game each runs.
 */
package io.github.cyrania.tp4droid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

final class Engine {
	/** Every key that GameMenu reads, with its starting value. */
	static final String[] KEYS = {"full_view", "tall_road", "map_top", "speed_bottom", "side_by_side", "lap_counter",
			"rival_highlight", "rear_warning", "ghost", "modern_controls", "stick_deadzone", "rumble", "rumble_strong",
			"language", "auto_save", "keep_music", "md_music", "md_mix", "wide", "blur_fill", "aspect", "filter",
			"integer_scale", "tv_colour", "smooth", "high_fps", "vsync"};
	/** Settings both players of a net game must share. */
	static final String NET_LOCKED = "full_view tall_road side_by_side lap_counter rival_highlight rear_warning ghost language smooth high_fps";
	/** Link states as GameMenu.netScreen takes them, and its error codes. */
	static final int LINK_UP = 0, WAITING = 1, ENDED = 2, CONNECTING = 3;
	static final int ERR_PORT = 2, ERR_ADDRESS = 3, ERR_NO_ANSWER = 4, ERR_LEFT = 5, ERR_GAME = 7;

	private final File file;
	private final int game;
	private final Map<String, Integer> settings = new LinkedHashMap<>();
	volatile boolean paused;
	volatile int linkState = -1, linkError;
	int resets, continues;
	private ServerSocket server;
	private Socket peer;

	Engine(File settingsFile, int game) {
		file = settingsFile;
		this.game = game;
		for (String k : KEYS) settings.put(k, 0);
		settings.put("stick_deadzone", 15);
		try {
			for (String line : Files.readAllLines(file.toPath())) {
				String[] kv = line.trim().split("\\s+");
				if (kv.length == 2) settings.put(kv[0], Integer.parseInt(kv[1]));
			}
		} catch (IOException | NumberFormatException ignored) {
		}
	}

	String settingsText() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Integer> e : settings.entrySet()) sb.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
		return sb.toString();
	}

	int get(String key) {
		Integer v = settings.get(key);
		return v == null ? 0 : v;
	}

	void set(String key, int value) {
		settings.put(key, value);
		try {
			Files.write(file.toPath(), settingsText().getBytes(StandardCharsets.UTF_8));
		} catch (IOException ignored) {
		}
	}

	void reset() { resets++; }

	void continueSave() { continues++; }

	String crashReport() {
		return "engine: stand-in\ngame: " + game + "\nresets: " + resets + "\ncontinues: " + continues + "\n";
	}

	/** Listens on port for one joiner, off the calling thread. */
	void host(int port) {
		linkState = WAITING;
		new Thread(() -> {
			try (ServerSocket s = new ServerSocket()) {
				s.setReuseAddress(true);
				s.bind(new InetSocketAddress(port));
				server = s;
				link(s.accept());
			} catch (BindException e) {
				end(ERR_PORT);
			} catch (IOException e) {
				if (linkState != ENDED) end(ERR_LEFT);
			}
		}).start();
	}

	/** Connects to a host, off the calling thread. */
	void join(String address, int port) {
		linkState = CONNECTING;
		new Thread(() -> {
			try {
				Socket s = new Socket();
				s.connect(new InetSocketAddress(java.net.InetAddress.getByName(address), port), 5000);
				link(s);
			} catch (UnknownHostException e) {
				end(ERR_ADDRESS);
			} catch (IOException e) {
				end(ERR_NO_ANSWER);
			}
		}).start();
	}

	private void link(Socket s) throws IOException {
		peer = s;
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		DataInputStream in = new DataInputStream(s.getInputStream());
		out.writeInt(game);
		out.flush();
		if (in.readInt() != game) {
			s.close();
			end(ERR_GAME);
			return;
		}
		linkState = LINK_UP;
		try {
			while (in.read() >= 0) { }
		} catch (IOException ignored) {
		}
		if (linkState == LINK_UP) end(ERR_LEFT);
	}

	private void end(int error) {
		linkError = error;
		linkState = ENDED;
	}

	/** Ends any link. */
	void stop() {
		try {
			if (server != null) server.close();
			if (peer != null) peer.close();
		} catch (IOException ignored) {
		}
	}
}
