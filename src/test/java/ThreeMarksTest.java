/*
 * Drives the ThreeMarks game inside MicroEmulator's headless device by calling the Board's key
 * handler and paint method directly. The Board is started once and kept in static fields, so
 * newGame resets it before each test. Tests set field and pos, press keys, then read back field,
 * pos, score and result. paint logs text into texts and renders fills onto an Image, which pixel
 * samples cell by cell. Cells are numbered 0 to 8 row by row, and in field 0 is empty, 1 is the
 * player's mark and 2 is the computer's.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts ThreeMarks in MicroEmulator's headless device and plays it with the handset's keys. */
public class ThreeMarksTest {
	static MIDlet midlet;
	static ThreeMarks.Board board;
	/**
	 * These are the raw key codes the device maps to each game action, read once in start because
	 * codes differ by handset.
	 */
	static int left, right, up, down, fire;

	/**
	 * JUnit builds a new instance per test, so the log starts empty in every test but grows across
	 * paint calls within one.
	 */
	String texts = "";
	Image screen;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ThreeMarks"});
		midlet = MIDletBridge.getCurrentMIDlet();
		// Polls up to 100 times, 50 ms apart, for the Board; if it never appears, getKeyCode below
		// throws a NullPointerException.
		for (int i = 0; i < 100 && board == null; i++) {
			Thread.sleep(50);
			board = (ThreeMarks.Board) Display.getDisplay(midlet).getCurrent();
		}
		left = board.getKeyCode(Canvas.LEFT);
		right = board.getKeyCode(Canvas.RIGHT);
		up = board.getKeyCode(Canvas.UP);
		down = board.getKeyCode(Canvas.DOWN);
		fire = board.getKeyCode(Canvas.FIRE);
	}

	@Before
	public void newGame() {
		board.reset();
		// Clearing these as well keeps a result or score from an earlier test out of the shared
		// board.
		board.result = null;
		board.score = 0;
	}

	/**
	 * keyPressed runs on the test thread, so its effect can be checked right after the call.
	 */
	void press(int... codes) {
		for (int code : codes)
			board.keyPressed(code);
	}

	/** Puts the player's mark at cell pos of the given field, by OK. */
	void play(int pos, int... field) {
		board.field = field;
		board.pos = pos;
		press(fire);
	}

	/** Paints the Board on an Image, keeping each line of text with its colour. */
	void paint() {
		screen = Image.createImage(board.getWidth(), board.getHeight());
		final Graphics g = screen.getGraphics();
		board.paint(new Graphics() {
			public void setColor(int rgb) { g.setColor(rgb); }
			public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
			public void drawString(String s, int x, int y, int anchor) {
				// Masking drops alpha so colours print as six hex digits, as in "ThreeMarks
				// f3fafb|".
				texts += s + " " + Integer.toHexString(g.getColor() & 0xFFFFFF) + "|";
			}
		});
	}

	/** The colour at u hundredths of unit right of and below the top left corner of cell f. */
	int pixel(int f, int u) {
		int[] rgb = new int[1];
		// For example, with f = 4, u = 0 and unit = 100, the sample is at left + 34 and top + 34.
		screen.getRGB(rgb, 0, 1, board.left + (f % 3 * 33 + 1 + u) * board.unit / 100,
				board.top + (f / 3 * 33 + 1 + u) * board.unit / 100, 1, 1);
		return rgb[0];
	}

	void assertField(int... field) {
		assertArrayEquals(field, board.field);
	}

	@Test
	public void startShowsAnEmptyBoardAndKeepsItAcrossPause() throws Exception {
		paint();
		assertEquals("ThreeMarks f3fafb|0 ffc356|Make a line of 3 4fe2c2|", texts);
		for (int f = 0; f < 9; f++)
			assertEquals(f == 4 ? ThreeMarks.Board.gold : ThreeMarks.Board.tile, pixel(f, 0));
		assertField(0, 0, 0, 0, 0, 0, 0, 0, 0);

		// KEY_NUM5 acts as OK at the centre, so the player marks cell 4 and the computer answers
		// at 0.
		press(Canvas.KEY_NUM5);
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertSame(board, Display.getDisplay(midlet).getCurrent());
		assertField(2, 0, 0, 0, 1, 0, 0, 0, 0);
	}

	@Test
	public void digitsAndArrowsMoveTheCursorAndWrapAtTheEdges() {
		int[] keys = {Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM2,
				Canvas.KEY_NUM8, left, right, up, down, down};
		int[] seen = new int[keys.length];
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			seen[i] = board.pos;
		}
		// From 4, the first 4 gives 3 and the second wraps to 5 in the same row. 6 wraps back to
		// 3, and up and down wrap within a column, as 0 up to 6 shows.
		assertArrayEquals(new int[] {3, 5, 3, 0, 6, 0, 2, 0, 6, 0, 3}, seen);
		assertField(0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	@Test
	public void okPlacesTheMarkOnAnEmptyCellOnly() {
		press(Canvas.KEY_NUM5, fire);
		assertField(2, 0, 0, 0, 1, 0, 0, 0, 0);
		assertEquals(1, board.score);

		press(Canvas.KEY_NUM6, fire);
		// The player holds 4 and 5, so the computer blocks the row at 3.
		assertField(2, 0, 0, 2, 1, 1, 0, 0, 0);
		assertEquals(2, board.score);
	}

	@Test
	public void computerWinsFirstThenBlocksThenTakesTheLowestCell() {
		play(8, 1, 1, 0, 2, 2, 0, 0, 0, 0);
		assertField(1, 1, 0, 2, 2, 2, 0, 0, 1);
		assertEquals("Lost. OK: retry", board.result);

		newGame();
		play(6, 0, 0, 0, 0, 2, 0, 0, 1, 0);
		assertField(0, 0, 0, 0, 2, 0, 1, 1, 2);

		play(6, 1, 2, 0, 0, 2, 0, 0, 1, 0);
		// The player threatens both 3 and 8, and the computer blocks the lower cell, 3.
		assertField(1, 2, 0, 2, 2, 0, 1, 1, 0);
	}

	@Test
	public void resultsFreezeTheBoardUntilOk() {
		play(2, 1, 1, 0, 2, 2, 0, 0, 0, 0);
		paint();
		assertTrue(texts.endsWith("|Win! OK: again ffc356|"));

		press(Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM8, left, right, up, down);
		// While a result is shown, every move key leaves pos at 2.
		assertEquals(2, board.pos);
		assertField(1, 1, 1, 2, 2, 0, 0, 0, 0);

		press(Canvas.KEY_NUM5);
		assertNull(board.result);
		assertEquals(0, board.score);
		assertEquals(4, board.pos);
		assertField(0, 0, 0, 0, 0, 0, 0, 0, 0);

		play(8, 1, 2, 1, 1, 2, 2, 2, 1, 0);
		assertEquals("Draw. OK: again", board.result);
	}

	@Test
	public void paintScalesTheFieldAndDrawsCursorAndMarks() {
		press(fire);
		paint();
		// The field is square, with 6 pixels of width margin and 48 of height kept for text.
		assertEquals(Math.min(board.getWidth() - 6, board.getHeight() - 48), board.unit);
		assertEquals((board.getWidth() - board.unit) / 2, board.left);
		assertEquals(ThreeMarks.Board.night, pixel(8, 40));
		assertEquals(ThreeMarks.Board.gold, pixel(4, 0));
		assertEquals(ThreeMarks.Board.mint, pixel(4, 16));
		assertEquals(ThreeMarks.Board.rose, pixel(0, 8));
		assertEquals(ThreeMarks.Board.night, pixel(0, 16));
	}
}
