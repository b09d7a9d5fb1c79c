/*
 * A single-player game of three-in-a-row on a Canvas. The Canvas keeps a nine-cell field and a
 * cursor. Key presses feed input, which moves the cursor or places the player's mark, and the
 * computer replies at once. While a result is shown, only OK restarts the game. Every key that
 * maps to a direction or OK triggers a repaint scaled to the screen.
 */
import com.j_phone.system.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class ThreeMarks extends MIDlet {
	private Board board;

	public void startApp() {
		if (board == null)
			board = new Board();
		Display.getDisplay(this).setCurrent(board);
	}

	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {}

	static class Board extends Canvas {
		int left, top, unit, score;

		String result;
		int[] field;
		int pos;

		void label(Graphics g, String s, int x, int y) {
			g.drawString(s, x, y, Graphics.LEFT | Graphics.BASELINE);
		}

		public void keyPressed(int code) {
			DeviceControl c = DeviceControl.getDefaultDeviceControl();
			// The state bitmask, digit code and game action are tested together, so any of the
			// three selects the direction.
			int keys = c.getDeviceState(3);
			int act = getGameAction(code);

			// device key state bits: 0x1000 up, 0x2000 left, 0x4000 right, 0x8000 down
			if ((keys & 0x2000) != 0 || code == '4' || act == LEFT)
				input(-1, 0);
			else if ((keys & 0x4000) != 0 || code == '6' || act == RIGHT)
				input(1, 0);
			else if ((keys & 0x1000) != 0 || code == '2' || act == UP)
				input(0, -1);
			else if ((keys & 0x8000) != 0 || code == '8' || act == DOWN)
				input(0, 1);
			else if (code == '5' || act == FIRE)
				input(0, 0);
		}

		Board() {
			reset();
		}

		/**
		 * Once result is set, arrows do nothing; OK alone clears result, score and field.
		 */
		void input(int dx, int dy) {
			if (result == null)
				play(dx, dy);
			else if (dx == 0 && dy == 0) {
				result = null;
				score = 0;
				reset();
			}
			repaint();
		}

		/**
		 * Adding r first keeps -1 in range: wrap(-1, 3) = 2, so leaving column 0 leftward lands in
		 * column 2.
		 */
		int wrap(int i, int r) { return (i+r) % r; }

		final static int night = 0xFF0D152A;
		final static int tile  = 0xFF253953;
		final static int mint  = 0xFF4FE2C2;
		final static int gold  = 0xFFFFC356;
		final static int rose  = 0xFFFF527B;
		final static int blue  = 0xFF6194FF;
		final static int white = 0xFFF3FAFB;

		/**
		 * Coordinates are hundredths of unit, and sizes round up: with unit 200, w 31 gives
		 * (6200+99)/100 = 62 px.
		 */
		void box(Graphics g, int x, int y, int w, int h, int color) {
			g.setColor(color);
			g.fillRect(
				left + x*unit/100, top + y*unit/100,
				(w*unit + 99)/100, (h*unit + 99)/100);
		}

		public void paint(Graphics g) {
			int W = getWidth(), H = getHeight();
			// Leaves 48 px of height for the title and status lines.
			unit = Math.min(W - 6, H - 48);
			left = (W-unit)/2; top = (H-unit)/2;

			g.setColor(night); g.fillRect(0, 0, W, H);

			g.setColor(white); label(g, "ThreeMarks", left, top - 6);
			g.setColor(gold); label(g, Integer.toString(score), left + unit - 26, top - 6);

			draw(g);

			g.setColor(result == null? mint: gold);
			label(g, result == null? help: result, left, top + unit + 19);
		}

		String help = "Make a line of 3";
		/**
		 * Eight triples of cell indices, read three at a time by wins.
		 */
		int[] lines = {
			0,1,2, 3,4,5, 6,7,8, 0,3,6, 1,4,7, 2,5,8, 0,4,8, 2,4,6
		};

		void reset() {
			field = new int[9];
			pos = 4;
		}

		boolean wins(int who) {
			for (int l = 0; l < lines.length; l += 3)
				if (field[lines[l]] == who &&
						field[lines[l + 1]] == who &&
						field[lines[l + 2]] == who)
					return true;
			return false;
		}

		void play(int dx, int dy) {
			pos = wrap(pos % 3 + dx, 3) + 3 * wrap(pos / 3 + dy, 3);

			// Only OK on an empty cell places a mark, and score counts those moves.
			if (dx != 0 || dy != 0 || field[pos] != 0) return;
			field[pos] = 1;
			score++;

			if (wins(1)) {
				result = "Win! OK: again";
				return;
			}
			int at = -1;
			// Pass 0 takes any free cell, pass 1 overrides with a cell blocking the player, and
			// pass 2 overrides with a winning cell. Because f descends, the lowest index is kept
			// within each pass.
			for (int p = 0; p <= 2; p++)
				for (int f = 8; f >= 0; f--)
					if (field[f] == 0) {
						field[f] = p;
						if (p == 0 || wins(p))
							at = f;
						field[f] = 0;
					}
			if (at < 0)
				result = "Draw. OK: again";
			else {
				field[at] = 2;
				if (wins(2))
					result = "Lost. OK: retry";
			}
		}

		void draw(Graphics g) {
			for (int f = 0; f < 9; f++) {
				// Steps of 33 fit three 31-wide cells into 100 units.
				int x = f % 3 * 33 + 1, y = f / 3 * 33 + 1;

				box(g, x, y, 31, 31, f == pos? gold: tile);
				box(g, x + 2, y + 2, 27, 27, night);
				if (field[f] == 1)
					for (int i = 0; i < 5; i++) {
						box(g, x + 6 + 4 * i, y + 6 + 4 * i, 4, 4, mint);
						box(g, x + 22 - 4 * i, y + 6 + 4 * i, 4, 4, mint);
					}
				if (field[f] == 2) {
					box(g, x + 6, y + 6, 20, 20, rose);
					box(g, x + 10, y + 10, 12, 12, night);
				}
			}
		}
	}
}
