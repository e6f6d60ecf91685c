/*
 * The look shared by the screens: the font and its row sizes, and where the lobby draws its
 * seats and decorations on the 128 x 150 screen.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class Theme
{
  public static Font font;
  public static int fontHeight;
  public static int rowHeight;
  /** How far below the top of a text row its underline lies. */
  public static int lineOffset;
  public static final int titleY = 36;
  public static final int[][] decorPositions = { { 8, 58 }, { 104, 104 }, { 8, 112 }, { 104, 58 } };
  /** x, y, width and height of the avatar of seat 0 (this player) and seat 1. */
  public static final int[][] seatRects = { { 24, 100, 24, 28 }, { 80, 58, 24, 28 } };

  public static void apply(Canvas canvas, boolean fullScreen)
  {
    canvas.setFullScreenMode(fullScreen);
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fontHeight = font.getHeight();
    rowHeight = fontHeight + 4;
    lineOffset = fontHeight;
  }

  public static void exitWithMessage(MIDlet midlet, String message)
  {
    Display.getDisplay(midlet).setCurrent(new Alert(null, message, null, AlertType.INFO));
  }
}
