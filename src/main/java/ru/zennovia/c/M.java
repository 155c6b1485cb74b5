/*
 * Entry point of the MIDlet: the first startApp loads saved settings and the record table through
 * a Seting object, then creates the Main screen and makes it current. The running object is
 * published in the static instance field, so other code can reach settings, records and quitApp
 * through it. Records are name/score string pairs that AddUser keeps in descending score order.
 * saveUser writes them back as a length-prefixed byte array, and loadUser parses that same array.
 * Every write opens a new Seting, writes, and frees it, so no Seting stays open between calls.
 */
package ru.zennovia.c;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import ru.zennovia.rs.Seting;
import ru.zennovia.utils.load;

public class M extends MIDlet {
    /**
     * Set by the first startApp and cleared by the constructor and quitApp; loadData opens
     * resources through it.
     */
    public static M instance = null;
    public Display display;
    public Main formMain;
    public static final int iBackColor = 0x0a540a;
    public static final int iBoxBorderColor = 0xffffff;
    public static final int iBoxDarkColor = 0x8c9485;
    public static final int iBoxBackColor = 0x000000;
    // курсор
    public static final int iCursorColor = 0xff0000;
    public static final int iCursorColorFront = 0x000000;
    public static final int iCursorColorBack = 0xfff600;
    // снег
    public static final int iSnowColor = 0xffffff;
    public static final int iTopBack = 0x62a662;
    public static final int iTopBorder = 0xff0000;
    //  задний фон основного поля
    public static final int iBackMainColor = 0x0d710d;
    public static final int iFontColor = 0xffe400;
    // объекты
    private static Seting rsSeting = null;

    public boolean bSound = false;
    public boolean bSnow = true;
    /**
     * Only ever raised, by setAvailableLevel under the rule stated there.
     */
    public byte bAvailableLevel = 0;

    public byte bLanguage = 0;

