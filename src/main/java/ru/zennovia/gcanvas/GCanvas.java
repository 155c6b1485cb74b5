package ru.zennovia.gcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas under Main. iw and ih are the size Main draws into. When the size is not
 * known at construction, bWaitSizeChange stays true and sizeChanged calls InitCanvas once it is.
 * getKey packs every meaning of a key into one decimal place per kind, so checkKey can test each
 * meaning on its own: 10..19 digits 0..9, 20 '#', 21 '*' in the units and tens, 100..400 up,
 * down, left, right in the hundreds, 2000 the right soft key in the thousands, 10000 fire.
 */
public abstract class GCanvas extends Canvas
{
	private static final int KEY_SOFT_RIGHT = -7;

	public int iw, ih;
	public boolean bWaitSizeChange;

	public GCanvas()
	{
		// bWaitSizeChange is still false here, so a sizeChanged raised by the mode change does
		// not reach InitCanvas before Main's fields are set.
		setFullScreenMode(true);
		iw = getWidth();
		ih = getHeight();
		bWaitSizeChange = iw < 1 || ih < 1;
	}

	public abstract void InitCanvas();

	/**
	 * Draws nothing, so Main can paint over the last frame.
	 */
	public void paint(Graphics g)
	{
	}

	protected void sizeChanged(int w, int h)
	{
		if (bWaitSizeChange && w > 0 && h > 0)
		{
			iw = w;
			ih = h;
			bWaitSizeChange = false;
			InitCanvas();
		}
	}

	public int getKey(int keyCode)
	{
		int iKey = 0;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			iKey = keyCode - KEY_NUM0 + 10;
		else if (keyCode == KEY_POUND)
			iKey = 20;
		else if (keyCode == KEY_STAR)
			iKey = 21;
		else if (keyCode == KEY_SOFT_RIGHT)
			iKey = 2000;
		int iAction = 0;
		try
		{
			iAction = getGameAction(keyCode);
		}
		catch (IllegalArgumentException ex)
		{}
		if (iAction == UP)
			iKey += 100;
		else if (iAction == DOWN)
			iKey += 200;
		else if (iAction == LEFT)
			iKey += 300;
		else if (iAction == RIGHT)
			iKey += 400;
		else if (iAction == FIRE)
			iKey += 10000;
		return iKey;
	}

	public boolean checkKey(int key, int code)
	{
		int iPlace = 100;
		if (code < iPlace)
			return key % iPlace == code;
		while (code >= iPlace * 10)
			iPlace *= 10;
		return (key / iPlace) % 10 == code / iPlace;
	}
}
