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
import static unnamed.Emulator.dialog;
import static unnamed.Emulator.field;
import static unnamed.Emulator.openGame;
import static unnamed.Emulator.waitFor;

import java.nio.ByteBuffer;

import org.junit.Test;

public class BattleshipCanvasTest extends EmulatorTest {
    static final int LAYOUT = 172039, ROUND_START = 172033, RESET_DONE = 172035;

    static int[] counts(BattleshipCanvas game) {
        return (int[]) field(game, "shipCounts");
    }

    static int state(BattleshipCanvas game) {
        return (Byte) field(game, "gameState");
    }

    /** 重置, answered 是: the server takes the layout back and the board is empty again. */
    static void reset(BattleshipCanvas game, TestPlayer other) {
        ImageButton[] buttons = (ImageButton[]) field(game, "gameButtons");
        game.handleMenuAction(buttons[4], -20);
        dialog("询问");
        game.onDialogResult(Dialog.YES, 11);
        other.expect(RESET_DONE);
        waitFor(() -> counts(game)[1] == 4);
    }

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
            // 3 takes a two-cell ship, * turns it upright, and left and down move it clear
            keys(game, KEY_NUM3, KEY_STAR);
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
            assertArrayEquals(new int[] { 0, 3, 3, 2, 1 }, counts(game));
            // lying along the bottom edge it is refused, and it cannot turn upright there
            keys(game, Widget.KEY_DOWN, Widget.KEY_DOWN, Widget.KEY_DOWN, Widget.KEY_DOWN, Widget.KEY_DOWN, KEY_NUM5);
            int ship = (Integer) field(game, "selectedIndex");
            assertEquals(11, ((int[][]) field(game, "shipCols"))[0][ship]);
            assertArrayEquals(new int[] { 0, 3, 3, 2, 1 }, counts(game));
            keys(game, KEY_STAR);
            assertEquals(1, ((byte[][]) field(game, "shipOrientations"))[0][ship]);
            // one row up no cell touches the edge
            keys(game, Widget.KEY_UP, KEY_NUM5);
            assertArrayEquals(new int[] { 0, 3, 2, 2, 1 }, counts(game));
            // a one-cell ship may not touch the edge at all
            keys(game, KEY_NUM1, Widget.KEY_UP, Widget.KEY_UP, Widget.KEY_UP, Widget.KEY_UP, Widget.KEY_UP, KEY_NUM5);
            assertEquals(0, ((int[][]) field(game, "shipCols"))[0][(Integer) field(game, "selectedIndex")]);
            assertArrayEquals(new int[] { 0, 3, 2, 2, 1 }, counts(game));
        }
    }

    @Test
    public void randomThenDoneSendsTheLayoutAndBothReadyStartTheRound() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob43")) {
            BattleshipCanvas game = openGame("alice43", bob);
            ImageButton[] buttons = (ImageButton[]) field(game, "gameButtons");
            reset(game, bob);
            game.handleMenuAction(buttons[2], -20);
            dialog("询问");
            game.onDialogResult(Dialog.YES, 9);
            assertArrayEquals(new int[] { 0, 0, 0, 0, 0 }, counts(game));
            keys(game, KEY_NUM0);
            dialog("询问");
            game.onDialogResult(Dialog.YES, 10);
            ByteBuffer layout = bob.expect(LAYOUT);
            assertEquals(2, state(game));
            int aliceId = layout.getInt(8);
            int bobId = 1 - aliceId;
            bob.send(LAYOUT, 816, p -> {
                p.putInt(8, bobId).putInt(12, 10);
                for (int i = 0; i < 10; i++) {
                    p.putInt(16 + i * 80, 2 * (i % 5) + 1).putInt(20 + i * 80, i < 5 ? 1 : 7);
                    p.put(24 + i * 80, (byte) new int[] { 4, 3, 3, 2, 2, 2, 1, 1, 1, 1 }[i]).put(25 + i * 80, (byte) 0);
                    p.putInt(28 + i * 80, i);
                }
            });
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
            game.handleMenuAction(((ImageButton[]) field(game, "gameButtons"))[6], -20);
            assertNotEquals(1, ((byte[][]) field(game, "shipOrientations"))[0][ship]);
        }
    }
}
