/*
 * Receives an event that an EventThread delivers off the caller's thread.
 */
package unnamed;

public interface Callback
{
  public abstract void onEvent(int id, Object param);
}
