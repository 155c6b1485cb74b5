/*
 * Calls Main's private rule methods by name through Game.call, on a field the tests write
 * directly. Other tests check Seting, M's level and leaders storage, load.loadTxt, Matrix,
 * Animation and the sheet font. The @Before runs a game to game over so that the screen's loop
 * stops moving the field, and it zeroes the points so each score starts from 0. The helpers pass a
 * position as a {row, column} byte pair, as the rule methods take it.
 */
package ru.zennovia.c;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import ru.zennovia.magic.Animation;
import ru.zennovia.magic.MagicSuper;
import ru.zennovia.magic.Matrix;
import ru.zennovia.rs.Seting;
import ru.zennovia.txt.OutText;
import ru.zennovia.txt.WorkFont;
import ru.zennovia.utils.load;

/**
 * The rules the jobs rest on, called on a game whose loop has ended at game over, so that
 * nothing else moves the field. Fields are laid out with Game.layout, bottom row last.
 */
public class RulesTest extends Game {
    @Before
    public void endTheLoop() {
        // In state 100 the loop no longer pushes lines or reads keys, so the fields a test lays
        // out stay as written.
        gameOver();
        set("iPoint", 0);
    }

    private static boolean fires(int r, int c) {
        return (Boolean) call(main, "checkFire", new byte[]{(byte) r, (byte) c}, field()[r][c]);
    }

    private static void clearFire(int r, int c) {
        call(main, "clearFire", new byte[]{(byte) r, (byte) c});
    }

    /**
     * Drop runs before slide: a column counts as empty only once its boxes have fallen.
     */
    private static void dropAndSlide() {
        call(main, "dropAfterFire");
        call(main, "slideAfterFire");
    }

    private static boolean addNewLine() {
        return (Boolean) call(main, "addNewLine");
    }

    @Test
    public void checkFireNeedsThreeTouchingBoxesOfOneColourAndKeepsToTheField() {
        // Three in a row fires from either end and in an L shape. The figure b counts as colour 1.
        // Two boxes, diagonal contact, and an empty cell at (5,5) do not fire. The top-right
        // corner reaches the field's edge without leaving it.
        layout("111");
        assertTrue(fires(0, 0));
        assertTrue(fires(0, 2));
        layout("1", "11");
        assertTrue(fires(0, 1));
        layout("1b1");
        assertTrue(fires(0, 0));
        layout("11", "22");
        assertFalse(fires(0, 0));
        layout("1.", ".1", "1.");
        assertFalse(fires(1, 1));
        layout("1", "1");
        assertFalse(fires(1, 0));
        assertFalse(fires(5, 5));
        field()[11][9] = field()[10][9] = field()[9][9] = 3;
        assertTrue(fires(11, 9));
        assertTrue(fires(9, 9));
    }

    @Test
    public void clearFireTakesTheWholeGroupAndItsFiguresOnly() {
        // From (2,0), the group runs along row 2, down through (1,0) and the figure b at (1,3),
        // and on to (0,2) and (0,3), which is 8 boxes in all. The 2 and the separate 1 at (0,5)
        // stay. At level index 0, 8 boxes score 8 × 1 × 2 = 16.
        layout("1111", "1..b", "2.11.1");
        clearFire(2, 0);
        assertEquals(2, count());
        assertEquals(2, field()[0][0]);
        assertEquals(1, field()[0][5]);
        assertEquals(8 * 2, points());
    }

    @Test
    public void dropFillsGapsAndSlideClosesColumnsTowardTheMiddle() {
        // The 2 falls onto the 1 in column 0. The left columns close rightward and column 9 closes
        // leftward, leaving columns 3, 4 and 5 filled.
        layout("2.........", "..........", "1...4....3");
        dropAndSlide();
        assertEquals("0000000000", row(2));
        assertEquals("0002000000", row(1));
        assertEquals("0001430000", row(0));
        assertEquals(0, points());
        // Drop and slide on an empty field award 1000 points.
        layout();
        dropAndSlide();
        assertEquals(1000, points());
    }

