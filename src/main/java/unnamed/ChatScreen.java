/*
 * The in-game chat: the lines so far and an input line. 发送 sends the line through the lobby,
 * 返回 goes back to the game.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Builds a single Form holding the chat text so far and a 60-character input field, and switches
 * the Display between that form and the game canvas. A line is sent only when the input is
 * non-empty, and the field is cleared only when the lobby's sendChatLine returns true, so a failed
 * send keeps what the player typed. Every command other than send returns to the game and tells it
 * so with event 2.
 */
public final class ChatScreen implements CommandListener
{
  private final Form form = new Form("聊天室");
  private final BattleshipCanvas game;
  private final Display display;
  private final GameLobbyCanvas lobby;
  private final StringItem lines = new StringItem(null, "");
  private final TextField input = new TextField("输入：", "", 60, TextField.ANY);
  private final Command sendCommand = new Command("发送", Command.OK, 1);
  private final Command backCommand = new Command("返回", Command.BACK, 2);

  public ChatScreen(BattleshipCanvas game, Display display, GameLobbyCanvas lobby)
  {
    this.game = game;
    this.display = display;
    this.lobby = lobby;
    form.append(lines);
    form.append(input);
    form.addCommand(sendCommand);
    form.addCommand(backCommand);
    form.setCommandListener(this);
  }

  public final void show(boolean focusInput)
  {
    display.setCurrent(form);
    if (focusInput)
      display.setCurrentItem(input);
  }

  public final void hide()
  {
    // Switches back only while the form is on screen, so a hide that comes while some other screen
    // is shown leaves that screen in place.
    if (display.getCurrent() == form)
      display.setCurrent(game);
  }

  public final void append(String line)
  {
    // Adds no separator, so each line must carry its own line break.
    lines.setText(lines.getText() + line);
  }

  public final void commandAction(Command command, Displayable screen)
  {
    if (command == sendCommand)
    {
      if (input.getString().length() > 0 && lobby.sendChatLine(input.getString()))
        input.setString("");
      return;
    }
    display.setCurrent(game);
    game.onChatEvent(2);
  }
}
