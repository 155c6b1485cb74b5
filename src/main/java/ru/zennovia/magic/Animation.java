/*
 * Loads a frame table from "/<name>.anm" and keeps a Vector of running instances, each with a
 * position, a current frame and a start time, drawing their frames through a Matrix. When any
 * instance moves, addAnim starts a background thread through checkGo. Every 10 ms that thread
 * calls canRefresh, which advances frames by elapsed time, reports finished non-cyclic instances
 * to target._end and removes them, then asks target._repaint. addAnim returns increasing ids,
 * which are used to find, move, delete or query instances. free and delAllAnim stop the thread by
 * clearing fGo.
 */
package ru.zennovia.magic;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Animation implements Runnable {
    private MagicSuper target;
    private byte[][][] arbAnimation = null;
    private Matrix mt;

    /**
     * One running instance of an animation: its position, current frame, start time, and the
     * cumulative frame end times computed by getarTic.
     */
    private class elAnimation {
        private int x, y;
        private int index;
        private int[] arTic = null;
        private int count;
        private int id;
        private boolean move = false;
        private boolean paint = true;
        private boolean cycle = false;
        private boolean end;
        private long lStart;
        private byte curShot;

        /**
         * Ids come from the outer counter iAnimIndex, so the first instance gets 1 and each later
         * one the next number; lStart is set only for moving instances, and addAnim always passes
         * move as true.
         */
        public elAnimation(int iAnim, int _x, int _y, boolean _move, boolean _cycle) {
            index = iAnim;
            x = _x;
            y = _y;
            move = _move;
            if (move) lStart = System.currentTimeMillis();
            curShot = 0;
            arTic = getarTic(index);
            count = arTic.length;
            iAnimIndex++;
            id = iAnimIndex;
            cycle = _cycle;
            end=false;
        }

    }

    private Vector vAnim = new Vector();
    private int iAnimIndex = 0;
    private boolean fGo = false;
    private Thread thGo = null;
    /**
     * Id of the last non-cyclic instance that stepped a frame, passed to target._repaint; it stays
     * -1 until one has.
     */
    public int iNeedRefreshId=-1;

    public Animation(MagicSuper _target, Matrix _mt, char c) {
        target = _target;
        mt = _mt;
        createAnimation(String.valueOf(c));
    }

    public Animation(MagicSuper _target, Matrix _mt, String s) {
        target = _target;
        mt = _mt;
        createAnimation(s);
    }

    /**
     * The loop exits on the first check after fGo turns false or after checkGo has started a newer
     * thread, so only one thread advances the frames.
     */
    public void run() {
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
            }
            if (fGo && thGo == Thread.currentThread())
                if (canRefresh(System.currentTimeMillis())) target._repaint(iNeedRefreshId);
        } while (fGo && thGo == Thread.currentThread());
    }

    public void free() {
        // Clearing fGo makes the timer thread leave its loop on its next check; mt is only dropped
        // here, not freed.
        fGo = false;

        mt = null;
        arbAnimation = null;
        vAnim.removeAllElements();
        System.gc();
    }

    public int addAnim(int iAnim, int x, int y) {
        return addAnim(iAnim, x, y, false);
    }

    /**
     * Returns the new instance's id; the instance starts at frame 0 with its clock at the current
     * time.
     */
    public int addAnim(int iAnim, int x, int y, boolean _cycle) {
        elAnimation anim = new elAnimation(iAnim, x, y, true, _cycle);
        vAnim.addElement(anim);
        // The new instance moves, so this starts the timer thread if it was stopped.
        checkGo();
        return anim.id;
    }

    public void delAnim(int iId) {
        elAnimation anim;
        boolean f = true;
        for (int i = 0; i < vAnim.size() && f; i++) {
            anim = (elAnimation) vAnim.elementAt(i);
            if (anim.id == iId) {
                f = false;
                vAnim.removeElement(anim);
            }
        }
        // Stops the timer once no moving instance remains; an unknown id removes nothing.
        checkGo();
    }

    public void flyAllAnim(int iX, int iY) {
        elAnimation anim;
        for (int i = 0; i < vAnim.size(); i++) {
            anim = (elAnimation) vAnim.elementAt(i);
            anim.x += iX;
            anim.y += iY;
        }
    }

    /**
     * Adds the offset to the current position rather than setting a new one.
     */
    public void flyAnim(int iId, int iX, int iY) {
        elAnimation anim;

        for (int i = 0; i < vAnim.size(); i++) {
            anim = (elAnimation) vAnim.elementAt(i);
            if (anim.id == iId) {
                anim.x += iX;
                anim.y += iY;
            }
        }
    }

    /**
     * canRefresh removes a non-cyclic instance once it finishes, so this then turns false; it is
     * still true while target._end runs, because removal follows that call.
     */
    public boolean existAnim(int iId) {
        elAnimation anim;
        boolean f = true;
        for (int i = 0; i < vAnim.size() && f; i++) {
            anim = (elAnimation) vAnim.elementAt(i);
            if (anim.id == iId) {
                f = false;
            }
        }
        return !f;
    }

    /**
     * Returns false for an id that is not in the list.
     */
    public boolean endAnim(int iId) {
        elAnimation anim;
        boolean f = true;
        boolean fRes=false;
        for (int i = 0; i < vAnim.size() && f; i++) {
            anim = (elAnimation) vAnim.elementAt(i);
            if (anim.id == iId) {
                f = false;
                fRes=anim.end;
            }
        }
        return fRes;
    }
    
    public void delAllAnim() {
        vAnim.removeAllElements();
        // Unlike free, this keeps the frame table and the Matrix, so new instances can still be
        // added.
        fGo = false;
    }

    /**
     * Width of the Matrix piece used by the first frame of animation iAnim.
     */
    public int getWidth(int iAnim) {
        return mt.getWidth(arbAnimation[iAnim][0][0]);
    }

    public void repaint(Graphics g, int iX, int iY) {
        elAnimation anim;
        // The timer thread removes finished animations; holding the list keeps it whole here.
        synchronized (vAnim) {
            for (int i = 0; i < vAnim.size(); i++) {
                anim = (elAnimation) vAnim.elementAt(i);
                // The draw position is the instance position, plus the frame's signed dx and dy,
                // plus the caller's offset: x 10, dx -2 and iX 5 draw at 13.
                mt.drawImage(g, arbAnimation[anim.index][anim.curShot][0], anim.x + arbAnimation[anim.index][anim.curShot][2] + iX, anim.y + arbAnimation[anim.index][anim.curShot][3] + iY);
            }
        }
    }

    /**
     * File layout: a count byte, then per animation a frame-count byte and 4 bytes per frame
     * {image, duration, dx, dy}. A missing file leaves arbAnimation null.
     */
    private void createAnimation(String sPath) {
        InputStream is;
        try {
            is = getClass().getResourceAsStream("/" + sPath + ".anm");
        } catch (java.lang.NullPointerException ex) {
            return;
        }
        if (is == null) return;
        DataInputStream dis = new DataInputStream(is);
        int iCA = 0;
        byte b;

        try {
            b = dis.readByte();
            // Counts are read unsigned, so a file can hold up to 255 animations with up to 255
            // frames each.
            iCA = byteToInt(b);
            int iCS = 0;
            arbAnimation = new byte[iCA][][];
            for (int i = 0; i < iCA; i++) {
                b = dis.readByte();
                iCS = byteToInt(b);
                arbAnimation[i] = new byte[iCS][4];
                for (int j = 0; j < iCS; j++) {
                    for (int k = 0; k < 4; k++) {
                        b = dis.readByte();
                        arbAnimation[i][j][k] = b;
                    }
                }
            }


        } catch (IOException ex) {
            // A file that ends early leaves the current row partly filled and every later row
            // null.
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

    /**
     * Keeps fGo in line with whether any instance moves. When running, it re-scans the list and
     * may stop; when stopped, it starts a new thread as soon as one moving instance exists.
     * Starting a thread replaces thGo, so any older thread exits at its own check in run.
     */
    private void checkGo() {
        elAnimation anim;
        int i = 0;
        if (fGo) {
            boolean f = false;
            for (i = 0; i < vAnim.size() && !f; i++) {
                anim = (elAnimation) vAnim.elementAt(i);
                f = anim.move;
            }
            fGo = f;
        } else {
            for (i = 0; i < vAnim.size() && !fGo; i++) {
                anim = (elAnimation) vAnim.elementAt(i);
                fGo = anim.move;
            }
            if (fGo) {
                thGo = new Thread(this);
                thGo.start();
            }
        }
    }

    /**
     * Steps each unfinished instance at most one frame per call, comparing elapsed time in 20 ms
     * units with its cumulative arTic. Example: durations 5, 5, 10 give arTic 5, 10, 20, so frame
     * 0 stays until elapsed / 20 exceeds 5, that is from 120 ms on. The result is set by the last
     * instance changed in this pass: true for a step, false for a removal.
     */
    private boolean canRefresh(long ll) {
        boolean f = false;
        elAnimation anim;

        for (int i = 0; i < vAnim.size(); i++) {
            anim = (elAnimation) vAnim.elementAt(i);
            if (!anim.end)
                if ((ll - anim.lStart) / 20 > anim.arTic[anim.curShot]) {
                    if (anim.curShot + 1 == anim.count && !anim.cycle) {
                        target._end(anim.id);
                        vAnim.removeElement(anim);
                        // The next animation has moved into this place.
                        i--;
                        f = false;
                    } else {
                        // A cyclic animation wraps to frame 0 and restarts its clock, since arTic
                        // is measured from lStart. curShot never holds count, as repaint reads it.
                        if (anim.curShot + 1 == anim.count && anim.cycle) {
                            anim.curShot = 0;
                            anim.lStart = ll;
                        } else
                            anim.curShot++;
                        if(!anim.cycle)iNeedRefreshId=anim.id;
                        f = true;
                    }
                }
        }
        
        return f;

    }

    /**
     * Reads the byte as 0..255; for example, -56 becomes 200.
     */
    private int byteToInt(byte x) {
        return x & 0xff;
    }

    /**
     * Running sums of the frame durations, read unsigned: durations 3 and 4 give 3 and 7.
     */
    private int[] getarTic(int iAnim) {
        int[] ar = null;
        int iS = 0;
        ar = new int[arbAnimation[iAnim].length];
        for (int i = 0; i < arbAnimation[iAnim].length; i++) {
            iS += byteToInt(arbAnimation[iAnim][i][1]);
            ar[i] = iS;
        }
        return ar;

    }
}
