import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
	Description: The jobs of the game, played in a headless MicroEmulator as a user does.
	Boards of 3 by 3 cells: 9 mines fill every cell; with seed 5 the one mine is at column 3, row 3.
*/

public class KoalaMinesTest {
	// colours at the top left of a cell, as paint draws it
	private final int CLOSED = 0xC8C8C8;
	private final int FLAG   = 0x0F0F96;
	private final int MINE   = 0x000000;
	private final int BLANK  = 0xFFFFFF;
	private final int CURSOR = 0x000000; // the frame around the cursor's cell
	// colours of the end box in the middle of the canvas
	private final int LOST_BOX = 0xF06464;
	private final int WON_BOX  = 0x50E664;

	private KoalaMines koala;
	private KoalaCanvas canvas;

	/**
	 * Start the game as the host does. Given width, height and mines, enter them in the Options
	 * form and play that board, its mines laid by a Random with the given seed.
	 */
	private void start(long seed, String... options) throws Exception {
		// The MIDlet runs on the system class loader, so the casts below work and the seed set in
		// KoalaCanvas.rand reaches the running game.
		Headless.main(new String[] {"--usesystemclassloader", "KoalaMines"});
		koala = (KoalaMines) MIDletBridge.getCurrentMIDlet();
		canvas = (KoalaCanvas) waitFor(KoalaCanvas.class);
		if (options.length > 0) {
			koala.commandAction(new Command(KoalaMines.OPTIONS_COMMAND_LABEL, Command.SCREEN, 2), canvas);
			waitFor(KoalaOptions.class);
			for (int i = 0; i < options.length; i++)
				((TextField) koala.opt.get(i)).setString(options[i]);
			// The seed is set just before Ok, because Ok lays the new board's mines with
			// KoalaCanvas.rand.
			KoalaCanvas.rand = new Random(seed);
			koala.opt.commandAction(new Command("Ok", Command.OK, 0), koala.opt);
			waitFor(KoalaCanvas.class);
		}
	}

	/** Wait until the host shows a screen of the given class, and return it. */
	private Displayable waitFor(Class<?> screen) throws InterruptedException {
		// Waits at most 500 times 10 ms, about 5 seconds, and then fails the assert below.
		for (int i = 0; i < 500 && !screen.isInstance(koala.display.getCurrent()); i++)
			Thread.sleep(10);
		assertTrue(screen.isInstance(koala.display.getCurrent()));
		return koala.display.getCurrent();
	}

	/**
	 * The colour that the player sees at pixel x, y of the canvas. It is read on the host's event
	 * thread, once the paints that the steps before asked for are done.
	 */
	private int shown(int x, int y) throws Exception {
		CompletableFuture<Integer> pixel = new CompletableFuture<Integer>();
		// callSerially runs after the events and paints queued before it, so the pixel reflects
		// every key pressed so far.
		koala.display.callSerially(() -> {
			Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
			canvas.paint(screen.getGraphics());
			int[] rgb = new int[1];
			screen.getRGB(rgb, 0, 1, x, y, 1, 1);
			// The mask drops the alpha byte so the result compares with the plain RGB constants
			// above.
			pixel.complete(rgb[0] & 0xFFFFFF);
		});
		// The timeout fails the test instead of hanging it if the event thread is stuck.
		return pixel.get(5, TimeUnit.SECONDS);
	}

	/** The colour at the top left of a cell: at scale 2 each cell takes 8 by 12 pixels. */
	private int cell(int col, int row) throws Exception {
		// Columns and rows count from 1, and the offset of 2 skips the cursor's frame at
		// 8*(col-1), 12*(row-1): cell(1, 1) reads (2, 2), cell(3, 3) reads (18, 26).
		return shown(8*col-6, 12*row-10);
	}

