/*
 * Checks the lobby screen in the emulator against the game server and TestPlayer clients: signing
 * in at a table beside another player, matching a named player, starting a game, the settings and
 * dialogs, reconnecting to a server that changes or goes away, and the errors and notices the
 * server sends. Tests press keys and menu buttons on the lobby, then wait on its public fields,
 * the dialog shown, or a message the other clients receive. Shared settings such as
 * App.profile.autoReady, Sound.enabled and the server address are put back before the test that
 * changed them ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.current;
import static unnamed.Emulator.dialog;
import static unnamed.Emulator.openLogin;
import static unnamed.Emulator.signIn;
import static unnamed.Emulator.waitFor;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.Test;

import stubs.GameServer;

public class GameLobbyCanvasTest extends EmulatorTest {
    @Test
    public void signInShowsTheLobbyWithTheServerAndTheTable() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob21")) {
            GameLobbyCanvas lobby = signIn("alice21");
            assertEquals("海战棋测试服务器", lobby.serverName);
            assertEquals("bob21", lobby.players[1].name);
            assertEquals("alice21", TestPlayer.text(bob.expect(0x83000011), 12, 40));
            assertEquals(1, lobby.players[1].codeCopy + lobby.players[0].codeCopy);
        }
    }

    @Test
    public void matchByNameMovesToThatPlayersTableAndAutoReadyReadies() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob22")) {
            GameLobbyCanvas lobby = signIn("alice22");
            TestPlayer carol = new TestPlayer("carol22");
            // autoReady makes the lobby ready the player on reaching the new table; finally turns
            // it off again, because later tests share App.profile.
            App.profile.autoReady = true;
            matchUser(lobby, "carol22");
            // Seat 1 now shows carol, so alice sits at her table.
            waitFor(() -> "carol22".equals(lobby.players[1].name));
            assertEquals("alice22", TestPlayer.text(carol.expect(0x83000013), 12, 40));
            // bob, whose table alice left, receives her name in a different message type.
            assertEquals("alice22", TestPlayer.text(bob.expect(0x83000012), 12, 40));
            carol.close();
        } finally {
            App.profile.autoReady = false;
        }
    }

    @Test
    public void startOnBothSidesOpensTheGameScreen() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob23")) {
            GameLobbyCanvas lobby = signIn("alice23");
            // The first main button has the focus, so the select key -20 presses it.
            assertTrue(lobby.mainButtons[0].isEnabled());
            lobby.keyReleased(-20);
            assertEquals("alice23", TestPlayer.text(bob.expect(0x83000013), 12, 40));
            bob.send(TestPlayer.READY, 12, p -> p.putInt(8, 1));
            waitFor(() -> current() instanceof BattleshipCanvas);
            // One status message is expected for each player, and their values at offset 12 add up
            // to 3.
            assertEquals(3, bob.expect(TestPlayer.STATUS).getInt(12) + bob.expect(TestPlayer.STATUS).getInt(12));
            bob.expect(0x80000280);
        }
    }

    @Test
    public void settingsUserInfoAndHelp() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob24")) {
            GameLobbyCanvas lobby = signIn("alice24");
            Sound.enabled = true;
            // Menu button 2 opens the settings: select turns sound off, down moves to the next
            // row, select turns auto ready on, and -21 confirms.
            lobby.handleMenuAction(lobby.menuButtons[2], -20);
            lobby.keyReleased(-20);
            lobby.keyReleased(-6);
            lobby.keyReleased(-20);
            lobby.keyReleased(-21);
            assertFalse(Sound.enabled);
            assertTrue(App.profile.autoReady);
            // Both settings are shared with later tests, so they are put back here.
            App.profile.autoReady = false;
            Sound.enabled = true;

            lobby.handleMenuAction(lobby.menuButtons[0], -20);
            String info = dialog("用户信息");
            // The dialog counts table numbers from 1, while tableNumber counts from 0.
            assertTrue(info, info.contains("服务器：海战棋测试服务器") && info.contains("桌号：" + (lobby.tableNumber + 1)));
            assertTrue(info, info.contains("用户名：alice24") && info.contains("用户名：bob24"));
            lobby.handleMenuAction(lobby.menuButtons[1], -20);
            assertTrue(dialog("帮助").startsWith("欢迎进入"));
        }
    }

    @Test
    public void reconnectSignsInAgainAndALostServerAsksToReconnect() throws Exception {
        GameLobbyCanvas lobby = signIn("alice25");
        PlatformUi first = App.network;
        // Menu button 4 reconnects; a new network object, with a table taken again, shows the
        // player signed in anew.
        lobby.handleMenuAction(lobby.menuButtons[4], -20);
        waitFor(() -> App.network != null && App.network != first && current() == lobby && lobby.tableNumber >= 0);

        GameServer other = new GameServer(0);
        other.start();
        String address = System.getProperty(App.SERVER_SETTING);
        try {
            System.setProperty(App.SERVER_SETTING, "127.0.0.1:" + other.port());
            TestPlayer.register("alice25");
            // The second server gets the accounts as well, so alice25 can sign in there too.
            Emulator.server.accounts.forEach(other.accounts::putIfAbsent);
            // Dialog id 8 answered YES reconnects to whatever address the setting now holds.
            lobby.onDialogResult(Dialog.YES, 8);
            waitFor(() -> other.online() == 1 && current() == lobby);
            // Closing the server makes the lobby ask whether to reconnect.
            other.close();
            assertEquals("网络连接错误，您需要重新连接吗?", dialog("网络错误"));
            // With nothing listening any more, the reconnect fails with the connect error.
            lobby.onDialogResult(Dialog.YES, 8);
            assertEquals("无法连接游戏服务器，请返回重试！", dialog("错误"));
            lobby.leaveRoom();
            waitFor(() -> current() == App.midlet.getMainScreen());

            // A bare socket reads the client's first message, in which the client id 1 from
            // sign-in follows the first 24 bytes.
            try (ServerSocket raw = new ServerSocket(0)) {
                System.setProperty(App.SERVER_SETTING, "127.0.0.1:" + raw.getLocalPort());
                lobby.onDialogResult(Dialog.YES, 8);
                try (Socket client = raw.accept()) {
                    DataInputStream hello = new DataInputStream(client.getInputStream());
                    hello.skipBytes(24);
                    assertEquals("the client id the server gave at sign-in", 1, hello.readInt());
                }
            }
            // The socket closes without an answer, so the network error dialog comes back.
            dialog("网络错误");
        } finally {
            System.setProperty(App.SERVER_SETTING, address);
        }
    }

    @Test
    public void aSecondSignInOfTheAccountEndsItsEarlierSession() throws Exception {
        try (TestPlayer earlier = new TestPlayer("alice29")) {
            GameLobbyCanvas lobby = signIn("alice29");
            // The earlier session receives message type 0 when the new sign-in takes the account
            // over.
            earlier.expect(0);
            assertEquals(1, Emulator.server.online());
            // alice has a table but no one sits beside her.
            assertTrue(lobby.tableNumber >= 0 && lobby.players[1].name == null);
        }
    }

    @Test
    public void chatLinesAndNewsReachThePlayer() throws Exception {
        try (TestPlayer bob = new TestPlayer("bob26")) {
            GameLobbyCanvas lobby = signIn("alice26");
            lobby.keyReleased(-20);
            bob.send(TestPlayer.READY, 12, p -> p.putInt(8, 1));
            waitFor(() -> current() instanceof BattleshipCanvas);
            BattleshipCanvas game = (BattleshipCanvas) current();
            byte[] line = "你好".getBytes(TestPlayer.GBK);
            // The chat message holds the text offset 20 at byte 16 and the GBK byte length at byte
            // 18, then the text itself from byte 20.
            bob.send(TestPlayer.CHAT, 20 + line.length,
                    p -> TestPlayer.text(p.putShort(16, (short) 20).putShort(18, (short) line.length), 20, "你好"));
            // The chat form lists the line as name:text.
            waitFor(() -> game.chat != null && Emulator.describe(chatForm(game)).contains("bob26:你好"));

            Emulator.server.news("今晚八点比赛");
            assertEquals("今晚八点比赛", dialog("游戏快讯"));
        }
    }

    private static javax.microedition.lcdui.Displayable chatForm(BattleshipCanvas game) {
        // Showing the chat makes its form the current screen, which is what the caller then reads.
        game.chat.show(false);
        return current();
    }

    @Test
    public void wrongPasswordAndUnknownUserShowTheServersErrors() throws Exception {
        TestPlayer.register("alice27");
        LoginCanvas login = openLogin();
        login.username = "alice27";
        login.password = "wrong1";
        login.keyReleased(-21);
        // A wrong password brings up the server's error in the 错误 dialog.
        assertEquals("用户名或密码输入错误，请输入正确的用户名和密码。", dialog("错误"));

        GameLobbyCanvas lobby = signIn("alice27");
        matchUser(lobby, "nobody");
        assertEquals("没有找到您要匹配的用户，可能用户不存在。", dialog("错误"));

        // Hands the lobby a notice directly, with the text length at offset 12 and the text bytes
        // from offset 16.
        byte[] text = App.encode("服务器维护中");
        Packet prompt = new Packet(16 + text.length);
        prompt.putInt(12, text.length);
        prompt.putBytes(16, text, text.length);
        lobby.onMessage(0x03000016, prompt);
        assertEquals("服务器维护中", dialog("服务器提示"));
    }

    /** 匹配, down to 指定用户 (which takes the name kept from before), then OK. */
    private static void matchUser(GameLobbyCanvas lobby, String name) {
        // The 指定用户 option takes its name from the profile, so the name has to be stored first.
        App.profile.setMatchTarget(App.encode(name));
        lobby.handleMenuAction(lobby.menuButtons[3], -20);
        for (int key : new int[] { -6, -6, -6, -20, -21 }) {
            lobby.keyReleased(key);
        }
    }
}
