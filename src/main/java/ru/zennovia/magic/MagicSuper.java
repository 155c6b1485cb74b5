/*
 * Callbacks that Animation uses to request a repaint and to report a finished instance.
 */
package ru.zennovia.magic;

public interface MagicSuper {
    public void _repaint(int iRSpaint);
    public void _end(int iId);
}
