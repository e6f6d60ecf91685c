/*
 * The MIDlet: a main menu that leads to the login screen, and after a login the game lobby.
 */
package room;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.App;
import unnamed.GameLobbyCanvas;
import unnamed.LoginCanvas;
import unnamed.Profile;

public class GLWorld extends MIDlet implements CommandListener
{
  public Display display;
  public boolean hasLoggedIn;
  public boolean noticeEnabled;
  public final Relogin relogin = new Relogin();
  private List mainScreen;
  private GameLobbyCanvas lobby;

  /**
   * A login asked for again before the lobby reconnects; nothing turns it on in this build.
   */
  public final class Relogin
  {
    public boolean active;

    public void begin()
    {
      new LoginCanvas(GLWorld.this).show();
    }
  }

  protected void startApp()
  {
    if (display != null)
      return;
    App.midlet = this;
    display = Display.getDisplay(this);
    App.profile = Profile.load();
    display.setCurrent(getMainScreen());
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  public Displayable getMainScreen()
  {
    if (mainScreen == null)
    {
      mainScreen = new List("星海海战棋", List.IMPLICIT, new String[] { "进入游戏", "退出" }, null);
      mainScreen.setCommandListener(this);
    }
    return mainScreen;
  }

  public void commandAction(Command command, Displayable screen)
  {
    if (command != List.SELECT_COMMAND)
      return;
    if (mainScreen.getSelectedIndex() == 0)
      relogin.begin();
    else
      exitGame();
  }

  /**
   * Where a finished login goes: the lobby, which signs in to the game server.
   */
  public void showMain(boolean autoEnter, boolean again)
  {
    if (lobby == null)
      lobby = new GameLobbyCanvas(this);
    lobby.connectToServer(autoEnter);
  }

  public void exitGame()
  {
    destroyApp(true);
    notifyDestroyed();
  }
}
