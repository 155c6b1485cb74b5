package ru.zennovia.c;

import static org.junit.Assert.*;

import org.junit.Test;

import ru.zennovia.rs.Seting;

/**
 * The jobs of a game: the cursor and fire, the next line, bonuses, pause and leaving, level end,
 * game over and name entry. Fields are laid out with Game.layout, bottom row last.
 */
public class PlayTest extends Game {
    private static byte[] position() {
        return ((byte[]) get("bPosition")).clone();
    }

    /** Fires at the cell, as a player does with the cursor there. */
    private static void fireAt(int r, int c) {
        at(r, c);
        tap(FIRE, 0);
    }

    @Test
    public void cursorMovesStopsAtTheEdgesAndFireRemovesAGroup() {
        play();
        assertArrayEquals(new byte[]{0, 4}, position());
        hold(UP, () -> position()[0] == 1);
        hold(LEFT, () -> position()[1] == 3);
        at(0, 0);
        holdIdle(DOWN);
        holdIdle(LEFT);
        assertArrayEquals(new byte[]{0, 0}, position());
        at(11, 9);
        holdIdle(UP);
        holdIdle(RIGHT);
        assertArrayEquals(new byte[]{11, 9}, position());

        // Three touching 1s go; the 3 falls, and the emptied columns close toward the middle.
        layout(".3", "2111");
        fireAt(0, 1);
        assertEquals("0002300000", row(0));
        assertEquals("0000000000", row(1));
        assertEquals(3, points());

        layout("1212");
        fireAt(0, 0);
        fireAt(5, 5);
        assertEquals("1212000000", row(0));
        assertEquals(3, points());
    }

    @Test
    public void poundPushesTheNextLineInAsRowZero() {
        play();
        layout("12");
        byte[] next = ((byte[]) get("barNewLine")).clone();
        tap(POUND, 0);
        assertArrayEquals(next, field()[0]);
        assertEquals("1200000000", row(1));
        assertEquals(19, get("iLine"));
    }

    @Test
    public void bonusesDoWhatClearBonusSays() {
        menu(0);
        waitFor(() -> state() == 50 && (Byte) get("bCountNew") > 0);
        // 25 (p) goes alone and holds back the next line, which otherwise shows a cell every 0.4 s.
        layout("p1");
        fireAt(0, 0);
        byte shown = (Byte) get("bCountNew");
        assertEquals("0000100000", row(0));
        assertEquals(1, points());
        sleep(1000);
        assertEquals(shown, (byte) (Byte) get("bCountNew"));

        // A colour's bonus figure (b = 11) takes every box of colour 1, plain or figure.
        layout(".b2", "1213");
        fireAt(1, 1);
        assertEquals(3, count());
        assertEquals(4, points());

        // 21 (l) clears a star: 57 cells of a full field, worth 57 x 20.
        String full = "2222222222";
        layout(full, full, full, full, full, full, "22222l2222", full, full, full, full, full);
        fireAt(5, 5);
        assertEquals(120 - 57, count());
        assertEquals(4 + 57 * 20, points());

        // 23 (n) clears its column, 24 (o) its row.
        layout(".3", ".2", "1n1");
        fireAt(0, 1);
        assertEquals(2, count());
        layout("33", "1o1");
        fireAt(0, 1);
        assertEquals("0003300000", row(0));
        assertEquals(4 + 57 * 20 + 6, points());

        // A closed figure (v = 31) opens into its colour; 22 (m) does not react.
        layout("...vm");
        fireAt(0, 3);
        fireAt(0, 4);
        assertEquals("00012200000", row(0));
        assertEquals(4 + 57 * 20 + 6, points());
    }

    @Test
    public void starPausesTheSoftKeyAsksToLeave() {
        play();
        tap(STAR, 0);
        assertTrue((Boolean) get("fPause"));
        key(STAR);
        assertTrue((Boolean) get("fPause"));
        key('1');
        assertFalse((Boolean) get("fPause"));

        tap(SOFT_RIGHT, 0);
        assertTrue((Boolean) get("fExitImage"));
        key(FIRE);
        assertFalse((Boolean) get("fExitImage"));
        assertEquals(50, state());

        tap(SOFT_RIGHT, 0);
        key(LEFT);
        key(FIRE);
        assertEquals(5, state());
    }

    /** Pushes the last line of the level into a field with three empty cells. */
    private static void finishLevel(int level) {
        set("bLevel", (byte) level);
        set("iLine", 0);
        fill(1);
        field()[11][7] = field()[11][9] = field()[3][0] = 0;
        tap(POUND, 0);
        waitFor(() -> state() == 60);
    }

    @Test
    public void levelEndFillsTheFieldThenAKeyStartsTheNextLevel() {
        play();
        finishLevel(4);
        assertEquals("1111111717", row(11));
        assertEquals(7, field()[3][0]);
        assertEquals(3 * 5, points());

        key('1');
        assertEquals(50, state());
        assertEquals(5, (byte) (Byte) get("bLevel"));
        assertEquals(30, get("iLine"));
        assertEquals(5, M.instance.bAvailableLevel);
        assertEquals(5, new Seting().getAvailableLevel((byte) 0));

        // The last level, index 24, is played again.
        finishLevel(24);
        key('1');
        assertEquals(50, state());
        assertEquals(24, (byte) (Byte) get("bLevel"));
        assertEquals(100, get("iLine"));
    }

    @Test
    public void gameOverWhenTheTopRowIsFullLeadsToNameEntryOrTheLeaders() throws Exception {
        gameOver();
        key('1');
        assertEquals(110, state());

        start(false);
        for (String[] r : M.instance.arRecords) {
            r[0] = "A";
            r[1] = "100";
        }
        gameOver();
        key('1');
        assertEquals(120, state());
    }

    @Test
    public void nameEntryTypesMultiTapAndSavesTheRow() {
        gameOver();
        set("iPoint", 250);
        key('1');
        // 2 2 gives B, 3 D, 1 the digit, * a space, 0 a digit; left drops the pending 0, then
        // deletes the space.
        for (int c : new int[]{'2', '2', '3', '1', STAR, '0', LEFT, LEFT})
            tap(c, -1);
        assertEquals("USERBD1", M.instance.sUserName);
        tap(FIRE, -1);
        assertEquals(120, state());
        assertArrayEquals(new String[]{"USERBD1", "250"}, M.instance.arRecords[0]);
        Seting s = new Seting();
        assertEquals("USERBD1", s.getUserName(""));
        assertEquals(1, s.getTopUser(null)[0]);
    }
}
