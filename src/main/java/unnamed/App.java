/*
 * What the screens share: the MIDlet, the server connection and the profile; the account checks
 * and GBK texts; the progress screen; the image packs and their cutting; the key and sound
 * helpers; and the drawing of the form screens.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import room.GLWorld;

public final class App
{
  /** The setting that names the game server, as host:port. */
  public static final String SERVER_SETTING = "Game-Server";

  public static GLWorld midlet;
  public static PlatformUi network;
  public static Profile profile;
  public static Dialog progressDialog;
  public static boolean guestLogin;
  /** Build flags; this build sets none. */
  public static short[] flags = {};
  public static short[] flagsB = {};
  public static long lastInputTime;

  /**
   * Opens App.network to the server that the MIDlet attribute or system property Game-Server
   * names; false when there is no such setting or the server cannot be reached.
   */
  public static boolean connect()
  {
    String address = midlet == null ? null : midlet.getAppProperty(SERVER_SETTING);
    if (address == null)
      address = System.getProperty(SERVER_SETTING);
    if (address == null)
      return false;
    network = PlatformUi.open(address);
    return network != null;
  }

  public static byte[] encode(String text)
  {
    try
    {
      return text.getBytes("GBK");
    }
    catch (UnsupportedEncodingException e)
    {
      return text.getBytes();
    }
  }

  /**
   * The GBK text of the field, up to its first zero byte.
   */
  public static String readString(byte[] data, int offset, int length)
  {
    if (data == null)
      return "";
    int end = offset;
    while (end < offset + length && data[end] != 0)
      end++;
    try
    {
      return new String(data, offset, end - offset, "GBK");
    }
    catch (UnsupportedEncodingException e)
    {
      return new String(data, offset, end - offset);
    }
  }

  /**
   * Null when the name is fine, else what is wrong with it. At login a name starting with #guest
   * passes.
   */
  public static String checkUsername(String name, boolean registering)
  {
    if (!registering && name.startsWith("#guest"))
      return null;
    if (name.length() < 4 || name.length() > 16)
      return "用户名长度应为4到16个字符。";
    if (name.charAt(0) < 'a' || name.charAt(0) > 'z')
      return "用户名必须以英文字母开头。";
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_'))
        return "用户名只能由英文字母、数字和下划线组成。";
    }
    return null;
  }

  /**
   * Null when the password is fine, else what is wrong with it.
   */
  public static String checkPassword(String password, boolean registering)
  {
    if (password.length() < 4 || password.length() > 16)
      return "密码长度应为4到16个字符。";
    for (int i = 0; i < password.length(); i++)
    {
      char c = password.charAt(i);
      if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9'))
        return "密码只能由英文字母和数字组成。";
    }
    return null;
  }

  public static void showStatus(String message)
  {
    progressDialog = new Dialog();
    progressDialog.show("请稍候", message, midlet.display.getCurrent());
  }

  /**
   * Shows the message, then calls the callback with id 999 on its own thread.
   */
  public static void showStatus(String message, Callback callback)
  {
    showStatus(message);
    new EventThread(callback, 999, null).start();
  }

  public static boolean hasFlag(short flag, short[] set)
  {
    for (int i = 0; i < set.length; i++)
      if (set[i] == flag)
        return true;
    return false;
  }

  /**
   * Notes the time of the player's last input.
   */
  public static void trackInput(int kind)
  {
    lastInputTime = System.currentTimeMillis();
  }

  public static String describePlayer(PlayerSlot player, boolean self)
  {
    StringBuffer text = new StringBuffer();
    text.append("用户名：").append(player.name).append(self ? "（本人）" : "");
    text.append("\n昵称：").append(player.alias);
    text.append("\n积分：").append(player.score);
    text.append("\n胜：").append(player.wins).append(" 负：").append(player.losses).append(" 和：").append(player.draws);
    text.append("\n等级分：").append(player.rating).append("\n");
    return text.toString();
  }

  /**
   * Reads an image pack: an int count, then for each image an int length and its PNG bytes.
   */
  public static Image[] loadImages(InputStream stream) throws java.io.IOException
  {
    DataInputStream in = new DataInputStream(stream);
    try
    {
      Image[] images = new Image[in.readInt()];
      for (int i = 0; i < images.length; i++)
      {
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        images[i] = Image.createImage(png, 0, png.length);
      }
      return images;
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Cuts the sheet into columns x rows images of width x height: result[column][row].
   */
  public static Image[][] splitImage(Image sheet, int width, int height, int columns, int rows)
  {
    Image[][] images = new Image[columns][rows];
    for (int c = 0; c < columns; c++)
      for (int r = 0; r < rows; r++)
        images[c][r] = Image.createImage(sheet, c * width, r * height, width, height, 0);
    return images;
  }

  /**
   * Cuts count frames of width x height from the row at y.
   */
  public static Image[] splitFrames(Image sheet, int width, int height, int count, int y)
  {
    Image[] images = new Image[count];
    for (int i = 0; i < count; i++)
      images[i] = Image.createImage(sheet, i * width, y, width, height, 0);
    return images;
  }

  /**
   * Cuts count icons from the sheet: result[i][0] is the icon, result[i][1] the icon drawn over
   * the top left of the background.
   */
  public static Image[][] splitGridOn(Image sheet, int width, int height, int count, int pair, Image background)
  {
    Image[][] images = new Image[count][pair];
    for (int i = 0; i < count; i++)
    {
      images[i][0] = Image.createImage(sheet, i * width, 0, width, height, 0);
      images[i][1] = Image.createImage(width, height);
      Graphics g = images[i][1].getGraphics();
      g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(images[i][0], 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    return images;
  }

  /**
   * Draws the part of the image at srcX, srcY into the rectangle; the clip is reset to the whole
   * screen afterwards when reset is true.
   */
  public static void drawClip(int x, int y, int width, int height, Image image, int srcX, int srcY, Graphics g,
      boolean reset)
  {
    g.setClip(x, y, width, height);
    g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    if (reset)
      g.setClip(0, 0, 128, 150);
  }

  /**
   * The device sends the key codes the canvases compare with.
   */
  public static int mapKeyCode(int keyCode)
  {
    return keyCode;
  }

  public static void playSound(int type)
  {
    if (!Sound.enabled)
      return;
    try
    {
      Manager.playTone(72 + 4 * type, 120, 60);
    }
    catch (Exception e)
    {
    }
  }

  public static void paintBackground(Graphics g)
  {
    g.setClip(0, 0, 128, 150);
    g.setColor(0xE8F0F8);
    g.fillRect(0, 0, 128, 150);
  }

  public static void drawTitle(Graphics g, String title)
  {
    g.setColor(0x305080);
    g.fillRect(0, 0, 128, Theme.rowHeight + 4);
    g.setColor(0xFFFFFF);
    g.drawString(title, 64, 4, Graphics.TOP | Graphics.HCENTER);
    g.setColor(0);
  }

  public static void drawField(Graphics g, String label, String value, int x, int y)
  {
    g.setColor(0);
    g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
    int valueX = x + Theme.font.stringWidth(label);
    g.drawString(value, valueX, y, Graphics.TOP | Graphics.LEFT);
    g.drawLine(valueX, y + Theme.lineOffset, 122, y + Theme.lineOffset);
  }

  /**
   * An option with its mark: kind 0 a round one of a group, 1 a check box.
   */
  public static void drawOption(Graphics g, String label, boolean checked, int x, int y, int kind)
  {
    int size = Theme.fontHeight - 4;
    g.setColor(0);
    if (kind == 0)
    {
      g.drawArc(x + 2, y + 2, size, size, 0, 360);
      if (checked)
        g.fillArc(x + 4, y + 4, size - 4, size - 4, 0, 360);
    }
    else
    {
      g.drawRect(x + 2, y + 2, size, size);
      if (checked)
        g.fillRect(x + 4, y + 4, size - 3, size - 3);
    }
    g.drawString(label, x + size + 6, y, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawLabel(Graphics g, String label, int x, int y)
  {
    g.setColor(0);
    g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawCursor(Graphics g, int x, int y, int width, int height)
  {
    g.setColor(0xD04010);
    g.drawRect(x, y, width, height);
  }

  public static void drawButton(Graphics g, String label, int x, int y, int width, int height)
  {
    g.setColor(0x305080);
    g.fillRect(x, y, width, height);
    g.setColor(0xFFFFFF);
    g.drawString(label, x + width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * One dot for each page at the bottom centre, the current page filled.
   */
  public static void drawPageDots(Graphics g, int pageCount, int currentPage)
  {
    if (pageCount < 2)
      return;
    int x = 64 - pageCount * 4;
    g.setColor(0x305080);
    for (int page = 1; page <= pageCount; page++, x += 8)
    {
      if (page == currentPage)
        g.fillRect(x, 140, 5, 5);
      else
        g.drawRect(x, 140, 5, 5);
    }
  }
}
