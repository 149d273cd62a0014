import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
	Description: The canvas containing the playing field.
*/

class KoalaCanvas extends Canvas {
	private KoalaMines koala;
	static Random rand;
	
	/*
	 * Definition of cell_t for holding information about the fields.
	 */
	class cell_t {
		public boolean open, mine, flag;
		public boolean flood=false;
		public cell_t() { 
			flag=false; 
			mine=false; 
			open=false; 
		}
	}

	private cell_t field[][];
	private int width;
	private int height;
	private int sc;  // scale factor
	
	private int xpos, ypos; // current position of the cursor
	private boolean drawMove; // draw a new cursor if true
	
	private int mines; // total mines
	private int mines_left; // not found mines
	private int old_flags_left; // previous number of flags able to put.
	private int flags_left; // number of flags still able to put
	
	private int mines_nhd[][]; // count of mines in direct neighbours
	
	// game state variables
	boolean foundAll = false;
	boolean gameOver = false;
	boolean showEndScreen = true;
	
	// variables to count the game time
	private Date startTime      = null;
	private Date endTime        = null;
	
	private Font endScreenFont;
	private final int END_SCREEN_BORDER    = 5; // border for end screen
	
	// Labels for solved games.
	private final String LOST_LABEL = "Oops. Hit a mine!";
	private final String WON_LABEL  = "Good job! Found all!";
	

	// variables for writing into the off screen buffer
	private Image buf;           // off screen buffer
	private Graphics bufgr;      // graphics object

	/*
	 * Create a new KoalaCanvas. 
	 */
	public KoalaCanvas(KoalaMines koala) {
		
		this.koala = koala;
		rand = new Random();
	
		// setup off screen buffer
		buf = Image.createImage(getWidth(), getHeight() );
		bufgr = buf.getGraphics();
		
		// font for the end screen
		endScreenFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		
	}
	
	/**
	 * Set the game parameters.
	 * @param w width
	 * @param h height
	 * @param m number of mines
	 * @param s scale
	 */
	public void setValues(int w, int h, int m, int s) {
		width=w;
		height=h;
		mines=m;
		sc=s;
		reset();
	}
	
	/** 
	 * Reset the game with the current values. 
	 */
	public void reset() {
		init_field(width, height);
		put_mines(mines);
		
		// put cursor in the upper left corner
		xpos=1;
		ypos=1;
		
		// reset the game state
		foundAll = false;
		gameOver = false;
		showEndScreen = true;

		// no move to paint yet
		drawMove = false;
		
		// start a new time counter
		startTime      = new Date();
		endTime        = null;
				
		repaint();
	}
	
