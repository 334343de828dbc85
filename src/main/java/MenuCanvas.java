/*
 * Runs the game's full-screen menu canvas, which shows one of five views: a splash image, a
 * centred send-confirmation overlay, a scrolling text message, a one-shot info panel, or the list
 * of six items. paint and keyPressed both test the mode flags in a fixed order, and a key press
 * changes the flags or the selection and then asks for a repaint. selectItem hands control to
 * GameEngine to start or load a session, or switches this canvas into message, info or
 * confirmation mode. From confirmation mode, handleConfirmKey calls sendSms and saves to the
 * record store only if sending succeeded. The labels and the disabled slot only match
 * parentDisplayable after updateMenuLabels has run.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class MenuCanvas extends GameCanvas
{
    /**
     * Non-null while a game is in progress. Item 0 and the -7 key return to it, and item 1 casts
     * it to GameEngine.
     */
    public Displayable parentDisplayable;
    /**
     * Shared small system font, set once in the static block; its height sets line and row spacing
     * in paint.
     */
    public static Font font;
    /**
     * While non-null, paint draws only this image, and the next key press (when not loading)
     * clears it.
     */
    public static Image splashImage;
    public static byte status;
    /**
     * Six labels whose index is the action number used by selectItem, so reordering them changes
     * behaviour.
     */
    public String[] menuItems;
    public int selected;
    /**
     * -1 means no item is disabled; otherwise this index is skipped by navigation and drawn in
     * grey.
     */
    public int disabledItem;
    /**
     * Info panel flag; the next key press only clears it.
     */
    public boolean activelyShowingInfo;
    public String infoTitle;
    public String infoDetail;
    public String messageText;
    public Displayable returnDisplayable;
    /**
     * Number of wrapped message lines skipped at the top when painting.
     */
    public int scrollLine;
    /**
     * Written by paint: true once 10 or fewer lines are drawn from scrollLine, which stops further
     * downward scrolling.
     */
    public boolean atEnd;
    /**
     * Takes priority over every other mode in both paint and keyPressed.
     */
    public boolean confirmingSend;
    
    static {
        MenuCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    
    public MenuCanvas() {
        // Passing false keeps key events flowing to keyPressed instead of only to getKeyStates.
        super(false);
        this.menuItems = new String[] { "\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u4fdd\u5b58\u8fdb\u5ea6", "\u5e2e\u52a9\u4fe1\u606f", "\u516c\u53f8\u4fe1\u606f", "\u9000\u51fa\u7a0b\u5e8f" };
        this.disabledItem = -1;
        this.activelyShowingInfo = false;
        this.setFullScreenMode(true);
    }
    
    /**
     * In a game, item 0 gets its alternate label and nothing is disabled. Without a game, both
     * labels are restored and item 2 is disabled.
     */
    public void updateMenuLabels() {
        if (this.parentDisplayable != null) {
            this.menuItems[0] = "\u7ee7\u7eed\u6e38\u620f";
            this.disabledItem = -1;
        }
        else {
            this.menuItems[0] = "\u5f00\u59cb\u6e38\u620f";
            this.menuItems[2] = "\u4fdd\u5b58\u8fdb\u5ea6";
            this.disabledItem = 2;
        }
    }
    
    public void showMessage(final String s, final Displayable displayable) {
        // The trailing CRLF is added before wrapping. The scroll resets so every message opens at
        // its first line.
        this.messageText = String.valueOf(s) + "\r\n";
        // Back (-7) switches to this displayable; null keeps the canvas and returns to the item
        // list.
        this.returnDisplayable = displayable;
        this.scrollLine = 0;
        this.repaint();
    }
    
    public void keyPressed(final int n) {
        // While the midlet is loading, every key is ignored.
        if (GameMidlet.loading) {
            return;
        }
        // The first key after the splash only dismisses it; the gc call frees the image memory.
        if (MenuCanvas.splashImage != null) {
            MenuCanvas.splashImage = null;
            this.messageText = null;
            this.repaint();
            System.gc();
            return;
        }
        if (this.confirmingSend) {
            this.handleConfirmKey(n);
            return;
        }
        if (this.activelyShowingInfo) {
            this.activelyShowingInfo = false;
            this.repaint();
            return;
        }
        // -5 and -6 are fire and left soft on Nokia devices. In a message,
        // scrolling down stops once the last paint reported the end.
        if (n == KEY_NUM5 || n == -6 || n == -5) {
            if (this.messageText == null) {
                this.selectItem(this.selected);
            }
            else if (!this.atEnd) {
                ++this.scrollLine;
            }
            this.repaint();
            return;
        }
        if (n == -7) {
            if (this.messageText != null) {
                this.messageText = null;
                if (this.returnDisplayable != null) {
                    GameEngine.display.setCurrent(this.returnDisplayable);
                }
                else {
                    this.repaint();
                }
            }
            else if (null != this.parentDisplayable) {
                GameEngine.display.setCurrent(this.parentDisplayable);
            }
        }
        final int gameAction = this.getGameAction(n);
        // The disabled item is skipped before and after wrapping. With 6 items and
        // item 2 disabled, up from 3 gives 1, and up from 0 gives 5. In a message, only scrollLine
        // moves.
        if (UP == gameAction) {
            if (this.messageText == null) {
                --this.selected;
            }
            if (this.selected == this.disabledItem) {
                --this.selected;
            }
            if (this.selected < 0) {
                this.selected = this.menuItems.length - 1;
            }
            if (this.selected == this.disabledItem) {
                --this.selected;
            }
            if (this.scrollLine > 0) {
                --this.scrollLine;
            }
        }
        else if (DOWN == gameAction) {
            if (this.messageText == null) {
                ++this.selected;
            }
            if (this.selected == this.disabledItem) {
                ++this.selected;
            }
            if (this.selected > this.menuItems.length - 1) {
                this.selected = 0;
            }
            if (this.selected == this.disabledItem) {
                ++this.selected;
            }
            if (!this.atEnd) {
                ++this.scrollLine;
            }
        }
        this.repaint();
    }
    
    /**
     * Dispatches on the selected field, so several blocks can run in one call only if a block
     * changes selected.
     */
    public void selectItem(final int n) {
        if (this.selected == 0) {
            // A new game writes 1 and 5 into options before reset, then shows the intro text
            // with the game canvas as the Back target.
            if (null == this.parentDisplayable) {
                GameMidlet.instance.gameEngine.options[0] = 1;
                GameMidlet.instance.gameEngine.options[1] = 5;
                GameMidlet.instance.gameEngine.initMenu();
                GameMidlet.instance.gameEngine.startSession();
                GameMidlet.instance.gameEngine.reset();
                this.showMessage(GameMidlet.titleText, GameMidlet.instance.gameEngine);
            }
            else {
                GameEngine.display.setCurrent(this.parentDisplayable);
            }
        }
        if (this.selected == 1) {
            // Camera position and direction are captured before loadState and resume and
            // written back after them, so a load keeps their pre-load values.
            if (GameEngine.recordStore.hasRecords()) {
                GameEngine instance;
                // Without a running game, the midlet's own engine is loaded into; otherwise the
                // engine being shown is.
                if (null == this.parentDisplayable) {
                    instance = GameMidlet.instance.gameEngine;
                }
                else {
                    instance = (GameEngine)this.parentDisplayable;
                }
                final short cameraX = GameEngine.savedLeft;
                final short cameraY = GameEngine.savedTop;
                final short direction = GameEngine.direction;
                instance.loadState(instance.stateIndex);
                instance.resume();
                GameEngine.savedLeft = cameraX;
                GameEngine.savedTop = cameraY;
                GameEngine.direction = direction;
                GameEngine.display.setCurrent(instance);
            }
            else {
                this.activelyShowingInfo = true;
                this.infoTitle = "\u65e0\u53ef\u7528\u7684\u8bb0\u5f55\uff01";
                this.infoDetail = "";
            }
        }
        if (this.selected == 2) {
            // The overlay takes over until handleConfirmKey clears it. In a game, the info flag is
            // also set so that the result title appears after confirming.
            this.confirmingSend = true;
            if (null != this.parentDisplayable) {
                this.activelyShowingInfo = true;
            }
            else {
                this.repaint();
            }
        }
        if (this.selected == 3) {
            this.showMessage(GameMidlet.helpText, null);
        }
        if (this.selected == 4) {
            this.showMessage(GameMidlet.companyText, null);
        }
        if (this.selected == 5) {
            // destroyApp lets the midlet release resources before notifyDestroyed tells the
            // platform to end it.
            GameMidlet.instance.destroyApp(false);
            GameMidlet.instance.notifyDestroyed();
        }
    }
    
    public void showNotify() {
        // Each time the canvas is shown again, any open info panel is dropped, so the item list or
        // message is visible.
        System.gc();
        this.activelyShowingInfo = false;
    }
    
    public void paint(final Graphics graphics) {
        // The overlay is drawn over whatever was painted before and returns early, so nothing else
        // is repainted under it.
        if (this.confirmingSend) {
            final int width = this.getWidth();
            // The overlay is 40 px tall and vertically centred; on a 208 px screen its top is at
            // 84.
            final int n2 = 40;
            final int n = 0;
            final int n3 = (this.getHeight() - n2) / 2;
            graphics.setColor(0);
            graphics.fillRect(n, n3, width, n2);
            graphics.setColor(16777215);
            graphics.drawString("\u8d44\u8d392\u5143,\u662f\u5426\u53d1\u9001?", this.getWidth() / 2, n3 + n2 / 2, Graphics.BASELINE | Graphics.HCENTER);
            // The two soft-key labels sit 8 px in from each side on the overlay's bottom edge.
            graphics.drawString("\u662f", 8, n3 + n2, Graphics.BASELINE | Graphics.HCENTER);
            graphics.drawString("\u5426", this.getWidth() - 8, n3 + n2, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(MenuCanvas.font);
        graphics.setColor(16777215);
        // White backdrop, visible only behind the splash image.
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (MenuCanvas.splashImage != null) {
            graphics.drawImage(MenuCanvas.splashImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        // Dark fill plus a frame one pixel inside the edges. The clip is then narrowed so text
        // cannot overwrite the right and bottom frame lines.
        graphics.setColor(3155976);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        GameEngine.drawFrame(graphics, 0, 0, this.getWidth() - 1, this.getHeight() - 1);
        graphics.setClip(0, 0, this.getWidth() - 1, this.getHeight() - 1);
        graphics.setColor(16777215);
        if (this.messageText != null) {
            // n5 counts every wrapped line, and n6 counts only the lines actually drawn.
            int n5 = 0;
            int n6 = 0;
            // Loading the text into engine slot 0 and resetting textLine restarts wrapping on
            // every paint. nextLine wraps to the width less 18, which leaves a 9 px margin on each
            // side.
            GameEngine.texts[0] = this.messageText;
            GameEngine.textLine = 0;
            // wrap the message into lines, drawing only those from the scroll position on
            while (!GameEngine.textDone(0)) {
                final String line = GameEngine.nextLine(0, this.getWidth() - 18);
                if (n5 >= this.scrollLine) {
                    // Row y is 2 + n6 × (font height + 5); with a 12 px font, the fourth drawn
                    // line (n6 = 3) lands at 53.
                    graphics.drawString(line, 9, 2 + n6 * (MenuCanvas.font.getHeight() + 5), Graphics.TOP | Graphics.LEFT);
                    ++n6;
                }
                ++n5;
            }
            // For example, with 15 wrapped lines, scrollLine 4 draws 11 lines and leaves atEnd
            // false. scrollLine 5 draws 10 lines and sets atEnd, which stops scrolling.
            if (n6 > 10) {
                this.atEnd = false;
                return;
            }
            this.atEnd = true;
        }
        else if (!this.activelyShowingInfo) {
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            // Rows are centred on the screen middle with a spacing of font height + 7. On a 208 px
            // screen with a 12 px font, row 0's bar starts at 104 − 3 × 19 − 1 = 46 and is 16 px
            // tall.
            for (int n4 = 0; n4 < this.menuItems.length; ++n4) {
                if (n4 == this.selected) {
                    graphics.setColor(11565120);
                }
                else {
                    graphics.setColor(6169358);
                }
                graphics.fillRect(20, this.getHeight() / 2 + (n4 - this.menuItems.length / 2) * (MenuCanvas.font.getHeight() + 5 + 2) - 1, this.getWidth() - 40, MenuCanvas.font.getHeight() + 4);
                GameEngine.drawFrame(graphics, 20, this.getHeight() / 2 + (n4 - this.menuItems.length / 2) * (MenuCanvas.font.getHeight() + 5 + 2) - 1, this.getWidth() - 20, this.getHeight() / 2 + (n4 - this.menuItems.length / 2) * (MenuCanvas.font.getHeight() + 5 + 2) + MenuCanvas.font.getHeight() + 3);
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                // Text colour only: the disabled row keeps its normal or highlight bar and gets
                // grey text.
                if (n4 == this.disabledItem) {
                    graphics.setColor(13487565);
                }
                else {
                    graphics.setColor(16777215);
                }
                graphics.drawString(this.menuItems[n4], this.getWidth() / 2, this.getHeight() / 2 + (n4 - this.menuItems.length / 2) * (MenuCanvas.font.getHeight() + 5 + 2) + 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else {
            // Info panel: the title at y 35, the detail at y 55, and the prompt 50 px above the
            // bottom.
            graphics.setColor(16777215);
            graphics.drawString(this.infoTitle, this.getWidth() / 2, 35, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(this.infoDetail, this.getWidth() / 2, 55, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", this.getWidth() / 2, this.getHeight() - 50, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    public final void handleConfirmKey(final int n) {
        // 53 is the key code of '5', matching KEY_NUM5 in keyPressed. If sending fails, no save is
        // attempted and infoTitle keeps its previous value, but the overlay still closes.
        if (n == -5 || n == 53 || n == -6) {
            if (this.sendSms("000000000000")) {
                if (GameEngine.recordStore.saveData()) {
                    this.infoTitle = "\u4fdd\u5b58\u6210\u529f\uff01";
                    this.infoDetail = "";
                }
                else {
                    this.infoTitle = "\u4fdd\u5b58\u5931\u8d25\uff01";
                    this.infoDetail = "\u8bf7\u91ca\u653e\u5b58\u50a8\u7a7a\u95f4";
                }
            }
            this.confirmingSend = false;
        }
        else if (n == -7) {
            this.confirmingSend = false;
            this.activelyShowingInfo = false;
            this.repaint();
        }
    }
    
    public final boolean sendSms(final String payloadText) {
        // The same URL serves both to open the connection and as the message address.
        final String s = "sms://10000000";
        try {
            final MessageConnection messageConnection = (MessageConnection)Connector.open(s);
            final TextMessage textMessage = (TextMessage)messageConnection.newMessage("text");
            textMessage.setAddress(s);
            textMessage.setPayloadText(payloadText);
            messageConnection.send((Message)textMessage);
            messageConnection.close();
            // True only when open, send and close all complete; any exception from them yields
            // false.
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
}
