/*
 * Robolectric tests that drive the launcher and game screens through their views. texts and click
 * walk the view tree by visible text, while importFile and waitFor poll the main looper until work
 * on background threads shows up as a toast or menu text. net starts GameActivity with a chosen
 * port, and a local CheevosServer on loopback serves achievements. Expected strings are the app's
 * resource texts, so changing those strings means changing these assertions.
 */
package io.github.cyrania.tp4droid;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Depth-first walk that lists each TextView's text, buttons and edit fields included, one per
	 * line.
	 */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/**
	 * Finds the first TextView whose text matches exactly, then climbs to the nearest ancestor
	 * with a click listener, because a label can sit inside a clickable row.
	 */
	static boolean click(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			View c = v;
			while (!c.hasOnClickListeners()) c = (View) c.getParent();
			return c.performClick();
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/**
	 * A zero-filled buffer of 0xF0100 bytes with two ASCII markers at fixed offsets; the import
	 * test expects Roms to take it as the md ROM.
	 */
	static byte[] mdRom() {
		byte[] b = new byte[0xF0100];
		System.arraycopy("TOP GEAR 2".getBytes(StandardCharsets.US_ASCII), 0, b, 0x120, 10);
		byte[] d = "Genesis Music / FX by Sound Images".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(d, 0, b, 0x258A2, d.length);
		return b;
	}

	/**
	 * Calls onActivityResult directly with a temp file, then waits up to 100 rounds of 20 ms for
	 * the background import's toast.
	 */
	static String importFile(LauncherActivity a, byte[] data) throws Exception {
		File f = File.createTempFile("pick", ".bin");
		Files.write(f.toPath(), data);
		a.onActivityResult(LauncherActivity.PICK, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		// The loop stops at any existing toast, so a caller must reset ShadowToast between
		// imports.
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void launcherShowsStatusAndImportsAndRemoves() throws Exception {
		LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		assertTrue(texts(root).contains("No game yet"));
		assertTrue(texts(root).contains("Top Gear  ·  Missing"));
		// a zip holding the Mega Drive ROM and a readme
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			z.putNextEntry(new ZipEntry("readme.txt"));
			z.write("hello".getBytes());
			z.putNextEntry(new ZipEntry("game.md"));
			z.write(mdRom());
		}
		// The readme entry is passed over, and the md entry inside the zip is found.
		assertEquals("Mega Drive ROM found: its music is now available.", importFile(a, bo.toByteArray()));
		assertTrue(Roms.haveMd(a));
		ShadowToast.reset();
		// An 8192-byte zero file is expected to be reported as the DSP firmware, and a 5000-byte
		// one as unknown.
		assertEquals("That is the DSP firmware; it is not needed.", importFile(a, new byte[8192]));
		ShadowToast.reset();
		assertEquals("No known game in that file.", importFile(a, new byte[5000]));
		// a readme-only zip counts as unknown even in a Result that already holds one
		bo.reset();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			z.putNextEntry(new ZipEntry("readme.txt"));
		}
		File f = File.createTempFile("pick", ".zip");
		Files.write(f.toPath(), bo.toByteArray());
		Roms.Result r = new Roms.Result();
		r.unknown = 1;
		// unknown goes from 1 to 2, so importUri adds to the Result it is given rather than
		// starting over.
		assertEquals(2, Roms.importUri(a, Uri.fromFile(f), r).unknown);
		assertTrue(click(root, "Import game"));
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).getNextStartedActivity().getAction());
		// net play with no game present
		assertTrue(click(root, "Join"));
		assertEquals("Import a game first.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gameMenuStepsSettingsAndKeepsThem() {
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, new Intent().putExtra(GameActivity.GAME, 0)).setup();
		GameActivity g = c.get();
		// BACK while playing opens the pause menu.
		g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(g.menu.showing());
		String shown = texts(g.menu);
		assertTrue(shown.contains("Resume"));
		assertTrue(shown.contains("Import the Mega Drive ROM to use its music.") || shown.contains("Mega Drive music"));
		assertTrue(click(g.menu, "Stick dead zone"));
		// One click steps the dead zone from the engine's starting 15 up to 20.
		assertEquals(20, g.engine.get("stick_deadzone"));
		assertTrue(click(g.menu, "Widescreen"));
		assertEquals(1, g.engine.get("wide"));
		assertTrue(click(g.menu, "Resume"));
		assertFalse(g.menu.showing());
		// A new activity with no extras reads the same settings file, which shows the two changes
		// were saved.
		c.pause().stop().destroy();
		GameActivity again = Robolectric.buildActivity(GameActivity.class).setup().get();
		assertEquals(20, again.engine.get("stick_deadzone"));
		assertEquals(1, again.engine.get("wide"));
	}

	@Test
	public void launcherPlaysAndRemovesAPresentGame() throws Exception {
		LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// 524288 zero bytes at the ROM path are enough for the game to count as Ready.
		Files.write(Roms.rom(a, Roms.TG).toPath(), new byte[524288]);
		a.refresh();
		View root = a.getWindow().getDecorView();
		assertTrue(texts(root).contains("Top Gear  ·  Ready"));
		assertTrue(click(root, "Play"));
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Roms.TG, started.getIntExtra(GameActivity.GAME, -1));
		// With a game present, Join now fails on the empty address instead.
		assertTrue(click(root, "Join"));
		assertEquals("Type the host's address first.", ShadowToast.getTextOfLatestToast());
		assertTrue(click(root, "✕"));
		assertTrue(texts(root).contains("Top Gear  ·  Missing"));
	}

	static GameActivity net(int game, int what, String host, int port) {
		// commit() writes at once, so onCreate reads this port when the activity is built right
		// after.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("net", 0).edit().putInt("port", port).commit();
		return Robolectric.buildActivity(GameActivity.class, new Intent().putExtra(GameActivity.GAME, game)
				.putExtra(GameActivity.NET, what).putExtra(GameActivity.HOST, host)).setup().get();
	}

	static String waitFor(GameActivity g, String text) throws Exception {
		// Each round idles the main looper by 50 ms so pollLink's delayed posts run; gives up
		// after 200 rounds and returns what is shown.
		for (int i = 0; i < 200 && !texts(g.menu).contains(text); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		return texts(g.menu);
	}

	@Test
	public void netPlayLinksOnLoopbackAndReportsErrors() throws Exception {
		// A port between 40000 and 59999 makes clashes between runs less likely; port+1 to port+3
		// serve the failure cases.
		int port = 40000 + (int) (System.nanoTime() % 20000);
		GameActivity host = net(0, 1, "", port);
		assertTrue(waitFor(host, "Waiting for a player").contains("This device:"));
		GameActivity join = net(0, 2, "127.0.0.1", port);
		// Both menus close once the link is up, because the net screen goes away.
		for (int i = 0; i < 200 && (host.menu.showing() || join.menu.showing()); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		assertFalse(host.menu.showing());
		assertFalse(join.menu.showing());
		host.openMenu();
		assertTrue(texts(host.menu).contains("Locked during net play"));
		// Closing the joiner's socket ends the host's read loop, which reports ERR_LEFT as the
		// lost link.
		join.engine.stop();
		assertTrue(waitFor(host, "Net play ended").contains("The link was lost."));
		assertTrue(click(host.menu, "OK"));
		assertTrue(host.isFinishing());

		// Holding port+1 open makes the host's bind fail, which is reported as ERR_PORT.
		try (java.net.ServerSocket busy = new java.net.ServerSocket(port + 1)) {
			assertTrue(waitFor(net(0, 1, "", port + 1), "Net play ended").contains("The port is already in use."));
		}
		// Nobody listens on port+2, so the connect fails with ERR_NO_ANSWER.
		assertTrue(waitFor(net(0, 2, "127.0.0.1", port + 2), "Net play ended").contains("Nobody answered at that address."));
		// A name under .invalid does not resolve, which is reported as ERR_ADDRESS.
		assertTrue(waitFor(net(0, 2, "no-such-host.invalid", port), "Net play ended").contains("The address could not be found."));
		// The host runs game 1 and the joiner game 0, so the exchanged numbers differ and ERR_GAME
		// follows.
		net(1, 1, "", port + 3);
		assertTrue(waitFor(net(0, 2, "127.0.0.1", port + 3), "Net play ended").contains("The two devices run different games."));
	}

	@Test
	public void menuActionsReachTheEngine() throws Exception {
		GameActivity g = Robolectric.buildActivity(GameActivity.class).setup().get();
		g.openMenu();
		assertTrue(click(g.menu, "Reset"));
		g.openMenu();
		assertTrue(click(g.menu, "Continue from last save"));
		// Each menu action reached the engine exactly once.
		assertEquals(1, g.engine.resets);
		assertEquals(1, g.engine.continues);
		g.openMenu();
		assertTrue(click(g.menu, "Save crash report"));
		assertEquals("Crash report saved", ShadowToast.getTextOfLatestToast());
		// The saved report includes the engine's counters.
		assertTrue(new String(Files.readAllBytes(new File(Roms.dir(g), "crash-report.txt").toPath())).contains("resets: 1"));
		g.openMenu();
		assertTrue(click(g.menu, "Quit game"));
		assertTrue(g.isFinishing());
	}

	/**
	 * Fills the two fields in the order login() adds them (user, then password) and presses OK.
	 */
	static void signIn(GameActivity g, String user, String password) {
		assertTrue(click(g.menu, "Sign in"));
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ViewGroup form = (ViewGroup) shadowOf(d).getView();
		((TextView) form.getChildAt(0)).setText(user);
		((TextView) form.getChildAt(1)).setText(password);
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void cheevosSignInSetAndNoAnswer() throws Exception {
		GameActivity g = Robolectric.buildActivity(GameActivity.class).setup().get();
		File rom = Roms.rom(g, Roms.TG), data = new File(Roms.dir(g), "cheevos.txt");
		Files.write(rom.toPath(), new byte[524288]);
		Files.write(new File(Roms.dir(g), "b.png").toPath(), Files.readAllBytes(new File("src/main/res/mipmap-mdpi/ic_launcher.png").toPath()));
		// Same digest that Cheevos.hash gives for the zero ROM: MD5 as 32 lowercase hex digits,
		// padded with leading zeros.
		String hash = String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(new byte[524288])));
		// One user with score 120, one set for that hash with 5- and 10-point entries sharing
		// badge b, and entry 1 unlocked for that user.
		Files.write(data.toPath(), ("user\tann\tpw\t120\nset\t" + hash + "\nach\t1\t5\tb\tFirst race\tFinish a race\n"
				+ "ach\t2\t10\tb\tWinner\tWin a race\nbadge\tb\tb.png\nunlock\tann\t1\n").getBytes());
		int port = 30000 + (int) (System.nanoTime() % 9000);
		g.getSharedPreferences("cheevos", 0).edit().putString("server", "http://127.0.0.1:" + port).commit();
		CheevosServer server = new CheevosServer(port, data);
		g.openMenu();
		// R1 is expected to bring up the achievements page with its account options.
		g.menu.key(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
		assertTrue(texts(g.menu).contains("Create an account"));
		signIn(g, "ann", "bad");
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
		// The server's ERR message reaches the toast unchanged.
		assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
		signIn(g, "ann", "pw");
		String shown = waitFor(g, "Winner");
		assertTrue(shown, shown.contains("ann · 120 points"));
		// Matches unlocked(), pointsUnlocked() and points() for this set: 1 of 2 entries, 5 of 15
		// points.
		assertTrue(shown.contains("1 of 2 unlocked · 5 of 15 points"));
		// Badge name "b" maps to the cache file badge_b.
		File badge = new File(g.getCacheDir(), "badge_b");
		for (int i = 0; i < 100 && !badge.exists(); i++) Thread.sleep(20);
		assertTrue(badge.exists());
		byte[] other = new byte[524288];
		other[0] = 1;
		// Changing one byte changes the hash, so the server answers NOSET.
		Files.write(rom.toPath(), other);
		g.menu.cheevosChanged();
		assertTrue(waitFor(g, "no achievement set").contains("This game has no achievement set."));
		server.stop();
		// With the server stopped the request fails, load sets error "", and the menu offers
		// Retry.
		g.menu.cheevosChanged();
		assertTrue(waitFor(g, "did not answer").contains("Retry"));
	}

	@Test
	public void deadZoneStepsStayInRange() {
		// 15 plus 5 is 20 and 15 minus 5 is 10; a step past 0 or 50 stays at that end.
		assertEquals(20, Prefs.stepDeadZone(15, 1));
		assertEquals(10, Prefs.stepDeadZone(15, -1));
		assertEquals(0, Prefs.stepDeadZone(0, -1));
		assertEquals(50, Prefs.stepDeadZone(50, 1));
	}
}
