import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/**
 * The tracks the menus, the board and the end screens request, and the board's cues, reach
 * the MMAPI players through SoundLib and MmapiSoundLib, with the volume applied. The players are
 * recorders put in MmapiSoundLib's own table (this machine may have no audio device).
 */
public class SoundTest {

	/** Calls seen by the recorders, as "track:method:argument". */
	private static final Vector calls = new Vector();

	/**
	 * A Player proxy logging each call; getControl always returns the recording VolumeControl, so
	 * setLevel calls are logged too.
	 */
	private static Player recorder(int track) {
		VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(SoundTest.class.getClassLoader(), new Class[] { VolumeControl.class },
				(proxy, method, args) -> {
					calls.addElement(track + ":" + method.getName() + ":" + (args != null ? args[0] : ""));
					// A proxy returning null for a primitive return type throws, so int methods
					// get 0.
					return method.getReturnType() == int.class ? 0 : null;
				});
		return (Player) Proxy.newProxyInstance(SoundTest.class.getClassLoader(), new Class[] { Player.class }, (proxy, method, args) -> {
			if (method.getName().equals("getControl")) {
				return volume;
			}
			calls.addElement(track + ":" + method.getName() + ":" + (args != null ? args[0] : ""));
			Class<?> type = method.getReturnType();
			// A long method needs a Long; an Integer 0 there would fail the cast, hence 0L.
			return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
		});
	}

	private static void expect(String call) {
		Emulator.waitFor(call + " in " + calls, () -> calls.contains(call));
	}

	@Test
	public void tracksAndCuesReachThePlayers() {
		Emulator.startToMainMenu();
		// The reflected array is MmapiSoundLib's own table, so filling its slots makes it call the
		// recorders.
		Object[] players = (Object[]) Emulator.get(MmapiSoundLib.class, "players");
		for (int i = 0; i < players.length; i++) {
			players[i] = recorder(i);
		}

		// the volume reaches every player: level 3 of 4 is 100 percent
		Emulator.choose("mainMenu", 3);
		Emulator.waitFor("the settings", () -> Emulator.state() == 6);
		Emulator.key(Emulator.RIGHT);
		expect("0:setLevel:100");
		expect("7:setLevel:100");
		// music only: the board loops its track
		Emulator.move(1);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the main menu", () -> Emulator.state() == 4);
		Emulator.playLevel();
		// A loop count of -1 repeats the track until stopped.
		expect("1:setLoopCount:-1");
		expect("1:start:");

		// a win plays its end track once; the menus loop theirs again
		Emulator.dismissStart();
		Lane human = Emulator.waitForHumanRoll();
		Emulator.oneFromWinning(human);
		Emulator.roll(human, 1);
		Emulator.tapPiece(human.headPiece);
		expect("2:setLoopCount:1");
		expect("2:start:");
		expect("1:stop:");
		Emulator.key(Emulator.SOFT_LEFT);
		expect("0:setLoopCount:-1");

		// effects only: the board's cues play once each, the roll's among them
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.choose("mainMenu", 3);
		Emulator.waitFor("the settings", () -> Emulator.state() == 6);
		// The move is by the difference from the current selection, landing on row 1 whatever was
		// chosen before.
		Emulator.move(1 - ((ScrollMenu) Emulator.get(Assets.class, "settingsMenu")).getSelectedIndex());
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the main menu", () -> Emulator.state() == 4);
		// Cleared so the check on track 1 sees only this game's calls.
		calls.removeAllElements();
		Emulator.playLevel();
		Emulator.dismissStart();
		Emulator.tapDice(Emulator.waitForHumanRoll());
		expect("8:setLoopCount:1");
		expect("8:start:");
		assertTrue(!calls.contains("1:start:"));
		// SoundLib's state holds 1 for effects only, against 0 for music only.
		assertEquals(1, Emulator.get(SoundLib.class, "state"));
	}
}
