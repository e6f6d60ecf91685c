/*
 * The connection to the game server: a socket opened through the Generic Connection Framework.
 * A reader thread hands every packet to sceneListener.onMessage, or to a send that waits for its
 * type, and a lost socket to onConnectionLost. A send that waits longer than timeout for its
 * reply gives up and tells onTimer. After startSession a tick thread calls onTick each 200 ms.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class PlatformUi implements Runnable
{
  public static long lastReceiveTime;

  private static int pending;

  public Packet reply;

  public NetworkListener sceneListener;

  /** How long a send waits for the reply it asked for, in milliseconds. */
  public long timeout = 20000L;

  private StreamConnection connection;
  private DataInputStream input;
  private OutputStream output;
  private boolean closed;
  private boolean ticking;
  private int expectedType = -1;

  /**
   * Opens the socket to host:port and starts reading; null when it cannot be opened.
   */
  public static PlatformUi open(String address)
  {
    PlatformUi network = new PlatformUi();
    try
    {
      network.connection = (StreamConnection) Connector.open("socket://" + address);
      network.input = network.connection.openDataInputStream();
      network.output = network.connection.openOutputStream();
    }
    catch (Exception e)
    {
      network.close(true);
      return null;
    }
    new Thread(network).start();
    return network;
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
   * that type, which it puts in reply, and returns false when none came within timeout.
   */
  public final boolean send(Packet packet, int type)
  {
    if (type != -1)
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
      long end = System.currentTimeMillis() + timeout;
      long left;
      while (reply == null && !closed && expectedType == type && (left = end - System.currentTimeMillis()) > 0)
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
    }
    NetworkListener listener = sceneListener;
    if (reply == null && !closed && listener != null)
      listener.onTimer(type, System.currentTimeMillis());
    return reply != null;
  }

  /**
   * Starts the ticks of a signed-in session.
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
   * Forgets a reply still awaited: a send waiting for it gives up.
   */
  public final void resetQueue()
  {
    synchronized (this)
    {
      reply = null;
      expectedType = -1;
      notifyAll();
    }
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
    while (ticking)
    {
      try
      {
        Thread.sleep(200L);
      }
      catch (InterruptedException e)
      {
      }
      NetworkListener listener = sceneListener;
      if (listener != null)
        listener.onTick(System.currentTimeMillis());
    }
  }
}
