package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.BattleshipCanvasTest.GAME_OVER;
import static unnamed.BattleshipCanvasTest.RESULTS;
import static unnamed.BattleshipCanvasTest.VOLLEY;
import static unnamed.BattleshipCanvasTest.battle;
import static unnamed.BattleshipCanvasTest.fire;
import static unnamed.BattleshipCanvasTest.visible;
import static unnamed.Emulator.current;
import static unnamed.Emulator.dialog;
import static unnamed.Emulator.field;
import static unnamed.Emulator.openGame;
import static unnamed.Emulator.openLogin;
import static unnamed.Emulator.press;
import static unnamed.Emulator.waitFor;

import java.nio.ByteBuffer;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Runs in a JVM of its own (surefire forks one for each class): the MIDlet is started again. */
public class ResumeTest {
    @Test
    public void aPlayerWhoseGameEndedComesBackToTheSameGame() throws Exception {
        Emulator.start();
        try (TestPlayer bob = new TestPlayer("bob71")) {
            BattleshipCanvas game = openGame("alice71", bob);
            int bobId = battle(game, bob);
            fire(game, 1, 1, 2, 1, 0, 0);
            bob.expect(RESULTS);
            waitFor(() -> visible(game, "hitSprites") == 2);
            String layout = SavedLayoutTest.layout(game);
            int x = ((int[][]) field(game, "shipCols"))[0][9] - 12;
            int y = ((int[][]) field(game, "shipRows"))[0][9];
            // bob sinks alice's one-cell ship 9 and misses twice
            waitFor(() -> (Integer) field(game, "scrollMode") != 5 && visible(game, "missSprites") == 0);
            bob.send(VOLLEY, 68, p -> {
                p.putInt(8, bobId).putInt(12, -1).putInt(16, 3);
                int[] cells = { x, y, x == 0 ? 11 : 0, y, x == 0 ? 11 : 0, y == 0 ? 11 : 0 };
                for (int n = 0; n < 3; n++) {
                    p.putInt(20 + 16 * n, 1 - bobId).putInt(24 + 16 * n, cells[2 * n]).putInt(28 + 16 * n, cells[2 * n + 1]);
                }
            });
            bob.expect(RESULTS);

            // the emulator is closed in battle, and with it the connection; then it starts again
            Object first = App.midlet;
            App.network.close(true);
            App.midlet.exitGame();
            assertEquals("alice71", TestPlayer.text(bob.expect(553), 8, 20));
            Emulator.server.news("今晚八点比赛");
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            waitFor(() -> App.midlet != first && App.midlet.display != null && current() instanceof List);
            LoginCanvas login = openLogin();
            login.username = "alice71";
            login.password = "pass1";
            login.keyReleased(-21);
            // the news flash that stood comes over the resumed game, and 确定 goes back to it;
            // it is kept as seen for the next start
            dialog("游戏快讯");
            press();
            waitFor(() -> current() instanceof BattleshipCanvas && current() != game
                    && (Boolean) field(current(), "connected"));
            assertEquals(App.profile.lastNewsId, Profile.load().lastNewsId);
            BattleshipCanvas back = (BattleshipCanvas) current();
            assertEquals("alice71", TestPlayer.text(bob.expect(554), 8, 20));

            assertEquals(layout, SavedLayoutTest.layout(back));
            assertEquals(1, ((byte[][]) field(back, "shipSunk"))[0][9]);
            assertEquals(2, visible(back, "hitSprites"));
            // bob's fleet, none of it sunk, stays hidden
            for (javax.microedition.lcdui.game.Sprite ship : ((javax.microedition.lcdui.game.Sprite[][]) field(back, "shipSprites"))[1]) {
                assertEquals(false, ship.isVisible());
            }
            assertEquals(3, (byte) field(back, "gameState"));
            assertEquals(0, (byte) field(back, "currentPlayer"));
            assertEquals(2, ((int[]) field(back, "shotHits"))[0]);

            // the game goes on to its end
            BattleshipCanvasTest.sinkTheFleet(back, bob, bobId, 2);
            ByteBuffer over = bob.expect(GAME_OVER);
            assertEquals(1 - bobId, over.getInt(24));
        }
    }
}
