/*
 * Draws numbered rectangular pieces of one sheet image. The image comes from "/<name>.png" or from
 * the caller, and "/<name>.img" lists each piece as x, y, width and height in unsigned bytes.
 * drawImage clips the Graphics to the destination rectangle and draws the whole sheet shifted so
 * the chosen piece falls inside the clip, then restores the caller's clip. ready is true only when
 * both the image and a non-empty table are present; otherwise drawing does nothing.
 */
package ru.zennovia.magic;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Matrix {
    private Image imBack = null;
    private byte[][] arbMatrix = null;
    public boolean ready = false;
    /**
     * The anchor combinations drawImage handles; any other anchor draws nothing.
     */
    private final int gLT = Graphics.LEFT | Graphics.TOP, gVH = Graphics.VCENTER | Graphics.HCENTER, gTH = Graphics.HCENTER | Graphics.TOP, gBR = Graphics.BOTTOM | Graphics.RIGHT, gLV = Graphics.LEFT | Graphics.VCENTER;

    public Matrix(char cName) {
        createMatrix(String.valueOf(cName));
    }

    public Matrix(String sName) {
        createMatrix(sName);
    }


    public Matrix(Image im, String s) {
        createMatrix(im, s);
    }

    public Matrix(Image im, char s) {
        createMatrix(im, String.valueOf(s));
    }

    public int getWidth(int i) {
        // Returns -1 for an index past the table; sizes are read unsigned, so they go up to 255.
        return i < arbMatrix.length ? byteToInt(arbMatrix[i][2]) : -1;
    }

    public int getHeight(int i) {
        return i < arbMatrix.length ? byteToInt(arbMatrix[i][3]) : -1;
    }

    public void drawImage(Graphics g, int i, int iX, int iY) {
        drawImage(g, i, iX, iY, gLT, -1, -1);
    }

    public void drawImage(Graphics g, int i, int iX, int iY, int anchor) {
        drawImage(g, i, iX, iY, anchor, -1, -1);
    }

    /**
     * iXCmax and iYCmax are right and bottom limits in the same coordinates, or -1 for none, and
     * the clip is shortened to end there. Example with gLT: iX 100, width 40 and iXCmax 120 give a
     * clip width of 20.
     */
    public void drawImage(Graphics g, int i, int iX, int iY, int anchor, int iXCmax, int iYCmax) {
        if (!ready) return;
        if (i >= arbMatrix.length) return;
        // setClip replaces the clip rather than intersecting it, so the caller's clip is saved
        // here and restored at the end.
        int iCX = g.getClipX();
        int iCY = g.getClipY();
        int iCW = g.getClipWidth();
        int iCH = g.getClipHeight();
        switch (anchor) {
            case gVH:
                // (2 * iX - w) >> 1 is the left edge centred on iX, rounded down: iX 50 and width
                // 11 give 44. The sheet is drawn at that edge minus the piece's x, so a piece at x
                // 32 puts the sheet at 12.
                g.setClip((2 * iX - getWidth(i)) >> 1, (2 * iY - getHeight(i)) >> 1, iXCmax == -1 ? getWidth(i) : ((2 * iX - getWidth(i)) >> 1) + getWidth(i) > iXCmax ? (iXCmax - ((2 * iX - getWidth(i)) >> 1)) : getWidth(i), iYCmax == -1 ? getHeight(i) : ((2 * iY - getHeight(i)) >> 1) + getHeight(i) > iYCmax ? iYCmax - ((2 * iY - getHeight(i)) >> 1) : getHeight(i));
                g.drawImage(imBack, ((2 * iX - getWidth(i)) >> 1) - byteToInt(arbMatrix[i][0]), ((2 * iY - getHeight(i)) >> 1) - byteToInt(arbMatrix[i][1]), Graphics.TOP | Graphics.LEFT);
                break;
            case gTH:
                g.setClip((2 * iX - getWidth(i)) >> 1, iY, iXCmax == -1 ? getWidth(i) : ((2 * iX - getWidth(i)) >> 1) + getWidth(i) > iXCmax ? (iXCmax - ((2 * iX - getWidth(i)) >> 1)) : getWidth(i), iYCmax == -1 ? getHeight(i) : iY + getHeight(i) > iYCmax ? iYCmax - iY : getHeight(i));
                g.drawImage(imBack, ((2 * iX - getWidth(i)) >> 1) - byteToInt(arbMatrix[i][0]), iY - byteToInt(arbMatrix[i][1]), Graphics.TOP | Graphics.LEFT);
                break;
            case gLT:
                g.setClip(iX, iY, iXCmax == -1 ? getWidth(i) : iX + getWidth(i) > iXCmax ? iXCmax - iX : getWidth(i), iYCmax == -1 ? getHeight(i) : iY + getHeight(i) > iYCmax ? iYCmax - iY : getHeight(i));
                g.drawImage(imBack, iX - byteToInt(arbMatrix[i][0]), iY - byteToInt(arbMatrix[i][1]), Graphics.TOP | Graphics.LEFT);
                break;
            case gLV:
                g.setClip(iX, iY - (getHeight(i) >> 1), iXCmax == -1 ? getWidth(i) : iX + getWidth(i) > iXCmax ? iXCmax - iX : getWidth(i), iYCmax == -1 ? getHeight(i) : iY - (getHeight(i) >> 1) + getHeight(i) > iYCmax ? iYCmax - (iY - (getHeight(i) >> 1)) : getHeight(i));
                g.drawImage(imBack, iX - byteToInt(arbMatrix[i][0]), iY - (getHeight(i) >> 1) - byteToInt(arbMatrix[i][1]), Graphics.TOP | Graphics.LEFT);
            default:
        }
        g.setClip(iCX, iCY, iCW, iCH);
    }

    public int size() {
        return arbMatrix == null ? 0 : arbMatrix.length;
    }

    /**
     * ready is cleared so later drawImage calls return at once.
     */
    public void free() {
        ready = false;
        arbMatrix = null;
        imBack = null;
        System.gc();
    }

    private void createMatrix(String sName) {
        try {
            imBack = Image.createImage("/" + sName + ".png");
        } catch (IOException ex) {
            imBack = null;
        }
        LoadMatrix(sName);
        // A missing png leaves imBack null, so ready stays false.
        ready = imBack != null && size() > 0;
    }

    private void createMatrix(Image im, String s) {
        imBack = im;
        // The table is looked up by s even though the caller supplies the image.
        LoadMatrix(s);
        ready = imBack != null && size() > 0;
    }

    private void LoadMatrix(String sName) {
        InputStream is;
        try {
            is = getClass().getResourceAsStream("/" + sName + ".img");
        } catch (java.lang.NullPointerException ex) {
            return;
        }
        if (is == null) return;
        DataInputStream dis = new DataInputStream(is);
        byte b;
        int len;
        try {
            b = dis.readByte();
            // The count is read unsigned; entries are stored signed and widened by byteToInt when
            // used.
            len = byteToInt(b);
            arbMatrix = new byte[len][4];


            for (int i = 0; i < len; i++) {
                //  {x,y,w,h}
                for (int j = 0; j < 4; j++) {
                    b = dis.readByte();
                    arbMatrix[i][j] = b;
                }
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        } finally {
            try {
                dis.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            dis = null;
        }
    }

    private int byteToInt(byte x) {
        return x & 0xff;
    }

}
