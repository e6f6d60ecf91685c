/*
 * Delivers one event off the caller's thread: after start(), run passes the stored type and
 * payload to listener.onEvent, and does nothing if there is no listener.
 */
package unnamed;

public final class EventThread extends Thread
{
  public Callback listener;
  public int eventType;
  public Object payload;

  /**
   * Creates a thread that delivers the given event to the callback.
   */
  public EventThread(Callback callback, int type, Object data)
  {
    this.listener = callback;
    this.eventType = type;
    this.payload = data;
  }

  /**
   * Raise this event.
   */
  public final void run()
  {
    if (listener != null)
      listener.onEvent(eventType, payload);
  }
}