	/**
	 * Draw cell number (row/col) into the given graphics context.
	 * @param g graphics context to draw the cell into
	 * @param row row coordinate
	 * @param col col coordinate
	 */
	private void paint_cell(Graphics g, int col, int row) {
		// Each cell takes 4 by 6 scale units including a one-unit gap, so with sc=2 the cell at
		// col 3, row 2 starts at px=18, py=14.
		int px = sc*((col-1)*4+1);
		int py = sc*((row-1)*6+1);
			
		/* if game not over and under the cursor */
		if ( (!gameOver && !foundAll) && (xpos==col && ypos ==row) ) {
			bufgr.setColor(0, 0, 0);
			bufgr.fillRect(px-sc, py-sc, sc*5, sc*7);
		}
		
		if(drawMove){
			bufgr.setColor(255, 255, 255);
			bufgr.fillRect(px-sc, py-sc, sc*5, sc*7);
		}
		
		/* not visible because not cleaned up yet */
		if ((!field[col][row].open && !gameOver) && !(foundAll && !field[col][row].mine)) { 
			g.setColor(200, 200, 200);
			g.fillRect(px, py, 3*sc, 5*sc);
			// draw a flag if necessary
			if (field[col][row].flag) {
				g.setColor(15, 15, 150);
				g.fillRect(px, py, sc, sc*5);
				if(foundAll)
					g.setColor(25, 170, 25);
				else
					g.setColor(150, 15, 15);
				g.fillRect(px+sc, py, 2*sc, 3*sc);
			}
		} else {
			// cleaned up, draw in background color
			if (field[col][row].mine) { // mine
				g.setColor(0, 0, 0);
				g.fillRect(px, py, 3*sc, 5*sc);
				// draw red +
				g.setColor(150, 15, 15);
				g.fillRect(px, py+sc, sc, 3*sc);
				g.fillRect(px+sc, py, sc, 5*sc);
				g.fillRect(px+2*sc, py+sc, sc, 3*sc);
				// draw yellow x
				g.setColor(175, 175, 30);
				g.fillRect(px+sc, py+sc, sc,sc);
				g.fillRect(px, py+2*sc, sc,sc);
				g.fillRect(px+sc, py+3*sc, sc,sc);
				g.fillRect(px+2*sc, py+2*sc, sc,sc);
			} else { // not a mine
				// Values 0 and anything above 8 fall through and leave the cell blank, which is
				// the drawing of an empty opened cell.
				switch (mines_nhd[col][row]) {
				case 1: /* digit 1 */
					g.setColor(90, 90, 255);
					g.fillRect(px+sc, py, sc,5*sc);
					break;
				    
				case 2: /* digit 2 */
					g.setColor(40, 180, 40);
					g.fillRect(px, py,       3*sc, sc);
				    g.fillRect(px+2*sc, py,  sc,   3*sc);
				    g.fillRect(px, py+2*sc,  3*sc, sc);
				    g.fillRect(px, py+2*sc,  sc, 3*sc);
				    g.fillRect(px, py+4*sc,  3*sc, sc);
					break;

				case 3: /* digit 3 */
					g.setColor(180, 40, 40);
					g.fillRect(px, py,       3*sc, sc);
				    g.fillRect(px, py+2*sc,  3*sc, sc);
				    g.fillRect(px, py+4*sc,  3*sc, sc);
				    g.fillRect(px+2*sc, py,  sc, 5*sc);
					break;
				case 4: /* digit 4 */
					g.setColor(180, 40, 180);
					g.fillRect(px, py,       sc, 3*sc);
					g.fillRect(px, py+2*sc,  2*sc, sc);
					g.fillRect(px+2*sc, py,    sc,  5*sc);
					break;
				case 5: /* digit 5 */
					g.setColor(180, 40, 180);
					g.fillRect(px, py,       3*sc, sc);
					g.fillRect(px, py,         sc, 3*sc);
				    g.fillRect(px, py+2*sc,  3*sc, sc);
				    g.fillRect(px+2*sc, py+2*sc,   sc, 3*sc);
				    g.fillRect(px, py+4*sc,  3*sc, sc);
					break;
				case 6: /* digit 6 */
					g.setColor(180, 40, 180);
					g.fillRect(px, py,       3*sc, sc);
				    g.fillRect(px, py+2*sc,  3*sc, sc);
				    g.fillRect(px, py+4*sc,  3*sc, sc);
				    g.fillRect(px, py,         sc, 5*sc);
				    g.fillRect(px+2*sc, py+2*sc,   sc, 3*sc);
					break;
				case 7: /* digit 7 */
					g.setColor(180, 40, 180);
					g.fillRect(px, py,       3*sc, sc);
					g.fillRect(px+2*sc, py,   sc, 5*sc);
					break;
				case 8: /* digit 8 */
					g.setColor(180, 40, 180);
					g.fillRect(px, py,       3*sc, sc);
					g.fillRect(px, py+2*sc,  3*sc, sc);
				    g.fillRect(px, py+4*sc,  3*sc, sc);
				    g.fillRect(px, py,         sc, 5*sc);
				    g.fillRect(px+2*sc, py,    sc, 5*sc);				
				}
			}				
		}
	}

