/*
 * Callbacks for a listener of network events: incoming packets, text notices, a lost connection,
 * ticks and timers.
 */
package unnamed;

public interface NetworkListener
{
  public abstract boolean onMessage(int packetId, Packet packet);

  public abstract void onNotice(int eventId, String message);

  public abstract void onConnectionLost();

  public abstract void onTick(long time);

  public abstract void onTimer(int timerId, long param);
}
