/*
 * Builds an options form for the minefield's width, height, mine count and scale, limits them by
 * the canvas size and passes them to the canvas. The constructor works out the limits, clamps the
 * starting values and sends them once. Each command then changes the int fields or reads the text
 * fields, and checkValues clamps the ints and writes them back into the text fields. Ok hands the
 * result to canvas.setValues and shows the canvas again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

class KoalaOptions extends Form implements CommandListener {

  // PROPERTIES
  private int maxWidth;
  private int maxHeight;
  private KoalaMines mines;
  private KoalaCanvas canvas;

  private final String OK_COMMAND_LABEL          = "Ok";
  private final String CANCEL_COMMAND_LABEL      = "Cancel";
  private final String CHECK_COMMAND_LABEL       = "Check";
  private final String SETSM_COMMAND_LABEL       = "Small Field";
  private final String SETBIG_COMMAND_LABEL      = "Big Field";
  private final String SETDEF_COMMAND_LABEL      = "Default";

  private TextField editx;
  private TextField edity;
  private TextField editm;
  private TextField edits;

  private int fieldWidth;
  private int fieldHeight;
  private int mineCount;
  private int scale;

  // CONSTRUCTOR
  public KoalaOptions(KoalaMines km, KoalaCanvas kc) {
    super("KoalaMines Options");

    Command okCommand       = new Command(OK_COMMAND_LABEL,Command.OK,0);
    Command cancelCommand   = new Command(CANCEL_COMMAND_LABEL,Command.BACK,1);
    Command checkCommand    = new Command(CHECK_COMMAND_LABEL,Command.SCREEN,2);
    Command setsmCommand    = new Command(SETSM_COMMAND_LABEL,Command.SCREEN,3);
    Command setbigCommand   = new Command(SETBIG_COMMAND_LABEL,Command.SCREEN,4);
    Command setdefCommand   = new Command(SETDEF_COMMAND_LABEL,Command.SCREEN,5);

    mines  = km;
    canvas = kc;
    // The limits come from the canvas pixel size. For example, a 176 by 208 canvas gives (175)/4 =
    // 43 columns and (207)/6 = 34 rows.
    maxWidth  = (canvas.getWidth() -1) / 4;
    maxHeight = (canvas.getHeight()-1) / 6;
    fieldWidth  = maxWidth;
    fieldHeight = maxHeight;
    mineCount   = maxWidth*maxHeight / 8;
    scale  = 2;

    editx = new TextField("Field width", Integer.toString(maxWidth),2,TextField.NUMERIC);
    edity = new TextField("Field height",Integer.toString(maxHeight),2,TextField.NUMERIC);
    editm = new TextField("Number of mines",Integer.toString(mineCount),3,TextField.NUMERIC);
    edits = new TextField("Scale factor",Integer.toString(scale),1,TextField.NUMERIC);
    // The text fields are clamped first, because sendValues reads the text back and parses it
    // before it sends anything.
    checkValues(true);
    sendValues();

    append(editx);
    append(edity);
    append(editm);
    append(edits);

    addCommand(okCommand);
    addCommand(cancelCommand);
    addCommand(checkCommand);
    addCommand(setsmCommand);
    addCommand(setbigCommand);
    addCommand(setdefCommand);
    setCommandListener(this);
  }

  // COMMAND ACTION
  public void commandAction(Command c, Displayable d) {
    String label = c.getLabel();
    if (label == OK_COMMAND_LABEL) {
      // If a text field is empty, parsing throws. The exception is caught, so the form stays on
      // screen and nothing is sent.
      try {
        sendValues();
        mines.display.setCurrent(canvas);
      }
      catch (Exception ex) {}
    }
    else if (label == CANCEL_COMMAND_LABEL) {
      mines.display.setCurrent(canvas);
    }
    else if (label == CHECK_COMMAND_LABEL) {
      try {
        // The clamped values are only shown back to the user; the canvas gets them only through
        // Ok.
        readValues();
        checkValues(false);
      }
      catch (Exception ex) {}
    }
    else if (label == SETBIG_COMMAND_LABEL) {
      // This is the same as Default except the scale is 1. The mine count is reset to one per
      // eight cells.
      fieldWidth  = maxWidth;
      fieldHeight = maxHeight;
      scale       = 1;
      checkValues(true);
    }
    else if (label == SETSM_COMMAND_LABEL) {
      fieldWidth  = 10;
      fieldHeight = 10;
      mineCount   = 10;
      // With limits 43 and 34 the scale is 3, and checkValues keeps the 10 by 10 field. The mine
      // count of 10 stays because the reset is off.
      scale       = Math.min(maxWidth/10,maxHeight/10);
      checkValues(false);
    }
    else if (label == SETDEF_COMMAND_LABEL) {
      fieldWidth  = maxWidth;
      fieldHeight = maxHeight;
      scale       = 2;
      checkValues(true);
    }
  }

  // METHODS
  private void sendValues() {
    readValues();
    checkValues(false);
    canvas.setValues(fieldWidth,fieldHeight,mineCount,scale);
  }

  private void checkValues(boolean resetMineCount) {
    // The scale is kept between 1 and a third of the smaller limit, so at least three cells fit
    // each way. Limits 43 and 34 allow a scale up to 11. Each side is then kept between 3 and its
    // limit divided by the scale, so scale 2 gives at most 21 columns.
    scale = Math.max(1,Math.min(Math.min(maxWidth,maxHeight)/3,scale));
    edits.setString(Integer.toString(scale));
    fieldWidth  = Math.max(3,Math.min(maxWidth/scale,fieldWidth));
    editx.setString(Integer.toString(fieldWidth));
    fieldHeight = Math.max(3,Math.min(maxHeight/scale,fieldHeight));
    edity.setString(Integer.toString(fieldHeight));
    // When resetMineCount is true, the mine count is reset to one per eight cells. Otherwise the user's
    // count is kept and only clamped to the number of cells.
    if (resetMineCount) mineCount = fieldWidth*fieldHeight / 8;
    mineCount = Math.max(0,Math.min(fieldWidth*fieldHeight,mineCount));
    editm.setString(Integer.toString(mineCount));

  }

  /**
   * The fields are parsed in order. If one fails, the values read before it have already been
   * overwritten.
   */
  private void readValues() {
    scale       = Integer.parseInt(edits.getString());
    fieldWidth  = Integer.parseInt(editx.getString());
    fieldHeight = Integer.parseInt(edity.getString());
    mineCount   = Integer.parseInt(editm.getString());
  }

}
