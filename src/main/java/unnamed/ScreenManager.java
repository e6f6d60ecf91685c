/*
 * The panels of a canvas: it draws them and passes keys to the active one, at first the first
 * one added or the one added as active.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScreenManager extends Widget
{
  private final Canvas canvas;
  private final Vector panels = new Vector();
  private ButtonPanel activePanel;

  public ScreenManager(Canvas canvas)
  {
    this.canvas = canvas;
  }

  public final void add(ButtonPanel panel)
  {
    panels.addElement(panel);
    panel.manager = this;
    if (panel.active || activePanel == null)
      activePanel = panel;
  }

  public final void setActive(ButtonPanel panel)
  {
    for (int i = 0; i < panels.size(); i++)
      ((ButtonPanel) panels.elementAt(i)).active = panels.elementAt(i) == panel;
    activePanel = panel;
    canvas.repaint();
  }

  public final ButtonPanel getActive()
  {
    return activePanel;
  }

  public final boolean handleKey(int key)
  {
    return activePanel != null && activePanel.handleKey(key);
  }

  public final void paint(Graphics g)
  {
    for (int i = 0; i < panels.size(); i++)
      ((ButtonPanel) panels.elementAt(i)).paint(g);
  }
}
