/*
 * The sound setting shared by the lobby and the game.
 */
package unnamed;

public final class Sound
{
  public static boolean enabled = true;
}
