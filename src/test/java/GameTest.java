/*
 * Starts GameMidlet once in headless MicroEmulator and drives it by key presses: the menus,
 * playing to a win and a loss, the in-game menu, loading, saving through a faked SMS connection,
 * the help pages and exit. State carries over from test to test, and the names fix the order: the
 * rule tests sort first, then t1 to t9, then zExit. press feeds each key to whichever screen is
 * current and calls settle before sending the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * The MIDlet runs once in headless MicroEmulator; the tests go through its jobs in order, each
 * starting where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
  /**
   * Raw key codes; BACK is -21, which the engine treats as its menu key, and t4 expects RIGHT to
   * map to Canvas.RIGHT.
   */
  static final int SELECT = -20, BACK = -21, UP = -1, DOWN = -2, RIGHT = -4;

  /** A paid SMS connection: it sends, and keeps the text it sent. */
  static class PaidSms extends ConnectorAdapter implements InvocationHandler {
    String sent;

    public Connection open(String name, int mode, boolean timeouts) {
      return (Connection) proxy(MessageConnection.class);
    }

    Object proxy(Class type) {
      return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type}, this);
    }

    /**
     * newMessage hands back a TextMessage proxy on this same handler, so setPayloadText lands
     * here; every other call, send included, returns null.
     */
    public Object invoke(Object self, Method method, Object[] args) {
      if (method.getName().equals("newMessage")) {
        return proxy(TextMessage.class);
      }
      if (method.getName().equals("setPayloadText")) {
        sent = (String) args[0];
      }
      return null;
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    // With in-memory RMS no save exists at start, which t6 relies on.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
    long end = System.currentTimeMillis() + 30000;
    // Waits up to 30 seconds for the MIDlet to exist and finish loading; a timeout is not reported
    // here.
    while ((GameMidlet.instance == null || GameMidlet.loading) && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
  }

  static Object screen() {
    return GameEngine.display.getCurrent();
  }

  static GameMenuCanvas menu() {
    return (GameMenuCanvas) screen();
  }

  static GameEngine engine() {
    return GameMidlet.instance.gameEngine;
  }

  static void press(int... keys) {
    for (int i = 0; i < keys.length; i++) {
      if (screen() instanceof GameEngine) {
        engine().keyPressed(keys[i]);
      } else {
        menu().keyPressed(keys[i]);
      }
      settle();
    }
  }

  /** Waits until the display has handled what is queued, screen switches included. */
  static void settle() {
    final boolean[] done = new boolean[1];
    // callSerially runs only after the events already queued, so done turning true means those
    // events have been handled.
    GameEngine.display.callSerially(new Runnable() {
      public void run() {
        done[0] = true;
      }
    });
    // Polls up to 200 times at 5 ms, about a second in all, then goes on anyway.
    for (int i = 0; i < 200 && !done[0]; i++) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }
  }

  static void repeat(int key, int times) {
    for (int i = 0; i < times; i++) {
      press(key);
    }
  }

  static int pixel(Image image) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
    return rgb[0] & 0xffffff;
  }

  /** From a main menu on item 0: a new game, on the game screen. */
  static void newGame() {
    // SELECT on item 0 shows the title text, and BACK leaves it for the game screen, as t3 checks.
    press(SELECT, BACK);
  }

  @Test
  public void t1Start() {
    assertNotNull(GameMenuCanvas.overlayImage);
    // The first key clears the overlay without moving the cursor.
    press(DOWN);
    assertNull(GameMenuCanvas.overlayImage);
    assertEquals(0, menu().selectedIndex);
    assertEquals("开始游戏", menu().menuItems[0]);
    assertEquals(2, menu().disabledIndex);
    assertTrue(GameMidlet.titleText.endsWith("【按左键继续】"));
    assertTrue(GameMidlet.helpText.startsWith("【操作】"));
    assertNotNull(GameMidlet.companyText);
    assertEquals(0x286828, pixel(GameEngine.bgImage));
    assertEquals(0x603010, pixel(GameEngine.hudImage));
  }

  @Test
  public void t2MenuKeys() {
    // From 0, two DOWNs reach 3, skipping the disabled item 2; three UPs go to 1, then 0, then
    // wrap to 5; one DOWN wraps back to 0.
    press(DOWN, DOWN);
    assertEquals(3, menu().selectedIndex);
    press(UP, UP, UP);
    assertEquals(5, menu().selectedIndex);
    press(DOWN);
    assertEquals(0, menu().selectedIndex);
  }

  @Test
  public void t3NewGame() {
    press(SELECT);
    assertEquals(GameMidlet.titleText + "\r\n", menu().pendingText);
    press(BACK);
    assertSame(engine(), screen());
    assertEquals(1, engine().options[0]);
    assertEquals(5, engine().options[1]);
  }

  @Test
  public void t4Play() {
    press(RIGHT);
    assertEquals(8, GameEngine.savedLeft);
    assertEquals(Canvas.RIGHT, GameEngine.direction);
    // UP from the top row leaves the map, so lives drop from 5 to 4 and the player goes back to
    // the corner.
    press(UP);
    assertEquals(4, engine().options[1]);
    assertEquals(0, GameEngine.savedLeft);
    // Thirty-nine steps each way reach (312, 312), the winning cell; the pass code for part 1 with
    // 4 lives is 248.
    repeat(RIGHT, 39);
    repeat(DOWN, 39);
    assertTrue(menu().pendingText.startsWith(GameEngine.texts[3]));
    assertTrue(menu().pendingText.indexOf("\n248\n") > 0);
    press(BACK);
    assertNull(menu().pendingText);
    assertEquals("开始游戏", menu().menuItems[0]);
    newGame();
    // Five falls use up all five lives and bring up the game-over text.
    repeat(UP, 5);
    assertEquals(GameEngine.texts[249] + "\r\n", menu().pendingText);
    press(BACK);
    assertEquals("开始游戏", menu().menuItems[0]);
  }

  @Test
  public void t5InGameMenu() {
    newGame();
    press(BACK);
    assertEquals("继续游戏", menu().menuItems[0]);
    press(SELECT);
    assertSame(engine(), screen());
    // The first BACK opens the menu and the second returns to the game.
    press(BACK, BACK);
    assertSame(engine(), screen());
  }

  @Test
  public void t6LoadNothingSaved() {
    // Item 1 loads; with no record it shows a message, which RIGHT dismisses.
    press(BACK, DOWN, SELECT);
    assertEquals("无可用的记录！", menu().messageTitle);
    assertTrue(menu().showingMessage);
    press(RIGHT);
    assertFalse(menu().showingMessage);
  }

  @Test
  public void t7Save() {
    press(DOWN, SELECT);
    assertTrue(menu().sendConfirmShown);
    press(BACK);
    assertFalse(menu().sendConfirmShown);
    // With no SMS handler registered the confirm closes and nothing is stored.
    press(SELECT, SELECT);
    assertFalse(menu().sendConfirmShown);
    assertFalse(GameEngine.recordStore.hasRecords());
    press(RIGHT);
    PaidSms sms = new PaidSms();
    ImplFactory.registerGCF("sms", sms);
    try {
      press(SELECT, SELECT);
    } finally {
      // Unregistered in finally, so later sends find no handler again.
      ImplFactory.unregistedGCF("sms", sms);
    }
    assertEquals("YOUR_SERVICE_CODE", sms.sent);
    assertEquals("保存成功！", menu().messageTitle);
    assertTrue(GameEngine.recordStore.hasRecords());
  }

  @Test
  public void t8LoadAfterSave() {
    // RIGHT clears the message, and UP UP returns to item 0, which continues the game.
    press(RIGHT, UP, UP, SELECT);
    assertSame(engine(), screen());
    press(UP, RIGHT);
    assertEquals(4, engine().options[1]);
    press(BACK, DOWN, SELECT);
    assertSame(engine(), screen());
    // Loading restores the saved lives but not the position, so savedLeft stays at 8.
    assertEquals(5, engine().options[1]);
    assertEquals(8, GameEngine.savedLeft);
  }

  @Test
  public void t9HelpAndCompany() {
    press(BACK, DOWN, DOWN, DOWN, SELECT);
    assertEquals(GameMidlet.helpText + "\r\n", menu().pendingText);
    GameMenuCanvas help = menu();
    Image page = Image.createImage(help.getWidth(), help.getHeight());
    // Each DOWN follows a paint into an off-screen image the size of the canvas; the offset must
    // move yet stay below 10.
    for (int i = 0; i < 20; i++) {
      help.paint(page.getGraphics());
      press(DOWN);
    }
    assertTrue(help.scrollOffset > 0 && help.scrollOffset < 10);
    press(BACK);
    assertNull(menu().pendingText);
    press(DOWN, SELECT);
    assertEquals(GameMidlet.companyText + "\r\n", menu().pendingText);
    press(BACK);
  }

  @Test
  public void ruleTextWrapper() {
    GameEngine.texts[0] = "一二三\r\n四";
    GameEngine.textLine = 0;
    // Two wide characters fit on each line, so 三 wraps to the next one; width 0 still yields one
    // character.
    int width = GameMenuCanvas.menuFont.charWidth('一') * 2;
    assertEquals("一二", GameEngine.nextLine(0, width));
    assertEquals("三", GameEngine.nextLine(0, width));
    assertFalse(GameEngine.textDone(0));
    assertEquals("四", GameEngine.nextLine(0, 0));
    assertTrue(GameEngine.textDone(0));
  }

  @Test
  public void ruleSaveFailsWhenStoreFull() {
    byte[] state = engine().options;
    // An options array of 60% of the heap makes the save fail; finally restores the real array.
    engine().options = new byte[(int) (Runtime.getRuntime().maxMemory() * 6 / 10)];
    GameMenuCanvas menu = new GameMenuCanvas();
    PaidSms sms = new PaidSms();
    ImplFactory.registerGCF("sms", sms);
    try {
      menu.handleSendConfirm(SELECT);
    } finally {
      ImplFactory.unregistedGCF("sms", sms);
      engine().options = state;
    }
    assertEquals("请释放存储空间", menu.messageBody);
  }

  @Test
  public void zExit() {
    press(DOWN, SELECT);
    // No MIDlet context left means the MIDlet was destroyed.
    assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
  }
}
