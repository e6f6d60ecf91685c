/*
 * What the lobby hands to the game screen when a game starts: the table type (the player's own
 * seat, plus 4 when watching) and whether the game is a resumed one.
 */
package unnamed;

public final class RoomInfo
{
  public int tableType;
  public int resumeFlag;
}
