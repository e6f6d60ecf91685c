/*
 * The connection to the game server: a socket opened through the Generic Connection Framework.
 * A reader thread hands every packet to sceneListener.onMessage, or to a send that waits for its
 * type, and a lost socket to onConnectionLost. After startSession a tick thread calls onTick each
 * 200 ms and onTimer once when, timeout milliseconds after it was set, no packet has come in.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class PlatformUi implements Runnable
{
  /** How long a send waits for the reply it asked for. */
  private static final long REPLY_WAIT = 20000L;

  public static long lastReceiveTime;

  private static int pending;

  public Packet reply;

  public NetworkListener sceneListener;

  /** Milliseconds within which a packet is expected; 0 expects nothing. */
  public long timeout;

  private StreamConnection connection;
  private DataInputStream input;
  private OutputStream output;
  private boolean closed;
  private boolean ticking;
  private int expectedType = -1;
  private long timeoutStart;

  /**
   * Opens the socket to host:port and starts reading; null when it cannot be opened.
   */
  public static PlatformUi open(String address)
  {
    PlatformUi ui = new PlatformUi();
    try
    {
      ui.connection = (StreamConnection) Connector.open("socket://" + address);
      ui.input = ui.connection.openDataInputStream();
      ui.output = ui.connection.openOutputStream();
    }
    catch (Exception e)
    {
      ui.close(true);
      return null;
    }
    new Thread(ui).start();
    return ui;
  }

  public static int pendingCount()
  {
    return pending;
  }

  public static String errorMessage(int code)
  {
    return "连接游戏服务器出错，错误代码：" + code;
  }

  /**
   * Writes the packet. With expectedType -1 it returns at once; otherwise it waits for a packet of
   * that type, which it puts in reply, and returns false when none came in time.
   */
  public final boolean send(Packet packet, int type)
  {
    synchronized (this)
    {
      expectedType = type;
      reply = null;
    }
    try
    {
      synchronized (output)
      {
        pending++;
        try
        {
          output.write(packet.data);
          output.flush();
        }
        finally
        {
          pending--;
        }
      }
    }
    catch (Exception e)
    {
      return false;
    }
    if (type == -1)
      return true;
    synchronized (this)
    {
      long end = System.currentTimeMillis() + REPLY_WAIT;
      long left;
      while (reply == null && !closed && (left = end - System.currentTimeMillis()) > 0)
      {
        try
        {
          wait(left);
        }
        catch (InterruptedException e)
        {
        }
      }
      expectedType = -1;
      return reply != null;
    }
  }

  /**
   * Starts the ticks and the time-out watch of a signed-in session.
   */
  public final void startSession()
  {
    if (ticking)
      return;
    ticking = true;
    new EventThread(new Callback()
    {
      public void onEvent(int id, Object param)
      {
        tick();
      }
    }, 0, null).start();
  }

  /**
   * Ends the session: no more ticks, and the coming close is not reported as a loss.
   */
  public final void logout()
  {
    ticking = false;
    sceneListener = null;
  }

  /**
   * Forgets a reply still awaited and the time-out.
   */
  public final void resetQueue()
  {
    synchronized (this)
    {
      reply = null;
      expectedType = -1;
    }
    timeout = 0;
  }

  /**
   * Closes the socket; quietly, no onConnectionLost follows.
   */
  public final void close(boolean quietly)
  {
    if (quietly)
      sceneListener = null;
    closed = true;
    ticking = false;
    try
    {
      if (connection != null)
        connection.close();
      if (input != null)
        input.close();
      if (output != null)
        output.close();
    }
    catch (IOException e)
    {
    }
    synchronized (this)
    {
      notifyAll();
    }
  }

  /**
   * The reader thread.
   */
  public final void run()
  {
    while (!closed)
    {
      Packet packet;
      try
      {
        int type = input.readInt();
        int length = input.readInt();
        packet = new Packet(length + 8);
        packet.putInt(0, type);
        packet.putInt(4, length);
        input.readFully(packet.data, 8, length);
      }
      catch (IOException e)
      {
        NetworkListener listener = sceneListener;
        boolean lost = !closed;
        close(false);
        if (lost && listener != null)
          listener.onConnectionLost();
        return;
      }
      lastReceiveTime = System.currentTimeMillis();
      timeout = 0;
      int type = packet.readInt(0);
      synchronized (this)
      {
        if (type == expectedType && reply == null)
        {
          reply = packet;
          notifyAll();
          continue;
        }
      }
      NetworkListener listener = sceneListener;
      if (listener != null)
        listener.onMessage(type, packet);
    }
  }

  private final void tick()
  {
    long watched = 0;
    while (ticking)
    {
      try
      {
        Thread.sleep(200L);
      }
      catch (InterruptedException e)
      {
      }
      long now = System.currentTimeMillis();
      NetworkListener listener = sceneListener;
      if (timeout != watched)
      {
        watched = timeout;
        timeoutStart = now;
      }
      if (listener != null)
      {
        listener.onTick(now);
        if (watched > 0 && now - timeoutStart > watched)
        {
          timeout = 0;
          watched = 0;
          listener.onTimer(0, now);
        }
      }
    }
  }
}
