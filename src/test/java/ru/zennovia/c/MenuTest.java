/*
 * Drives the screens outside play through Game's key helpers and checks the result in Main's
 * private fields (read by reflection), in M.instance and in the Seting record store. Each test
 * starts on a fresh MIDlet with an empty store. One test restarts with the store kept, to show
 * that settings, unlocked levels, the user name and records are read back. pixels reads the
 * off-screen image imMain, so two frames can be compared cell by cell.
 */
package ru.zennovia.c;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import ru.zennovia.rs.Seting;

/** The jobs of the screens outside play: start, menus, leaders, levels, settings, help, exit. */
public class MenuTest extends Game {
    /**
     * Copies imMain as ARGB ints. The scan length equals the width, so the array holds the whole
     * frame row by row and equal arrays mean identical frames.
     */
    private static int[] pixels() {
        Image im = (Image) get("imMain");
        int[] px = new int[im.getWidth() * im.getHeight()];
        im.getRGB(px, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
        return px;
    }

    /** Pixels of the help text, which OutText draws in white. */
    private static int textPixels() {
        int n = 0;
        for (int p : pixels())
            if ((p & 0xffffff) == 0xffffff)
                n++;
        return n;
    }

    /** Opens the leaders table from the menu's item 2 and types * 2 1 0 5. */
    private static void unlockFromLeaders() {
        // FIRE opens whatever main-menu item the cursor is on. Callers must first leave the cursor
        // on item 2, as the leaders test and the settings test both do.
        for (int c : new int[]{FIRE, STAR, '2', '1', '0', '5'})
            key(c);
    }

    @Test
    public void splashThenAnyKeyOpensTheMainMenu() {
        // Before any key the splash state 0 is shown, and the canvas already has the emulator
        // device's 176 by 220 screen.
        assertEquals(0, state());
        assertEquals(176, main.iw);
        assertEquals(220, main.ih);
        key('7');
        assertEquals(5, state());
    }

    @Test
    public void mainMenuWrapsOverItsSixItemsAndFireOpensTheChosenOne() {
        key('1');
        // From item 0, UP wraps to the last item, 5, and DOWN wraps back to 0, which shows there
        // are six items.
        key(UP);
        assertEquals(5, (byte) (Byte) get("bCurMainMenu"));
        key(DOWN);
        assertEquals(0, (byte) (Byte) get("bCurMainMenu"));
        // The menu is already open, so menu skips its '1' and moves down three items from 0.
        menu(3);
        assertEquals(70, state());
    }

    @Test
    public void leadersTableKeysUnlockFiveMoreLevelsAtMost24() {
        menu(2);
        assertEquals(120, state());
        // A digit that is not part of the unlock sequence leaves the leaders table without
        // unlocking anything.
        key('3');
        assertEquals(5, state());
        assertEquals(0, M.instance.bAvailableLevel);
        unlockFromLeaders();
        assertEquals(5, state());
        // Five levels are unlocked and written to the store at once, not only kept in M.
        assertEquals(5, M.instance.bAvailableLevel);
        assertEquals(5, new Seting().getAvailableLevel((byte) 0));
        // From 20, adding five would give 25, but the stored level stops at 24.
        M.instance.bAvailableLevel = 20;
        unlockFromLeaders();
        assertEquals(24, new Seting().getAvailableLevel((byte) 0));
    }

    @Test
    public void chooseLevelStaysWithinTheUnlockedLevels() {
        // The level chooser opens on the highest unlocked index, 2. Holding UP does not pass it,
        // and holding DOWN does not go below 0.
        M.instance.bAvailableLevel = 2;
        menu(1);
        assertEquals(65, state());
        assertEquals(2, (byte) (Byte) get("bLevel"));
        holdIdle(UP);
        assertEquals(2, (byte) (Byte) get("bLevel"));
        hold(DOWN, () -> (Byte) get("bLevel") == 1);
        hold(DOWN, () -> (Byte) get("bLevel") == 0);
        holdIdle(DOWN);
        assertEquals(0, (byte) (Byte) get("bLevel"));
        hold(UP, () -> (Byte) get("bLevel") == 1);
        key(FIRE);
        assertEquals(50, state());
        assertEquals(25, get("iLine"));
    }

    @Test
    public void settingsAndPlayComeBackFromTheRecordStoreAtTheNextStart() throws Exception {
        menu(3);
        // Each FIRE changes the settings item under the cursor, and the sound value is already in
        // the store before settings is left.
        key(FIRE);
        key(DOWN);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertFalse(new Seting().getSound(false));
        key(DOWN);
        // The fourth item leaves settings for the main menu, with its cursor still on item 3.
        key(FIRE);
        assertEquals(5, state());
        // UP moves the cursor from item 3 to item 2, which is what unlockFromLeaders needs.
        key(UP);
        unlockFromLeaders();
        M.instance.sUserName = "BOB";
        M.instance.AddUser("BOB", 120);

        // The MIDlet is quit and restarted without deleting the record store, so every value below
        // is read back from it.
        start(true);
        assertTrue(M.instance.bSound);
        assertFalse(M.instance.bSnow);
        assertEquals(1, M.instance.bLanguage);
        assertEquals(5, M.instance.bAvailableLevel);
        assertEquals("BOB", M.instance.sUserName);
        assertArrayEquals(new String[]{"BOB", "120"}, M.instance.arRecords[0]);
        // Rows without a record hold empty strings rather than null.
        assertArrayEquals(new String[]{"", ""}, M.instance.arRecords[1]);
    }

    @Test
    public void helpShowsTheRulesScrollingTheBonusesAndAbout() {
        menu(4);
        assertEquals(80, state());
        key(FIRE);
        assertEquals(85, state());
        assertTrue((Boolean) get("fHelpScroll"));
        // A DOWN press scrolls the rules by one step and changes the frame. Two UP presses stop at
        // step 0 and give back exactly the first frame.
        int[] top = pixels();
        key(DOWN);
        assertEquals(1, (byte) (Byte) get("bHelpSkip"));
        assertFalse(java.util.Arrays.equals(top, pixels()));
        key(UP);
        key(UP);
        assertEquals(0, (byte) (Byte) get("bHelpSkip"));
        assertArrayEquals(top, pixels());
        // FIRE returns to the help list, where DOWN and FIRE open the next page. That page does
        // not scroll but still draws white text; more than 50 white pixels means some text is
        // there.
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals(87, state());
        assertFalse((Boolean) get("fHelpScroll"));
        assertTrue(textPixels() > 50);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals(88, state());
        assertTrue(textPixels() > 50);

        // The first value loadData(0) returns changes once bLanguage is 1, so the text data
        // follows the language setting.
        assertEquals(1050 - 946, M.instance.loadData(0)[0]);
        M.instance.bLanguage = 1;
        assertEquals('B' - 33, M.instance.loadData(0)[0]);
    }

    @Test
    public void exitFromTheMenuEndsTheMidlet() {
        // Item 5 quits, which clears M.instance, and Game.stop then has no MIDlet to quit.
        menu(5);
        assertNull(M.instance);
    }
}
