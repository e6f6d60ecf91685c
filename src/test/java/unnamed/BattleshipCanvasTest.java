/*
 * Drives the battleship screen inside the emulator through its keys and menu buttons, while a
 * TestPlayer plays the other seat through the server, and checks private fields of the game, read
 * by reflection, together with the messages the TestPlayer receives. reset clears the layout so
 * that placement starts from a full set of ships. battle places both fleets and starts a round in
 * which the game shoots first; fire and pass then alternate the turns, and sinkTheFleet repeats
 * them until the TestPlayer's fleet is gone. Each test signs in with its own account names after
 * EmulatorTest has ended the sessions before it.
 */
package unnamed;

import static javax.microedition.lcdui.Canvas.KEY_NUM0;
import static javax.microedition.lcdui.Canvas.KEY_NUM1;
import static javax.microedition.lcdui.Canvas.KEY_NUM3;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM9;
import static javax.microedition.lcdui.Canvas.KEY_STAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.dialog;
import static unnamed.Emulator.field;
import static unnamed.Emulator.openGame;
import static unnamed.Emulator.waitFor;

import java.nio.ByteBuffer;

import org.junit.Test;

public class BattleshipCanvasTest extends EmulatorTest {
    static final int LAYOUT = 172039, ROUND_START = 172033, RESET_DONE = 172035;

    /**
     * Ships still to place, indexed by length: right after a reset the array is {0, 4, 3, 2, 1},
     * so placing one one-cell ship gives {0, 3, 3, 2, 1}.
     */
    static int[] counts(BattleshipCanvas game) {
        return (int[]) field(game, "shipCounts");
    }

    /**
     * gameState is a byte field, so the boxed Byte is unboxed; the tests see 0 while placing, 2
     * once the layout is sent, and 3 when the round has started.
     */
    static int state(BattleshipCanvas game) {
        return (Byte) field(game, "gameState");
    }

    /** 重置, answered 是: the server takes the layout back and the board is empty again. */
    static void reset(BattleshipCanvas game, TestPlayer other) {
        // Button 4 is 重置, and -20 is the default selectKey that activates a focused part.
        ImageButton[] buttons = (ImageButton[]) field(game, "gameButtons");
        game.handleMenuAction(buttons[4], -20);
        dialog("询问");
        // Answers the 询问 dialog with YES under dialog id 11, as choosing 是 would.
        game.onDialogResult(Dialog.YES, 11);
        // The reset is done only after the server has passed RESET_DONE on to the other player.
        other.expect(RESET_DONE);
        waitFor(() -> counts(game)[1] == 4);
    }

    /**
     * Sends each key as a press and then a release, so a handler on either event sees it.
     */
    static void keys(BattleshipCanvas game, int... keys) {
        for (int key : keys) {
            game.keyPressed(key);
            game.keyReleased(key);
        }
    }

