/*
 * Runs the game screen and holds statics that the menus share. init sizes options and reads texts,
 * and nextLine and textDone wrap one text at a time through the shared cursor textLine. Each key
 * moves the player STEP pixels over bgImage, and the position is kept in savedLeft and savedTop.
 * paint centres the map on that position. Leaving the map costs a life from options[1] and
 * restarts the player at the corner, and reaching the bottom-right cell wins.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The game screen: the player walks the map one step a key. Stepping off the map costs a life,
 * reaching its bottom-right corner wins. The statics also serve the menus: the texts and their
 * wrapper, the frame and the save record.
 */
public class GameEngine extends GameCanvas {
  public static Display display;
  /**
   * Indexed by a byte from read(), so every index from 0 to 255 fits; an index the resource never
   * names stays null.
   */
  public static String[] texts = new String[256];
  /**
   * Cursor shared by nextLine and textDone for whichever text is being wrapped; set it to 0 before
   * starting a text.
   */
  public static int textLine;
  public static Image hudImage;
  public static Image bgImage;
  public static short savedLeft;
  public static short savedTop;
  public static short direction;
  public static int screenMode;
  public static GameRecord recordStore;
  public int stateIndex;
  /**
   * options[0] is the part and options[1] the lives, as paint and getPassCode read them; init
   * sizes it from stateIndex.
   */
  public byte[] options;
  private GameMenuCanvas menu;
  private static final int STEP = 8;
  private static final int FRAME_COLOR = 0xd8b068;

  public GameEngine() {
    super(false);
    setFullScreenMode(true);
  }

  /**
   * Makes the game state and reads the texts: entries of an index byte and a UTF string.
   */
  public void init() {
    options = new byte[stateIndex];
    try {
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(GameMidlet.packedResources[2]));
      while (input.available() > 0) {
        // An IOException keeps the entries already read.
        texts[input.read()] = input.readUTF();
      }
    } catch (IOException e) {
    }
  }

  public static boolean textDone(int i) {
    return textLine >= texts[i].length();
  }

  /**
   * The next line of texts[i] from textLine that fits width in the menu font. It ends at '\n' or
   * before the character that would pass width, and holds at least one character.
   */
  public static String nextLine(int i, int width) {
    String text = texts[i];
    StringBuffer line = new StringBuffer();
    int lineWidth = 0;
    while (textLine < text.length()) {
      char c = text.charAt(textLine);
      if (c == '\n') {
        textLine++;
        break;
      }
      if (c != '\r') {
        lineWidth += GameMenuCanvas.menuFont.charWidth(c);
        // With width two characters wide and "一二三\r\n四", 一 and 二 fit, and 三 breaks the line with
        // textLine left on it; the next call returns 三 and consumes \r\n. The empty-line check
        // lets a too-wide character through alone, so textLine always advances.
        if (lineWidth > width && line.length() > 0) {
          break;
        }
        line.append(c);
      }
      textLine++;
    }
    return line.toString();
  }

  public static void drawFrame(Graphics g, int x1, int y1, int x2, int y2) {
    g.setColor(FRAME_COLOR);
    g.drawRect(x1, y1, x2 - x1, y2 - y1);
  }

  /**
   * Reads record 1 of the record store "save", when there is one.
   */
  public static void loadGame() {
    recordStore = new GameRecord();
    try {
      // With create false a missing store throws, which leaves data null.
      RecordStore store = RecordStore.openRecordStore("save", false);
      recordStore.data = store.getRecord(1);
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * The next part's number and the lives left, followed by a check digit.
   */
  public static String getPassCode() {
    byte[] state = GameMidlet.instance.gameEngine.options;
    // Part 1 with 4 lives gives 24, and the check digit 24*7 = 168 gives 8, so the result is
    // "248".
    int code = (state[0] + 1) * 10 + state[1];
    return "" + code + (code * 7 % 10);
  }

  public void initMenu() {
    menu = new GameMenuCanvas();
    menu.returnScreen = this;
    menu.refreshMenu();
  }

  public void startSession() {
    savedLeft = 0;
    savedTop = 0;
    direction = DOWN;
  }

  public void reset() {
    screenMode = 0;
    repaint();
  }

  public void loadState(int n) {
    System.arraycopy(recordStore.data, 0, options, 0, n);
  }

  public void resume() {
    initMenu();
    reset();
  }

  public void paint(Graphics g) {
    int x = getWidth() / 2;
    int y = getHeight() / 2;
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    // Map pixel (savedLeft, savedTop) lands on the screen centre, under the player square.
    g.drawImage(bgImage, x - savedLeft, y - savedTop, Graphics.TOP | Graphics.LEFT);
    g.setColor(0xffffff);
    g.fillRect(x, y, STEP, STEP);
    // 朝向标记
    boolean upDown = direction == UP || direction == DOWN;
    g.setColor(0xff0000);
    // A two-pixel strip on the side the player faces: RIGHT puts it at x+6, DOWN at y+6, and UP
    // and LEFT at the near edge.
    g.fillRect(x + (direction == RIGHT ? STEP - 2 : 0), y + (direction == DOWN ? STEP - 2 : 0), upDown ? STEP : 2, upDown ? 2 : STEP);
    g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setColor(0xffffff);
    g.setFont(GameMenuCanvas.menuFont);
    g.drawString("第" + options[0] + "部 生命" + options[1], 4, 1, Graphics.TOP | Graphics.LEFT);
  }

  public void keyPressed(int keyCode) {
    if (screenMode != 0) {
      return;
    }
    if (keyCode == -21) {
      display.setCurrent(menu);
      return;
    }
    int action = getGameAction(keyCode);
    if (action != UP && action != DOWN && action != LEFT && action != RIGHT) {
      return;
    }
    direction = (short) action;
    savedLeft += action == LEFT ? -STEP : action == RIGHT ? STEP : 0;
    savedTop += action == UP ? -STEP : action == DOWN ? STEP : 0;
    // The move is applied before the check, so any step that ends outside bgImage costs a life.
    if (savedLeft < 0 || savedTop < 0 || savedLeft >= bgImage.getWidth() || savedTop >= bgImage.getHeight()) {
      options[1]--;
      if (options[1] <= 0) {
        // The tests see code 3 bring up texts[3] and code 0xf9 bring up texts[249].
        GameMidlet.instance.showResultScreen((byte) 0xf9);
        return;
      }
      startSession();
    } else if (savedLeft >= bgImage.getWidth() - STEP && savedTop >= bgImage.getHeight() - STEP) {
      GameMidlet.instance.showResultScreen((byte) 3);
      return;
    }
    repaint();
  }
}
