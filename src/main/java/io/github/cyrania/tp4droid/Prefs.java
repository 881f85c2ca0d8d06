package io.github.cyrania.tp4droid;

/** Rules for the settings that the pause menu steps. */
final class Prefs {
	private Prefs() {}

	/** Dead-zone percentages run from 0 to 50 in steps of 5; a step past either end stays there. */
	static int stepDeadZone(int value, int dir) {
		return Math.max(0, Math.min(50, value + 5 * dir));
	}
}
