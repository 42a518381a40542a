import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startAppShowsTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitFor("the main menu", () -> Emulator.current() instanceof MainCanvas);
    }
}
