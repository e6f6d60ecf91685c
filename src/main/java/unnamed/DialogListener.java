/*
 * Receives the button that closed a Dialog and the id the dialog was opened with.
 */
package unnamed;

public interface DialogListener
{
  public abstract void onDialogResult(int button, int id);
}
