import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsSplashSoundQuestionAndMainMenu() {
        Emulator.toMainMenu("src/main/resources/Main.jad");
        assertEquals(GameEngine.texts[2], Emulator.title());
        assertEquals(GameEngine.texts[12], GameEngine.currentMenu.values[0]);
        assertFalse(GameEngine.soundEnabled);
    }
}
