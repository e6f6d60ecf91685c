/*
 * A rectangle on the screen.
 */
package unnamed;

public final class Rect
{
  public int x;
  public int y;
  public int width;
  public int height;

  /**
   * Leaves width and height at zero, so the rectangle is empty until set gives its size.
   */
  public Rect(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public final void set(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
