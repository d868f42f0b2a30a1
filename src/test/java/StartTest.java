/*
 * Checks the first start of Main.jad up to the main menu with the sound off, and that sinDegrees
 * wraps negative angles.
 */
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

    @Test
    public void aNegativeAngleHasTheSineOfItsWrappedAngle() {
        // The table must be filled before sinDegrees reads it; -450 + 720 = 270.
        CaptureState.initSinTable();
        assertTrue(CaptureState.sinDegrees(-30) < 0);
        assertEquals(CaptureState.sinDegrees(330), CaptureState.sinDegrees(-30));
        assertEquals(CaptureState.sinDegrees(270), CaptureState.sinDegrees(-450));
    }
}
