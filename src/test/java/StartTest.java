import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    // Job 1: the loading image, the sound question, the title and the main menu.
    @Test
    public void startGoesFromTheSoundQuestionThroughTheTitleToTheMenu() throws Exception {
        Play.start();
        Play.until(() -> Play.state() == 7);
        Play.press(-7);
        Play.until(() -> Play.state() == 0);
        assertEquals("the right key turns the sound off", 0, MainCanvas.enabled);
        Play.press(50);
        Play.until(() -> Play.state() == 2);
    }
}