    @Test
    public void scoreIsBoxesTimesLevelTimesTheTierFactor() {
        set("bLevel", (byte) 2);
        // Each pair is a box count and its factor, and level index 2 multiplies by 3. For example,
        // 10 boxes give 10 × 3 × 5 = 150.
        int[][] tiers = {{4, 1}, {5, 2}, {10, 5}, {15, 10}, {20, 20}};
        for (int[] t : tiers) {
            layout();
            // Boxes fill cells in order, 10 per row, so every group is connected and starts at
            // (0,0).
            for (int i = 0; i < t[0]; i++)
                field()[i / 10][i % 10] = 1;
            set("iPoint", 0);
            clearFire(0, 0);
            assertEquals(t[0] * 3 * t[1], points());
        }
    }

    @Test
    public void addNewLineEndsTheLevelBeforeItOverflowsAndSpeedsUp() {
        layout();
        set("iLine", 1);
        byte[] next = ((byte[]) get("barNewLine")).clone();
        // With iLine at 1, the last line is pushed and true is returned. The next line then
        // becomes all 7s, and bTimeWait becomes 100.
        assertTrue(addNewLine());
        assertArrayEquals(next, field()[0]);
        assertEquals(100, (byte) (Byte) get("bTimeWait"));
        assertArrayEquals(new byte[]{7, 7, 7, 7, 7, 7, 7, 7, 7, 7}, (byte[]) get("barNewLine"));

        // A taken top row makes addNewLine return false. With one line left the state becomes 55;
        // with five left it becomes 100, which is game over.
        field()[11][3] = 1;
        assertFalse(addNewLine());
        assertEquals(55, (byte) state());
        set("iLine", 5);
        assertFalse(addNewLine());
        assertEquals(100, (byte) state());

        // Level index 0 slows by one tick every third line, down to 12.
        layout();
        set("iLine", 50);
        set("bTimeWait", (byte) 40);
        set("bTimeWait_Update", (byte) 2);
        addNewLine();
        addNewLine();
        // bTimeWait_Update counts lines toward the next slow-down, so the first two calls leave 40
        // and the third gives 39.
        assertEquals(40, (byte) (Byte) get("bTimeWait"));
        addNewLine();
        assertEquals(39, (byte) (Byte) get("bTimeWait"));
        set("bTimeWait", (byte) 12);
        layout();
        for (int i = 0; i < 3; i++)
            addNewLine();
        // At 12 the wait no longer drops.
        assertEquals(12, (byte) (Byte) get("bTimeWait"));
    }

    @Test
    public void bonusEndFieldFillsEmptyCellsFromTheTopLeft() {
        fill(2);
        field()[11][3] = field()[11][9] = field()[10][0] = 0;
        // The value is y × 10 + x, so 110 is row 11, column 0. Each call gets the last cell
        // returned and returns the next empty one, scanning the top row first, left to right, then
        // lower rows. It returns -1 when none is left; by then (10,0) holds 7.
        int xy = 110;
        int[] seen = new int[4];
        for (int i = 0; i < 4; i++)
            seen[i] = xy = (Integer) call(main, "bonusEndField", xy % 10, xy / 10);
        assertArrayEquals(new int[]{113, 119, 100, -1}, seen);
        assertEquals(7, field()[10][0]);
    }

