/*
 * Receives the focus changes and key actions of a ButtonPanel.
 */
package unnamed;

public interface MenuListener
{
  public abstract void onItemStateChanged(Object item, boolean focused);

  public abstract void handleMenuAction(Object source, int key);
}
