/*
 * A button drawn with one image when it has no focus and another when it has; the arrow keys
 * never move the focus to a pinned one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageButton extends Widget
{
  public boolean pinned;
  private Image normalImage;
  private Image focusedImage;

  public ImageButton()
  {
  }

  public ImageButton(Rect bounds)
  {
    super(bounds);
  }

  public final void setImages(Image normal, Image focused, Image disabled, Image pressed)
  {
    normalImage = normal;
    focusedImage = focused;
  }

  public final void paint(Graphics g)
  {
    Image image = isEnabled() ? focusedImage : normalImage;
    if (image != null)
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