    @Test
    public void setingKeepsEachValueAndFallsBackToTheDefault() {
        Seting s = new Seting();
        // Each getter returns the given default while nothing is stored.
        assertTrue(s.getSound(true));
        assertEquals(3, s.getAvailableLevel((byte) 3));
        assertEquals("X", s.getUserName("X"));
        assertNull(s.getTopUser(null));
        s.setSound(true);
        s.setSnow(false);
        s.setLanguage((byte) 1);
        s.setAvailableLevel((byte) 10);
        // The second setAvailableLevel replaces the first, so 15 is read back.
        s.setAvailableLevel((byte) 15);
        s.setUserName("BOB");
        s.setTopUser(new byte[]{1, 2, 3});
        // free, then a new Seting, reads the values back from the store rather than from the
        // object.
        s.free();
        s = new Seting();
        assertTrue(s.getSound(false));
        assertFalse(s.getSnow(true));
        assertEquals(1, s.getLanguage((byte) 0));
        assertEquals(15, s.getAvailableLevel((byte) 0));
        assertEquals("BOB", s.getUserName("X"));
        assertArrayEquals(new byte[]{1, 2, 3}, s.getTopUser(null));
        // Storing null removes the top-user entry, so the default null comes back.
        s.setTopUser(null);
        assertNull(s.getTopUser(null));
        s.free();
    }

    @Test
    public void unlockedLevelIsStoredOnlyAtMultiplesOfFiveAnd24() {
        M m = M.instance;
        // Level 4 changes neither M nor the store, and after 10 is stored neither 5 nor 12
        // replaces it.
        m.setAvailableLevel((byte) 4);
        assertEquals(0, m.bAvailableLevel);
        m.setAvailableLevel((byte) 10);
        m.setAvailableLevel((byte) 5);
        m.setAvailableLevel((byte) 12);
        assertEquals(10, new Seting().getAvailableLevel((byte) 0));
        m.setAvailableLevel((byte) 24);
        assertEquals(24, new Seting().getAvailableLevel((byte) 0));
    }

    @Test
    public void addUserKeepsTheTableInOrderThroughTheRecordStore() {
        M m = M.instance;
        // Rows stay in falling score order, and an equal score goes after the earlier row, so D
        // comes before E.
        m.AddUser("A", 50);
        m.AddUser("B", 30);
        m.AddUser("C", 10);
        m.AddUser("D", 40);
        m.AddUser("E", 40);
        String[] order = {"A", "D", "E", "B", "C", ""};
        for (int i = 0; i < order.length; i++)
            assertEquals(order[i], m.arRecords[i][0]);
        assertEquals("40", m.arRecords[2][1]);
        // With empty rows left, any score may be added.
        assertTrue(m.MayAddUser(0));
        // Five rows plus 15 more fill all 20. A score of 5 is then not enough, and G at 60 pushes
        // out the lowest row while an F stays last.
        for (int i = 0; i < 15; i++)
            m.AddUser("F", 5);
        assertFalse(m.MayAddUser(5));
        m.AddUser("G", 60);
        assertEquals("G", m.arRecords[0][0]);
        assertEquals("F", m.arRecords[19][0]);

        // The table is wiped in memory, then rebuilt from the stored top-user bytes, which shows
        // the whole table is stored.
        String[][] before = new String[20][];
        for (int i = 0; i < 20; i++) {
            before[i] = m.arRecords[i].clone();
            m.arRecords[i][0] = m.arRecords[i][1] = "";
        }
        call(m, "loadUser", new Seting().getTopUser(null));
        assertArrayEquals(before, m.arRecords);
    }

    /** Gives the data one byte a read, and fails every read from byte failAt on. */
    private static DataInputStream oneByteAtATime(byte[] data, int failAt) {
        // Every read returns a single byte, so a reader that does not loop over short reads gets
        // too little. Until failAt, reads end with -1 after the last byte.
        return new DataInputStream(new InputStream() {
            int at;

            public int read() throws IOException {
                if (at >= failAt)
                    throw new IOException("read failed");
                return at < data.length ? data[at++] & 0xff : -1;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                int c = read();
                if (c < 0)
                    return -1;
                b[off] = (byte) c;
                return 1;
            }
        });
    }