    /**
     * Row layout is {name, score}; an empty score marks a free row, and scores are compared as
     * decimal integers.
     */
    public String[][] arRecords = {{"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}};
    public String sUserName = "USER";

    public M() {
        // A new MIDlet object starts unpublished until startApp sets it.
        instance = null;

    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
    }

    protected void startApp() throws MIDletStateChangeException {
        // The platform calls startApp again on resume after pauseApp, so this guard builds
        // settings and the screen only once.
        if (instance == null) {
            instance = this;
            // читаем настройки
            rsSeting = new Seting();
            bSound = rsSeting.getSound(bSound);
            bSnow = rsSeting.getSnow(bSnow);
            bLanguage = rsSeting.getLanguage(bLanguage);
            bAvailableLevel = rsSeting.getAvailableLevel(bAvailableLevel);
            // Читаем таблицу лидеров
            loadUser(rsSeting.getTopUser(null));
            sUserName =  rsSeting.getUserName(sUserName);

            rsSeting.free();
            rsSeting = null;
            display = Display.getDisplay(this);
            formMain = new Main();
            display.setCurrent(formMain);

        }
    }

    public void quitApp() {
        // destroyApp is run here because the platform does not call it after notifyDestroyed.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public static Image loadImage(char cName) {
        return loadImage(String.valueOf(cName));
    }

    /**
     * Returns null instead of throwing when the resource can't be read, so callers must check for
     * it; for example, 'a' loads "/a.png".
     */
    public static Image loadImage(String sName) {
        try {
            return Image.createImage("/" + sName + ".png");
        } catch (IOException ex) {

        }
        return null;
    }

    public void setAvailableLevel(byte bLevel) {
        // Only raises the stored level, and only at multiples of 5 or at 24: with 5 stored, 10 and
        // 24 are saved while 12 is ignored.
        if (bLevel > bAvailableLevel && ((bLevel % 5) == 0 || bLevel == 24)) {
            rsSeting = new Seting();
            bAvailableLevel = bLevel;
            rsSeting.setAvailableLevel(bAvailableLevel);
            rsSeting.free();
            rsSeting = null;
        }
    }

    public void setSetings() {
        // Writes sound, snow and language only; the available level and the records have their own
        // writers.
        rsSeting = new Seting();
        rsSeting.setSnow(bSnow);
        rsSeting.setSound(bSound);
        rsSeting.setLanguage(bLanguage);

        rsSeting.free();
        rsSeting = null;
    }

    public byte[] loadData(int len) {
        byte[] b = null;

        InputStream is;
        // Opens "/h_" plus the language number, for example "/h_1" for language 1; a null instance
        // throws NullPointerException here, which gives a null result just like a missing
        // resource.
        try {
            is = instance.getClass().getResourceAsStream("/h_" + String.valueOf(bLanguage));
        } catch (java.lang.NullPointerException ex) {
            return null;
        }

        if (is == null) return null;
        DataInputStream dis = new DataInputStream(is);
        b = load.loadTxt(len, dis);

        return b;
    }

    /**
     * True when iPoint would enter the table, meaning some row is free or holds a strictly lower
     * score; a tie does not qualify, so with every row full at 100, a score of 100 returns false.
     */
    public boolean MayAddUser(int iPoint) {
        boolean f = false;
        for (int i = 0; i < arRecords.length && !f; i++) {
            if (arRecords[i][1].length() < 1 || Integer.parseInt(arRecords[i][1]) < iPoint) {
                f = true;
            }
        }
        return f;
    }

    /**
     * Inserts at the first free or lower-scored row and shifts every later row down one place, so
     * the last row's old content falls off. Example: scores 50, 30, 10, free with 40 added become
     * 50, 40, 30, 10. A score equal to an existing one lands below it.
     */
    public void AddUser(String sName, int iPoint) {
        boolean f = false;

        String sNameSaved = "";
        String sNameDown = "";
        String sPointDown = "";
        String sPointSaved = "";

        for (int i = 0; i < arRecords.length; i++) {
            // sNameDown/sPointDown carry the row pushed down from above, and sNameSaved/sPointSaved
            // save the current row before it is overwritten.
            if (f) {
                // On the last row nothing below remains to receive the saved content.
                if (i < arRecords.length - 1) {
                    sNameSaved = arRecords[i][0];
                    sPointSaved = arRecords[i][1];
                }
                arRecords[i][0] = sNameDown;
                arRecords[i][1] = sPointDown;


                sNameDown = sNameSaved;
                sPointDown = sPointSaved;


            } else {
                // The empty check comes first so parseInt never sees a free row's empty score.
                if (arRecords[i][1].length() < 1 || Integer.parseInt(arRecords[i][1]) < iPoint) {
                    sNameDown = arRecords[i][0];
                    sPointDown = arRecords[i][1];
                    arRecords[i][0] = sName;
                    arRecords[i][1] = String.valueOf(iPoint);
                    f = true;
                }
            }

        }
        // Если поменялись местами то записыаем
        if (f) saveUser();

    }

    /**
     * Parses the layout saveUser writes: a row-count byte, then for each row a name and a score,
     * each as a length byte followed by that many one-byte chars. Example: bytes 1, 3, 'A', 'N',
     * 'N', 3, '1', '2', '0' give row 0 = {"ANN", "120"}. Parsing stops when data ends, and rows
     * past the count keep their previous content.
     */
    private void loadUser(byte[] data) {
        int i = 0;
        if (data == null) {
            for (i = 0; i < arRecords.length; i++) {
                arRecords[i][0] = "";
                arRecords[i][1] = "";
            }
        } else {
            int iR = data[i];
            i++;
            int iC = 0;
            int iL = 0;
            while (i < data.length && iC < iR) {
                int iN = 0;
                while (iN <= 1 && i < data.length) {
                    iL = data[i];
                    i++;
                    arRecords[iC][iN] = "";
                    int j = 0;
                    // A length byte that runs past the array is cut off at the last byte.
                    while (j < iL && (i + j) < data.length) {
                        arRecords[iC][iN] += (char) (data[i + j]);
                        j++;
                    }
                    i += j;
                    iN++;
                }
                iC++;
            }
        }

    }

    /**
     * The user name is saved on every call, even when the table is written as null because row 0
     * is incomplete.
     */
    public void saveUser() {
        rsSeting = new Seting();
        rsSeting.setUserName(sUserName);
        int len = 0;
        int i = 0;
        byte[] data = null;
        if (arRecords[0][0].length() < 1 || arRecords[0][1].length() < 1) {
            rsSeting.setTopUser(data);
        } else {
            // определяем всего строк
            int iC = 0;
            // One byte for the row count, plus for each full row two length bytes and the chars of
            // both strings; counting stops at the first row missing a name or a score.
            len = 1;
            for (i = 0; i < arRecords.length; i++) {
                if (arRecords[i][0].length() > 0 && arRecords[i][1].length() > 0) {
                    iC++;
                    len += 2 + arRecords[i][0].length() + arRecords[i][1].length();
                } else {
                    break;
                }
            }

            data = new byte[len];
            // The (byte) casts keep only the low 8 bits of the count, the lengths and each char.
            data[0] = (byte) iC;
            int iN = 1;
            for (i = 0; i < iC; i++) {
                for (int i1 = 0; i1 <= 1; i1++) {
                    data[iN] = (byte) arRecords[i][i1].length();
                    iN++;
                    int j = 0;
                    for (j = 0; j < arRecords[i][i1].length(); j++) {

                        data[iN + j] = (byte) arRecords[i][i1].charAt(j);
                    }
                    iN += j;
                }
            }

            rsSeting.setTopUser(data);
        }
        rsSeting.free();
        rsSeting = null;


    }

}
