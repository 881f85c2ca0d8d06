/*
 * Builds and drives the pause overlay drawn over the game: a tabbed card list of actions and
 * settings, a RetroAchievements checklist, and a separate net play status screen. showMenu parses
 * the settings and lock text, then build creates the cards of the active tab into the rows list.
 * From then on, key, motion and taps only change the selection index sel or call a row's change.
 * Option rows edit the shared values map through put, which also forwards each change to the
 * Listener right away. close hides the overlay and reports the chosen button, and netScreen
 * replaces the content while a link is running.
 */
package io.github.cyrania.tp4droid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The in-game pause menu overlay: an options tab and a RetroAchievements tab, plus the net play
 * link screen. Selection is tracked by the menu itself so the pad and touch both drive it.
 */
final class GameMenu extends FrameLayout {
	/**
	 * Callbacks to the host: set fires on every put, so once for each key a step touches. action
	 * gets one of the codes below. closed follows action only when close runs.
	 */
	interface Listener {
		/** Push one setting change to the game right now. */
		void set(String name, int value);

		/**
		 * A menu button was chosen: resume, reset, quit, continue or crash report.
		 */
		void action(int what);

		/** The menu window was closed. */
		void closed();

		/**
		 * The user chose to sign in to RetroAchievements.
		 */
		void login();

		/**
		 * The user chose to create a RetroAchievements account.
		 */
		void signUp();
	}

	/**
	 * Codes passed to Listener.action. Note that the net screen's button reports QUIT, and the
	 * back keys on the menu report RESUME.
	 */
	static final int RESUME = 1, RESET = 2, QUIT = 3, CONTINUE = 4;

	/**
	 * "Save crash report".
	 */
	static final int CRASH_REPORT = 5;

	// The launcher's palette, so both screens match.
	private static final int INK = LauncherActivity.INK;
	private static final int INK_DIM = LauncherActivity.INK_DIM;
	private static final int ACCENT = LauncherActivity.ACCENT;
	/**
	 * Shades used only by this overlay. CARD and PANEL carry alpha below 255, so the game stays
	 * faintly visible through the cards and the panel.
	 */
	private static final int ACCENT_DARK = Color.rgb(170, 70, 20);
	private static final int CARD = Color.argb(214, 30, 14, 50);
	private static final int CARD_FOCUS = Color.rgb(255, 242, 228);
	private static final int TEXT_ON_FOCUS = Color.rgb(40, 16, 50);
	private static final int PANEL = Color.argb(236, 18, 9, 32);

	private final Listener listener;
	/**
	 * Shrink factor, kept between 0.7 and 1. dp and text multiply by it, so margins and type
	 * shrink together on small screens.
	 */
	private final float scale;

	/**
	 * Settings as parsed by showMenu. put keeps this map in step with the game, so value pills can
	 * be redrawn without asking the game again.
	 */
	private final Map<String, Integer> values = new HashMap<>();
	/**
	 * Keys whose rows are drawn dimmed and ignore change. Keys in hidden get no row at all.
	 */
	private final Set<String> locked = new HashSet<>();
	private final Set<String> hidden = new HashSet<>();

	/**
	 * Not reset by showMenu, so the menu reopens on whichever tab was last shown.
	 */
	private int tab; // 0 = options, 1 = cheevos

	// The opened game's ROM file (null if it can't be found) and its cheevos checklist.
	private File rom;
	/**
	 * Cached until showMenu or cheevosChanged clears it. cheevosLoading stops a second load thread
	 * from starting while one is still running.
	 */
	private Cheevos.GameSet cheevosSet;
	private boolean cheevosLoading;

	/**
	 * Set by showMenu. When true, the continue, reset and crash report buttons are dropped, and
	 * locked rows explain the lock with the net play text.
	 */
	private boolean net;
	/**
	 * True while netScreen owns the overlay. move, step and tab switching are ignored then, and
	 * cheevos rebuilds are skipped.
	 */
	private boolean netShowing;
	/**
	 * netScreen's state argument, so key reads 2 here as "the link ended".
	 */
	private int netState;

	/**
	 * Selectable cards in on-screen order; sel indexes this list. Both build and netScreen clear
	 * and refill it.
	 */
	private final List<Row> rows = new ArrayList<>();
	private int sel;
	/**
	 * Last direction that motion reported on each axis (-1, 0 or 1). A direction only acts when it
	 * differs from this.
	 */
	private int lastX, lastY;
	/**
	 * Pane of the current build, or null on the net screen, in which case select skips scrolling.
	 */
	private ScrollView scroll;

	GameMenu(Context context, Listener listener) {
		super(context);
		this.listener = listener;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int longSide = Math.max(dm.widthPixels, dm.heightPixels);
		int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
		// Example: a 1080x2400 screen at density 2.75 gives 392.7/450 = 0.873 and 872.7/820 =
		// 1.064. The smaller of the two, 0.873, is already within 0.7 to 1, so it is used as is.
		scale = Math.max(0.7f, Math.min(1f, Math.min(shortSide / dm.density / 450f,
				longSide / dm.density / 820f)));
		// Dims the game behind the panel. Being clickable, the overlay consumes taps that miss the
		// panel. It stays hidden until showMenu or netScreen.
		setBackgroundColor(Color.argb(150, 0, 0, 0));
		setClickable(true);
		setVisibility(GONE);
	}

