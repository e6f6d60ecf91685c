/*
 * Checks that a layout saved to slot 2 survives a restart of the MIDlet. The first session gives
 * the board a layout, records it through the private encodeLayout, saves it and exits. The
 * emulator then starts the MIDlet again, the same player opens a new game and loads slot 2, and
 * the encoded string must match.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.current;
import static unnamed.Emulator.dialog;
import static unnamed.Emulator.field;
import static unnamed.Emulator.openGame;
import static unnamed.Emulator.waitFor;

import java.lang.reflect.Method;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Runs in a JVM of its own (surefire forks one for each class): the MIDlet is started again. */
public class SavedLayoutTest {
    static String layout(BattleshipCanvas game) throws Exception {
        // encodeLayout is private, so reflection opens it; ResumeTest compares boards with this
        // too.
        Method encode = BattleshipCanvas.class.getDeclaredMethod("encodeLayout");
        encode.setAccessible(true);
        return (String) encode.invoke(game);
    }

    /** 保存 or 调用 on slot 2 of the layout form. */
    static void useSlot(BattleshipCanvas game, int button, String title, String command) {
        game.handleMenuAction(((ImageButton[]) field(game, "gameButtons"))[button], -20);
        waitFor(() -> current() instanceof Form && title.equals(current().getTitle()));
        Form form = (Form) current();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        game.commandAction((Command) field(game, command), form);
    }

    @Test
    public void aSavedLayoutComesBackAfterTheMidletStartsAgain() throws Exception {
        Emulator.start();
        String saved;
        try (TestPlayer bob = new TestPlayer("bob45")) {
            BattleshipCanvas game = openGame("alice45", bob);
            // Game button 2 asks first; answering YES gives the board the layout recorded next.
            game.handleMenuAction(((ImageButton[]) field(game, "gameButtons"))[2], -20);
            dialog("询问");
            game.onDialogResult(Dialog.YES, 9);
            saved = layout(game);
            useSlot(game, 0, "保存布阵", "saveCommand");
        }
        Object first = App.midlet;
        App.midlet.exitGame();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != first);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The restart counts as done once a new MIDlet instance has a display showing a List.
        waitFor(() -> App.midlet != first && App.midlet.display != null && current() instanceof List);
        Emulator.reset();

        // The server keeps its accounts while it runs, so bob45 is not registered again.
        try (TestPlayer bob = new TestPlayer("bob45")) {
            BattleshipCanvas game = openGame("alice45", bob);
            useSlot(game, 1, "调用布阵", "loadCommand");
            assertEquals(saved, layout(game));
        }
    }
}
