/*
 * The game screen: a plain game view over the engine, with GameMenu as its pause overlay and the
 * net play screen while a link runs.
 */
package io.github.cyrania.tp4droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.libsdl.app.R;

/**
 * As GameMenu's listener, this activity receives the menu's setting changes, actions, close,
 * sign-in and sign-up requests.
 */
public final class GameActivity extends Activity implements GameMenu.Listener {
	/**
	 * Intent extra keys; NET is 0 for a solo game, 1 to host and 2 to join the address in HOST.
	 */
	static final String GAME = "game", NET = "net", HOST = "host";
	/** Net play port; a preference of the app. */
	static final int PORT = 7845;

	/**
	 * Package-visible so the tests can read the engine's counters and drive the menu.
	 */
	Engine engine;
	GameMenu menu;
	private TextView view;
	/**
	 * -2 differs from every state the engine reports, including its starting -1, so the first poll
	 * always updates the net screen.
	 */
	private int game, net, shownLink = -2;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		game = getIntent().getIntExtra(GAME, 0);
		net = getIntent().getIntExtra(NET, 0);
		// Every game shares the same settings file, so a setting stepped in one game carries over
		// to the others.
		engine = new Engine(new File(getFilesDir(), "settings.txt"), game);
		FrameLayout root = new FrameLayout(this);
		view = new TextView(this);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(Color.BLACK);
		view.setGravity(Gravity.CENTER);
		view.setOnClickListener(v -> openMenu());
		root.addView(view);
		menu = new GameMenu(this, this);
		// The menu is added after the text view, so it draws on top of it.
		root.addView(menu);
		setContentView(root);
		// The port comes from the "net" preferences, with PORT as the default; the tests set it
		// there to avoid clashes.
		int port = getSharedPreferences("net", MODE_PRIVATE).getInt("port", PORT);
		// host and join return at once; the engine connects on its own thread and reports through
		// linkState.
		if (net == 1) engine.host(port);
		else if (net == 2) engine.join(getIntent().getStringExtra(HOST), port);
		if (net != 0) handler.post(this::pollLink);
		show();
	}

	private void show() {
		view.setText(Roms.name(this, game) + "\n" + (engine.paused ? "paused" : "running"));
	}

	/** Passes the engine's link state to the net screen while it changes. */
	private void pollLink() {
		// linkState is written by another thread, so it is read once and the same value is both
		// compared and shown.
		int s = engine.linkState;
		if (s != shownLink) {
			shownLink = s;
			menu.netScreen(s, net, Build.MODEL, engine.linkError);
		}
		// Polls every 50 ms until the link has ENDED or the activity is finishing.
		if (s != Engine.ENDED && !isFinishing()) handler.postDelayed(this::pollLink, 50);
	}

	void openMenu() {
		// The engine is paused before the menu shows, and closed() is what unpauses it.
		engine.paused = true;
		show();
		menu.setRom(Roms.have(this, game) ? Roms.rom(this, game) : null);
		// Space-separated keys the menu should lock: "md_music " when Roms.haveMd is false, plus
		// NET_LOCKED during net play; "|" then ends the list.
		String lock = (Roms.haveMd(this) ? "" : "md_music ") + (net != 0 ? Engine.NET_LOCKED : "");
		menu.showMenu(engine.settingsText(), lock + "|", net != 0);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// While the menu is open, it gets every key event.
		if (menu.showing()) return menu.key(e);
		int k = e.getKeyCode();
		// Only the down event opens the menu, so the matching up event goes on to the default
		// handling.
		if (e.getAction() == KeyEvent.ACTION_DOWN && (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_BUTTON_START || k == KeyEvent.KEYCODE_ESCAPE)) {
			openMenu();
			return true;
		}
		return super.dispatchKeyEvent(e);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent e) {
		// Joystick and other generic motion goes to the open menu and counts as handled.
		if (menu.showing()) {
			menu.motion(e);
			return true;
		}
		return super.dispatchGenericMotionEvent(e);
	}

	@Override
	public void set(String name, int value) {
		engine.set(name, value);
	}

	@Override
	public void action(int what) {
		if (what == GameMenu.CONTINUE) engine.continueSave();
		else if (what == GameMenu.RESET) engine.reset();
		else if (what == GameMenu.QUIT) {
			// stop() closes any sockets before finish(), so the link threads end with the screen.
			engine.stop();
			finish();
		} else if (what == GameMenu.CRASH_REPORT) {
			try {
				// The report holds the engine's text, then a device line, then every setting.
				String report = engine.crashReport() + "device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" + engine.settingsText();
				// A write failure is ignored, so no report file is left behind.
				Files.write(new File(Roms.dir(this), "crash-report.txt").toPath(), report.getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	public void closed() {
		engine.paused = false;
		show();
	}

	@Override
	public void login() {
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		EditText user = new EditText(this), password = new EditText(this);
		user.setHint(R.string.cheevos_user);
		password.setHint(R.string.cheevos_password);
		password.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
		form.addView(user);
		form.addView(password);
		new AlertDialog.Builder(this).setTitle(R.string.cheevos_login_title).setView(form)
				.setPositiveButton(R.string.ok, (d, w) -> {
					String u = user.getText().toString(), p = password.getText().toString();
					// Signing in makes a network request, so it runs on its own thread and posts
					// the result back to the UI thread.
					new Thread(() -> {
						String error = Cheevos.login(this, u, p);
						runOnUiThread(() -> {
							// Null means success, so the menu reloads its achievements page; an
							// empty error is replaced by the no-answer text.
							if (error == null) menu.cheevosChanged();
							else Toast.makeText(this, error.isEmpty() ? getString(R.string.cheevos_no_answer) : error, Toast.LENGTH_LONG).show();
						});
					}).start();
				}).setNegativeButton(R.string.net_cancel, null).show();
	}

	@Override
	public void signUp() {
		// Opens the server's /signup page in whatever app handles VIEW intents.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Cheevos.server(this) + "/signup")));
	}

	@Override
	protected void onDestroy() {
		// Closes any net play sockets when the activity goes away by any route.
		engine.stop();
		super.onDestroy();
	}
}