	public void paint(Graphics g) {
		// The game counts as won only when every mine carries a flag and no spare flags remain, so
		// a wrong flag blocks the win.
		foundAll = (mines_left == 0 && flags_left == 0);
		if ( drawMove && !foundAll ) {
			
			/* if there is a move to draw, repaint 9 cells */
			for (int col=xpos-1; col<xpos+2; col++)
				for (int row=ypos-1; row<ypos+2; row++) {
					// Neighbour indices wrap around the board, so a cursor on an edge repaints
					// cells on the opposite edge (e.g. col 0 with width 10 becomes 10) instead of
					// touching the border cells.
					int x=(col-1+width)%width+1;
					int y=(row-1+height)%height+1;
					paint_cell(bufgr, x, y);
				}
			
			/* draw again on original position, for drawing cursor above cells */
			drawMove = false;
			paint_cell(bufgr, xpos, ypos);
		} else {
			/* paint whole field */
			bufgr.setColor(255, 255, 255);
			bufgr.fillRect(0, 0, getWidth(), getHeight());
			for (int x=1; x<width+1; x++)
				for (int y=1; y<height+1; y++) {
					paint_cell(bufgr, x, y);
				}
		}
		displayEndScreen(bufgr);
		
		g.drawImage(buf, 0, 0, Graphics.LEFT|Graphics.TOP);
		
		updateMineCount();
	}
	
	/**
	 * Display the end screen (when all mines were found or one was hit and the game ended).
	 * @param g Graphics context to use
	 */
	private void displayEndScreen(Graphics g) {
		if(!showEndScreen) return;
		
		String label = "";
		
		if(foundAll) {
			g.setColor(80, 230, 100);
			label=WON_LABEL;
		}
		else if (gameOver) {
			g.setColor(240, 100, 100);
			label=LOST_LABEL;
		}
		else
			return;
		
		String msg="Time needed: "+usedTime();
		
		// layout
		int msgWidth = Math.max(endScreenFont.stringWidth(WON_LABEL), endScreenFont.stringWidth(msg))+ 2*END_SCREEN_BORDER;
		int msgHeight = 3*END_SCREEN_BORDER + 2*endScreenFont.getHeight();
		
		g.fillRoundRect(getWidth()/2-msgWidth/2, 
				getHeight()/2-msgHeight/2, 
				msgWidth,
				msgHeight,
				5,5);
				
		g.setColor(0, 0, 0);
		g.setFont(endScreenFont);
		
		g.drawRoundRect(getWidth()/2-msgWidth/2, 
				getHeight()/2-msgHeight/2, 
				msgWidth,
				msgHeight,
				5,5);
		
		g.drawString(label, 
				getWidth()/2-msgWidth/2+END_SCREEN_BORDER,  // left orientation
				getHeight()/2-msgHeight/2+END_SCREEN_BORDER, // top orientation
				Graphics.LEFT|Graphics.TOP);
		g.drawString(
				msg, 
				getWidth()/2-msgWidth/2+END_SCREEN_BORDER,  // left orientation
				getHeight()/2-msgHeight/2+2*END_SCREEN_BORDER+endScreenFont.getHeight(), // top orientation
				Graphics.LEFT|Graphics.TOP);
		

	}
	
	/*
	 * Used time.
	 * @return String in format minutes:seconds
	 */
	private String usedTime() {
			// endTime is set on the first call after the game ends, which freezes the shown time
			// on later repaints.
			if(endTime==null) endTime = new Date();

			// The long difference is cut to int before dividing, so very long games wrap around.
			// 125000 ms gives 125 s, shown as "2:05".
			int sec= (int)(endTime.getTime() - startTime.getTime())/1000;
			String res=(sec/60)+":";
			if(sec%60 < 10) res=res+"0";
			res=res+(sec%60);
			return res;
	}

	
	private void updateMineCount() {
		String mc_text = null;	
		// The command is only rebuilt when the flag count changed or the game has ended, to avoid
		// swapping commands on every paint.
		if (!foundAll && !gameOver && old_flags_left == flags_left) return;
		if (foundAll) {
			mc_text = KoalaMines.MINES_COMMAND_WON;
		} else if (gameOver) {
			mc_text = KoalaMines.MINES_COMMAND_LOST;
		} else {
			old_flags_left = flags_left;
			mc_text = flags_left + " " + KoalaMines.MINES_COMMAND_LABEL;
		}
		
		removeCommand(koala.minesCommand);
		// The new command must be stored back into koala so that the next removeCommand call finds
		// it.
		koala.minesCommand = new Command (mc_text, Command.BACK, 0);
		addCommand(koala.minesCommand);
	}
	
