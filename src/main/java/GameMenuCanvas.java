/*
 * Runs a full-screen canvas that acts as the main menu, a scrolling text viewer, a one-line
 * message box and a paid-save confirmation box. keyPressed routes each key by mode in a fixed
 * priority: loading, splash image, send confirmation, message, then menu or text. paint checks the
 * same flags to choose what to draw. Menu choices start or resume the engine, load a saved state,
 * show help or company text through showText, or exit. Saving sends a text message first and
 * writes the record store only when the send succeeds.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameMenuCanvas extends GameCanvas {
  public Displayable returnScreen;
  /**
   * Static font whose height sets both the menu bar spacing and the text line spacing.
   */
  public static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Image overlayImage;
  public static byte flag = 0;
  /**
   * activateItem branches on positions 0 to 5, and refreshMenu rewrites entry 0, so the order of
   * entries matters.
   */
  public String[] menuItems = {"开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序"};
  public int selectedIndex;
  /**
   * -1 matches no item, so navigation skips nothing; refreshMenu sets it to 2 when no game is
   * running.
   */
  public int disabledIndex = -1; // 禁用索引；当等于该值，不能选择
  public boolean showingMessage = false; // 显示提示信息
  public String messageTitle;
  public String messageBody;
  /**
   * Non-null means text-viewer mode; cleared by the -21 key or by dismissing the overlay image.
   */
  public String pendingText;
  /**
   * Screen shown when the text is closed with -21; null drops back to the menu.
   */
  public Displayable nextScreen;
  /**
   * Number of wrapped lines skipped at the top when the text is painted.
   */
  public int scrollOffset;
  public boolean atEnd; // true when the remaining text fits on screen; blocks scrolling down
  /**
   * While set, paint draws only the confirmation box and keys go to handleSendConfirm.
   */
  public boolean sendConfirmShown;

  public GameMenuCanvas() {
    // Passing false keeps key events delivered to keyPressed.
    super(false);
    setFullScreenMode(true);
  }

  /**
   * With no returnScreen, item 0 reads start game and index 2 (save) is skipped; with one, item 0
   * reads continue and nothing is skipped.
   */
  public void refreshMenu() {
    if (returnScreen != null) { // 已在游戏中弹出的菜单，改为继续游戏
      menuItems[0] = "继续游戏";
      disabledIndex = -1;
    } else {
      menuItems[0] = "开始游戏";
      menuItems[2] = "保存进度";
      disabledIndex = 2; // 第一次进入游戏时不能保存游戏
    }
  }

  public void showText(String text, Displayable nextScreen) {
    // Appends a line break before wrapping; resetting scrollOffset makes each new text start at
    // its first line.
    pendingText = text + "\r\n";
    this.nextScreen = nextScreen;
    scrollOffset = 0;
    repaint();
  }

  public void keyPressed(int keyCode) {
    // GameMidlet clears loading only at the end of startApp, so keys are ignored until then.
    if (GameMidlet.loading) {
      return;
    }
    // The first key after the splash drops the image and any pending text; System.gc asks the VM
    // to reclaim the image.
    if (overlayImage != null) {
      overlayImage = null;
      pendingText = null;
      repaint();
      System.gc();
      return;
    }
    if (sendConfirmShown) {
      handleSendConfirm(keyCode);
      return;
    }
    if (showingMessage) {
      showingMessage = false;
      repaint();
      return;
    }
    // Codes -20 and -22 are handled like KEY_NUM5: select in menu mode, scroll one line down in
    // text mode unless atEnd.
    if (keyCode == Canvas.KEY_NUM5 || keyCode == -22 || keyCode == -20) {
      if (pendingText == null) {
        activateItem(selectedIndex);
      } else {
        if (!atEnd) {
          scrollOffset++;
        }
      }
      repaint();
      return;
    }
    // There is no return in this branch, so the key still passes through getGameAction below.
    if (keyCode == -21) {
      if (pendingText != null) {
        pendingText = null;
        if (nextScreen != null) {
          GameEngine.display.setCurrent(nextScreen);
        } else {
          repaint();
        }

      } else {
        if (null != returnScreen) {
          GameEngine.display.setCurrent(returnScreen);
        }
      }
    }

    // UP example with disabledIndex 2: from 3 it goes to 2, which is skipped to 1; from 0 it goes
    // to -1 and wraps to 5. The second check covers a disabled last item after the wrap.
    int action = getGameAction(keyCode);
    if (Canvas.UP == action) {
      if (pendingText == null) {
        selectedIndex--;
      }
      if (selectedIndex == disabledIndex) {
        selectedIndex--;
      }
      if (selectedIndex < 0) {
        selectedIndex = menuItems.length - 1;
      }
      if (selectedIndex == disabledIndex) {
        selectedIndex--;
      }

      if (scrollOffset > 0) {
        scrollOffset--;
      }
    } else if (Canvas.DOWN == action) {
      if (pendingText == null) {
        selectedIndex++;
      }
      if (selectedIndex == disabledIndex) {
        selectedIndex++;
      }
      if (selectedIndex > menuItems.length - 1) {
        selectedIndex = 0;
      }
      if (selectedIndex == disabledIndex) {
        selectedIndex++;
      }

      // atEnd is true once the remaining text fits, which stops DOWN from scrolling past
      // the end.
      if (!atEnd) {
        scrollOffset++;
      }
    }
    repaint();
  }

  /**
   * Branches on the field selectedIndex; keyPressed passes that same value as index.
   */
  public void activateItem(int index) {
    if (selectedIndex == 0) { // 开始新游戏／继续游戏
      if (null == returnScreen) {
        // Passing the engine as nextScreen means closing the title text with -21 switches to the
        // new game.
        GameMidlet.instance.gameEngine.options[0] = 1;
        GameMidlet.instance.gameEngine.options[1] = 5;
        GameMidlet.instance.gameEngine.initMenu();
        GameMidlet.instance.gameEngine.startSession();
        GameMidlet.instance.gameEngine.reset();
        showText(GameMidlet.titleText, GameMidlet.instance.gameEngine);
      } else {
        GameEngine.display.setCurrent(returnScreen);
      }
    }

    if (selectedIndex == 1) { // 读取进度
      if (GameEngine.recordStore.hasRecords()) {
        GameEngine g = null;
        // Loads into the running game when the menu was opened from one, otherwise into the fresh
        // engine.
        if (null == returnScreen) {
          g = GameMidlet.instance.gameEngine;
        } else {
          g = (GameEngine) returnScreen;
        }

        // These three statics are captured before loadState and restored after it, so loading
        // leaves them at their pre-load values.
        short savedLeft = GameEngine.savedLeft;
        short savedTop = GameEngine.savedTop;
        short direction = GameEngine.direction;

        g.loadState(g.stateIndex);
        g.resume();

        GameEngine.savedLeft = savedLeft;
        GameEngine.savedTop = savedTop;
        GameEngine.direction = direction;

        GameEngine.display.setCurrent(g);
      } else {
        // Shown until any key clears showingMessage.
        showingMessage = true;
        messageTitle = "无可用的记录！";
        messageBody = "";
      }
    }
    if (selectedIndex == 2) { // 保存进度
      // With a game running, showingMessage is also set, so once the confirmation closes paint
      // shows the result title.
      sendConfirmShown = true;
      if (null != returnScreen) {
        showingMessage = true;
      } else {
        repaint();
      }
    }
    if (selectedIndex == 3) {
      showText(GameMidlet.helpText, null);
    }
    if (selectedIndex == 4) {
      showText(GameMidlet.companyText, null);
    }
    if (selectedIndex == 5) { // 退出程序
      // destroyApp is empty, so notifyDestroyed does the actual exit.
      GameMidlet.instance.destroyApp(false);
      GameMidlet.instance.notifyDestroyed();
    }
  }

  public void showNotify() {
    // Clearing the flag here prevents an old message from showing when this canvas becomes current
    // again.
    System.gc();
    showingMessage = false;
  }

  public void paint(Graphics g) {
    // A 40-pixel band centred vertically, with the two answer labels placed 5 pixels in from each
    // side.
    if (sendConfirmShown) {
      int width = getWidth();
      int height = 40;
      int left = 0;
      int top = (getHeight() - height) / 2;

      g.setColor(0);
      g.fillRect(left, top, width, height);

      g.setColor(0xffffff);
      g.drawString("资费2元,是否发送?", getWidth() / 2, top + height / 2, Graphics.BASELINE | Graphics.HCENTER);
      g.drawString("否", 5, top + height, Graphics.BASELINE | Graphics.HCENTER);
      g.drawString("是", getWidth() - 5, top + height, Graphics.BASELINE | Graphics.HCENTER);
      return;
    }
    g.setFont(menuFont);

    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());

    // The splash image is drawn centred over a white fill and nothing else is drawn.
    if (overlayImage != null) {
      g.drawImage(overlayImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
      return;
    }

    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0x302808);
    g.fillRect(0, 0, getWidth(), getHeight());
    GameEngine.drawFrame(g, 0, 0, getWidth() - 1, getHeight() - 1);
    g.setClip(0, 0, getWidth() - 1, getHeight() - 1);
    g.setColor(0xffffff);

    // The text is re-wrapped from the start on every paint, and lines before scrollOffset are
    // skipped. More than 7 drawn lines clears atEnd so DOWN keeps scrolling.
    if (pendingText != null) {
      int line = 0;
      int lineOnScreen = 0;
      // Wrapping borrows GameEngine's text slot 0 and line cursor, which overwrites texts[0].
      // Width minus 8 leaves a 4-pixel margin on each side. With a font height of 12, screen line
      // k is drawn at y = 4 + 15k.
      GameEngine.texts[0] = pendingText;
      GameEngine.textLine = 0;
      while (!GameEngine.textDone(0)) {
        String s = GameEngine.nextLine(0, getWidth() - 8);
        if (line >= scrollOffset) {
          g.drawString(s, 4, 4 + (menuFont.getHeight() + 3) * lineOnScreen, Graphics.TOP | Graphics.LEFT);
          ++lineOnScreen;
        }
        ++line;
      }
      if (lineOnScreen > 7) {
        atEnd = false;
      } else {
        atEnd = true;
      }
    } else {
      if (!showingMessage) {
        g.setClip(0, 0, getWidth(), getHeight());
        // Bars are centred on mid-height: item i's top is h/2 + (i - 3) * (fh + 5) for six items.
        // With h 208 and fh 12, item 0 starts at 53 and item 5 at 138.
        for (int i = 0; i < menuItems.length; i++) {
          if (i == selectedIndex) {
            g.setColor(0xb07840); // 选中项
          } else {
            g.setColor(0x5e230e); // 普通项
          }
          g.fillRect(20, (getHeight() / 2) + (i - menuItems.length / 2) * (menuFont.getHeight() + 3 + 2), getWidth() - 40, menuFont.getHeight() + 2);

          GameEngine.drawFrame(g, 20, (getHeight() / 2) + (i - menuItems.length / 2) * (menuFont.getHeight() + 3 + 2), getWidth() - 20, (getHeight() / 2) + (i - menuItems.length / 2) * (menuFont.getHeight() + 3 + 2) + menuFont.getHeight() + 1);
          g.setClip(0, 0, getWidth(), getHeight());

          // The disabled item is drawn in grey.
          if (i == disabledIndex) {
            g.setColor(0xcdcdcd); // 灰色字
          } else {
            g.setColor(0xffffff); // 白色字
          }
          g.drawString(menuItems[i], getWidth() / 2, (getHeight() / 2) + (i - menuItems.length / 2) * (menuFont.getHeight() + 3 + 2) + 1, Graphics.TOP | Graphics.HCENTER);
        }
      } else {
        g.setColor(0xffffff);
        // Title at y 35, body at y 55 and the return prompt 50 pixels above the bottom.
        g.drawString(messageTitle, getWidth() / 2, 35, Graphics.TOP | Graphics.HCENTER);
        g.drawString(messageBody, getWidth() / 2, 55, Graphics.TOP | Graphics.HCENTER);
        g.drawString("按任意键返回", getWidth() / 2, getHeight() - 50, Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  public final void handleSendConfirm(int keyCode) {
    // On select, the box closes whether or not the send works; the record is saved only after a
    // successful send. -21 clears both flags, and any other key leaves the box open.
    if (keyCode == -20 || keyCode == KEY_NUM5 || keyCode == -22) {
      if (sendSms("YOUR_SERVICE_CODE")) {
        if (GameEngine.recordStore.saveData()) {
          messageTitle = "保存成功！";
          messageBody = "";
        } else {
          messageTitle = "保存失败！";
          messageBody = "请释放存储空间";
        }
        sendConfirmShown = false;
      } else {
        sendConfirmShown = false;
      }
    } else if (keyCode == -21) {
      sendConfirmShown = false;
      showingMessage = false;
      repaint();
    }
  }

  /**
   * The argument becomes the message body, not the address. It returns true only if opening,
   * building and sending all finish without an exception; any exception gives false.
   */
  public final boolean sendSms(String number) {
    String addr = "sms://200000000";
    MessageConnection mc = null;
    try {
      mc = (MessageConnection) Connector.open(addr);
      TextMessage msg = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
      msg.setAddress(addr);
      msg.setPayloadText(number);
      mc.send(msg);
      mc.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
