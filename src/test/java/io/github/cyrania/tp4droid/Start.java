package io.github.cyrania.tp4droid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host's part only: starts LauncherActivity and prints the texts on its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		System.out.print(AppTest.texts(a.getWindow().getDecorView()));
	}
}
