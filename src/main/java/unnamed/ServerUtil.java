/*
 * Reads the name of a match account, kept as "number,name".
 */
package unnamed;

public final class ServerUtil
{
  /**
   * Returns the match number and the name, or null when the text is not of that form.
   */
  public static String[] parseMatchName(String text)
  {
    int comma;
    if (text == null || (comma = text.indexOf(',')) <= 0)
      return null;
    try
    {
      Integer.parseInt(text.substring(0, comma));
    }
    catch (NumberFormatException e)
    {
      return null;
    }
    return new String[] { text.substring(0, comma), text.substring(comma + 1) };
  }
}
