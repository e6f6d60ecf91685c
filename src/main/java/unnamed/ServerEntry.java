/*
 * One game server of the server list.
 */
package unnamed;

public final class ServerEntry
{
  public String host;
  public int port;
  public byte[] hostBytes;
}