	boolean showing() {
		return getVisibility() == VISIBLE;
	}

	/**
	 * The opened game's ROM, for the cheevos tab: null if it can't be found, in which case the
	 * tab only shows the username.
	 */
	void setRom(File rom) {
		this.rom = rom;
	}

	/**
	 * The cheevos settings changed: drop the cached checklist and rebuild the menu if it's
	 * onscreen.
	 */
	void cheevosChanged() {
		cheevosSet = null;
		// Rebuilds whichever tab is active and puts the selection back on the first card. The
		// cheevos Retry card calls this as well.
		if (showing() && !netShowing) {
			build();
			select(0);
		}
	}

	/** Open the menu with the game's current settings. */
	void showMenu(String settingsText, String lock, boolean net) {
		values.clear();
		// One "key value" pair per line. For example, "full_view 1" stores 1; lines without
		// exactly two tokens, or with a value that isn't an integer, are skipped.
		for (String line : settingsText.split("\n")) {
			String[] kv = line.trim().split("\\s+");
			if (kv.length == 2)
				try {
					values.put(kv[0], Integer.parseInt(kv[1]));
				} catch (NumberFormatException ignored) {
				}
		}
		// The format is locked keys, then "|", then hidden keys. For example, "wide vsync|reset"
		// locks wide and vsync and hides the reset button. The -1 limit keeps a trailing empty
		// hidden list, and empty tokens are filtered out.
		String[] lists = lock.split("\\|", -1);
		locked.clear();
		hidden.clear();
		for (String key : lists[0].trim().split("\\s+"))
			if (!key.isEmpty())
				locked.add(key);
		if (lists.length > 1)
			for (String key : lists[1].trim().split("\\s+"))
				if (!key.isEmpty())
					hidden.add(key);
		// build reads net, locked, hidden and cheevosSet, so all of them must be set before it
		// runs.
		this.net = net;
		netShowing = false;
		cheevosSet = null;
		build();
		setVisibility(VISIBLE);
		select(0);
	}

	private int get(String key) {
		// A key the game didn't send reads as 0, which shows as off or as the first choice.
		Integer v = values.get(key);
		return v == null ? 0 : v;
	}

	private boolean on(String key) {
		return get(key) != 0;
	}

	private void put(String key, int value) {
		// The map is updated before the listener is told, so refreshValues right after a step
		// already shows the new value.
		values.put(key, value);
		listener.set(key, value);
	}

	private String onOff(boolean value) {
		return getContext().getString(value ? org.libsdl.app.R.string.on : org.libsdl.app.R.string.off);
	}

	private String str(int id) {
		return getContext().getString(id);
	}

