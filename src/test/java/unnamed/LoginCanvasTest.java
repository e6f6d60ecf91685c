/*
 * Drives the login canvas with typed text and key presses against the server: sign-in, automatic
 * and manual registration, and the error dialogs for bad input and taken names. It also calls the
 * static account checks of App. DOWN moves the focus, and the -20 and -21 keys act on it. Results
 * are read from dialogs, the canvas fields, the profile and the server's account map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.current;
import static unnamed.Emulator.dialog;
import static unnamed.Emulator.keys;
import static unnamed.Emulator.openLogin;
import static unnamed.Emulator.type;
import static unnamed.Emulator.waitFor;

import org.junit.Test;

import stubs.GameServer;

public class LoginCanvasTest extends EmulatorTest {
    static final int DOWN = Widget.KEY_DOWN;

    @Test
    public void loginSavesTheAccountAndSignsInToTheLobby() throws Exception {
        // The account must already exist with password pass1 for this sign-in to pass the server's
        // password check.
        TestPlayer.register("alice7");
        LoginCanvas login = openLogin();
        type(login, "Alice7");
        keys(login, DOWN);
        type(login, "Pass1");
        keys(login, -21);
        // Mixed-case input is stored lowercased: the lobby shows alice7 and the profile keeps
        // pass1.
        waitFor(() -> current() instanceof GameLobbyCanvas && "alice7".equals(((GameLobbyCanvas) current()).myUserName));
        assertEquals("alice7", App.profile.getUserName());
        assertEquals("pass1", App.profile.getPassword());
        assertFalse(App.guestLogin);
    }

    @Test
    public void automaticRegistrationMakesANewAccountAndFillsTheLoginForm() {
        LoginCanvas login = openLogin();
        // The fourth entry down registers automatically; the server makes up the name and a
        // six-character password, and the canvas copies both into its login fields.
        keys(login, DOWN, DOWN, DOWN, -20);
        String text = dialog("注册成功");
        GameServer.Account account = Emulator.server.accounts.get(login.username);
        assertEquals(account.password, login.password);
        assertTrue(text.contains("用户名：" + account.name) && text.contains("密码：" + account.password));
        assertEquals(account.name, App.profile.getUserName());
        assertFalse(login.registering);
    }

    @Test
    public void manualRegistrationStoresTheFormAtTheServer() {
        LoginCanvas login = openLogin();
        // One entry further opens the manual form, tracked by registering.
        keys(login, DOWN, DOWN, DOWN, DOWN, -20);
        assertTrue(login.registering);
        type(login, "bob_9");
        keys(login, DOWN);
        type(login, "abcd12");
        keys(login, DOWN);
        type(login, "鲍勃");
        // The keys after the nickname leave the account stored as not male.
        keys(login, DOWN, DOWN, -20, -21);
        assertTrue(dialog("注册成功").contains("昵称：鲍勃"));
        GameServer.Account account = Emulator.server.accounts.get("bob_9");
        assertEquals("abcd12", account.password);
        assertEquals("鲍勃", account.nickname);
        assertFalse(account.male);
        assertEquals("bob_9", login.username);
    }

    @Test
    public void badInputAndTakenNamesShowTheirErrors() {
        LoginCanvas login = openLogin();
        // Rejected on the client before anything is sent, since the name starts with a digit.
        type(login, "1abc");
        keys(login, -21);
        assertEquals("用户名必须以英文字母开头。", dialog("用户名输入错误"));

        login = openLogin();
        keys(login, DOWN, DOWN, DOWN, DOWN, -20);
        type(login, "x");
        keys(login, -21);
        assertEquals("用户名长度应为4到16个字符。", dialog("注册用户错误"));

        LoginCanvas form = openLogin();
        keys(form, DOWN, DOWN, DOWN, DOWN, -20);
        type(form, "carol");
        keys(form, DOWN);
        type(form, "pass1");
        keys(form, DOWN);
        // Twenty characters is past the nickname limit, so no account reaches the server.
        type(form, "一二三四五六七八九十一二三四五六七八九十");
        keys(form, -21);
        assertTrue(dialog("注册用户错误").startsWith("昵称长度不能超过"));
        assertNull(Emulator.server.accounts.get("carol"));

        // Setting the field directly and submitting again registers carol.
        form.nickname = "carol";
        keys(form, -21);
        dialog("注册成功");
        form = openLogin();
        keys(form, DOWN, DOWN, DOWN, DOWN, -20);
        form.regUsername = "carol";
        form.regPassword = "other1";
        keys(form, -21);
        // The server refuses any name already in its map, whatever the password.
        assertTrue(dialog("注册用户错误").contains("已经被注册"));
    }

    @Test
    public void accountChecks() {
        // The second argument decides whether a guest-style name such as #guest12 is held to the
        // starting-letter rule.
        assertNull(App.checkUsername("#guest12", false));
        assertEquals("用户名必须以英文字母开头。", App.checkUsername("#guest12", true));
        assertEquals("用户名只能由英文字母、数字和下划线组成。", App.checkUsername("ab-cd", true));
        assertEquals("密码只能由英文字母和数字组成。", App.checkPassword("ab cd", false));
        assertNull(App.checkPassword("abcd1234", true));
    }
}