	/**
	 * Initialize the playing field with the dimensions width and height, the edges are set to open (are not accessable)
	 * @param w width
	 * @param h height
	 */
	private void init_field(int w, int h) {
		width=w;
		height=h;
		
		// allocate one more on each side (left, right, top, bottom)
		field = new cell_t[width+2][];
		for (int x=0; x < width+2; x++) {
			field[x] = new cell_t[height+2];
			for (int y=0; y < height+2; y++) {
				field[x][y] = new cell_t();
			}			
			// The edge rows and columns are marked open so neighbour scans never go out of bounds
			// and never count them as closed.
			field[x][0].open=true;
			field[x][height+1].open=true;
		}
		
		for (int y=0; y < height+2; y++) {
			field[0][y].open=true;
			field[width+1][y].open=true;
		}
	}

	private int mines_nhdc(int col, int row) {
		/* return the number of mines in the neighbourhood of pos */
		int m=0;
		for (int x=col-1; x<col+2; x++) {
			for (int y=row-1; y<row+2; y++) {
				m += (field[x][y].mine ? 1 : 0);
			}
		}
		return m;
	}

	private void put_mines(int n) {
		/* put n mines in the field randomly */
		mines=n;
		mines_left=n;
		flags_left=n;
		// -1 never equals a real flag count, so the first paint updates the mine command.
		old_flags_left=-1;
		
		while (n > 0) {
			// Math.abs of Integer.MIN_VALUE stays negative, which would give an index below 1. The
			// loop only ends once n distinct cells are mined, so n must not exceed width*height.
			int m=1+Math.abs(rand.nextInt())%height;
			int o=1+Math.abs(rand.nextInt())%width;
			if (!field[o][m].mine) {
				field[o][m].mine = true;
				n--;
			}
		}
		
		// Indices start at 1, so index 0 of each array is never filled in.
		mines_nhd = new int[width+1][];
		
		for (int x=1; x < width+1; x++) {
			mines_nhd[x] = new int[height+1];
			for (int y=1; y < height+1; y++) {
				/* count the mines around each cell */
				mines_nhd[x][y] = mines_nhdc(x, y);
			}
		}
	}
	
	int flags_nhd(int col, int row) {
		/* count the flags in the neighbourhood of pos */
		int f=0;
		for (int x=col-1; x<col+2; x++)
			for (int y=row-1; y<row+2; y++) {
				f += field[x][y].flag ? 1 : 0;
			}
		return f;
	}
	
	int closed_nhd(int col, int row) {
		/* count the closed cells in the neighbourhood of pos */
		int f=0;
		for (int x=col-1; x<col+2; x++)
			for (int y=row-1; y<row+2; y++) {
				if(!field[x][y].open) 
					f+=1;
			}
		return f;
	}
	
	void open_cell(int x, int y) {
		/* open a cell -- if it's not flagged */
		
		if (x < 1 || y < 1 || x > width || y > height) return; // out of range
		
		// Border cells are marked open by init_field, so this also stops the recursion at the rim,
		// together with the range check.
		if (field[x][y].flag ||
				field[x][y].open) return;
		
		if (field[x][y].mine) {
			/* you lose */
			gameOver = true;
		} else {
			/* note the open field */
			field[x][y].open=true;
			/* if flags around equals mines -- open all surrounding cells */
			if (flags_nhd(x, y) == mines_nhd[x][y])
			{
				for (int i=x-1; i<x+2; i++)
					for (int j=y-1; j<y+2; j++)
						open_cell(i,j);
			}
		}
	}
	
