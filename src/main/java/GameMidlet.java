/*
 * Loads packed resources from a bundled archive and shows the menu with splash images. It also
 * builds and initialises the GameEngine and exposes shared texts and images through statics.
 * startApp returns at once whenever packedResources is already filled, so setup runs once.
 * loadImage and loadPatchedImage decode images from packedResources, patching bytes from
 * resourceIndex first. showResultScreen replaces the game with a new menu canvas that shows an
 * ending text.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
  public static GameMidlet instance;
  public GameEngine gameEngine;
  /**
   * Starts true, so GameMenuCanvas ignores keys until startup completes.
   */
  public static boolean loading = true;
  public static String titleText;
  public static String helpText;
  public static String companyText;
  public static Image logoImage;
  public static Image[] imageCache = new Image[12];

  /**
   * One entry per non-patch file, numbered from 0 after the patch files.
   */
  public static byte[][] packedResources;
  /**
   * Patch file bytes: the first two bytes form a big-endian offset, and the rest are copied into
   * an image by loadPatchedImage.
   */
  public static byte[][] resourceIndex;

  public GameMidlet() {
    instance = this;
  }

  public void startApp() {
    if (packedResources != null) {
      return;
    }
    // A mask of 0xfffffff requests the first 28 non-patch files.
    loadResources(0, 0xfffffff);
    loading = true;
    long time = System.currentTimeMillis();
    GameEngine.display = Display.getDisplay(this);
    GameMenuCanvas menu = new GameMenuCanvas();
    menu.refreshMenu();

    GameMenuCanvas.overlayImage = loadImage(0);
    Display.getDisplay(this).setCurrent(menu);

    gameEngine = new GameEngine();
    gameEngine.stateIndex = 240;
    gameEngine.init();

    GameMenuCanvas.overlayImage = loadImage(1);
    // Copies are needed because GameMenuCanvas.paint overwrites texts[0] when it wraps text.
    titleText = GameEngine.texts[0];
    helpText = GameEngine.texts[1];
    companyText = GameEngine.texts[2];
    System.gc();

    // 启动画面至少显示 2 秒
    while (System.currentTimeMillis() - time < 2000L) {
    }

    menu.repaint();
    GameEngine.loadGame();
    GameEngine.hudImage = loadPatchedImage(4, 24);
    GameEngine.bgImage = loadPatchedImage(5, 0);
    // Enables menu input only after the engine and both patched images are ready.
    loading = false;
  }

  public void showResultScreen(byte type) {
    // The new canvas has no returnScreen, so its menu offers start game with saving disabled.
    GameEngine.screenMode = 4;
    GameMenuCanvas resultScreen = new GameMenuCanvas();
    resultScreen.refreshMenu();

    Display.getDisplay(this).setCurrent(resultScreen);

    if (type == (byte) 0xf9) {
      // (byte) 0xf9 is -7, and & 255 maps it to index 249; only that text skips the pass code.
      resultScreen.showText(GameEngine.texts[type & 255], null);
    } else {
      resultScreen.showText(GameEngine.texts[type & 255] + "\n" + " " + "\n" + "您的通关密码是：" + "\n" + GameEngine.getPassCode() + "\n" + " " + "\n" + "请保存下来以便" + "\n" + "在下一部中使用" + "\n" + "\n" + "【按左键返回】", null);
    }

    gameEngine.initMenu();
    gameEngine.startSession();
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }

  public static Image loadImage(int index) {
    Image image = Image.createImage(packedResources[index], 0, packedResources[index].length);
    // Bytes are freed after decoding except for indexes 3, 4 and 7 or higher, which stay available
    // for another decode.
    if (index < 7 && index != 3 && index != 4) {
      packedResources[index] = null;
    }
    return image;
  }

  public static Image loadPatchedImage(int imageIndex, int patchSet) {
    // A patchSet of 255 loads the image unchanged.
    if (patchSet != 255) {
      // 写入 "PLTE" 块标记并替换调色板数据
      int patchOffset = resourceIndex[patchSet][0] * 256 + resourceIndex[patchSet][1];
      packedResources[imageIndex][patchOffset - 4] = 80;
      packedResources[imageIndex][patchOffset - 3] = 76;
      packedResources[imageIndex][patchOffset - 2] = 84;
      packedResources[imageIndex][patchOffset - 1] = 69;

      // Example: offset bytes 0x01, 0x20 give 288, and patch bytes from index 2 onward land at
      // 288, 289 and so on.
      for (int i = 2; i < resourceIndex[patchSet].length; i++) {
        packedResources[imageIndex][patchOffset - 2 + i] = resourceIndex[patchSet][i];
      }
    }
    return loadImage(imageIndex);
  }

  /**
   * The stream has 3 skipped bytes, a file count, a patch count, a 2-byte big-endian size per
   * file, and then one skipped byte plus the data for each file. Patch files fill resourceIndex.
   * Other files from firstFile on are read only when their fileMask bit is set, and reading stops
   * once every requested bit is consumed. Exceptions are swallowed, which can leave the arrays
   * partly filled.
   */
  public static void loadResources(int firstFile, int fileMask) {
    try {
      logoImage = Image.createImage("/as.png");
      DataInputStream input = new DataInputStream(instance.getClass().getResourceAsStream("/ojpedit"));
      // Three header bytes are discarded.
      input.read();
      input.read();
      input.read();
      int totalFiles = input.read();
      int patchFiles = input.read();

      // Allocated only on the first call; later calls reuse the array.
      if (packedResources == null) {
        packedResources = new byte[totalFiles - patchFiles][];
      }
      resourceIndex = new byte[patchFiles][];
      short[] fileSizes = new short[totalFiles];
      int selectionBit = 1;

      for (int i = 0; i < totalFiles; i++) {
        fileSizes[i] = (short) (input.read() * 256 + input.read());

        if (i < patchFiles) {
          resourceIndex[i] = new byte[fileSizes[i]];
        }

        // Bit 0 of fileMask is the first non-patch file at or after firstFile. With patchFiles 2
        // and firstFile 0, stream file 2 uses bit value 1 and fills packedResources[0].
        if (i >= firstFile + patchFiles) {
          if ((selectionBit & fileMask) > 0) {
            packedResources[i - patchFiles] = new byte[fileSizes[i]];
          }
          selectionBit <<= 1;
        }
      }

      selectionBit = 1;
      for (int i = 0; i < totalFiles && fileMask > 0; i++) {
        // Each file's data is preceded by one separator byte.
        input.read();

        if (i >= firstFile + patchFiles) {
          if ((selectionBit & fileMask) > 0) {
            input.readFully(packedResources[i - patchFiles]);
            // Each loaded file clears its bit, so the loop ends once fileMask reaches zero.
            fileMask &= ~selectionBit;
          } else {
            input.skipBytes(fileSizes[i]);
          }
          selectionBit <<= 1;
        } else if (i < patchFiles) {
          input.readFully(resourceIndex[i]);
        } else {
          // Non-patch files before firstFile are skipped.
          input.skipBytes(fileSizes[i]);
        }
      }

      input.close();
      input = null;
      System.gc();
    } catch (Exception e) {
    }
  }
}