    @Test(timeout = 5000)
    public void loadTxtReturnsTheChosenBlock() {
        // There is a count of 3, then three big-endian shorts holding the lengths 2, 3 and 1, then
        // the text. Block 3 is past the count, so it gives null.
        byte[] data = {3, 0, 2, 0, 3, 0, 1, 'a', 'b', 'c', 'd', 'e', 'f'};
        String[] blocks = {"ab", "cde", "f", null};
        for (int n = 0; n < blocks.length; n++) {
            byte[] b = load.loadTxt(n, new DataInputStream(new ByteArrayInputStream(data)));
            assertEquals(blocks[n], b == null ? null : new String(b));
            b = load.loadTxt(n, oneByteAtATime(data, data.length));
            assertEquals(blocks[n], b == null ? null : new String(b));
        }
        // A stream that fails while the earlier blocks are skipped still returns.
        assertEquals(1, load.loadTxt(2, oneByteAtATime(data, 8)).length);
    }

    @Test
    public void aFreedSheetDrawsNothing() {
        Matrix mt = new Matrix('c');
        // After free, drawImage must return without throwing.
        mt.free();
        mt.drawImage(Image.createImage(20, 20).getGraphics(), 0, 0, 0);
    }

    /**
     * Counts live threads that have Animation.run on their stack.
     */
    private static long animationThreads() {
        return Thread.getAllStackTraces().values().stream().filter(st -> {
            for (StackTraceElement e : st)
                if (e.getClassName().equals(Animation.class.getName()) && e.getMethodName().equals("run"))
                    return true;
            return false;
        }).count();
    }

    @Test
    public void animationRunsOneThreadAndEndsEveryFinishedEffectInOneTick() throws Exception {
        int[] ended = {0};
        Animation an = new Animation(new MagicSuper() {
            public void _repaint(int id) {
            }

            public void _end(int id) {
                ended[0]++;
            }
        }, new Matrix('c'), 'c');
        long before = animationThreads();
        // Adding, deleting all and adding again leaves one more thread than before, not two.
        an.addAnim(0, 0, 0, true);
        an.delAllAnim();
        an.addAnim(0, 0, 0, true);
        sleep(100);
        assertEquals(before + 1, animationThreads());

        an.delAllAnim();
        int first = an.addAnim(1, 0, 0), second = an.addAnim(1, 14, 0);
        // The timer stops; each check far in the future moves both effects one frame on.
        Field go = Animation.class.getDeclaredField("fGo");
        go.setAccessible(true);
        go.set(an, false);
        for (int i = 0; i < 3; i++)
            call(an, "canRefresh", Long.MAX_VALUE / 2);
        // After three checks both effects have ended, each calling _end once.
        assertEquals(2, ended[0]);
        assertFalse(an.existAnim(first) || an.existAnim(second));
    }

    @Test
    public void aSheetFontLoadsItsTableLaysOutAndDrawsFromTheTopRow() {
        WorkFont wf = new WorkFont();
        wf.loadImage(2);
        // Font sheet 2 has glyphs 3 px high.
        assertEquals(3, wf.iHFont);
        // Glyph 1 is 3 px wide, glyph 2 is 4, a space (200) 4: "12 12" fits 20 px, not 10.
        OutText out = new OutText(wf);
        byte[] text = {1, 2, (byte) 200, 1, 2};
        assertEquals(1, out.skip(text, 20));
        assertEquals(2, out.skip(text, 10));
        // The glyph's top-left pixel has the ink colour and the next one the background colour,
        // both opaque.
        Image im = wf.getLetter(1, 0xffe400, 0x000000);
        int[] px = new int[2];
        im.getRGB(px, 0, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[]{0xffffe400, 0xff000000}, px);

        // getWCH reads a character's width from column 1 of its row in iPoint.
        wf.iPoint = new int[201][3];
        wf.iPoint[200][1] = 6;
        assertEquals(6, wf.getWCH((char) 200));
    }
}
