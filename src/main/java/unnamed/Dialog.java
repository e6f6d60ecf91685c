/*
 * A message screen with commands. Each way of showing it tells what its commands answer: show and
 * showInfo go back to a screen, ask answers YES or NO, alert answers OK and showWithButton answers
 * 31 to the listener, with the id the dialog was opened with.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class Dialog implements CommandListener
{
  public static final int YES = 1;
  public static final int NO = 2;
  public static final int OK = 3;

  private Form form;
  private Displayable next;
  private DialogListener listener;
  private int id;
  private int answer;
  private Command yesCommand;
  private Command noCommand;

  /**
   * Shows the message; its 确定 goes to next.
   */
  public final void show(String title, String message, Displayable next)
  {
    this.next = next;
    open(title, message, "确定", null, null, 0, OK);
  }

  /**
   * Shows the message; its 确定 goes back to the screen shown before.
   */
  public final void showInfo(String title, String message)
  {
    show(title, message, App.midlet.display.getCurrent());
  }

  public final void showWithButton(String title, String message, DialogListener listener, int id, String label,
      int priority)
  {
    open(title, message, label, null, listener, id, 31);
  }

  public final void ask(String title, String message, DialogListener listener, int id)
  {
    open(title, message, "是", "否", listener, id, YES);
  }

  public final void alert(String title, String message, DialogListener listener, int id)
  {
    open(title, message, "确定", null, listener, id, OK);
  }

  /**
   * Ends the dialog: its commands answer no more. The caller shows the next screen.
   */
  public final void dismiss()
  {
    if (form != null)
      form.setCommandListener(null);
  }

  private void open(String title, String message, String yes, String no, DialogListener listener, int id,
      int answer)
  {
    this.listener = listener;
    this.id = id;
    this.answer = answer;
    if (next == null)
      next = App.midlet.display.getCurrent();
    form = new Form(title);
    form.append(new StringItem(null, message));
    yesCommand = new Command(yes, Command.OK, 1);
    form.addCommand(yesCommand);
    if (no != null)
    {
      noCommand = new Command(no, Command.CANCEL, 2);
      form.addCommand(noCommand);
    }
    form.setCommandListener(this);
    App.midlet.display.setCurrent(form);
  }

  public final void commandAction(Command command, Displayable screen)
  {
    if (listener == null)
    {
      App.midlet.display.setCurrent(next);
      return;
    }
    listener.onDialogResult(command == noCommand ? NO : answer, id);
  }
}
