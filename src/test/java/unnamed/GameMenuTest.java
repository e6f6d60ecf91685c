/*
 * Exercises the board's menu buttons against a live server with a second scripted player. Each
 * test opens a game with openGame and presses a button through handleMenuAction. It then waits for
 * the form or dialog that opens, found by title, and answers it through commandAction or
 * onDialogResult. Finally it checks the screen that follows and the packets the second player
 * receives. Quitting in battle is covered when refused, agreed, forced and after the request limit
 * is reached, and server notices are covered in their three kinds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleshipCanvasTest.battle;
import static unnamed.BattleshipCanvasTest.counts;
import static unnamed.BattleshipCanvasTest.state;
import static unnamed.Emulator.current;
import static unnamed.Emulator.dialog;
import static unnamed.Emulator.field;
import static unnamed.Emulator.openGame;
import static unnamed.Emulator.waitFor;

import java.nio.ByteBuffer;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class GameMenuTest extends EmulatorTest {
    /**
     * Packet types as the server numbers them: a quit request, the event that carries a request or
     * its answer, and a player gone from the game with its name at offset 8.
     */
    static final int QUIT = 172053, QUIT_EVENT = 172054, PLAYER_LEFT = 553;

    static ImageButton menu(BattleshipCanvas game, int i) {
        // Reads the canvas's private array by reflection; the tests use index 1 for chat, 2
        // settings, 3 user info, 4 help and 5 quit.
        return ((ImageButton[]) field(game, "menuButtons"))[i];
    }

    /** The quit form, as 退出 opens it in battle, answered with choice 0 (请求退出) or 1 (强行退出). */
    static String quit(BattleshipCanvas game, int choice) {
        game.handleMenuAction(menu(game, 5), -20);
        waitFor(() -> current() instanceof Form && "退出提示".equals(current().getTitle()));
        Form form = (Form) current();
        // The last item holds the message, read before OK so a caller can check it even when OK
        // then leaves the game.
        String text = ((StringItem) form.get(form.size() - 1)).getText();
        // After three refused requests the form holds only the message and no choice group, so a
        // choice is set only when one is there.
        if (form.size() > 1) {
            ((ChoiceGroup) form.get(0)).setSelectedIndex(choice, true);
        }
        game.commandAction((Command) field(game, "okCommand"), form);
        return text;
    }

    @Test
    public void chatGoesBothWaysAndALineWhileClosedBlinks() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob61")) {
            BattleshipCanvas game = openGame("alice61", bob);
            byte[] line = "你好".getBytes(TestPlayer.GBK);
            // The chat body starts at byte 20: the short at 16 is the line's offset and the short
            // at 18 its GBK byte length (4 for 你好), which is all the server reads before relaying
            // the line under bob's name.
            bob.send(TestPlayer.CHAT, 20 + line.length,
                    p -> TestPlayer.text(p.putShort(16, (short) 20).putShort(18, (short) line.length), 20, "你好"));
            // The flag goes up while the chat screen is closed and must be down again once the
            // chat form shows.
            waitFor(() -> (Boolean) field(game, "hasChatMessage"));

            game.handleMenuAction(menu(game, 1), -20);
            waitFor(() -> current() instanceof Form && "聊天室".equals(current().getTitle()));
            Form chat = (Form) current();
            assertTrue(((StringItem) chat.get(0)).getText().contains("bob61:你好"));
            assertFalse((Boolean) field(game, "hasChatMessage"));
            ((TextField) chat.get(1)).setString("收到");
            game.chat.commandAction((Command) field(game.chat, "sendCommand"), chat);
            // The server's relay puts the sender's name at the offset and length held in the
            // shorts at 12 and 14, and the line at those in 16 and 18.
            ByteBuffer relayed = bob.expect(TestPlayer.CHAT);
            assertEquals("alice61", TestPlayer.text(relayed, relayed.getShort(12), relayed.getShort(14)));
            assertEquals("收到", TestPlayer.text(relayed, relayed.getShort(16), relayed.getShort(18)));
            game.chat.commandAction((Command) field(game.chat, "backCommand"), chat);
            waitFor(() -> current() == game);
        }
    }

    @Test
    public void settingsActAndKeepTheirState() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob62")) {
            BattleshipCanvas game = openGame("alice62", bob);
            Sound.enabled = true;
            game.handleMenuAction(menu(game, 2), -20);
            waitFor(() -> current() instanceof Form && "游戏设置".equals(current().getTitle()));
            Form settings = (Form) current();
            ChoiceGroup choices = (ChoiceGroup) settings.get(0);
            // The choices run sound, chat, spectators; the middle one works inverted, so these
            // flags turn all three settings off.
            choices.setSelectedFlags(new boolean[] { false, true, false });
            game.commandAction((Command) field(game, "okCommand"), settings);
            assertFalse(Sound.enabled);
            assertFalse(App.profile.chatEnabled);
            assertFalse(App.profile.allowSpectators);
            game.handleMenuAction(menu(game, 1), -20);
            // With chat off, the chat button shows only this notice instead of the chat form.
            assertEquals("聊天功能已被屏蔽，请在游戏设置中开启聊天功能.", dialog("聊天提示"));

            game.handleMenuAction(menu(game, 2), -20);
            // The same Form object comes back with the flags as they were last confirmed.
            waitFor(() -> current() == settings);
            boolean[] flags = new boolean[3];
            choices.getSelectedFlags(flags);
            assertEquals("[false, true, false]", java.util.Arrays.toString(flags));
            choices.setSelectedFlags(new boolean[] { true, false, true });
            game.commandAction((Command) field(game, "okCommand"), settings);
            assertTrue(Sound.enabled && App.profile.chatEnabled && App.profile.allowSpectators);
        }
    }

    @Test
    public void userInfoAndHelpGoBackToTheBoard() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob63")) {
            BattleshipCanvas game = openGame("alice63", bob);
            game.handleMenuAction(menu(game, 3), -20);
            String info = dialog("用户信息");
            assertTrue(info, info.contains("用户名：alice63（本人）") && info.contains("用户名：bob63"));
            // This result closes the dialog and brings the board back, as it does for help below.
            game.onDialogResult(31, 20060814);
            waitFor(() -> current() == game);
            game.handleMenuAction(menu(game, 4), -20);
            assertTrue(dialog("帮助").startsWith("游戏规则："));
            game.onDialogResult(31, 20060814);
            waitFor(() -> current() == game);
        }
    }

    @Test
    public void quitOutsideBattleAsksAndReturnsToTheLobby() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob64")) {
            BattleshipCanvas game = openGame("alice64", bob);
            // With no battle under way, quit asks with a plain dialog, and YES goes straight to
            // the lobby.
            game.handleMenuAction(menu(game, 5), -20);
            dialog("提示");
            game.onDialogResult(Dialog.YES, 2);
            waitFor(() -> current() instanceof GameLobbyCanvas);
        }
    }

    @Test
    public void quitInBattleIsRefusedAgreedOrForced() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob65")) {
            BattleshipCanvas game = openGame("alice65", bob);
            // battle returns bob's seat, so alice sits at 1 - bobId.
            int bobId = battle(game, bob);
            quit(game, 0);
            dialog("游戏提示");
            // The server forwards the request to bob with the asker's seat at 8 and code 1 at 12.
            assertEquals(1 - bobId, bob.expect(QUIT_EVENT).getInt(8));
            // Answer 4 refuses; the server passes it back to alice with bob's seat at 8.
            bob.send(QUIT_EVENT, 16, p -> p.putInt(8, bobId).putInt(12, 4));
            assertEquals("对方不同意你退出游戏！", dialog("提示"));

            quit(game, 0);
            bob.expect(QUIT_EVENT);
            // Answer 3 agrees: the server passes it on and takes alice out of the game, which
            // sends bob the left-player packet checked below.
            bob.send(QUIT_EVENT, 16, p -> p.putInt(8, bobId).putInt(12, 3));
            dialog("提示");
            game.onDialogResult(Dialog.YES, 2);
            waitFor(() -> current() instanceof GameLobbyCanvas);
            assertEquals("alice65", TestPlayer.text(bob.expect(PLAYER_LEFT), 8, 20));
        }
        try (TestPlayer bob = new TestPlayer("bob66")) {
            BattleshipCanvas game = openGame("alice66", bob);
            battle(game, bob);
            // Choice 1 needs no answer from bob; the client goes to the lobby at once and bob
            // still hears that alice left.
            quit(game, 1);
            waitFor(() -> current() instanceof GameLobbyCanvas);
            assertEquals("alice66", TestPlayer.text(bob.expect(PLAYER_LEFT), 8, 20));
        }
    }

    @Test
    public void afterThreeRequestsOnlyAForcedQuitIsOffered() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob67")) {
            BattleshipCanvas game = openGame("alice67", bob);
            int bobId = battle(game, bob);
            // Each pass makes one request, gets it refused and dismisses the refusal, using up
            // three requests in the round.
            for (int i = 0; i < 3; i++) {
                quit(game, 0);
                dialog("游戏提示");
                bob.expect(QUIT_EVENT);
                bob.send(QUIT_EVENT, 16, p -> p.putInt(8, bobId).putInt(12, 4));
                dialog("提示");
                game.onDialogResult(Dialog.OK, 0);
            }
            // The fourth try shows only the refusal text, and OK then takes the player to the
            // lobby.
            assertTrue(quit(game, 0).startsWith("很抱歉，您不能再请求退出了"));
            waitFor(() -> current() instanceof GameLobbyCanvas);
        }
    }

    @Test
    public void theOtherLeavingChangesItsIconAndAForcedQuitThenSeatsThePlayerForANewRound() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob68")) {
            BattleshipCanvas game = openGame("alice68", bob);
            battle(game, bob);
            // Type 515 is the server's forced quit: the game ends, alice is told bob left, and bob
            // is seated at another table.
            bob.send(515, 8);
            waitFor(() -> ((int[]) field(game, "playerStatus"))[1] == 1);
            quit(game, 1);
            // Alice's forced quit finds her old table empty, so the server seats her at the table
            // bob was moved to.
            waitFor(() -> current() instanceof GameLobbyCanvas && "bob68".equals(((GameLobbyCanvas) current()).players[1].name));
            // The next round runs on the same canvas object.
            assertEquals(game, Emulator.startGame((GameLobbyCanvas) current(), bob));
            battle(game, bob);
            waitFor(() -> state(game) == 3);
        }
    }

    @Test
    public void serverNoticesWarnEndOrRestart() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob69")) {
            BattleshipCanvas game = openGame("alice69", bob);
            // Kind 0 only shows its text under 注意.
            Emulator.server.notice("alice69", 0, "请文明游戏");
            assertEquals("请文明游戏", dialog("注意"));
            game.onDialogResult(31, 20060814);
            BattleshipCanvasTest.reset(game, bob);
            // Kind 2 clears alice's stored layout before battle, and the client goes back to state
            // 0 with the second entry of counts at 0.
            Emulator.server.notice("alice69", 2, "重新布阵");
            waitFor(() -> state(game) == 0 && counts(game)[1] == 0);
            // Kind 1 ends the game at the server and shows its text under 提示.
            Emulator.server.notice("alice69", 1, "游戏结束");
            assertEquals("游戏结束", dialog("提示"));
        }
    }
}
