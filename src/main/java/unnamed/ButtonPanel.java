/*
 * A row or, with flag 131072, a column of buttons with one focus. The arrows along it move
 * the focus among the shown buttons, the select key reports the focused button to the listener,
 * and any other key is reported with the panel itself as source.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ButtonPanel extends Widget
{
  public boolean active;
  public boolean drawBorder = true;
  public ScreenManager manager;
  private final Vector buttons = new Vector();
  private Widget selected;
  private MenuListener listener;
  private int flags;

  public ButtonPanel(Rect bounds)
  {
    super(bounds);
  }

  public final void setListener(MenuListener listener)
  {
    this.listener = listener;
  }

  public final void setAlignment(int flags)
  {
    this.flags = flags;
  }

  public final void add(Widget button)
  {
    buttons.addElement(button);
    button.parent = this;
  }

  public final Widget getSelected()
  {
    return selected;
  }

  /**
   * Gives the button the focus and makes this panel the active one.
   */
  public final void select(Widget button)
  {
    selected = button;
    if (manager != null)
      manager.setActive(this);
    else
      active = true;
    if (listener != null)
      listener.onItemStateChanged(button, true);
  }

  public final void clearSelection()
  {
    selected = null;
  }

  public final boolean handleKey(int key)
  {
    if (key == selectKey && selected != null)
    {
      listener.handleMenuAction(selected, key);
      return true;
    }
    int step;
    if ((flags & 131072) != 0)
      step = key == KEY_UP ? -1 : key == KEY_DOWN ? 1 : 0;
    else
      step = key == KEY_LEFT ? -1 : key == KEY_RIGHT ? 1 : 0;
    if (step != 0)
    {
      int i = buttons.indexOf(selected);
      for (i = i < 0 ? (step > 0 ? 0 : buttons.size() - 1) : i + step; i >= 0 && i < buttons.size(); i += step)
      {
        Widget button = (Widget) buttons.elementAt(i);
        if (button.visible && !(button instanceof ImageButton && ((ImageButton) button).pinned))
        {
          select(button);
          return true;
        }
      }
    }
    if (listener != null)
      listener.handleMenuAction(this, key);
    return false;
  }

  public final void paint(Graphics g)
  {
    if (drawBorder)
    {
      g.setColor(0);
      g.drawRect(x, y, width - 1, height - 1);
    }
    for (int i = 0; i < buttons.size(); i++)
    {
      Widget button = (Widget) buttons.elementAt(i);
      if (button.visible)
        button.paint(g);
    }
  }
}
