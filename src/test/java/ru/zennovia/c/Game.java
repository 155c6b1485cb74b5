package ru.zennovia.c;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs ru.zennovia.c.M in MicroEmulator headless, in-process, and reaches the game through
 * M.instance.formMain with the key codes of MicroEmulator's default device. Keys go in on the
 * emulator's event thread, as the device sends them, so they never run beside a paint. Each test
 * starts on an empty record store.
 */
abstract class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
    static final int STAR = '*', POUND = '#';

    private static boolean started;
    static Main main;
    private static Display display;

    @Before
    public void startGame() throws Exception {
        start(false);
    }

    @After
    public void stopGame() {
        stop();
    }

    /** Starts the MIDlet on an empty record store, or on the one earlier play wrote. */
    static void start(boolean keepStore) throws Exception {
        stop();
        if (started && !keepStore) {
            try {
                RecordStore.deleteRecordStore("collaps");
            } catch (Exception ex) {
            }
        }
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "ru.zennovia.c.M"});
            started = true;
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor(() -> M.instance != null && M.instance.formMain != null);
        main = M.instance.formMain;
        display = M.instance.display;
    }

    /** Quits the MIDlet and ends the state loop its screen still runs. */
    static void stop() {
        if (M.instance != null)
            M.instance.quitApp();
        if (main != null)
            set("bState", (byte) 0);
        main = null;
    }

    /** From the splash into the main menu, then fire on item n (counted down from 0). */
    static void menu(int n) {
        if (state() == 0)
            key('1');
        for (int i = 0; i < n; i++)
            key(DOWN);
        key(FIRE);
    }

    /** A new game from the menu, with the next lines held back as a taken code 25 does. */
    static void play() {
        menu(0);
        waitFor(() -> state() == 50);
        set("fBonusPause", true);
        waitFor(() -> !(Boolean) get("fBonusPause"));
    }

    /** Plays until a pushed line finds the top row taken. */
    static void gameOver() {
        play();
        field()[11][0] = 1;
        tap(POUND, 0);
        waitFor(() -> state() == 100);
    }

    static byte state() {
        return (Byte) get("bState");
    }

    static int points() {
        return (Integer) get("iPoint");
    }

    static String row(int y) {
        StringBuilder s = new StringBuilder();
        for (byte b : field()[y])
            s.append(b);
        return s.toString();
    }

    static void key(int code) {
        press(code);
        release(code);
    }

    static void press(int code) {
        Main m = main;
        onEventThread(() -> m.keyPressed(code));
    }

    /** Goes to the screen only while the MIDlet runs: an exit ends its event thread. */
    static void release(int code) {
        Main m = main;
        if (M.instance != null)
            onEventThread(() -> m.keyReleased(code));
    }

    /** A key that the screen's loop acts on: held until the loop has taken it. */
    static void tap(int code, int idle) {
        press(code);
        waitFor(() -> (Byte) get("bPressKey") == idle);
        release(code);
    }

    /** A key held until the condition holds, as a player holds a direction. */
    static void hold(int code, BooleanSupplier until) {
        press(code);
        waitFor(until);
        release(code);
    }

    /** A key held for a while that should change nothing. */
    static void holdIdle(int code) {
        press(code);
        sleep(60);
        release(code);
    }

    private static void onEventThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS))
                fail("the event thread did not answer");
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    static void waitFor(BooleanSupplier c) {
        long end = System.currentTimeMillis() + 5000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            sleep(5);
        }
    }

    static byte[][] field() {
        return (byte[][]) get("barField");
    }

    static void fill(int v) {
        for (byte[] r : field())
            java.util.Arrays.fill(r, (byte) v);
    }

    /** Lays out the field from rows given top row first, one digit a cell; letters a..z are 10.. */
    static void layout(String... rows) {
        byte[][] f = field();
        fill(0);
        for (int i = 0; i < rows.length; i++)
            for (int x = 0; x < rows[i].length(); x++) {
                char c = rows[i].charAt(x);
                f[rows.length - 1 - i][x] = (byte) (c >= 'a' ? c - 'a' + 10 : c == '.' ? 0 : c - '0');
            }
    }

    static int count() {
        int n = 0;
        for (byte[] row : field())
            for (byte b : row)
                if (b != 0)
                    n++;
        return n;
    }

    static void at(int row, int col) {
        byte[] p = (byte[]) get("bPosition");
        p[0] = (byte) row;
        p[1] = (byte) col;
    }

    static Object get(String name) {
        try {
            return field(name).get(main);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static void set(String name, Object v) {
        try {
            field(name).set(main, v);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static Object call(Object o, String name, Object... args) {
        for (Method m : o.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        throw new IllegalArgumentException(name);
    }

    private static Field field(String name) throws Exception {
        Field f = Main.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