    @Test
    public void shipsArePlacedByKeys() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob41")) {
            BattleshipCanvas game = openGame("alice41", bob);
            reset(game, bob);
            // 1 takes a one-cell ship to (18, 5), 5 puts it down
            keys(game, KEY_NUM1, KEY_NUM5);
            assertArrayEquals(new int[] { 0, 3, 3, 2, 1 }, counts(game));
            // 9 takes the four-cell ship, two rows down it keeps clear of the first, 5 puts it down
            keys(game, KEY_NUM9, Widget.KEY_DOWN, Widget.KEY_DOWN, KEY_NUM5);
            assertArrayEquals(new int[] { 0, 3, 3, 2, 0 }, counts(game));
            // 3 takes a two-cell ship, * turns it upright, and three steps left move it clear
            keys(game, KEY_NUM3, KEY_STAR);
            // After * the held ship's orientation is 0, which is upright; a ship lying along x has
            // orientation 1, as placementRules shows.
            assertEquals(0, ((byte[][]) field(game, "shipOrientations"))[0][(Integer) field(game, "selectedIndex")]);
            keys(game, Widget.KEY_LEFT, Widget.KEY_LEFT, Widget.KEY_LEFT, KEY_NUM5);
            assertArrayEquals(new int[] { 0, 3, 2, 2, 0 }, counts(game));
            // 5 on a placed ship picks it up again
            keys(game, KEY_NUM5);
            assertArrayEquals(new int[] { 0, 3, 3, 2, 0 }, counts(game));
        }
    }

    @Test
    public void placementRules() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob42")) {
            BattleshipCanvas game = openGame("alice42", bob);
            reset(game, bob);
            keys(game, KEY_NUM1, KEY_NUM5);
            // a ship next to another is refused
            keys(game, KEY_NUM3, Widget.KEY_DOWN, KEY_NUM5);
            // The counts are unchanged, so that 5 placed nothing.
            assertArrayEquals(new int[] { 0, 3, 3, 2, 1 }, counts(game));
            // lying along the bottom edge it is refused, and it cannot turn upright there
            keys(game, Widget.KEY_DOWN, Widget.KEY_DOWN, Widget.KEY_DOWN, Widget.KEY_DOWN, Widget.KEY_DOWN, KEY_NUM5);
            int ship = (Integer) field(game, "selectedIndex");
            // With the step down before, six steps from row 5 end on row 11, along the bottom
            // edge.
            assertEquals(11, ((int[][]) field(game, "shipRows"))[0][ship]);
            assertArrayEquals(new int[] { 0, 3, 3, 2, 1 }, counts(game));
            keys(game, KEY_STAR);
            assertEquals(1, ((byte[][]) field(game, "shipOrientations"))[0][ship]);
            // one row up no cell touches the edge
            keys(game, Widget.KEY_UP, KEY_NUM5);
            // Placed one row up: there is one two-cell ship fewer to place.
            assertArrayEquals(new int[] { 0, 3, 2, 2, 1 }, counts(game));
            // a one-cell ship may not touch the edge at all
            keys(game, KEY_NUM1, Widget.KEY_UP, Widget.KEY_UP, Widget.KEY_UP, Widget.KEY_UP, Widget.KEY_UP, KEY_NUM5);
            // Five steps up from row 5 end on row 0, the top edge, where the 5 is refused.
            assertEquals(0, ((int[][]) field(game, "shipRows"))[0][(Integer) field(game, "selectedIndex")]);
            assertArrayEquals(new int[] { 0, 3, 2, 2, 1 }, counts(game));
        }
    }

    @Test
    public void randomThenDoneSendsTheLayoutAndBothReadyStartTheRound() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob43")) {
            BattleshipCanvas game = openGame("alice43", bob);
            ImageButton[] buttons = (ImageButton[]) field(game, "gameButtons");
            reset(game, bob);
            // Button 2 asks, under dialog id 9, for a random layout; YES places every ship, so
            // every count drops to 0.
            game.handleMenuAction(buttons[2], -20);
            dialog("询问");
            game.onDialogResult(Dialog.YES, 9);
            assertArrayEquals(new int[] { 0, 0, 0, 0, 0 }, counts(game));
            // 0 asks under dialog id 10 to send the layout; YES sends it to the other player and
            // leaves the game in state 2.
            keys(game, KEY_NUM0);
            dialog("询问");
            game.onDialogResult(Dialog.YES, 10);
            ByteBuffer layout = bob.expect(LAYOUT);
            assertEquals(2, state(game));
            // The two player ids are 0 and 1, so bob's id is the other one.
            int aliceId = layout.getInt(8);
            int bobId = 1 - aliceId;
            // The 816 bytes are a 16-byte header and ten 80-byte ship entries: x at +0, y at +4,
            // length at +8, orientation at +9 and index at +12. Ship 6, for example, starts at
            // offset 496 with x 3, y 7 and length 1; all ten stand upright in columns 1 to 9.
            bob.send(LAYOUT, 816, p -> {
                p.putInt(8, bobId).putInt(12, 10);
                for (int i = 0; i < 10; i++) {
                    p.putInt(16 + i * 80, 2 * (i % 5) + 1).putInt(20 + i * 80, i < 5 ? 1 : 7);
                    p.put(24 + i * 80, (byte) new int[] { 4, 3, 3, 2, 2, 2, 1, 1, 1, 1 }[i]).put(25 + i * 80, (byte) 0);
                    p.putInt(28 + i * 80, i);
                }
            });
            // Either condition ends the wait, since the round may start before playerStatus[1] is
            // seen at 0.
            waitFor(() -> ((int[]) field(game, "playerStatus"))[1] == 0 || state(game) == 3);
            assertEquals(aliceId, bob.expect(ROUND_START).getInt(8));
            waitFor(() -> state(game) == 3);
            assertEquals(0, (byte) field(game, "currentPlayer"));
        }
    }

    @Test
    public void rotateCommandTurnsTheHeldShip() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob44")) {
            BattleshipCanvas game = openGame("alice44", bob);
            reset(game, bob);
            keys(game, KEY_NUM3);
            int ship = (Integer) field(game, "selectedIndex");
            // Button 6 is the rotate command; the ship held since the 3 is taken at orientation 1.
            game.handleMenuAction(((ImageButton[]) field(game, "gameButtons"))[6], -20);
            assertNotEquals(1, ((byte[][]) field(game, "shipOrientations"))[0][ship]);
        }
    }

    static final int VOLLEY = 172048, RESULTS = 172036, SUNK = 172037, GAME_OVER = 172049;
    /** The test player's fleet: x, y of each ship by index, all along x. */
    static final int[][] FLEET = { { 1, 1 }, { 6, 1 }, { 1, 3 }, { 5, 3 }, { 8, 3 }, { 1, 5 }, { 4, 5 }, { 6, 5 },
            { 8, 5 }, { 10, 5 } };
    /**
     * FLEET and these lengths cover 20 cells, none of them in column 11, which sinkTheFleet uses
     * for misses.
     */
    static final int[] LENGTHS = { 4, 3, 3, 2, 2, 2, 1, 1, 1, 1 };

    /** Random layout and 完毕 for the game, the fleet above for the test player: the game shoots first. */
    static int battle(BattleshipCanvas game, TestPlayer other) {
        game.handleMenuAction(((ImageButton[]) field(game, "gameButtons"))[2], -20);
        dialog("询问");
        game.onDialogResult(Dialog.YES, 9);
        keys(game, KEY_NUM0);
        dialog("询问");
        game.onDialogResult(Dialog.YES, 10);
        // The TestPlayer takes whichever id the game's layout message does not carry.
        int otherId = 1 - other.expect(LAYOUT).getInt(8);
        // send throws IOException, which this helper does not declare, so the exception becomes a
        // test failure.
        try {
            other.send(LAYOUT, 816, p -> {
                p.putInt(8, otherId).putInt(12, 10);
                for (int i = 0; i < 10; i++) {
                    p.putInt(16 + i * 80, FLEET[i][0]).putInt(20 + i * 80, FLEET[i][1]);
                    // Orientation 1 lays every ship along x, from its x rightwards.
                    p.put(24 + i * 80, (byte) LENGTHS[i]).put(25 + i * 80, (byte) 1).putInt(28 + i * 80, i);
                }
            });
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        other.expect(ROUND_START);
        return otherId;
    }

    /** On the game's turn, once the view rests on the other board: bombs on the cells, then 0. */
    static void fire(BattleshipCanvas game, int... cells) {
        // Waits for the game's turn: the countdown is running, scrollMode is 2, button 5 is shown
        // and three bombs are left to drop.
        waitFor(() -> (Boolean) field(game, "countdownActive") && (Integer) field(game, "scrollMode") == 2
                && ((ImageButton[]) field(game, "gameButtons"))[5].visible && (Integer) field(game, "remainingHits") == 3);
        for (int i = 0; i < cells.length; i += 2) {
            // The cursor moves only right and down, so a lower column or row is reached only by
            // wrapping past the edge; the first volley of aVolleyHitsAndSinksTheOthersShips goes
            // from column 2 back to column 0 this way.
            while ((Integer) field(game, "cursorCol") != cells[i]) {
                keys(game, Widget.KEY_RIGHT);
            }
            while ((Integer) field(game, "cursorRow") != cells[i + 1]) {
                keys(game, Widget.KEY_DOWN);
            }
            keys(game, KEY_NUM5);
        }
        keys(game, KEY_NUM0);
    }

    /** The test player lets its turn run out, once the game's bombs have all landed. */
    static void pass(BattleshipCanvas game, TestPlayer other, int otherId) throws Exception {
        // scrollMode 5 and visible miss sprites mean the bombs are still landing, so the empty
        // volley waits until both have cleared.
        waitFor(() -> (Integer) field(game, "scrollMode") != 5 && visible(game, "missSprites") == 0);
        // The 20-byte volley, with 0 shots at offset 16, passes the turn.
        other.send(VOLLEY, 20, p -> p.putInt(8, otherId).putInt(12, -1).putInt(16, 0));
        other.expect(RESULTS);
    }

    /**
     * Fires at every cell of the test player's fleet not hit yet (the first alreadyHit cells of
     * its four-cell ship were), three a turn with the last turn filled up by misses at x 11, while
     * the test player lets its turns run out.
     */
    static void sinkTheFleet(BattleshipCanvas game, TestPlayer other, int otherId, int alreadyHit) throws Exception {
        // Rounds the cells up to a multiple of three, at two ints per cell. With alreadyHit 0 this
        // is 2 * 22 / 6 * 6 = 42 ints: 21 cells in 7 volleys, being the 20 ship cells and one
        // miss.
        int[] cells = new int[2 * (20 - alreadyHit + 2) / 6 * 6];
        int n = 0;
        for (int i = 0; i < 10; i++) {
            for (int c = i == 0 ? alreadyHit : 0; c < LENGTHS[i]; c++) {
                cells[n++] = FLEET[i][0] + c;
                cells[n++] = FLEET[i][1];
            }
        }
        for (; n < cells.length; n += 2) {
            cells[n] = 11;
            // Misses go up column 11 from row 11: n 40 gives 11 - 20 % 5 = row 11.
            cells[n + 1] = 11 - n / 2 % 5;
        }
        // There is no pass before the first volley, because the game shoots first after battle.
        for (int v = 0; v < cells.length / 6; v++) {
            if (v > 0) {
                pass(game, other, otherId);
            }
            fire(game, java.util.Arrays.copyOfRange(cells, v * 6, v * 6 + 6));
            other.expect(RESULTS);
        }
    }

    static int visible(BattleshipCanvas game, String sprites) {
        int visible = 0;
        for (javax.microedition.lcdui.game.Sprite sprite : (javax.microedition.lcdui.game.Sprite[]) field(game, sprites)) {
            visible += sprite.isVisible() ? 1 : 0;
        }
        return visible;
    }

    @Test
    public void aVolleyHitsAndSinksTheOthersShips() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob51")) {
            BattleshipCanvas game = openGame("alice51", bob);
            int bobId = battle(game, bob);
            // Two hits on ship 0, at (1, 1) and (2, 1), then a miss at (0, 0).
            fire(game, 1, 1, 2, 1, 0, 0);
            ByteBuffer results = bob.expect(RESULTS);
            assertEquals(bobId, results.getInt(8));
            // Result entries are 20 bytes each from offset 84; the value at +16 is 2 for each hit
            // and 1 for the miss.
            assertArrayEquals(new int[] { 2, 2, 1 },
                    new int[] { results.getInt(84 + 16), results.getInt(104 + 16), results.getInt(124 + 16) });
            waitFor(() -> visible(game, "hitSprites") == 2);
            pass(game, bob, bobId);
            // 3 and 4 finish the four-cell ship: it is sunk and dimmed, and the bar counts it
            fire(game, 3, 1, 4, 1, 0, 2);
            // The int at offset 20 of SUNK names ship index 0.
            assertEquals(0, bob.expect(SUNK).getInt(20));
            // Board 1 is the other player's, and its ship 0 is now marked sunk.
            waitFor(() -> ((byte[][]) field(game, "shipSunk"))[1][0] == 1 && counts(game)[4] == 0);
        }
    }

    @Test
    public void theTargetSeesTheVolleyAndItsTurnRunsOut() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob52")) {
            BattleshipCanvas game = openGame("alice52", bob);
            int bobId = battle(game, bob);
            // Column 0 holds none of bob's ships, so all three bombs miss.
            fire(game, 0, 0, 0, 2, 0, 4);
            bob.expect(RESULTS);
            // bob aims at the three cells of alice's first own ship
            int[][] cols = (int[][]) field(game, "shipCols");
            int[][] rows = (int[][]) field(game, "shipRows");
            // Columns of the game's own board lie 12 above the x that the volley carries.
            int x = cols[0][0] - 12;
            int y = rows[0][0];
            // An odd orientation lies along x, so the three shots step along x; otherwise they
            // step along y.
            boolean alongX = ((byte[][]) field(game, "shipOrientations"))[0][0] % 2 == 1;
            // The 68 bytes are a 20-byte header and three 16-byte shots, each holding the target's
            // id, x and y.
            bob.send(VOLLEY, 68, p -> {
                p.putInt(8, bobId).putInt(12, -1).putInt(16, 3);
                for (int n = 0; n < 3; n++) {
                    p.putInt(20 + 16 * n, 1 - bobId).putInt(24 + 16 * n, alongX ? x + n : x).putInt(28 + 16 * n, alongX ? y : y + n);
                }
            });
            ByteBuffer results = bob.expect(RESULTS);
            assertEquals(1 - bobId, results.getInt(8));
            assertEquals(2, results.getInt(84 + 16));
            // Waits for the three hit sprites and for the game's own turn countdown to start again
            // above 50.
            waitFor(() -> visible(game, "hitSprites") == 3 && (Integer) field(game, "countdown") > 50);
            // the turn's 60 s run out: the game passes it without shots
            field(game, "countdown", 1);
            ByteBuffer passed = bob.expect(RESULTS);
            assertEquals(bobId, passed.getInt(8));
            assertEquals(0, passed.getInt(24));
        }
    }

    @Test
    public void theLastShipSunkEndsTheRound() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob53")) {
            BattleshipCanvas game = openGame("alice53", bob);
            int bobId = battle(game, bob);
            sinkTheFleet(game, bob, bobId, 0);
            ByteBuffer over = bob.expect(GAME_OVER);
            // The int at offset 24 is alice's id, as the winner.
            assertEquals(1 - bobId, over.getInt(24));
            // Per-player blocks of 32 bytes start at offset 28; alice's block holds her 20 hits at
            // +4.
            assertEquals(20, over.getInt(28 + (1 - bobId) * 32 + 4));
            waitFor(() -> (Boolean) field(game, "restoredGame") && (Integer) field(game, "countdown") > 10);
            // Menu button 3 shows 用户信息 with the round number, the 20 hits out of 21 bombs, and the
            // score.
            game.handleMenuAction(((ImageButton[]) field(game, "menuButtons"))[3], -20);
            String info = dialog("用户信息");
            assertTrue(info, info.contains("第1局") && info.contains("命中率： 20/21") && info.contains("alice53 总得分: 30"));
            // Ending that countdown returns the game to placement with a full set of ships.
            field(game, "countdown", 1);
            waitFor(() -> state(game) == 0 && counts(game)[1] == 4);
        }
    }
}
