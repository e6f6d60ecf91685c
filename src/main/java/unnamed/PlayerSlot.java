/*
 * One player or watcher at the table, as the lobby reads it from a player record; watchers of a
 * seat hang on its next chain.
 */
package unnamed;

public final class PlayerSlot
{
  public String name;
  public String alias;
  public String id;
  public int frame;
  public int score;
  public int wins;
  public int losses;
  public int draws;
  public int rating;
  public int seat;
  public byte code;
  /** The in-game id, 0 or 1, that the game compares with the ids in its packets. */
  public short codeCopy;
  public byte kind;
  public boolean host;
  public boolean ready;
  public PlayerSlot next;

  public final void reset()
  {
    name = null;
    alias = null;
    id = null;
    frame = 0;
    score = 0;
    wins = 0;
    losses = 0;
    draws = 0;
    rating = 0;
    seat = 0;
    code = 0;
    codeCopy = 0;
    kind = 0;
    host = false;
    ready = false;
  }
}
