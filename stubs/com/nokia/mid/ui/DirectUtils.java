/*
 * Returns the given Graphics itself, whereas Nokia's DirectUtils.getDirectGraphics returns a
 * DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia phone's UI API, which no registry serves. Only the member MenuCanvas
 * calls: it hands back the Graphics it is given.
 */
public class DirectUtils {
  public static Graphics getDirectGraphics(Graphics graphics) {
    return graphics;
  }
}
