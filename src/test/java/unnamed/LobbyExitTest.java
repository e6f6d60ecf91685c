package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.dialog;
import static unnamed.Emulator.signIn;
import static unnamed.Emulator.waitFor;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs in a JVM of its own (surefire forks one for each class): the MIDlet ends. */
public class LobbyExitTest {
    @Test
    public void exitAsksAndEndsTheMidlet() throws Exception {
        Emulator.start();
        GameLobbyCanvas lobby = signIn("alice28");
        lobby.handleMenuAction(lobby.menuButtons[5], -20);
        dialog("提示");
        Object game = App.midlet;
        lobby.onDialogResult(Dialog.YES, 77);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
        assertEquals(null, App.network);
    }
}