	void cleanup_r(int x, int y)	{
		if ( x < 1 || y < 1 || x > width || y > height) return;
		
		// return if the field has a flag or is not open or was called already by cleanup_r
		if (field[x][y].flag || !field[x][y].open ||
				(field[x][y].flood)) return;
		
		// note that the field is called now
		field[x][y].flood=true;
		// open is cleared so that open_cell will run again on this cell and spread to its
		// neighbours.
		field[x][y].open=false;
		// like open_cell
		open_cell(x,y);
		
		// if closed cells around the current cell equals mines around cell -> set flag on the closed cells
		if (closed_nhd(x,y) == mines_nhd[x][y]) {
			for (int i=x-1; i<x+2; i++)
				for (int j=y-1; j<y+2; j++)
					if (!field[i][j].open
							&& !field[i][j].flag) {
						// take mines_left or flags_left depending if it was a real mine or not
						if (field[i][j].mine)
							mines_left--;
						flags_left--;
						field[i][j].flag=true;
					}
			for (int i=x-1; i<x+2; i++)
				for (int j=y-1; j<y+2; j++)
					cleanup_r(i,j);
		}
	}
	
	void cleanup(int x, int y) {
		// The loops go up to width+1 and height+1, so the right and bottom border flags are reset
		// too.
		for (int i=1; i<width+2; i++)
			for (int j=1; j<height+2; j++) {
				field[i][j].flood=false;
			}
		cleanup_r(x,y);
	}
	
	protected void keyPressed(int keyCode) {
		if(!gameOver && !foundAll) {
			switch (getGameAction(keyCode)) {
				case Canvas.UP : 
					// Moving up from row 1 wraps to row height, and DOWN wraps from height back to
					// 1.
					ypos=(ypos-1-1+height)%height+1;
					drawMove=true;
					repaint(); 
					break;
				case Canvas.DOWN : 
					ypos=ypos%height+1;
					drawMove=true;
					repaint(); 
					break;
				case Canvas.LEFT : 
					xpos=(xpos-1-1+width)%width+1;
					drawMove=true;
					repaint(); 
					break;
				case Canvas.RIGHT: 
					xpos=xpos%width+1;
					drawMove=true;
					repaint(); 
					break;
				case Canvas.FIRE :
					if(!field[xpos][ypos].open) {
						if(!field[xpos][ypos].flag) {
							field[xpos][ypos].flag=true;
							if(field[xpos][ypos].mine) mines_left--;
							flags_left--;
							drawMove=true;
						}
						else {
							field[xpos][ypos].flag=false;
							if(field[xpos][ypos].mine) mines_left++;
							flags_left++;
							open_cell(xpos, ypos);
						}
					}
					else {
						// Opening an already open cell clears open first so open_cell runs again
						// and can spread to its neighbours.
						field[xpos][ypos].open = false;
						open_cell(xpos, ypos);
					}
					repaint();
					break;
				default:
					// no arrow key -- look at other keys
					switch(keyCode) {

					// Key code -12 closes the app at once.
					case -12:
						koala.destroyApp(false);
						break;

					case '7': 
						ypos=ypos%height+1;
						xpos=(xpos-1-1+width)%width+1;
						drawMove=true;
						repaint(); 
						break;
					case '9':
						ypos=ypos%height+1;
						xpos=xpos%width+1; 
						drawMove=true;
						repaint(); 
						break;
					case '1':
						ypos=(ypos-1-1+height)%height+1;
						xpos=(xpos-1-1+width)%width+1;
						drawMove=true;
						repaint(); 
						break;
					case '3':
						ypos=(ypos-1-1+height)%height+1;
						xpos=xpos%width+1; 
						drawMove=true;
						repaint(); 
						break;
					case '0':
						if(!field[xpos][ypos].flag) {
							field[xpos][ypos].open = false;
							open_cell(xpos, ypos);
							repaint();
						}
						break;
					// Key code -11 acts the same as '#' and toggles the flag on closed cells.
					case -11:
					case Canvas.KEY_POUND:
						if(!field[xpos][ypos].open) {
							field[xpos][ypos].flag=!field[xpos][ypos].flag;
							if(field[xpos][ypos].mine) {
								if(field[xpos][ypos].flag)
									mines_left--;
								else
									mines_left++;
							}
							if(field[xpos][ypos].flag)
								flags_left--;
							else
								flags_left++;
							drawMove=true;
							repaint();
						}
						break;
					case '*':
						cleanup(xpos, ypos);
						repaint();
						break;
					default: break;
					}
					break;
			}
		} 
		else {
			// After the game ends, any key only toggles the end screen. A new game needs a
			// command.
			showEndScreen = !showEndScreen;
			repaint();
		}


	}

}
