package unnamed;

import org.junit.Before;
import org.junit.BeforeClass;

/** Tests that share the game in the emulator: each starts with the sessions before it ended. */
public abstract class EmulatorTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Before
    public void endTheSessionsBefore() {
        Emulator.reset();
    }
}
