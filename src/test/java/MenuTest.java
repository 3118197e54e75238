/*
 * Walks the screens around the mini-games on one game booted for the class with 20 ms ticks:
 * sound, help, about, the stage map, a stage's intro and difficulty screens, the saved record of a
 * win, and pausing the app. Each test reaches its screen from the main menu through Play.menuItem
 * or Play.startStage, which first wait for the menu to be ready. Each test ends by waiting for
 * state 3, so the next test starts on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens of GameScene outside the mini-games, from the main menu and back. */
public class MenuTest {
    static GameScene game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Phone.boot(20);
    }

    @Test
    public void soundScreenTurnsTheMusicOnAndOff() throws Exception {
        Play.menuItem(2);
        Phone.waitForState(5);
        // The boot answers the sound question with no, so sound starts off.
        assertFalse(game.isSoundOn());
        Phone.pressAction(Canvas.FIRE);
        assertTrue(game.isSoundOn());
        assertEquals(1, Phone.get(game, "toggleIndex"));
        Phone.pressAction(Canvas.FIRE);
        assertFalse(game.isSoundOn());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(3);
    }

    @Test
    public void helpOpensEachTopicAndScrollsItsText() throws Exception {
        Play.menuItem(3);
        Phone.waitForState(4);
        Phone.pressAction(Canvas.UP);
        // UP from the first topic wraps round to topic 2, and the DOWN that follows wraps back to
        // topic 0, the one opened next.
        assertEquals(2, Phone.get(game, "helpCursor"));
        Phone.pressAction(Canvas.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.get(game, "helpMode"));
        Menu box = (Menu) Phone.get(game, "helpMenu");
        // The scroll checks below need a topic with more lines than its box shows.
        assertTrue("the first topic is longer than its box", box.scrollLimit > box.visibleSpan);
        Phone.pressAction(Canvas.UP);
        assertEquals(0, box.scrollPos);
        Phone.pressAction(Canvas.DOWN);
        assertEquals(1, box.scrollPos);
        // This presses DOWN more often than needed, so scrollPos stops at the clamp: with a
        // scrollLimit of 10 and a visibleSpan of 4 it stays at 6.
        for (int i = 0; i < box.scrollLimit; i++) {
            Phone.pressAction(Canvas.DOWN);
        }
        assertEquals(box.scrollLimit - box.visibleSpan, box.scrollPos);
        // RIGHT moves to the next topic and resets the scroll to its top.
        Phone.pressAction(Canvas.RIGHT);
        assertEquals(1, Phone.get(game, "helpCursor"));
        assertEquals(0, box.scrollPos);
        // The first SOFT_RIGHT closes the topic and keeps the help screen, and the second one
        // leaves help.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.get(game, "helpMode"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(3);
    }

    @Test
    public void aboutShowsTheSuiteVersion() throws Exception {
        Play.menuItem(4);
        // The about screen is state 999 and shows its text through the same helpMenu box that help
        // uses.
        Phone.waitForState(999);
        String[] lines = (String[]) Phone.get(Phone.get(game, "helpMenu"), "lines");
        assertEquals("\u7248\u672c\uff1a1.0", lines[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(3);
    }

    @Test
    public void stageMapFollowsItsLinksAndKeepsStageFourLocked() throws Exception {
        Play.menuItem(0);
        Phone.waitForState(7);
        // LEFT on stage 0 stays on stage 0, and three RIGHTs reach stage 3.
        Phone.pressAction(Canvas.LEFT);
        assertEquals(0, game.currentStage);
        for (int i = 0; i < 3; i++) {
            Phone.pressAction(Canvas.RIGHT);
        }
        assertEquals(3, game.currentStage);
        // DOWN is the way to stage 4 (see Play.startStage), but it stays locked until stages 0..3
        // each have a win.
        Phone.pressAction(Canvas.DOWN);
        assertEquals("no wins yet", 3, game.currentStage);
        Phone.pressAction(Canvas.LEFT);
        assertEquals(2, game.currentStage);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(3);
    }

    @Test
    public void firstVisitShowsTheIntroThenTheDifficultyScreen() throws Exception {
        Play.menuItem(0);
        Phone.waitForState(7);
        Phone.pressAction(Canvas.RIGHT);
        // A first visit to stage 1 opens its intro, state 10 (9 + s), and SOFT_RIGHT goes on from
        // there to the difficulty screen.
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(10);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(8);
        Phone.pressAction(Canvas.RIGHT);
        assertEquals("only difficulty 0 is open", 0, Phone.get(game, "starSelect"));
        // DOWN then FIRE on the difficulty screen opens the intro again.
        Phone.pressAction(Canvas.DOWN);
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(10);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(8);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(7);
        // A second visit goes straight to the difficulty screen, without the intro.
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(8);
        Play.leaveDifficultyScreen();
        Phone.waitForState(3);
    }

    @Test
    public void resultOfAWinSavesProgressAndOpensTheNextDifficulty() throws Exception {
        Play.startStage(2, 0);
        Play.playToResult(true);
        assertEquals(1, game.resultState);
        // Six records, sized like the game's own, which loadSave fills from the saved progress.
        byte[][] saved = { new byte[4], new byte[4], new byte[4], new byte[4], new byte[4], new byte[5] };
        game.loadSave(saved, 0);
        // Record 2 belongs to stage 2: a win flag at 0 and the score from offset 1, and record 5
        // marks stage 2 at index 2.
        assertEquals(1, saved[2][0]);
        assertEquals(game.scoreTarget, game.readSlot(saved[2], 1));
        assertEquals(1, saved[5][2]);
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(8);
        assertEquals("the next difficulty is chosen", 1, Phone.get(game, "starSelect"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(7);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(3);
    }

    @Test
    public void pausedInAMiniGameItOpensThePausePopup() throws Exception {
        Play.startStage(0, 0);
        Play.awaitPlay();
        // Pausing the app during play opens the pause popup (phase 3), and FIRE on its first item
        // resumes play (phase 1).
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(3, game.phase);
        MIDletBridge.getMIDletAccess().startApp();
        Phone.pressAction(Canvas.FIRE);
        assertEquals(1, game.phase);
        Phone.press(Phone.SOFT_RIGHT);
        // Four DOWNs reach the choice that leads back to the main menu, and the two FIREs choose
        // it and confirm it.
        for (int i = 0; i < 4; i++) {
            Phone.pressAction(Canvas.DOWN);
        }
        Phone.pressAction(Canvas.FIRE);
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(3);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        // Pausing while on the main menu leaves it on state 3, with no popup.
        assertEquals(3, game.sceneState);
    }
}