	/** The label of the mines command, once the host has painted. */
	private String minesLabel() throws Exception {
		CompletableFuture<String> label = new CompletableFuture<String>();
		koala.display.callSerially(() -> label.complete(koala.minesCommand.getLabel()));
		return label.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void startShowsTheDefaultField() throws Exception {
		start(0);
		// The default field is the most 4 by 6 pixel cells that fit, halved for scale 2: a 240
		// pixel wide canvas gives 239/4/2 = 29 columns, with one mine per 8 cells.
		int width  = (canvas.getWidth() -1) / 4 / 2;
		int height = (canvas.getHeight()-1) / 6 / 2;
		assertEquals(""+width, ((TextField) koala.opt.get(0)).getString());
		assertEquals(""+height, ((TextField) koala.opt.get(1)).getString());
		assertEquals(""+width*height/8, ((TextField) koala.opt.get(2)).getString());
		assertEquals(width*height/8 + "  left", minesLabel());
		assertEquals(CLOSED, cell(width, height));
		// The column past the field's right edge is not drawn on.
		assertEquals(BLANK, cell(width+1, 1));
		assertEquals(CURSOR, shown(0, 0)); // top left
	}

	@Test
	public void cursorMovesAndWrapsAtTheEdges() throws Exception {
		start(0, "3", "3", "9");
		// key, then the column and row the cursor goes to
		int[][] moves = {
			{canvas.getKeyCode(Canvas.UP), 1, 3}, {canvas.getKeyCode(Canvas.LEFT), 3, 3},
			{canvas.getKeyCode(Canvas.DOWN), 3, 1}, {canvas.getKeyCode(Canvas.RIGHT), 1, 1},
			{'1', 3, 3}, {'9', 1, 1}, {'7', 3, 2}, {'3', 1, 1}};
		int col = 1, row = 1;
		for (int[] move : moves) {
			canvas.keyPressed(move[0]);
			// The cell left behind loses its frame.
			assertEquals(BLANK, shown(8*(col-1), 12*(row-1)));
			col = move[1];
			row = move[2];
			assertEquals(CURSOR, shown(8*(col-1), 12*(row-1)));
		}
	}

	@Test
	public void zeroOpensSpreadingAndAMineEndsTheGame() throws Exception {
		start(5, "3", "3", "1");
		// The cursor starts at (1, 1), far from the mine, so opening spreads as far as the mine's
		// neighbours.
		canvas.keyPressed('0');
		assertNotEquals(CLOSED, cell(3, 2));
		assertEquals(CLOSED, cell(3, 3));
		assertFalse(canvas.gameOver);
		// '1' wraps from (1, 1) to the mine at (3, 3).
		canvas.keyPressed('1');
		canvas.keyPressed('0');
		assertTrue(canvas.gameOver);
		assertEquals(MINE, cell(3, 3));
	}

	@Test
	public void flagsFollowTheMinesLeft() throws Exception {
		start(5, "3", "3", "1");
		canvas.keyPressed('#');
		assertEquals(FLAG, cell(1, 1));
		assertEquals("0  left", minesLabel());
		// Key -11 takes the flag off.
		canvas.keyPressed(-11);
		assertEquals(CLOSED, cell(1, 1));
		assertEquals("1  left", minesLabel());
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		assertEquals(FLAG, cell(1, 1));
		assertEquals("0  left", minesLabel());
		// FIRE on a flagged cell takes the flag off and opens it, spreading as '0' does.
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		assertEquals("1  left", minesLabel());
		assertNotEquals(CLOSED, cell(3, 2));
	}

	@Test
	public void searcherFlagsTheMinesFromCellToCell() throws Exception {
		// with seed 20 the two mines of 5 by 3 cells are at column 4, rows 1 and 2
		start(20, "5", "3", "2");
		canvas.keyPressed('0');
		canvas.keyPressed('*');
		assertEquals(FLAG, cell(4, 1));
		assertEquals(FLAG, cell(4, 2));
		assertEquals(KoalaMines.MINES_COMMAND_WON, minesLabel());
	}

	@Test
	public void gameEndShowsTheBoxAndItsCommandStartsAnew() throws Exception {
		start(0, "3", "3", "9");
		int middleX = canvas.getWidth()/2, middleY = canvas.getHeight()/2;
		canvas.keyPressed('0');
		assertEquals(KoalaMines.MINES_COMMAND_LOST, minesLabel());
		assertEquals(LOST_BOX, shown(middleX, middleY));
		// After the game ends, '0' hides the end box and shows it again.
		canvas.keyPressed('0');
		assertEquals(BLANK, shown(middleX, middleY));
		canvas.keyPressed('0');
		assertEquals(LOST_BOX, shown(middleX, middleY));
		// The mines command starts a new game with the same options.
		koala.commandAction(koala.minesCommand, canvas);
		assertFalse(canvas.gameOver);
		assertEquals("9  left", minesLabel());

		start(5, "3", "3", "1");
		// '1' reaches the mine, and flagging it wins.
		canvas.keyPressed('1');
		canvas.keyPressed('#');
		assertEquals(KoalaMines.MINES_COMMAND_WON, minesLabel());
		assertEquals(WON_BOX, shown(middleX, middleY));
		koala.commandAction(koala.minesCommand, canvas);
		assertEquals("1  left", minesLabel());
		assertFalse(canvas.foundAll);
	}

	@Test
	public void resetStartsTheSameGameAnew() throws Exception {
		start(0, "3", "3", "9");
		canvas.keyPressed('#');
		assertEquals("8  left", minesLabel());
		koala.commandAction(new Command(KoalaMines.RESET_COMMAND_LABEL, Command.SCREEN, 1), canvas);
		assertEquals("9  left", minesLabel());
		assertEquals(CLOSED, cell(1, 1));
	}

	@Test
	public void optionsApplyCheckAndFillInPresets() throws Exception {
		start(0, "5", "4", "7");
		assertEquals("7  left", minesLabel());
		assertEquals(CLOSED, cell(5, 4));
		assertEquals(BLANK, cell(6, 1));

		koala.commandAction(new Command(KoalaMines.OPTIONS_COMMAND_LABEL, Command.SCREEN, 2), canvas);
		KoalaOptions opt = (KoalaOptions) waitFor(KoalaOptions.class);
		TextField width = (TextField) opt.get(0), height = (TextField) opt.get(1);
		TextField mines = (TextField) opt.get(2), scale = (TextField) opt.get(3);
		width.setString("");
		opt.commandAction(new Command("Ok", Command.OK, 0), opt);
		// Ok does not change the screen when a field is empty, so there is nothing to wait for but
		// time.
		Thread.sleep(200);
		assertSame(opt, koala.display.getCurrent());
		assertEquals("7  left", minesLabel());

		width.setString("99");
		mines.setString("999");
		opt.commandAction(new Command("Check", Command.SCREEN, 2), opt);
		int maxWidth = (canvas.getWidth()-1) / 4, maxHeight = (canvas.getHeight()-1) / 6;
		// Check cuts the width to what fits at scale 2, and the mines to every cell: width times
		// the height of 4.
		assertEquals(""+maxWidth/2, width.getString());
		assertEquals(""+maxWidth/2*4, mines.getString());

		opt.commandAction(new Command("Small Field", Command.SCREEN, 3), opt);
		assertEquals("10", width.getString());
		assertEquals("10", height.getString());
		assertEquals("10", mines.getString());
		// The scale becomes the largest at which 10 by 10 cells fit.
		assertEquals(""+Math.min(maxWidth/10, maxHeight/10), scale.getString());

		// Cancel keeps the game that was running.
		opt.commandAction(new Command("Cancel", Command.BACK, 1), opt);
		waitFor(KoalaCanvas.class);
		assertEquals("7  left", minesLabel());
	}

	@Test
	public void helpShowsTheKeys() throws Exception {
		start(0);
		koala.commandAction(new Command(KoalaMines.HELP_COMMAND_LABEL, Command.SCREEN, 3), canvas);
		assertTrue(((Alert) waitFor(Alert.class)).getString().contains("Automatic searcher: *"));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		start(0);
		koala.commandAction(new Command(KoalaMines.ABOUT_COMMAND_LABEL, Command.SCREEN, 4), canvas);
		assertTrue(((Alert) waitFor(Alert.class)).getString().endsWith("Version: 1.1"));
	}

	@Test
	public void quitAndKeyMinus12EndTheMidlet() throws Exception {
		start(0);
		koala.commandAction(new Command(KoalaMines.EXIT_COMMAND_LABEL, Command.SCREEN, 5), canvas);
		assertNotEquals(koala, MIDletBridge.getCurrentMIDlet());
		start(0);
		canvas.keyPressed(-12);
		assertNotEquals(koala, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void wrongFlagsBlockTheWinAndLoseWhenOpeningAround() throws Exception {
		start(5, "3", "3", "1");
		// A flag on (1, 1) and one on the mine give -1 left and no win until the wrong flag is
		// taken off.
		canvas.keyPressed('#');
		canvas.keyPressed('1');
		canvas.keyPressed('#');
		assertEquals("-1  left", minesLabel());
		assertFalse(canvas.foundAll);
		canvas.keyPressed('9');
		canvas.keyPressed('#');
		assertEquals(KoalaMines.MINES_COMMAND_WON, minesLabel());

		// the open cell at column 2, row 2 counts one mine; FIRE opens around it
		start(5, "3", "3", "1");
		canvas.keyPressed('9');
		canvas.keyPressed('0');
		canvas.keyPressed('9');
		canvas.keyPressed('#');
		canvas.keyPressed('1');
		// The flag is on the one mine next to (2, 2), so opening around it is harmless.
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		assertNotEquals(CLOSED, cell(1, 1));
		assertFalse(canvas.gameOver);

		start(5, "3", "3", "1");
		canvas.keyPressed('9');
		canvas.keyPressed('0');
		canvas.keyPressed('1');
		canvas.keyPressed('#');
		canvas.keyPressed('9');
		// The wrong flag on (1, 1) leaves the mine closed, so opening around (2, 2) opens it.
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		assertTrue(canvas.gameOver);
	}
}