	// The menu body = a row of tabs (options / RetroAchievements) over the scrollable rows.
	// Only the active tab is built.
	private void build() {
		// Rebuilding starts from nothing: the old views, the rows and the selection are all
		// discarded.
		removeAllViews();
		rows.clear();
		sel = 0;
		// A tall panel fills the height, which lets the scroll pane take the leftover space by
		// weight in finish.
		LinearLayout body = panel(true);

		LinearLayout header = new LinearLayout(getContext());
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.addView(text(str(org.libsdl.app.R.string.menu_title), 26, INK, true), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		TextView version = text(str(org.libsdl.app.R.string.app_name).toUpperCase(Locale.ROOT), 13, ACCENT, true);
		version.setLetterSpacing(0.15f);
		header.addView(version);
		header.setPadding(dp(22), dp(14), dp(22), dp(8));
		body.addView(header);

		LinearLayout tabs = new LinearLayout(getContext());
		tabs.setGravity(Gravity.CENTER_VERTICAL);
		tabs.setPadding(dp(18), 0, dp(22), dp(8));
		String[] names = {str(org.libsdl.app.R.string.menu_tab_options), "RetroAchievements"};
		// The active tab gets the focused fill and an accent stroke; tapping any pill goes through
		// switchTab.
		for (int i = 0; i < names.length; i++) {
			final int t = i;
			boolean active = i == tab;
			TextView tab = text(names[i], 14, active ? TEXT_ON_FOCUS : INK, true);
			tab.setPadding(dp(14), dp(5), dp(14), dp(5));
			GradientDrawable pill = new GradientDrawable();
			pill.setCornerRadius(dp(40));
			pill.setColor(active ? CARD_FOCUS : CARD);
			if (active)
				pill.setStroke(dp(2), ACCENT);
			tab.setBackground(pill);
			tab.setOnClickListener(v -> switchTab(t));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.rightMargin = dp(8);
			tabs.addView(tab, lp);
		}
		// A plain label only; the L1/R1 switch itself is handled in key.
		TextView keys = text("L1 / R1", 13, INK_DIM, false);
		keys.setPadding(dp(6), 0, 0, 0);
		tabs.addView(keys);
		body.addView(tabs);

		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(0, 0, 0, dp(10));
		// The cheevos tab shares the header, scroll pane and hint bar, but none of the option
		// rows.
		if (tab == 1) {
			buildCheevos(content);
			finish(body, content);
			return;
		}

		// Resume and quit are always present. Continue, reset and the crash report only appear
		// outside net play, and the first two can also be hidden by the lock text.
		action(content, org.libsdl.app.R.string.menu_resume, () -> close(RESUME));
		if (!net && !hidden.contains("continue"))
			action(content, org.libsdl.app.R.string.menu_continue, () -> close(CONTINUE));
		if (!net && !hidden.contains("reset"))
			action(content, org.libsdl.app.R.string.menu_reset, () -> close(RESET));
		action(content, org.libsdl.app.R.string.menu_quit, () -> close(QUIT));
		if (!net)
			action(content, org.libsdl.app.R.string.menu_crash_report, () -> {
				// The toast is shown before close, so it stays on screen after the overlay is
				// gone.
				Toast.makeText(getContext(), org.libsdl.app.R.string.menu_crash_report_saved, Toast.LENGTH_LONG).show();
				close(CRASH_REPORT);
			});

		section(content, org.libsdl.app.R.string.section_screen);
		// Two stored flags show as one three-way choice: full_view 0 gives index 0, full_view 1
		// with tall_road 0 gives 1, and both flags set give 2.
		option(content, org.libsdl.app.R.string.setting_view, org.libsdl.app.R.string.setting_view_desc, "full_view", new Opt() {
			final int[] names = {org.libsdl.app.R.string.off, org.libsdl.app.R.string.view_on, org.libsdl.app.R.string.view_tall};

			int cur() {
				return !on("full_view") ? 0 : on("tall_road") ? 2 : 1;
			}

			public String text() {
				return str(names[cur()]);
			}

			public void step(int dir) {
				// Wraps around in both directions. For example, cur 0 with dir -1 gives
				// ((0-1)%3+3)%3 = 2, which sets both flags to 1. Two puts follow, so the listener
				// hears about both keys.
				int v = ((cur() + dir) % 3 + 3) % 3;
				put("full_view", v > 0 ? 1 : 0);
				put("tall_road",  v == 2 ? 1 : 0);
			}
		});
		option(content, org.libsdl.app.R.string.setting_map, org.libsdl.app.R.string.setting_map_desc, "map_top", new Opt() {
			public String text() {
				return str(on("map_top") ? org.libsdl.app.R.string.pos_top : org.libsdl.app.R.string.pos_bottom);
			}

			public void step(int dir) {
				// A two-way choice, so both directions simply flip the flag.
				put("map_top", !on("map_top") ? 1 : 0);
			}
		});
		option(content, org.libsdl.app.R.string.setting_speed, org.libsdl.app.R.string.setting_speed_desc, "speed_bottom", new Opt() {
			public String text() {
				return str(on("speed_bottom") ? org.libsdl.app.R.string.pos_bottom : org.libsdl.app.R.string.pos_top);
			}

			public void step(int dir) {
				put("speed_bottom", !on("speed_bottom") ? 1 : 0);
			}
		});
		toggle(content, org.libsdl.app.R.string.setting_side, org.libsdl.app.R.string.setting_side_desc, "side_by_side");

		section(content, org.libsdl.app.R.string.section_assists);
		toggle(content, org.libsdl.app.R.string.setting_laps, org.libsdl.app.R.string.setting_laps_desc, "lap_counter");
		toggle(content, org.libsdl.app.R.string.setting_rival, org.libsdl.app.R.string.setting_rival_desc, "rival_highlight");
		toggle(content, org.libsdl.app.R.string.setting_rear, org.libsdl.app.R.string.setting_rear_desc, "rear_warning");
		toggle(content, org.libsdl.app.R.string.setting_ghost, org.libsdl.app.R.string.setting_ghost_desc, "ghost");

		section(content, org.libsdl.app.R.string.controls);
		toggle(content, org.libsdl.app.R.string.setting_modern, org.libsdl.app.R.string.setting_modern_desc, "modern_controls");
		option(content, org.libsdl.app.R.string.setting_deadzone, org.libsdl.app.R.string.setting_deadzone_desc, "stick_deadzone", new Opt() {
			public String text() {
				return get("stick_deadzone") + "%";
			}

			public void step(int dir) {
				// Prefs.stepDeadZone computes the next value; the pill shows the stored number
				// followed by a percent sign.
				put("stick_deadzone", Prefs.stepDeadZone(get("stick_deadzone"), dir));
			}
		});
		option(content, org.libsdl.app.R.string.setting_rumble, org.libsdl.app.R.string.setting_rumble_desc, "rumble", new Opt() {
			final int[] names = {org.libsdl.app.R.string.off, org.libsdl.app.R.string.rumble_light, org.libsdl.app.R.string.rumble_strong};

			int cur() {
				return !on("rumble") ? 0 : on("rumble_strong") ? 2 : 1;
			}

			public String text() {
				return str(names[cur()]);
			}

			public void step(int dir) {
				int v = ((cur() + dir) % 3 + 3) % 3;
				put("rumble", v > 0 ? 1 : 0);
				put("rumble_strong", v == 2 ? 1 : 0);
			}
		});

		// A plain note between the control and game sections; it is not a row, so it can't be
		// selected.
		TextView more = text(str(org.libsdl.app.R.string.menu_more), 13, INK_DIM, false);
		more.setPadding(dp(26), dp(2), dp(26), dp(8));
		content.addView(more);

		section(content, org.libsdl.app.R.string.section_game);
		option(content, org.libsdl.app.R.string.setting_language, org.libsdl.app.R.string.setting_language_desc, "language", new Opt() {
			public String text() {
				return str(on("language") ? org.libsdl.app.R.string.language_pt : org.libsdl.app.R.string.language_en);
			}

			public void step(int dir) {
				put("language", !on("language") ? 1 : 0);
			}
		});
		toggle(content, org.libsdl.app.R.string.setting_autosave, org.libsdl.app.R.string.setting_autosave_desc, "auto_save");
		toggle(content, org.libsdl.app.R.string.setting_music, org.libsdl.app.R.string.setting_music_desc, "keep_music");
		toggle(content, org.libsdl.app.R.string.setting_md_music, org.libsdl.app.R.string.setting_md_music_desc, "md_music");
		toggle(content, org.libsdl.app.R.string.setting_md_mix, org.libsdl.app.R.string.setting_md_mix_desc, "md_mix");

		section(content, org.libsdl.app.R.string.section_video);
		toggle(content, org.libsdl.app.R.string.setting_wide, org.libsdl.app.R.string.setting_wide_desc, "wide");
		toggle(content, org.libsdl.app.R.string.setting_blur, org.libsdl.app.R.string.setting_blur_desc, "blur_fill");
		option(content, org.libsdl.app.R.string.setting_aspect, org.libsdl.app.R.string.setting_aspect_desc, "aspect", new Opt() {
			public String text() {
				// Any stored value other than 1 shows the second label, and a step from it stores
				// 1.
				return str(get("aspect") == 1 ? org.libsdl.app.R.string.aspect_87 : org.libsdl.app.R.string.aspect_43);
			}

			public void step(int dir) {
				put("aspect", get("aspect") == 1 ? 0 : 1);
			}
		});
		option(content, org.libsdl.app.R.string.setting_filter, org.libsdl.app.R.string.setting_filter_desc, "filter", new Opt() {
			final int[] names = {org.libsdl.app.R.string.filter_sharp, org.libsdl.app.R.string.filter_smooth, org.libsdl.app.R.string.filter_scanlines};

			public String text() {
				// An out-of-range stored value is clamped for display only; the step uses the raw
				// value. For example, stored 5 shows index 2, and stepping +1 gives (6%3+3)%3 = 0.
				return str(names[Math.max(0, Math.min(2, get("filter")))]);
			}

			public void step(int dir) {
				put("filter", ((get("filter") + dir) % 3 + 3) % 3);
			}
		});
		toggle(content, org.libsdl.app.R.string.setting_integer, org.libsdl.app.R.string.setting_integer_desc, "integer_scale");
		toggle(content, org.libsdl.app.R.string.setting_tv, org.libsdl.app.R.string.setting_tv_desc, "tv_colour");

		section(content, org.libsdl.app.R.string.section_performance);
		option(content, org.libsdl.app.R.string.setting_smooth, org.libsdl.app.R.string.setting_smooth_desc, "smooth", new Opt() {
			public String text() {
				return onOff(on("smooth"));
			}

			public void step(int dir) {
				// Turning smooth off also turns off high_fps if it was on.
				boolean now = on("smooth");
				put("smooth", now ? 0 : 1);
				if (now && on("high_fps"))
					put("high_fps", 0);
			}
		});
		option(content, org.libsdl.app.R.string.setting_highfps, org.libsdl.app.R.string.setting_highfps_desc, "high_fps", new Opt() {
			public String text() {
				return onOff(on("high_fps"));
			}

			public void step(int dir) {
				// Turning high_fps on also turns on smooth, so this menu never leaves high_fps on
				// with smooth off.
				boolean now = on("high_fps");
				put("high_fps", now ? 0 : 1);
				if (!now && !on("smooth"))
					put("smooth", 1);
			}
		});
		toggle(content, org.libsdl.app.R.string.setting_vsync, org.libsdl.app.R.string.setting_vsync_desc, "vsync");
		finish(body, content);
	}

	/**
	 * The rows go into the scrollable pane; the hint bar stays pinned at the
	 * bottom.
	 */
	private void finish(LinearLayout body, LinearLayout content) {
		// The scroll bar is hidden; select scrolls the pane itself so the focused card stays in
		// view.
		scroll = new ScrollView(getContext());
		scroll.setVerticalScrollBarEnabled(false);
		scroll.addView(content);
		// Height 0 with weight 1 lets the pane take whatever the header, tabs and hint bar leave,
		// which keeps the hint bar pinned at the bottom.
		body.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		body.addView(hints(new String[][]{
			{"✥", str(org.libsdl.app.R.string.hint_move)}, {"A", str(org.libsdl.app.R.string.hint_select)},
			{"◀▶", str(org.libsdl.app.R.string.hint_change)}, {"B", str(org.libsdl.app.R.string.hint_back)}}));
	}

	private void switchTab(int t) {
		// Choosing the tab that is already shown does nothing, so the selection is kept.
		if (t == tab)
			return;
		tab = t;
		build();
		select(0);
	}

	// The cheevos tab: sign-in entries when signed out, otherwise the user line and the game's
	// checklist. The checklist loads on a background thread the first time it's needed; a load
	// error shows the reason plus a "Retry" entry.
	private void buildCheevos(LinearLayout out) {
		String username = Cheevos.user(getContext());
		// A null user means signed out: the about text plus sign-in and sign-up buttons are shown.
		if (username == null) {
			TextView msg = text(str(org.libsdl.app.R.string.cheevos_about), 15, INK_DIM, false);
			msg.setPadding(dp(26), 0, dp(26), dp(10));
			msg.setLineSpacing(0, 1.15f);
			out.addView(msg);
			action(out, org.libsdl.app.R.string.cheevos_login, () -> listener.login());
			action(out, org.libsdl.app.R.string.cheevos_sign_up, () -> listener.signUp());
			return;
		}
		TextView who = text("", 16, INK, true);
		who.setPadding(dp(26), 0, dp(26), dp(6));
		out.addView(who);
		Cheevos.GameSet set = cheevosSet;
		// Without a ROM there is no checklist to load, so only the username is shown.
		if (rom == null) {
			who.setText(username);
			return;
		}
		if (set == null) {
			who.setText(str(org.libsdl.app.R.string.cheevos_loading));
			// While a load is running, later rebuilds just show the loading text instead of
			// starting another thread.
			if (!cheevosLoading) {
				cheevosLoading = true;
				File file = rom;
				new Thread(() -> {
					Cheevos.GameSet s = Cheevos.load(getContext(), file);
					// The result is applied on the UI thread. It is always cached, but the menu is
					// only rebuilt if the cheevos tab is still on screen.
					post(() -> {
						cheevosLoading = false;
						cheevosSet = s;
						if (showing() && !netShowing && tab == 1) {
							build();
							select(0);
						}
					});
				}).start();
			}
			return;
		}
		if (set.error != null) {
			// An empty error string shows the no-answer text; any other error is shown as is.
			who.setText(set.error.isEmpty() ? str(org.libsdl.app.R.string.cheevos_no_answer) : set.error);
			action(out, org.libsdl.app.R.string.cheevos_retry, this::cheevosChanged);
			return;
		}
		if (set.noSet) {
			who.setText(str(org.libsdl.app.R.string.cheevos_no_set));
			return;
		}
		// The score only appears when it is 0 or more; otherwise the line is just the username.
		who.setText(set.score >= 0 ? getContext().getString(org.libsdl.app.R.string.cheevos_user_line, username, set.score) : username);
		TextView progress = text(getContext().getString(org.libsdl.app.R.string.cheevos_progress, set.unlocked(), set.list.size(), set.pointsUnlocked(), set.points()), 14, ACCENT, true);
		progress.setPadding(dp(26), 0, dp(26), dp(10));
		out.addView(progress);
		for (Cheevos.Ach ach : set.list)
			achievementRow(out, ach);
	}

	/**
	 * One checklist card, inert (change is a no-op): badge, title, the full description, and the
	 * points, prefixed with a check mark when unlocked. Locked achievements are drawn faded.
	 */
	private void achievementRow(LinearLayout out, Cheevos.Ach ach) {
		// The card has no name, so isLocked is false, and valueText is null, so addRow shows the
		// points as trailing text instead of a value pill.
		Row row = new Row() {
			void change(int dir) {
			}
		};
		row.description = ach.description;
		row.keepDesc = true;
		ImageView badge = new ImageView(getContext());
		Cheevos.badge(getContext(), ach.badge, !ach.unlocked, badge);
		addRow(out, row, ach.title, badge, (ach.unlocked ? "✓  " : "") + ach.points);
		// Fading is set after addRow, on the whole card view, so the badge and the text fade
		// together.
		row.view.setAlpha(ach.unlocked ? 1f : 0.75f);
	}

	// An on/off option, stored as 0/1.
	private void toggle(LinearLayout out, int labelId, int descId, String key) {
		option(out, labelId, descId, key, new Opt() {
			public String text() {
				return onOff(on(key));
			}

			public void step(int dir) {
				// Both directions flip the flag, since there are only two states.
				put(key, !on(key) ? 1 : 0);
			}
		});
	}

	private void option(LinearLayout out, int labelId, int descId, String key, Opt opt) {
		// Hidden options aren't built at all.
		if (hidden.contains(key))
			return;
		// Locked cards ignore every step. Any step repaints all value pills, because one step can
		// change several keys (smooth and high_fps, for example).
		Row row = new Row() {
			void change(int dir) {
				if (isLocked())
					return;
				opt.step(dir);
				refreshValues();
			}

			String valueText() {
				return needsMdRom() ? onOff(false) : opt.text();
			}

			/** md_music locked outside net play: shown as off. */
			boolean needsMdRom() {
				return isLocked() && "md_music".equals(key) && !net;
			}
		};
		row.name = key;
		// A locked md_music outside net play gets the need-ROM text. Other locked cards say why
		// they are locked, choosing the net or the replay text.
		if (row.isLocked() && "md_music".equals(key) && !net) {
			row.description = str(org.libsdl.app.R.string.setting_md_music_need_rom);
		} else {
			row.description = str(!row.isLocked() ? descId : (net ? org.libsdl.app.R.string.menu_locked_net : org.libsdl.app.R.string.menu_locked_replay));
		}
		addRow(out, row, str(labelId));
	}

	private void action(LinearLayout out, int labelId, Runnable run) {
		addRow(out, new Row() {
			// Only a forward change runs the button. Taps and A always pass +1, and step never
			// reaches these cards because they have no value pill.
			void change(int dir) {
				if (dir > 0)
					run.run();
			}
		}, str(labelId));
	}

	private void addRow(LinearLayout out, Row row, String label) {
		addRow(out, row, label, null, null);
	}

	/**
	 * One card with an optional leading view, a title column and either a value pill or a
	 * trailing text on the card's right edge.
	 */
	private void addRow(LinearLayout out, Row row, String label, View leading, String trailing) {
		LinearLayout r = new LinearLayout(getContext());
		r.setGravity(Gravity.CENTER_VERTICAL);
		r.setPadding(dp(18), dp(10), dp(18), dp(10));
		// The leading view is shown at a fixed 44dp square; only achievement cards pass one.
		if (leading != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(44), dp(44));
			lp.rightMargin = dp(14);
			r.addView(leading, lp);
		}
		LinearLayout texts = new LinearLayout(getContext());
		texts.setOrientation(LinearLayout.VERTICAL);
		row.label = text(label, 17, row.isLocked() ? INK_DIM : INK, true);
		texts.addView(row.label);
		if (row.description != null) {
			row.desc = text(row.description, 13, INK_DIM, false);
			row.desc.setVisibility(row.keepDesc ? VISIBLE : GONE);
			texts.addView(row.desc);
		}
		r.addView(texts, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		// Only option cards get a value pill. Its text starts empty and is filled when paint runs
		// refreshValues.
		if (row.valueText() != null) {
			row.value = text("", 17, row.isLocked() ? INK_DIM : ACCENT, true);
			row.value.setPadding(dp(12), 0, 0, 0);
			r.addView(row.value);
		}
		else if (trailing != null) {
			TextView t = text(trailing, 16, ACCENT, true);
			t.setPadding(dp(12), 0, 0, 0);
			r.addView(t);
		}
		row.bg = new GradientDrawable();
		row.bg.setCornerRadius(dp(16));
		row.bg.setColor(CARD);
		r.setBackground(row.bg);
		row.view = r;

		// The index is taken before rows.add below, so it equals this card's position in rows.
		int index = rows.size();
		// A tap on the left half of the value pill steps back; anywhere else steps forward.
		// The touch listener records where the finger was lifted.
		float[] tapX = {-1f};
		// Returning false lets the click still fire. The lift position is kept in the card's own
		// coordinates, the same ones getLeft uses for the pill.
		r.setOnTouchListener((touched, event) -> {
			if (event.getActionMasked() == MotionEvent.ACTION_UP)
				tapX[0] = event.getX();
			return false;
		});
		r.setOnClickListener(touched -> {
			select(index);
			// Example: a pill with left 600 and width 200 makes a tap at x 650 step back (-1),
			// while a tap at x 720 or on the label steps forward.
			row.change(row.value != null && tapX[0] >= row.value.getLeft()
					&& tapX[0] < row.value.getLeft() + row.value.getWidth() / 2f ? -1 : 1);
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = dp(6);
		lp.leftMargin = dp(16);
		lp.rightMargin = dp(16);
		out.addView(r, lp);
		rows.add(row);
		// The first paint sets the unfocused colours and, for option cards, fills the value text.
		paint(row, false);
	}

	private void section(LinearLayout out, int labelId) {
		TextView t = text(str(labelId).toUpperCase(Locale.ROOT), 14, ACCENT, true);
		t.setLetterSpacing(0.15f);
		t.setPadding(dp(22), dp(12), 0, dp(4));
		out.addView(t);
	}

	// Locked values show without the ◀▶ wrap, since they can't be stepped.
	private void refreshValues() {
		for (Row row : rows)
			if (row.value != null)
				row.value.setText(row.isLocked() ? row.valueText() : "◀  " + row.valueText() + "  ▶");
	}

	// Draws a row as focused or not; descriptions only show on the focused row unless kept.
	private void paint(Row row, boolean focused) {
		row.bg.setColor(focused ? CARD_FOCUS : CARD);
		// A stroke of width 0 removes the focus border.
		row.bg.setStroke(focused ? dp(3) : 0, ACCENT);
		boolean locked = row.isLocked();
		row.label.setTextColor(focused ? TEXT_ON_FOCUS : (locked ? INK_DIM : INK));
		if (row.value != null)
			row.value.setTextColor(focused ? (locked ? TEXT_ON_FOCUS : ACCENT_DARK) : (locked ? INK_DIM : ACCENT));
		if (row.desc != null) {
			row.desc.setTextColor(focused ? TEXT_ON_FOCUS : INK_DIM);
			row.desc.setVisibility(focused || row.keepDesc ? VISIBLE : GONE);
		}
		// refreshValues repaints every pill, not just this card's.
		if (row.value != null)
			refreshValues();
	}

	private void select(int index) {
		if (rows.isEmpty())
			return;
		// Wraps in both directions. For example, with 5 cards, index -1 becomes ((-1%5)+5)%5 = 4,
		// and index 5 becomes 0.
		index = (index % rows.size() + rows.size()) % rows.size();
		if (sel < rows.size())
			paint(rows.get(sel), false);
		sel = index;
		Row row = rows.get(index);
		paint(row, true);
		ScrollView pane = scroll;
		if (pane == null)
			return;
		// Posted so that the card's top and bottom are read after layout. The 30dp and 16dp
		// margins keep some space around the card when scrolling.
		row.view.post(() -> {
			int top = row.view.getTop() - dp(30);
			int bottom = row.view.getBottom() + dp(16);
			int shown = pane.getScrollY(), height = pane.getHeight();
			// Moving to the first card scrolls fully to the top, so any text above the first card
			// stays visible.
			if (sel == 0)
				pane.smoothScrollTo(0, 0);
			else if (top < shown)
				pane.smoothScrollTo(0, top);
			else if (bottom > shown + height)
				pane.smoothScrollTo(0, bottom - height);
		});
	}

	private void close(int result) {
		// The overlay hides before the listener runs, and the listener hears action before closed.
		setVisibility(GONE);
		removeAllViews();
		listener.action(result);
		listener.closed();
	}

	/**
	 * The net play screen over the game.
	 *
	 * state: 0 closes it, 2 means the link ended with an error, anything else is in progress.
	 * what: 2 when joining, otherwise hosting. A big status line, a hint below it, and one
	 * button: "Cancel" while in progress, "OK" once ended.
	 */
	void netScreen(int state, int what, String localName, int error) {
		// A state of 0 only does something if the net screen is the one currently shown.
		if (state == 0) {
			if (netShowing) {
				netShowing = false;
				setVisibility(GONE);
				removeAllViews();
				listener.closed();
			}
			return;
		}
		netShowing = true;
		netState = state;
		removeAllViews();
		rows.clear();
		// No scroll pane here, so select skips scrolling; sel is reset for the single button.
		scroll = null;
		sel = 0;

		LinearLayout panel = panel(false);

		LinearLayout out = new LinearLayout(getContext());
		out.setOrientation(LinearLayout.VERTICAL);
		out.setPadding(dp(30), dp(24), dp(30), dp(24));

		TextView title = text(str(what == 2 ? org.libsdl.app.R.string.net_title_join : org.libsdl.app.R.string.net_title_host).toUpperCase(Locale.ROOT), 14, ACCENT, true);
		title.setLetterSpacing(0.12f);
		out.addView(title);

		String status, hint = "";
		if (state == 2) {
			status = str(org.libsdl.app.R.string.net_ended);
			final int[] errors = {org.libsdl.app.R.string.net_err_lost, org.libsdl.app.R.string.net_err_socket, org.libsdl.app.R.string.net_err_port, org.libsdl.app.R.string.net_err_address, org.libsdl.app.R.string.net_err_no_answer, org.libsdl.app.R.string.net_err_lost, org.libsdl.app.R.string.net_err_drift, org.libsdl.app.R.string.net_err_game};
			// Error codes index this table; a code below 0 or past its end shows the first entry.
			hint = str(errors[error < 0 || error >= errors.length ? 0 : error]);
		} else if (what == 2) {
			status = str(org.libsdl.app.R.string.net_connecting);
		} else {
			status = str(org.libsdl.app.R.string.net_waiting);
			// The device line is only added when localName is non-empty.
			hint = str(org.libsdl.app.R.string.net_waiting_desc) + (localName.isEmpty() ? "" : "\n" + getContext().getString(org.libsdl.app.R.string.net_this_device, localName));
		}
		TextView statusView = text(status, 28, INK, true);
		statusView.setPadding(0, dp(6), 0, dp(6));
		out.addView(statusView);
		if (!hint.isEmpty()) {
			TextView hintView = text(hint, 16, INK_DIM, false);
			hintView.setLineSpacing(0, 1.15f);
			out.addView(hintView);
		}

		// The single button, below the text.
		LinearLayout buttons = new LinearLayout(getContext());
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.setPadding(0, dp(18), 0, 0);
		// Shifts the button left by the same 16dp that addRow gives each card as its left margin,
		// so it lines up with the text above.
		buttons.setTranslationX(-dp(16));
		action(buttons, state == 2 ? org.libsdl.app.R.string.ok : org.libsdl.app.R.string.net_cancel, () -> {
			// Unlike close, this calls only listener.action with QUIT; it does not call closed.
			setVisibility(GONE);
			removeAllViews();
			netShowing = false;
			listener.action(QUIT);
		});
		// The button is given a fixed 260dp width instead of the panel's full width.
		out.addView(buttons, new LinearLayout.LayoutParams(dp(260), LayoutParams.WRAP_CONTENT));

		panel.addView(out);
		setVisibility(VISIBLE);
		select(0);
	}

	/**
	 * The hardware pad drives the overlay: the d-pad walks the rows and steps values, A/Enter
	 * activates, L1/R1 switch tabs, B/Back/Select/Start/Escape close. Only movement and stepping
	 * repeat while held.
	 */
	boolean key(KeyEvent e) {
		// Every key event is consumed, including key-ups, so none of them reach the game while the
		// overlay has them.
		if (e.getAction() != KeyEvent.ACTION_DOWN)
			return true;
		int k = e.getKeyCode();
		// Only movement and stepping act on repeats; every other key acts on the first press only.
		boolean first = e.getRepeatCount() == 0;
		switch (k) {
			case KeyEvent.KEYCODE_DPAD_UP:
				move(-1);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				move(1);
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				step(-1);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				step(1);
				return true;
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (first && !rows.isEmpty())
					rows.get(sel).change(1);
				return true;
			case KeyEvent.KEYCODE_BUTTON_L1:
			case KeyEvent.KEYCODE_BUTTON_R1:
				if (first && !netShowing)
					switchTab(1 - tab);
				return true;
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_SELECT:
			case KeyEvent.KEYCODE_BUTTON_START:
			case KeyEvent.KEYCODE_ESCAPE:
				if (first) {
					if (netShowing) {
						// Start only dismisses the ended screen; it doesn't cancel a link in progress.
						if (k != KeyEvent.KEYCODE_BUTTON_START || netState == 2)
							rows.get(0).change(1);
					} else
						close(RESUME);
				}
				return true;
		}
		return true;
	}

	private void move(int dir) {
		// The net screen has a single button, so moving has nowhere to go.
		if (netShowing)
			return;
		select(sel + dir);
	}

	/**
	 * step(-1) is ◀, back; +1 is ▶, forward.
	 */
	private void step(int dir) {
		if (netShowing || rows.isEmpty())
			return;
		Row row = rows.get(sel);
		
		// Only option cards step, so ◀ ▶ can't trigger an action button.
		if (row.value != null)
			row.change(dir);
	}

	/**
	 * The hat or left stick navigates like the d-pad: up/down rows, left/right step values.
	 */
	void motion(MotionEvent e) {
		float x = e.getAxisValue(MotionEvent.AXIS_HAT_X);
		float y = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
		// The hat is used first; an axis whose hat value is below 0.5 falls back to the left
		// stick.
		if (Math.abs(x) < 0.5f)
			x = e.getAxisValue(MotionEvent.AXIS_X);
		if (Math.abs(y) < 0.5f)
			y = e.getAxisValue(MotionEvent.AXIS_Y);
		// Edge-triggered: a push past 0.6 acts once, and holding it does nothing more. For
		// example, y going 0.8 then 0.8 again moves one row; the stick has to return below 0.6
		// before it can move again.
		int dx = x > 0.6f ? 1 : x < -0.6f ? -1 : 0;
		int dy = y > 0.6f ? 1 : y < -0.6f ? -1 : 0;
		if (dy != 0 && dy != lastY)
			move(dy);
		if (dx != 0 && dx != lastX)
			step(dx);
		lastX = dx;
		lastY = dy;
	}

	private LinearLayout panel(boolean tall) {
		LinearLayout panel = new LinearLayout(getContext());
		panel.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable bg = new GradientDrawable();
		bg.setCornerRadius(dp(22));
		bg.setColor(PANEL);
		bg.setStroke(dp(2), Color.argb(120, 255, 160, 70));
		panel.setBackground(bg);
		panel.setClickable(true);
		// Width capped on wide screens.
		int maxWidth = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(760));
		LayoutParams lp = new LayoutParams(maxWidth, tall ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// The tall panel fills the height between these margins; the net panel wraps its content
		// and is centred.
		lp.topMargin = lp.bottomMargin = dp(14);
		addView(panel, lp);
		return panel;
	}

	private LinearLayout hints(String[][] pairs) {
		LinearLayout bar = new LinearLayout(getContext());
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(dp(22), dp(8), dp(22), dp(12));
		for (String[] pair : pairs) {
			// Each pair is a key symbol in the accent colour followed by its dim label.
			bar.addView(text(pair[0], 14, ACCENT, true));
			TextView label = text(pair[1], 14, INK_DIM, false);
			label.setPadding(dp(6), 0, dp(18), 0);
			bar.addView(label);
		}
		return bar;
	}

	private TextView text(String value, int sp, int color, boolean bold) {
		TextView t = new TextView(getContext());
		t.setText(value);
		// Text shrinks by the same scale as the dp spacing.
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * scale);
		t.setTextColor(color);
		if (bold)
			t.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
		return t;
	}

	private int dp(int value) {
		// Pixels are density times scale. For example, dp(16) at density 2.75 and scale 0.873 is
		// round(38.4) = 38.
		return Math.round(value * getResources().getDisplayMetrics().density * scale);
	}

	/**
	 * Behaviour of an option card: text gives the pill value and step applies a move through put.
	 */
	private interface Opt {
		/**
		 * Steps the value by dir.
		 */
		void step(int dir);

		/**
		 * The value to show.
		 */
		String text();
	}

	/**
	 * One selectable card. Option cards set name, which is what isLocked checks; action and
	 * achievement cards leave it null, so they are never locked.
	 */
	private abstract class Row {
		LinearLayout view;
		GradientDrawable bg;
		TextView label, desc, value;
		String name, description;
		boolean keepDesc;

		/**
		 * dir: -1 = ◀, +1 = ▶ (or a plain tap = activate at +1).
		 */
		abstract void change(int dir);

		boolean isLocked() {
			return name != null && locked.contains(name);
		}

		/**
		 * The pill's text: a value, or null for pure action rows.
		 */
		String valueText() {
			return null;
		}
	}
}
