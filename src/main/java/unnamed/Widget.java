/*
 * A part of a canvas screen: its bounds, whether it is shown, and the focus. The KEY_ constants
 * are the arrow key codes that the device sends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget
{
  public static final int KEY_UP = -1;
  public static final int KEY_DOWN = -6;
  public static final int KEY_LEFT = -2;
  public static final int KEY_RIGHT = -5;

  public int x;
  public int y;
  public int width;
  public int height;
  public boolean visible = true;
  /** The key code that activates the focused part. */
  public int selectKey = -20;
  /** The panel that holds this part. */
  public ButtonPanel parent;

  public Widget()
  {
  }

  public Widget(Rect bounds)
  {
    setBounds(bounds);
  }

  public final void setBounds(Rect bounds)
  {
    setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
  }

  public final void setBounds(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public final void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public final int getLeft()
  {
    return x;
  }

  public final int getTop()
  {
    return y;
  }

  /**
   * Gives this part the focus of its panel.
   */
  public final void focus()
  {
    if (parent != null)
      parent.select(this);
  }

  /**
   * True while this part has the focus.
   */
  public boolean isEnabled()
  {
    return parent != null && parent.active && parent.getSelected() == this;
  }

  public void paint(Graphics g)
  {
  }
}
