/*
 * Test helper: starts the stand-in server on a free loopback port and, once for all tests, the
 * game in MicroEmulator's headless device with the project's device profile; then drives the
 * screens as GLWorld shows them.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.app.Headless;

import stubs.GameServer;

final class Emulator {
    static GameServer server;

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = new GameServer(0);
        server.start();
        System.setProperty(App.SERVER_SETTING, "127.0.0.1:" + server.port());
        System.setProperty("java.awt.headless", "true");
        Thread emulator = new Thread(() -> Headless.main(new String[] { "--device", "device/device.xml", "--rms",
                "memory", "--appclassloader", "system", "room.GLWorld" }));
        emulator.setDaemon(true);
        emulator.start();
        waitFor(() -> App.midlet != null && App.midlet.display != null && current() instanceof List);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; showing " + describe(current()));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Displayable current() {
        return App.midlet.display.getCurrent();
    }

    /** Ends the sessions of a test before: the game's and the test players'. */
    static void reset() {
        if (current() instanceof BattleshipCanvas) {
            ((BattleshipCanvas) current()).endGame(false);
        }
        openLogin();
        waitFor(() -> server.online() == 0);
    }

    /** The main menu's 进入游戏, as a player picks it; a connection still open is closed first. */
    static LoginCanvas openLogin() {
        if (App.network != null) {
            App.network.close(true);
            App.network = null;
        }
        List menu = (List) App.midlet.getMainScreen();
        App.midlet.display.setCurrent(menu);
        waitFor(() -> current() == menu);
        menu.setSelectedIndex(0, true);
        App.midlet.commandAction(List.SELECT_COMMAND, menu);
        waitFor(() -> current() instanceof LoginCanvas);
        return (LoginCanvas) current();
    }

    /** Logs in with the name (password pass1), which is registered when new, up to a seat in the lobby. */
    static GameLobbyCanvas signIn(String name) throws Exception {
        TestPlayer.register(name);
        LoginCanvas login = openLogin();
        login.username = name;
        login.password = "pass1";
        login.keyReleased(-21);
        waitFor(() -> current() instanceof GameLobbyCanvas && name.equals(((GameLobbyCanvas) current()).players[0].name));
        return (GameLobbyCanvas) current();
    }

    /**
     * Signs in with the test player at the table, both press 开始, and the game screen has read
     * the game info.
     */
    static BattleshipCanvas openGame(String name, TestPlayer other) throws Exception {
        return startGame(signIn(name), other);
    }

    /**
     * Both players at the lobby's table press 开始, and the game screen, new or shown before, has
     * read the game info.
     */
    static BattleshipCanvas startGame(GameLobbyCanvas lobby, TestPlayer other) throws Exception {
        lobby.keyReleased(-20);
        other.send(TestPlayer.READY, 12, p -> p.putInt(8, 1));
        waitFor(() -> current() instanceof BattleshipCanvas && lobby.sceneListener == current());
        BattleshipCanvas game = (BattleshipCanvas) current();
        other.expect(0x80000280);
        waitFor(() -> (Boolean) field(game, "connected"));
        return game;
    }

    /** Sets a private field of the game: the tests shorten its timers so. */
    static void field(Object owner, String name, Object value) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of the game, read for the test's checks. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the text box of the selected row, types the text and confirms it. */
    static void type(LoginCanvas login, String text) {
        login.keyReleased(-20);
        waitFor(() -> current() == login.inputBox);
        login.inputBox.setString(text);
        login.commandAction(login.okCommand, login.inputBox);
        waitFor(() -> current() == login);
    }

    static void keys(LoginCanvas login, int... keys) {
        for (int key : keys) {
            login.keyReleased(key);
        }
    }

    /** Waits for a dialog with this title and returns its text. */
    static String dialog(String title) {
        waitFor(() -> current() instanceof Form && title.equals(current().getTitle()));
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    /** Picks the first command of the screen shown (a dialog's 确定), as a player presses its key. */
    static void press() {
        try {
            Displayable screen = current();
            java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
            java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
            commands.setAccessible(true);
            listener.setAccessible(true);
            ((CommandListener) listener.invoke(screen))
                    .commandAction((Command) ((java.util.Vector<?>) commands.invoke(screen)).elementAt(0), screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String describe(Displayable screen) {
        if (screen instanceof Form && ((Form) screen).size() > 0 && ((Form) screen).get(0) instanceof StringItem) {
            return screen.getTitle() + ": " + ((StringItem) ((Form) screen).get(0)).getText();
        }
        return String.valueOf(screen);
    }
}
