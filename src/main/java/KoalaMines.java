/*
 * MIDlet that sets up the game: on start it builds the canvas and the options screen, attaches six
 * commands to the canvas and makes itself their listener. Each selected command is routed by its
 * label to quit, a help or about alert, a game reset or the options screen. The canvas swaps the
 * mines command for a new one as the flag count or game result changes, so this class and the
 * canvas share that field.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class KoalaMines extends MIDlet implements CommandListener {
	// program version
	static final String VERSION = "1.1";
	
	static final String EXIT_COMMAND_LABEL = "Quit";
	static final String OPTIONS_COMMAND_LABEL = "Options";
	static final String MINES_COMMAND_LABEL = " left";
	static final String MINES_COMMAND_LOST = "Oops! :-(";
	static final String MINES_COMMAND_WON = "Good job! :-)";
	static final String RESET_COMMAND_LABEL = "Reset";
	static final String HELP_COMMAND_LABEL = "Help";
	static final String ABOUT_COMMAND_LABEL = "About";	
	
	public Display display;

	public KoalaCanvas canvas;
	KoalaOptions opt;
	/**
	 * Not fixed: the canvas removes this command and adds a fresh one whenever its label must
	 * change.
	 */
	Command minesCommand;
	
	
	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		notifyDestroyed();
	}
		
	protected void pauseApp() {
	}

	/**
	 * The canvas is created first because the options screen is handed a reference to it.
	 */
	protected void startApp() {
		canvas = new KoalaCanvas(this);
		opt = new KoalaOptions(this, canvas);
		display = Display.getDisplay(this); 
		Command resetCommand = new Command (RESET_COMMAND_LABEL, Command.SCREEN, 1);
		Command optionCommand = new Command (OPTIONS_COMMAND_LABEL, Command.SCREEN, 2);
		Command helpCommand = new Command (HELP_COMMAND_LABEL, Command.SCREEN, 3);
		Command aboutCommand = new Command (ABOUT_COMMAND_LABEL, Command.SCREEN, 4);
		Command exitCommand = new Command (EXIT_COMMAND_LABEL, Command.SCREEN, 5);
		// This bare label shows only until the first paint; the canvas starts its previous flag
		// count at -1, so that paint always installs a label such as "10 left".
		minesCommand = new Command(MINES_COMMAND_LABEL, Command.BACK, 0);

		canvas.addCommand(minesCommand);
		canvas.addCommand(resetCommand);
		canvas.addCommand(optionCommand);
		canvas.addCommand(helpCommand);
		canvas.addCommand(aboutCommand);
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(this);
		display.setCurrent(canvas);
	}

	public void commandAction(Command c, Displayable d) {
		String label = c.getLabel();
		// Labels are compared by reference, which matches because commands are built from these
		// same constants; a joined label like "10 left" never matches, so selecting it does
		// nothing.
		if (label == EXIT_COMMAND_LABEL) {
			destroyApp(false);
		} else if (label == HELP_COMMAND_LABEL) {
			Alert helpScreen = new Alert("KoalaMines Help",
					"Move cursor: 1,2,3,4,6,7,8,9; \nOpen field: 0;" +
					"\nSet Flag: #." +
					"\nSet Flag, open flagged field: 5." +
					"\nAutomatic searcher: *", null, AlertType.INFO);
			helpScreen.setTimeout(Alert.FOREVER);
			display.setCurrent(helpScreen);
		} else if (label == ABOUT_COMMAND_LABEL) {
			Alert aboutScreen = new Alert("KoalaMines", "(c) 2003-2006 by Jane Doe <jane.doe@mail.example> Version: "+VERSION, 
					null, AlertType.INFO);
			aboutScreen.setTimeout(Alert.FOREVER);
			display.setCurrent(aboutScreen);
		} else if (label == RESET_COMMAND_LABEL || 
				label == MINES_COMMAND_LOST || label == MINES_COMMAND_WON){
			canvas.reset();
		} else if (label == OPTIONS_COMMAND_LABEL) {
			display.setCurrent(opt);
		}
	}


}
