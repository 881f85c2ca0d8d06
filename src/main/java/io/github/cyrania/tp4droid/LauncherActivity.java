/*
 * The app's start: the ROM store screen (which games are present, import, remove) and the way
 * into a game, alone or as a net host or joiner. Views are built in code, like GameMenu.
 */
package io.github.cyrania.tp4droid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.libsdl.app.R;

public final class LauncherActivity extends Activity {
	/** The palette that GameMenu shares. */
	static final int INK = Color.rgb(255, 242, 228);
	/**
	 * Secondary text and rows for games that are missing.
	 */
	static final int INK_DIM = Color.rgb(190, 170, 190);
	/**
	 * Background colour of every button made here.
	 */
	static final int ACCENT = Color.rgb(255, 122, 40);
	private static final int BG = Color.rgb(18, 9, 32);
	/**
	 * Request code that ties the picker's result back to onActivityResult.
	 */
	static final int PICK = 1;

	private LinearLayout list;
	/**
	 * refresh() builds a new field each time, so any typed address is dropped after an import or
	 * removal.
	 */
	private EditText address;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(40, 30, 40, 30);
		list.setBackgroundColor(BG);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
		refresh();
	}

	/** Rebuilds the screen from what Roms finds on disk. */
	void refresh() {
		// Clearing first lets refresh() run again after each import or removal without repeating
		// rows.
		list.removeAllViews();
		boolean any = Roms.any(this);
		// The big heading appears only when no game is present.
		if (!any) list.addView(text(getString(R.string.home_missing), 26, INK));
		list.addView(text(getString(any ? R.string.home_ready_sub : R.string.home_missing_sub), 15, INK_DIM));
		for (int i = 0; i < Roms.COUNT; i++) {
			// Copied into a final local so the button lambdas capture this row's index.
			final int game = i;
			boolean have = Roms.have(this, i);
			// Rows read "name  ·  status"; the tests match that exact spacing.
			list.addView(text(Roms.name(this, i) + "  ·  " + getString(have ? R.string.status_ready : R.string.status_missing), 17, have ? INK : INK_DIM));
			// Play and remove buttons appear only for games that are present.
			if (have) {
				LinearLayout row = new LinearLayout(this);
				row.addView(button(getString(R.string.play), () -> play(game, 0, "")));
				row.addView(button("✕", () -> {
					Roms.remove(this, game);
					refresh();
				}));
				list.addView(row);
			}
		}
		list.addView(button(getString(R.string.import_rom), this::pick));
		list.addView(text(getString(R.string.import_sub), 13, INK_DIM));
		address = new EditText(this);
		address.setTextColor(INK);
		address.setSingleLine(true);
		LinearLayout net = new LinearLayout(this);
		net.addView(button(getString(R.string.net_host), () -> net(1)));
		net.addView(button(getString(R.string.net_join), () -> net(2)));
		list.addView(net);
		list.addView(address);
	}

	private void pick() {
		// Any MIME type is accepted, because imports can be single ROM files or zips.
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
		try {
			startActivityForResult(i, PICK);
		} catch (ActivityNotFoundException e) {
			// Reached when no app on the device can handle ACTION_OPEN_DOCUMENT.
			toast(getString(R.string.import_no_picker));
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Ignores other request codes, a cancelled pick and a result without a URI.
		if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
		Uri uri = data.getData();
		// Reads and copies the file off the UI thread, then switches back to show the toast and
		// rebuild the screen.
		new Thread(() -> {
			String msg;
			try {
				// Each import starts from an empty Result.
				msg = message(Roms.importUri(this, uri, new Roms.Result()));
			} catch (IOException e) {
				// An I/O failure shows the unknown-file text, with the exception message added in
				// parentheses.
				msg = getString(R.string.import_unknown) + " (" + e.getMessage() + ")";
			}
			// Effectively final copy, needed because msg is assigned in two branches.
			String shown = msg;
			runOnUiThread(() -> {
				toast(shown);
				refresh();
			});
		}).start();
	}

	/** One message for what an import found. */
	String message(Roms.Result r) {
		// Checked in order: any games found win, then the md ROM, then the DSP file, else unknown;
		// two games give "A, B".
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < Roms.COUNT; i++)
			if (r.games[i]) names.append(names.length() > 0 ? ", " : "").append(Roms.name(this, i));
		if (names.length() > 0) return getString(R.string.import_found, names);
		if (r.md) return getString(R.string.import_md_found);
		if (r.dsp) return getString(R.string.import_dsp_not_needed);
		return getString(R.string.import_unknown);
	}

	/** what: 1 hosts, 2 joins the address typed below the buttons. */
	private void net(int what) {
		int game = -1;
		// Net play uses the first present game in index order; a joiner running a different game
		// ends the link with a game error.
		for (int i = 0; i < Roms.COUNT && game < 0; i++) if (Roms.have(this, i)) game = i;
		if (game < 0) {
			toast(getString(R.string.net_need_rom));
			return;
		}
		String host = address.getText().toString().trim();
		// Hosting needs no address; only joining requires one.
		if (what == 2 && host.isEmpty()) {
			toast(getString(R.string.net_join_need));
			return;
		}
		play(game, what, host);
	}

	private void play(int game, int net, String host) {
		startActivity(new Intent(this, GameActivity.class).putExtra(GameActivity.GAME, game)
				.putExtra(GameActivity.NET, net).putExtra(GameActivity.HOST, host));
	}

	private void toast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}

	private TextView text(String s, int sp, int color) {
		TextView t = new TextView(this);
		t.setText(s);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		t.setTextColor(color);
		t.setPadding(0, 8, 0, 8);
		return t;
	}

	private Button button(String s, Runnable run) {
		Button b = new Button(this);
		b.setText(s);
		b.setTextColor(INK);
		b.setBackgroundColor(ACCENT);
		b.setOnClickListener(v -> run.run());
		return b;
	}
}
