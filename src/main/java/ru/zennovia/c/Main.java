/*
 * Runs a MIDP canvas for a block-clearing game, in which the single byte bState picks which screen
 * paint, keyPressed, run and createWindow serve. createWindow builds each screen into off-screen
 * images that paint only copies. startLevel sets up a 12-row by 10-column field and starts a
 * worker thread that ticks every 10 ms. On each tick it turns the command keyPressed left in
 * bPressKey into cursor moves, clears and bonuses, while a timer reveals a preview row and
 * addNewLine pushes it in at the bottom. A clear always runs checkFire or checkBonus, then
 * clearFire or clearBonus, dropAfterFire, slideAfterFire and drawField, in that order. The level
 * picker and name entry start their own thread loops, which end when bState changes; all threads
 * share bPressKey, bState, barField and the repaint flags as plain fields.
 */
package ru.zennovia.c;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.zennovia.gcanvas.GCanvas;
import ru.zennovia.magic.Animation;
import ru.zennovia.magic.MagicSuper;
import ru.zennovia.magic.Matrix;
import ru.zennovia.txt.OutText;
import ru.zennovia.txt.WorkFont;

/**
 * Acts as its own Runnable: run() picks its loop from bState only once, at thread start, so each
 * new Thread(this) must be started after bState and the layout fields for that state are set.
 */
public class Main extends GCanvas implements Runnable, MagicSuper
{
	/**
	 * One row per level, indexed by bLevel; there are 25 rows, so the highest index is 24, the
	 * same cap the records screen uses. Row 0 gives 3 colours and a speed-up every third line
	 * (column 1 = 2 lets bTimeWait_Update count 2, 1, 0, -1). It also gives 20 lines to clear, 40
	 * ticks between preview cells falling to at least 12, and 3 filled rows at the start.
	 */
	private final byte [][] barLevel = {{3, 2, 20, 40, 3, 12}, {3, 1, 25, 40, 4, 12}, {3, 1, 25, 38, 4, 12}, {3, 1, 30, 35, 4, 12}, {3, 1, 35, 30, 5, 11}, {4, 2, 30, 35, 4, 11}, {4, 1, 40, 35, 5, 11}, {4, 1, 45, 33, 5, 11}, {4, 1, 50, 32, 5, 11}, {4, 1, 50, 30, 6, 10}, {5, 2, 40, 35, 5, 11}, {5, 1, 45, 33, 6, 11}, {5, 1, 55, 32, 6, 11}, {5, 1, 60, 31, 7, 10}, {5, 1, 60, 30, 7, 10}, {6, 1, 50, 35, 6, 10}, {6, 1, 55, 32, 7, 10}, {6, 1, 60, 30, 8, 9}, {6, 1, 70, 30, 9, 9}, {6, 0, 80, 30, 10, 8}, {6, 1, 20, 30, 10, 9}, {6, 1, 40, 30, 10, 8}, {6, 0, 60, 30, 10, 7}, {6, 0, 80, 30, 10, 7}, {6, 0, 100, 30, 10, 6}};
/*0 - количество цветов
 * 1 - число новых линий между ускорениями
 * 2 - количество линий до окончания уровня
 * 3 - начальная задержка между появлением фигур новой линии
 * 4 - стартовая высота поля
 * 5 - минимальная задержка*/
	
	private final byte bLenX = 10;
	/**
	 * bonusEndField packs a cell into one int as y * 10 + x, which only decodes correctly while
	 * bLenX stays 10.
	 */
	private final byte bLenY = 12;
	/**
	 * Marker that clearFire writes into cells it has claimed; it must differ from every real cell
	 * value, and those stay below 40 in this class.
	 */
	private final byte bFireCheck = 50;
	/**
	 * Number of flakes initSnow allocates, each one int[6] row of iarSnow.
	 */
	private final byte bCountSnow = 40;
	/**
	 * Screen selector: 0 first screen, 5 main menu, 50 play, 55 end-of-level fill, 60 level
	 * cleared, 65 level picker, 70 settings, 80 help menu, 85, 87 and 88 help pages, 100 game
	 * over, 110 name entry, 120 records list.
	 */
	private byte bState;
	/**
	 * Row is bLevel. Each placement loop in fillNewLine and addBonus draws rand(50), giving 0..49,
	 * and places one more special cell while the draw exceeds the threshold t, so each draw
	 * succeeds with (49 - t) / 50. A threshold of 46 gives 3 in 50; 50 can never be beaten.
	 * Consecutive successes put several of one kind in a line.
	 */
	private final byte [][] bBonus = {{50, 50, 50, 50, 50, 50, 50}, {40, 46, 50, 50, 50, 50, 50}, {42, 46, 49, 50, 50, 50, 50}, {44, 46, 48, 50, 50, 50, 50}, {46, 46, 47, 50, 50, 50, 50}, {38, 46, 48, 48, 50, 50, 45}, {40, 47, 46, 48, 50, 50, 45}, {42, 48, 44, 47, 50, 50, 45}, {44, 48, 42, 47, 50, 45, 45}, {46, 46, 40, 46, 50, 48, 45}, {34, 46, 46, 46, 48, 45, 44}, {36, 47, 44, 46, 48, 50, 44}, {38, 46, 42, 47, 47, 45, 44}, {40, 45, 40, 47, 47, 50, 44}, {42, 45, 40, 47, 46, 45, 44}, {30, 42, 42, 46, 46, 45, 43}, {34, 44, 40, 46, 46, 50, 42}, {38, 46, 38, 47, 47, 45, 41}, {42, 46, 36, 47, 47, 50, 40}, {45, 45, 35, 45, 48, 45, 38}, {30, 40, 44, 46, 45, 45, 42}, {32, 44, 40, 46, 45, 50, 42}, {34, 48, 36, 46, 46, 45, 40}, {36, 49, 35, 45, 46, 50, 42}, {38, 45, 35, 45, 45, 45, 35}};
/*пороги появления бонусов в новой линии (0-50, 50 - не появляется):
 * 0 - фигура-бонус своего цвета (+10)
 * 1..5 - бонусы 21..25
 * 6 - закрытая фигура (+30)*/

	private final byte bLenMainMenu = 6;
	/**
	 * With bLenMainMenu these counts drive the wrap-around of the menu cursors in keyPressed and
	 * the row step in createWindow, so each must equal the number of items drawn for its menu.
	 */
	private final byte bLenSetingMenu = 4;
	private final byte bLenHelpMenu = 4;
	
	/**
	 * 48 values scaled by 10000, rising from 0 to 10000 at index 12, back to 0 at 24, down to
	 * -10000 at 36 and up again. initSnow and updateSnow read it modulo 48 and multiply by a
	 * flake's amplitude / 10000, so the horizontal offset stays within plus or minus that
	 * amplitude in pixels.
	 */
	private final int [] iarSnowConst = {0, 1305, 2588, 3826, 5000, 6087, 7071, 7933, 8660, 9238, 9659, 9914, 10000, 9914, 9659, 9238, 8660, 7933, 7071, 6087, 5000, 3826, 2588, 1305, 0, -1305, -2588, -3826, -5000, -6087, -7071, -7933, -8660, -9238, -9659, -9914, -10000, -9914, -9659, -9238, -8660, -7933, -7071, -6087, -5000, -3826, -2588, -1305};

	/**
	 * Preview row that addNewLine copies into row 0 of barField; drawNewLine reveals it one cell
	 * at a time.
	 */
	private byte [] barNewLine;
	/**
	 * Pixel size of one cell, taken by startLevel from frame 0 of the 't' set; it is 0 until a
	 * level or the bonus help page sets it.
	 */
	private byte bSizeBox;
	/**
	 * Command handed from keyPressed to the running thread. In play, ±1 and ±2 are moves that
	 * repeat while held, and ±3 and ±5 are one-shot actions cleared after use. In the level picker
	 * ±1 steps the level. In name entry 0..9, 10, 15, 16 and 20 are commands, and -1 means none
	 * pending.
	 */
	private byte bPressKey;
	/**
	 * How many preview cells are revealed; when it passes bLenX the line is pushed and the count
	 * restarts at 0.
	 */
	private byte bCountNew;
	/**
	 * Ticks between preview cells, each tick a 10 ms sleep plus loop work; addNewLine lowers it by
	 * one per speed-up while it stays above column 5 of barLevel.
	 */
	private byte bTimeWait;
	/**
	 * Lines left until the next speed-up; addNewLine refills it from column 1 of barLevel once it
	 * drops below zero.
	 */
	private byte bTimeWait_Update;
	/**
	 * Screen position of imGameField; the _Dec pair below is the border offset of the cell grid
	 * inside that image.
	 */
	private byte bMainField_X, bMainField_Y;
	private byte bMainField_X_Dec, bMainField_Y_Dec;
	private byte bNewLine_X_Dec;
	private byte bTopPanel_X, bTopPanel_Y;
	private byte bTopPanelSmall_X, bTopPanelSmall_Y;
	private byte bTopPanel_H;
	private byte bTopPanelSmall_H;
	private byte bLevel;
	private byte bCountColour;
	/**
	 * 1 when the space above the field allows padding around the panel labels, else 0; fillTop and
	 * updateTop add it to heights and label offsets.
	 */
	private byte bTopFreeSpace;
	private byte bCurMainMenu;
	private byte bCurSetingMenu;
	private byte bCurHelpMenu;
	/**
	 * Scroll position of the open help page; createWindow redraws the whole page from it on every
	 * change.
	 */
	private byte bHelpSkip;
	private int iMainField_W, iMainField_H;
	private int iNewLine_W, iNewLine_H;
	private int iNewLine_X, iNewLine_Y;
	/**
	 * Per flake: [0] base x, [1] phase in -24..23, also the y it restarts at, [2] amplitude
	 * 10..39, [3] 1 or 2, [4] current x offset, [5] current y.
	 */
	private int [][] iarSnow;
	/**
	 * Left edge and width of each panel box's number area; fillTop sets them to the whole box and
	 * then moves them past the leading label frame.
	 */
	private int iLevel_X, iPoint_X, iLine_X;
	private int iLevel_W, iPoint_W, iLine_W;
	private int iPoint, iLine;
	private int iMenu_Y, iMenu_H, iMenu_W;
	private int iMenu_Step;
	/**
	 * Handle returned by anCursor.addAnim for the cursor, passed back to flyAnim on every step.
	 */
	private int iIdCursor;
	private int iNewLine_Y_Dec;
	private int iMenu_H_One;
	private int iLevel_Y,iPoint_Y;
	
	/**
	 * Set by the play loops every ninth tick; paint then moves the flakes, so flake positions
	 * change only on the painting thread.
	 */
	private boolean fUpdateSnow;
	/**
	 * Raised when score or line count change; paint redraws the panel numbers through updateTop
	 * before copying the panel.
	 */
	private boolean fUpdateTop;
	/**
	 * Asks the running loop to call repaint at the end of its current tick; _repaint raises it as
	 * well.
	 */
	private boolean fRepaint;
	/**
	 * Raised by bonus 25; the play loop adds 1000 ticks, about ten seconds of sleeps, to the wait
	 * for the next preview cell and lowers the flag.
	 */
	private boolean fBonusPause;
	/**
	 * While either flag is set the play loop does nothing, the preview timer included, and paint
	 * shows the field without its cells.
	 */
	private boolean fPause;
	private boolean fExitImage;
	private boolean fHelpScroll;
	/**
	 * Answer under the dotted box of the exit question: true quits to the menu, false resumes.
	 * endGame resets it to false.
	 */
	private boolean fExitYesNo;
	private byte [] bPosition;
	/**
	 * Cells as [row][column], with row 0 drawn at the bottom. Values are 0 empty, 1..6 colours, 7
	 * the end-of-level fill, 11..16 colour bonuses (colour + 10), 21..25 other bonuses and 31..36
	 * closed cells (colour + 30).
	 */
	private byte [][] barField;
	/**
	 * Border sizes; the first drawBorder call takes them from the frames of the 'bk' set, and
	 * later calls keep them.
	 */
	private byte bTopBorder, bLeftBorder;
	private byte bRightBorder, bBottomBorder;
	/**
	 * Panel layout chosen by startLevel: 0 a single row, 5 two rows as wide as the field, 1 a
	 * short panel plus a separate small panel.
	 */
	private byte bBigSize;
	/**
	 * Index into addLevel of the key code expected next on the records screen.
	 */
	private byte bEggs;
	
	/**
	 * Key codes that, pressed in this order on the records screen, add addLevel.length levels to
	 * the available ones.
	 */
	private final byte [] addLevel = {21, 12, 11, 10, 15};
	private Image imMain, imGameField, imCursor;
	private Image imBackLeft, imBackRight, imBackTop;
	private Image imBackTopSmall;
	private Image imGameField_Back;
	private Image imNewLine_Back;
	private Graphics gGameField;
	private Graphics gTopPanel;
	private Graphics gTopPanelSmall;
	private Random rnd;
	/**
	 * These are loaded on demand and released with free(). mtBack is reloaded with different sets
	 * ('bk', 'm') as screens change, so each path loads the set whose frames it is about to draw.
	 */
	private Matrix mtBox, mtBack, mtPoint, mtCursor;
	private Animation anCursor;
	private WorkFont wf;
	private OutText outt;
	
	/**
	 * Only allocates the model, with the cursor at row 0, column 4. The first screen is built here
	 * only when the inherited bWaitSizeChange is false.
	 */
	public Main()
	{
		imMain = null;
		imGameField = null;
		imCursor = null;
		barField = new byte[bLenY][bLenX];
		barNewLine = new byte[bLenX];
		rnd = new Random();
		bState = 0;
		bPressKey = 0;
		bPosition = new byte[]{0, bLenX / 2 - 1};
		mtBox = null;
		mtBack = null;
		mtPoint = null;
		mtCursor = null;
		anCursor = null;
		bCurMainMenu = 0;
		bCurSetingMenu = 0;
		bCurHelpMenu = 0;
		bHelpSkip = 0;
		fUpdateSnow = false;
		fRepaint = false;
		fBonusPause = false;
		fPause = false;
		fExitImage = false;
		fHelpScroll = false;
		fExitYesNo = false;
		bTopBorder = bLeftBorder = bRightBorder = bBottomBorder = 0;
		bEggs = 0;
	if (!bWaitSizeChange)
		InitCanvas();
	}
	
	/**
	 * Builds the first screen; any key then leads to the main menu.
	 */
	public void InitCanvas()
	{
		bState = 0;
		createWindow();
	}
	
	/**
	 * Copies what was prepared for the current state. The heavy drawing happened in createWindow,
	 * on the game thread, or in updateTop and updateSnow, which paint triggers here through flags.
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
		// States 0 and 5 share imMain; only the menu adds the markers beside the selected item.
		if (bState <= 5)
		{
			g.drawImage(imMain, 0, 0, Graphics.LEFT | Graphics.TOP);
			if (bState == 5)
				drawMenuSnow(g, bCurMainMenu, (iw - iMenu_W - 4) >> 1, iMenu_Y + 1, iMenu_W + 4, iMenu_Step);
		}
		else if (bState == 50 || bState == 55)
		{
			// Play and the end-of-level fill share this view: pause screen, exit question or the
			// normal field.
			if (!fPause)
				if (!fExitImage)
				{
					// Draw order is background, side columns, field, panel, cursor and snow, so
					// the cursor lies over the cells and snow over everything.
					g.setColor(M.iBackColor);
					g.fillRect(0, 0, iw, ih);
					// Each side image is at least ih / 2 tall (see startLevel), so two stacked
					// copies cover ih.
					g.drawImage(imBackLeft, 0, 0, Graphics.LEFT | Graphics.TOP);
					g.drawImage(imBackLeft, 0, imBackLeft.getHeight(), Graphics.LEFT | Graphics.TOP);
					g.drawImage(imBackRight, iw - imBackRight.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
					g.drawImage(imBackRight, iw - imBackRight.getWidth(), imBackRight.getHeight(), Graphics.LEFT | Graphics.TOP);
					// Panel numbers are redrawn on this thread; the game thread only raised
					// fUpdateTop.
					if (fUpdateTop)
						updateTop();
					g.drawImage(imGameField, bMainField_X, bMainField_Y, Graphics.LEFT | Graphics.TOP);
					g.drawImage(imBackTop, bTopPanel_X, bTopPanel_Y, Graphics.LEFT | Graphics.TOP);
					if (bBigSize == 1)
						g.drawImage(imBackTopSmall, bTopPanelSmall_X, bTopPanelSmall_Y, Graphics.LEFT | Graphics.TOP);
					// The cursor is positioned relative to the cell grid, so the grid offset
					// inside imGameField is added.
					if (anCursor != null)
						anCursor.repaint(g, bMainField_X + bMainField_X_Dec, bMainField_Y + bMainField_Y_Dec);
					if (M.instance.bSnow)
					{
						if (fUpdateSnow)
							updateSnow();
						drawSnow(g);
					}
				}
				else
				{
					// Exit question over the hidden field: three label frames sit side by side
					// with 2 pixel gaps, centred across iw. The two answers sit at the centres of
					// the left and right halves.
					g.drawImage(imGameField, bMainField_X, bMainField_Y, Graphics.LEFT | Graphics.TOP);
					mtBack.drawImage(g, 5, (iw - mtBack.getWidth(5) - mtBack.getWidth(8) - mtBack.getWidth(29) - 4) >> 1, (ih >> 1) - mtBack.getHeight(5) * 2, Graphics.LEFT | Graphics.TOP);
					mtBack.drawImage(g, 8, (iw + mtBack.getWidth(5) - mtBack.getWidth(8) - mtBack.getWidth(29)) >> 1, (ih >> 1) - mtBack.getHeight(5) * 2, Graphics.LEFT | Graphics.TOP);
					mtBack.drawImage(g, 29, (iw + mtBack.getWidth(5) + mtBack.getWidth(8) - mtBack.getWidth(29) + 4) >> 1, (ih >> 1) - mtBack.getHeight(5) * 2, Graphics.LEFT | Graphics.TOP);
					g.setColor(M.iCursorColor);
					mtBack.drawImage(g, 18, ((iw - mtBack.getWidth(18) * 2) >> 2), (ih >> 1) + mtBack.getHeight(18), Graphics.LEFT | Graphics.TOP);
					mtBack.drawImage(g, 19, ((iw - mtBack.getWidth(19) * 2) >> 2) + (iw >> 1), (ih >> 1) + mtBack.getHeight(18), Graphics.LEFT | Graphics.TOP);
					g.setStrokeStyle(Graphics.DOTTED);
					// The dotted box, 4 pixels wider on each side, marks frame 18 when fExitYesNo
					// is true and frame 19 when false.
					if (fExitYesNo)
						g.drawRect(((iw - mtBack.getWidth(18) * 2 ) >> 2) - 4, (ih >> 1) + mtBack.getHeight(18) - 4, mtBack.getWidth(18) + 8, mtBack.getHeight(18) + 8);
					else
						g.drawRect(((iw - mtBack.getWidth(19) * 2 ) >> 2) + (iw >> 1) - 4, (ih >> 1) + mtBack.getHeight(18) - 4, mtBack.getWidth(19) + 8, mtBack.getHeight(19) + 8);
					g.setStrokeStyle(Graphics.SOLID);
				}
			else
			{
				// Pause: field image without cells, frame 6 centred.
				g.drawImage(imGameField, bMainField_X, bMainField_Y, Graphics.LEFT | Graphics.TOP);
				mtBack.drawImage(g, 6, iw >> 1, ih >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		else if (bState == 60)
		{
			// Level cleared: frames 9 and 7 side by side, centred with a 4 pixel gap.
			mtBack.drawImage(g, 9, (iw - mtBack.getWidth(9) - mtBack.getWidth(7) - 4) >> 1, ih >> 1, Graphics.LEFT | Graphics.VCENTER);
			mtBack.drawImage(g, 7, (iw + mtBack.getWidth(9) - mtBack.getWidth(7) + 4) >> 1, ih >> 1, Graphics.LEFT | Graphics.VCENTER);
		}
		else if (bState == 70 || bState == 80)
		{
			g.drawImage(imMain, 0, 0, Graphics.LEFT | Graphics.TOP);
			if (bState == 70)
				drawMenuSnow(g, bCurSetingMenu, (iw - iMenu_W - 4) >> 1, iMenu_Y + 1, iMenu_W + 4, iMenu_Step);
			if (bState == 80)
				drawMenuSnow(g, bCurHelpMenu, (iw - iMenu_W - 4) >> 1, iMenu_Y + 1, iMenu_W + 4, iMenu_Step);
		}
		else if (bState == 65 || bState == 110 || bState == 120)
			g.drawImage(imMain, 0, 0, Graphics.LEFT | Graphics.TOP);
		else if (bState > 65 && bState <= 90)
		{
			g.drawImage(imMain, 0, 0, Graphics.LEFT | Graphics.TOP);
			// Help pages add frame 12 at the bottom only while fHelpScroll reports more content
			// below.
			if (bState >= 85 && fHelpScroll)
				mtBack.drawImage(g, 12, iw >> 1, ih - bBottomBorder - mtBack.getHeight(12), Graphics.HCENTER | Graphics.TOP);
		}
		else if (bState == 100)
		{
			// Game over: frames 8 and 22, which addNewLine loaded into mtBack before switching
			// state.
			mtBack.drawImage(g, 8, (iw - mtBack.getWidth(22) - mtBack.getWidth(8) - 4) >> 1, ih >> 1, Graphics.LEFT | Graphics.VCENTER);
			mtBack.drawImage(g, 22, (iw + mtBack.getWidth(22) - mtBack.getWidth(8) + 4) >> 1, ih >> 1, Graphics.LEFT | Graphics.VCENTER);
		}
	}

	/**
	 * Runs on the UI thread. During play, level picking and name entry it only records a command
	 * in bPressKey for the worker thread; on the other screens it changes state and rebuilds the
	 * screen itself.
	 */
	public void keyPressed(int key)
	{
		int i = getKey(key);
		// Any key leaves the first screen.
		if (bState == 0)
		{
			bState = 5;
			createWindow();
			repaint();
		}
		else if (bState == 5)
		{
			if (checkKey(i, 200))
			{
				// Code 200 selects the next item and 100 the previous one, both wrapping at the
				// ends.
				bCurMainMenu = (byte)(bCurMainMenu + 1 < bLenMainMenu ? bCurMainMenu + 1 : 0);
				repaint();
			}
			else if (checkKey(i, 100))
			{
				bCurMainMenu = (byte)(bCurMainMenu > 0 ? bCurMainMenu - 1 : bLenMainMenu - 1);
				repaint();
			}
			else if (checkKey(i, 10000))
			{
				// New game: score and level index start at 0.
				if (bCurMainMenu == 0)
				{
					iPoint = 0;
					bLevel = 0;
					imCursor = null;
					startLevel();
				}
				else if (bCurMainMenu == 1)
				{
					// Level picker; its createWindow branch starts the thread that handles the
					// keys.
					bState = 65;
					imCursor = null;					
					createWindow();
					repaint();
				}
				else if (bCurMainMenu == 2)
				{
					bState = 120;
					bEggs = 0;
					imCursor = null;
					createWindow();
					repaint();
				}
				else if (bCurMainMenu == 3)
				{
					bState = 70;
					bCurSetingMenu = 0;
					createWindow();
					repaint();
				}
				else if (bCurMainMenu == 4)
				{
					bState = 80;
					bCurHelpMenu = 0;
					createWindow();
					repaint();
				}
				else if (bCurMainMenu == 5)
					M.instance.quitApp();
			}
		}
		else if (bState == 50)
		{
			// Codes 200, 100, 300 and 400 move the cursor, 2000 opens the exit question and 10000
			// fires at the cursor. Code 20 pushes the preview early and 21 pauses; the worker
			// thread carries them out.
			if (!fPause)
			{
				if (!fExitImage)
				{
					if (checkKey(i, 200))
						bPressKey = 1;
					else if (checkKey(i, 100))
						bPressKey = -1;
					else if (checkKey(i, 300))
						bPressKey = -2;
					else if (checkKey(i, 400))
						bPressKey = 2;
					else if (checkKey(i, 2000))
						bPressKey = -5;
					else if (checkKey(i, 10000))
						bPressKey = 5;
					else if (checkKey(i, 20))
						bPressKey = 3;
					else if (checkKey(i, 21))
						bPressKey = -3;
				}
				else 
				{
					// Any direction key flips the answer.
					if (checkKey(i, 200) || checkKey(i, 100) || checkKey(i, 300) || checkKey(i, 400))
					{
						fExitYesNo = !fExitYesNo;
						repaint();
					}
					else if (checkKey(i, 10000))
					{
						// mtBack held the labels of the question and is released before either
						// answer.
						mtBack.free();
						mtBack = null;
						if (fExitYesNo)
						{
							endGame();
							bState = 5;
							createWindow();
							repaint();
						}
						else
						{
							drawField();
							fExitImage = false;
							repaint();
						}
					}
				}
			}
			else
			{
				// Code 21 opened the pause, so pressing it again does nothing; any other key
				// resumes and redraws the cells hidden while paused.
				if (!checkKey(i, 21))
				{
					mtBack.free();
					mtBack = null;
					drawField();
					fPause = false;
					repaint();
				}
			}
		}
		else if (bState == 60)
		{
			mtBack.free();
			mtBack = null;
			// The last row of barLevel is played again once it is finished.
			if (bLevel < barLevel.length - 1)
				bLevel++;
			// Records the reached level; iPoint carries over, since startLevel does not reset it.
			M.instance.setAvailableLevel(bLevel);
			startLevel();
		}
		else if (bState == 65)
		{
			// Codes 200 and 400 lower the level and 100 and 300 raise it; the thread applies the
			// step and keyReleased clears the command.
			if (checkKey(i, 200))
				bPressKey = 1;
			else if (checkKey(i, 100))
				bPressKey = -1;
			else if (checkKey(i, 300))
				bPressKey = -1;
			else if (checkKey(i, 400))
				bPressKey = 1;
			else if (checkKey(i, 10000))
			{
				// Playing from the picker starts from zero points at the chosen bLevel.
				iPoint = 0;
				startLevel();
			}
		}
		else if (bState == 70)
		{
			if (checkKey(i, 200))
			{
				bCurSetingMenu = (byte)(bCurSetingMenu + 1 < bLenSetingMenu ? bCurSetingMenu + 1 : 0);
				repaint();
			}
			else if (checkKey(i, 100))
			{
				bCurSetingMenu = (byte)(bCurSetingMenu > 0 ? bCurSetingMenu - 1 : bLenSetingMenu - 1);
				repaint();
			}
			else if (checkKey(i, 10000))
			{
				// Each toggle rebuilds the screen so the value frames match; M.instance.setSetings
				// is called only when leaving through item 3.
				if (bCurSetingMenu == 0)
				{
					M.instance.bSound = !M.instance.bSound;
					createWindow();
					repaint();
				}
				else if (bCurSetingMenu == 1)
				{
					M.instance.bSnow = !M.instance.bSnow;
					createWindow();
					repaint();
				}
				else if (bCurSetingMenu == 2)
				{
					// Alternates bLanguage between 0 and 1.
					M.instance.bLanguage = (byte)((M.instance.bLanguage + 1) % 2);
					createWindow();
					repaint();
				}
				else if (bCurSetingMenu == 3)
				{
					M.instance.setSetings();
					bState = 5;
					createWindow();
					repaint();
				}
			}
		}
		else if (bState == 80)
		{
			if (checkKey(i, 200))
			{
				bCurHelpMenu = (byte)(bCurHelpMenu + 1 < bLenHelpMenu ? bCurHelpMenu + 1 : 0);
				repaint();
			}
			else if (checkKey(i, 100))
			{
				bCurHelpMenu = (byte)(bCurHelpMenu > 0 ? bCurHelpMenu - 1 : bLenHelpMenu - 1);
				repaint();
			}
			else if (checkKey(i, 10000))
			{
				// Every help page opens unscrolled.
				bHelpSkip = 0;
				if (bCurHelpMenu == 0)
				{
					imCursor = null;
					bState = 85;
					createWindow();
					repaint();
				}
				else if (bCurHelpMenu == 1)
				{
					imCursor = null;
					bState = 87;
					createWindow();
					repaint();
				}
				else if (bCurHelpMenu == 2)
				{
					imCursor = null;
					bState = 88;
					createWindow();
					repaint();
				}
				else if (bCurHelpMenu == 3)
				{
					bState = 5;
					createWindow();
					repaint();
				}
			}
		}
		else if (bState >= 85 && bState <= 89)
			{
			// Scrolling down works only while the page reported more content, and scrolling up
			// stops at 0; every step rebuilds the page.
			if (checkKey(i, 200) && fHelpScroll)
			{
				bHelpSkip++;
				createWindow();
				repaint();
			}
			else if (checkKey(i, 100) && bHelpSkip > 0)
			{
				bHelpSkip--;
				createWindow();
				repaint();
			}
			else if (checkKey(i, 10000))
			{
				// mtBox is only loaded by the bonus page, and the fonts are dropped so the next
				// page makes fresh ones.
				if (mtBox != null)
				{
					mtBox.free();
					mtBox = null;
				}
				wf = null;
				outt = null;
				bState = 80;
				createWindow();
				repaint();
			}
		}
		else if (bState == 100)
		{
			// Any key leaves game over. M.instance.MayAddUser, given the final score, decides
			// between name entry and the records list.
			endGame();
			if (mtBack != null)
				mtBack.free();
			mtBack = null;
			if (M.instance.MayAddUser(iPoint))
				bState = 110;
			else
				bState = 120;
			bCurMainMenu = 0;
			bEggs = 0;
			createWindow();
			repaint();
		}
		else if (bState == 110)
		{
			// Codes 10..19 become commands 0..9 through the loop below; 21 gives 10, 300 gives 15,
			// 400 gives 16 and 10000 gives 20. The worker thread in run interprets them.
			if (checkKey(i, 10) || checkKey(i, 11) || 
				checkKey(i, 12) || checkKey(i, 13) || 
				checkKey(i, 14) || checkKey(i, 15) ||
				checkKey(i, 16) || checkKey(i, 17) ||
				checkKey(i, 18) || checkKey(i, 19))
			{
				bPressKey = -1;
				for (int j = 10; j <= 19 && bPressKey < 0; j++)
					if (checkKey(i, j))
						bPressKey = (byte)(j - 10);
			}
			else if (checkKey(i, 21))
				bPressKey = 10;
			else if (checkKey(i, 300))
				bPressKey = 15;
			else if (checkKey(i, 400))
				bPressKey = 16;
			else if (checkKey(i, 10000))
				bPressKey = 20;
		}
		else if (bState == 120)
		{
			// Each key must match the next code in addLevel; any other key returns to the menu,
			// and entering this screen from the menu or game over resets bEggs.
			if (checkKey(i, addLevel[bEggs]))
			{
				bEggs++;
				if (bEggs >= addLevel.length)
				{
					// Adds addLevel.length (5) levels, capped at 24, the last row index of
					// barLevel; with 21 available the result is 24, not 26.
					M.instance.setAvailableLevel((byte)(M.instance.bAvailableLevel + addLevel.length <= 24 ? M.instance.bAvailableLevel + addLevel.length : 24));
					bState = 5;
					bEggs = 0;
					createWindow();
					repaint();
				}
			}
			else
			{
				bState = 5;
				createWindow();
				repaint();
			}
		}
	}
	
	/**
	 * Only the play and picker loops act on held keys, so releasing clears the command there; name
	 * entry clears it itself after each press.
	 */
	public void keyReleased(int keyCode)
	{
		if (bState == 50 || bState == 65)
			bPressKey = 0;
	}
	
	/**
	 * Worker body. The loop is chosen by bState at start; each loop sleeps 10 ms per tick and ends
	 * once bState leaves its state, whether keyPressed or the loop itself changed it.
	 */
	public void run()
	{
			// iCheck paces held moves, iCheckAdd counts down to the next preview cell and
			// iCheckSnow to the next snow step. xy = 110 starts the end fill at column 0 of row
			// 11, the top row; idecx and idecy are the pixel offset of the current step.
			int iCheck = 3, iCheckAdd = bTimeWait;
			int iCheckSnow = 0, xy = 110, idecx = 0, idecy = 0;
			fRepaint = false;
			if (bState == 50)
			{
				do
				{
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException ex)
					{}
					if (!fPause && !fExitImage)
					{
						if (bPressKey != 0)
						{
							// One-shot actions skip the repeat delay. Moves act on the fourth tick
							// of a hold and then every tenth: iCheck runs 3, 2, 1, 0, acts, then
							// restarts at 9.
							if (bPressKey == -5 || bPressKey == 5 || bPressKey == -3 || bPressKey == 3)
								iCheck = 0;
							if (iCheck <= 0)
							{
								idecx = 0;
								idecy = 0;
								iCheck = 9;
								// Cells are hidden first so only the empty grid shows behind the
								// question.
								if (bPressKey == -5)
								{
									drawField(false);
									fExitImage = true;
									mtBack = new Matrix('m');
									bPressKey = 0;
								}
								else if (bPressKey == 5)
								{
									// A plain colour cell fires only when checkFire finds at least
									// three connected cells of that colour; values above 10 go
									// through checkBonus instead. The steps after a clear must
									// stay in this order: remove, let columns fall, close empty
									// columns, redraw.
									if (barField[bPosition[0]][bPosition[1]] <= 10)
									{
										if (checkFire(bPosition, barField[bPosition[0]][bPosition[1]]))
										{
											clearFire(bPosition);
											dropAfterFire();
											slideAfterFire();
											drawField();
										}
									}
									else
									{
										if (checkBonus(barField[bPosition[0]][bPosition[1]]))
										{
											clearBonus(bPosition);
											dropAfterFire();
											slideAfterFire();
											drawField();
										}
									}
									bPressKey = 0;
								}
								else if (bPressKey == -3)
								{
									drawField(false);
									mtBack = new Matrix('m');
									fPause = true;
									bPressKey = 0;
								}
								else if (bPressKey == 3)
								{
									// Pushes the preview at once, even if only part of it was
									// revealed; the timer path below does the same after bLenX
									// cells.
									bCountNew = 0;
									if (addNewLine())
									{
										drawField();
										drawNewLineFull();
									}
									bPressKey = 0;
								}
								else if (bPressKey == 1)
								{
									// Row 0 is drawn at the bottom, so moving toward it adds one
									// cell to the cursor's pixel y.
									if (bPosition[0] > 0)
									{
										bPosition[0]--;
										idecy += bSizeBox;
									}
								}
								else if (bPressKey == -1)
								{
									if (bPosition[0] < bLenY - 1)
									{
										bPosition[0]++;
										idecy -= bSizeBox;
									}
								}
								else if (bPressKey == -2)
								{
									if (bPosition[1] > 0)
									{
										bPosition[1]--;
										idecx -= bSizeBox;
									}
								}
								else if (bPressKey == 2)
								{
									if (bPosition[1] < bLenX - 1)
									{
										bPosition[1]++;
										idecx += bSizeBox;
									}
								}
								// Reached for every action, with a zero offset at an edge or when
								// the command was not a move.
								anCursor.flyAnim(iIdCursor, idecx, idecy);
								fRepaint = true;
							}
							else
								iCheck--;
						}
						else
							iCheck = 3;
						if (!fPause && !fExitImage)
						{
							if (fBonusPause)
							{
								// Bonus 25: 1000 extra ticks before the next preview cell.
								iCheckAdd += 1000;
								fBonusPause = false;
							}
							if (iCheckAdd <= 0)
							{
								// With bTimeWait 40 a cell appears every 41 ticks, and the
								// eleventh step pushes the line: about 451 ticks of 10 ms per
								// line, before loop work and speed-ups.
								bCountNew++;
								if (bCountNew <= bLenX)
									drawNewLine();
								else
								{
									bCountNew = 0;
									// addNewLine returns false once the level ends or the stack
									// reaches the top; it has already changed bState, so the loop
									// ends at its while check.
									if (addNewLine())
									{
										drawField();
										drawNewLineFull();
									}
									else
										bPressKey = 0;
								}
								iCheckAdd = bTimeWait;
								fRepaint = true;
							}
							else
								iCheckAdd--;
							// Every ninth tick the snow is flagged for paint to move.
							if (iCheckSnow >= 8)
							{
								iCheckSnow = 0;
								fRepaint = true;
								fUpdateSnow = true;
							}
							else
								iCheckSnow++;
						}
						if (fRepaint)
						{
							fRepaint = false;
							repaint();
						}
					}
				}
				while(bState == 50);
			// End-of-level fill: every fifth tick one empty cell becomes 7, scanning the top row
			// left to right and then each row below it. Each filled cell is worth bLevel + 1
			// points. When none is left, bonusEndField returns -1 and the level-cleared screen
			// follows.
			if (bState == 55)
			{
				iCheck = 3;
				do
				{
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException ex)
					{}
					if (iCheck < 0)
					{
						iCheck = 3;
						// The search resumes at the cell just filled; it is no longer 0, so the
						// scan moves past it.
						xy = bonusEndField(xy % 10, xy / 10);
						if (xy >= 0)
						{
							iPoint += (bLevel + 1);
							drawField();
							fUpdateTop = true;
							fRepaint = true;
						}
					}
					else
						iCheck--;
					if (iCheckSnow >= 8)
					{
						iCheckSnow = 0;
						fRepaint = true;
						fUpdateSnow = true;
					}
					else
						iCheckSnow++;
					if (fRepaint)
					{
						fRepaint = false;
						repaint();
					}
				}
				while(xy != -1);
				bState = 60;
				repaint();
			}
			else if (bState == 100)
				repaint();
			}
		else if (bState == 65)
		{
			// Level picker. A held key acts on the second tick and then every tenth. bLevel stays
			// within 0..bAvailableLevel, and the number shown is bLevel + 1.
			iCheck = 1;
			do
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException ex)
				{}
				if (bPressKey != 0)
				{
					if (iCheck <= 0)
					{
						iCheck = 9;
						switch (bPressKey)
						{
							case -1:
								if (bLevel < M.instance.bAvailableLevel)
									bLevel++;
							break;
							case 1:
								if (bLevel > 0)
									bLevel--;
							break;
						}
						// Only the number box in imMain is redrawn, right-aligned, showing bLevel
						// + 1.
						Graphics g = imMain.getGraphics();
						g.setColor(M.iBackMainColor);
						g.fillRect(iNewLine_X, iNewLine_Y, iNewLine_W, iNewLine_H);
						setCount(g, iNewLine_X + iNewLine_W, iNewLine_Y + ((iNewLine_H - mtPoint.getHeight(0)) >> 1), bLevel + 1, false);
						fRepaint = true;
					}
					else
						iCheck--;
				}
				else
					iCheck = 1;
				if (fRepaint)
				{
					fRepaint = false;
					repaint();
				}
			}
			while(bState == 65);
			repaint();
		}
		else if (bState == 110)
		{
			// Multi-tap name entry. c holds the pending character, with '_' meaning none; a digit
			// key cycles its letters and digit, key 2 giving A, B, C, 2, A. A different key first
			// appends the pending character, and so does the running out of iCountFlicker.
			boolean fShowCursor = false;
			int iCountFlicker = -1;
			char c = '_';
			do
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException ex)
				{}
				if (bPressKey >= 0)
				{
					// Each press restarts the commit timer and forces an immediate blink step by
					// setting iCheck to -1.
					iCountFlicker = 6;
					fShowCursor = false;
					iCheck = -1;
					switch (bPressKey)
					{
						// Keys 0 and 1 have no letters; pressing one again keeps the same pending
						// digit instead of adding another.
						case 0:
							if (c != '0' && c != '_')
								M.instance.sUserName += c;
							c = '0';
							break;
						case 1:
							if (c != '1' && c != '_')
								M.instance.sUserName += c;
							c = '1';
							break;
						// The pending character is appended only when it belongs to another key,
						// so repeated presses keep cycling in place; with B pending, key 3 appends
						// B and makes D pending.
						case 2:
							if (c != '2' && c != '_' && !(c >= 'A' && c <= 'C'))
								M.instance.sUserName += c;
							if (c == '2')
								c = 'A';
							else if (c == 'C')
								c = '2';
							else if (c >= 'A' && c < 'C')
								c++;
							else
								c = 'A';
							break;
						case 3:
							if (c != '3' && c != '_' && !(c >= 'D' && c <= 'F'))
								M.instance.sUserName += c;
							if (c == '3')
								c = 'D';
							else if (c == 'F')
								c = '3';
							else if (c >= 'D' && c < 'F')
								c++;
							else
								c = 'D';
							break;
						case 4:
							if (c != '4' && c != '_' && !(c >= 'G' && c <= 'I'))
								M.instance.sUserName += c;
							if (c == '4')
								c = 'G';
							else if (c == 'I')
								c = '4';
							else if (c >= 'G' && c < 'I')
								c++;
							else
								c = 'G';
							break;
						case 5:
							if (c != '5' && c != '_' && !(c >= 'J' && c <= 'L'))
								M.instance.sUserName += c;
							if (c == '5')
								c = 'J';
							else if (c == 'L')
								c = '5';
							else if (c >= 'J' && c < 'L')
								c++;
							else
								c = 'J';
							break;
						case 6:
							if (c != '6' && c != '_' && !(c >= 'M' && c <= 'O'))
								M.instance.sUserName += c;
							if (c == '6')
								c = 'M';
							else if (c == 'O')
								c = '6';
							else if (c >= 'M' && c < 'O')
								c++;
							else
								c = 'M';
							break;
						case 7:
							if (c != '7' && c != '_' && !(c >= 'P' && c <= 'S'))
								M.instance.sUserName += c;
							if (c == '7')
								c = 'P';
							else if (c == 'S')
								c = '7';
							else if (c >= 'P' && c < 'S')
								c++;
							else
								c = 'P';
							break;
						case 8:
							if (c != '8' && c != '_' && !(c >= 'T' && c <= 'V'))
								M.instance.sUserName += c;
							if (c == '8')
								c = 'T';
							else if (c == 'V')
								c = '8';
							else if (c >= 'T' && c < 'V')
								c++;
							else
								c = 'T';
							break;
						case 9:
							if (c != '9' && c != '_' && !(c >= 'W' && c <= 'Z'))
								M.instance.sUserName += c;
							if (c == '9')
								c = 'W';
							else if (c == 'Z')
								c = '9';
							else if (c >= 'W' && c < 'Z')
								c++;
							else
								c = 'W';
							break;
						case 10:
							if (c != ' ' && c != '_')
								M.instance.sUserName += c;
							c = ' ';
							break;
						// 15 drops a pending character, or deletes the last committed one when
						// nothing is pending.
						case 15:
							if (c != '_')
							{
								c = '_';
								iCountFlicker = -1;
							}
							else
								if (M.instance.sUserName.length() > 0)
									M.instance.sUserName = M.instance.sUserName.substring(0, M.instance.sUserName.length() - 1);
							break;
						// 16 commits the pending character at once.
						case 16:
							if (c != '_')
							{
								M.instance.sUserName += c;
								c = '_';
								iCountFlicker = -1;
							}
							break;
						// 20 keeps the pending character and passes name and score to
						// M.instance.AddUser. createWindow then builds the records list on this
						// thread, and the loop ends because bState is 120.
						case 20:
							if (c != '_')
								M.instance.sUserName += c;
							M.instance.AddUser(M.instance.sUserName, iPoint);
							fRepaint = false;
							bState = 120;
							createWindow();
							break;
					}
					// -1 marks the press as consumed; keyReleased leaves bPressKey alone in this
					// state.
					bPressKey = -1;
				}
				// Blink step every 31 ticks. After a press the counter drops from 6 to 5 at once
				// and reaches -1 six steps later, about 186 ticks or near 2 seconds, committing
				// the pending character.
				if (iCheck <= 0 && bState == 110)
				{
					iCheck = 30;
					fShowCursor = !fShowCursor;
					if (iCountFlicker >= 0)
					{
						iCountFlicker--;
						if (iCountFlicker < 0)
						{
							if (c != '_')
								M.instance.sUserName += String.valueOf(c);
							c = '_';
							fShowCursor = true;
						}
					}
					Graphics g = imMain.getGraphics();
					g.setColor(M.iBackMainColor);
					g.fillRect(iNewLine_X, iNewLine_Y, iNewLine_W, iNewLine_H);
					outt.draw(M.instance.sUserName + (fShowCursor ? String.valueOf(c) : ""), imMain, 0, iNewLine_Y, iNewLine_X + 1);
					// Once the drawn text (outt.iWLine) reaches iNewLine_W - 5 pixels, any pending
					// character is discarded, so the name cannot outgrow the box.
					if (iNewLine_W - 5 <= outt.iWLine && c != '_')
					{
						c = '_';
						iCountFlicker = -1;
					}
					fRepaint = true;
				}
				else
					iCheck--;
				if (fRepaint)
				{
					fRepaint = false;
					repaint();
				}
			}
			while(bState == 110);
			repaint();
		}
	}

	/**
	 * Only raises fRepaint; the repaint comes on the next tick of whichever loop runs, and none
	 * comes when no loop is running.
	 */
	public void _repaint(int id)
	{
		fRepaint = true;
	}
	
	public void _end(int id)
	{}
	
	/**
	 * Builds the off-screen images and layout fields for bState. Screens with their own loop (65,
	 * 110) start that thread here, after the fields it reads are set.
	 */
	private void createWindow()
	{
		// First screen: the same frame as createFullScreen, three images, and ten large flakes at
		// random points at least 10 pixels from the edges.
		if (bState == 0)
		{
			imMain = Image.createImage(iw, ih);
			Graphics g = imMain.getGraphics();
			g.setColor(M.iBackMainColor);
			g.fillRect(0, 0, iw, ih);
			drawBorder(g, 0, 0, iw, ih);
			Image im = M.loadImage("ct");
			// The tiled image is clipped to the area inside the border; tiles are 1 pixel apart.
			g.setClip(mtBack.getWidth(3), mtBack.getHeight(5), iw - mtBack.getWidth(3) - mtBack.getWidth(4), ih - mtBack.getHeight(5) - mtBack.getHeight(6));
			for (int x = mtBack.getWidth(3); x < iw - mtBack.getWidth(3) - mtBack.getWidth(4); x += im.getWidth() + 1)
				for (int y = mtBack.getHeight(5); y < ih  - mtBack.getHeight(5) - mtBack.getHeight(6); y += im.getHeight() + 1)
					g.drawImage(im, x, y, Graphics.LEFT | Graphics.TOP);
			im = M.loadImage("c1");
			g.drawImage(im, iw >> 1, mtBack.getHeight(5) + 1, Graphics.HCENTER | Graphics.TOP);
			// y is the bottom of the top image and x the distance from the bottom edge to the
			// middle of the bottom image, so the middle image is centred between those two lines.
			int y = mtBack.getHeight(5) + 1 + im.getHeight();
			im = M.loadImage("c3");
			g.drawImage(im, iw >> 1, ih - mtBack.getHeight(6) - 1, Graphics.HCENTER | Graphics.BOTTOM);
			int x = mtBack.getHeight(6) + 1 + (im.getHeight() >> 1);
			im = M.loadImage("c2");
			g.drawImage(im, mtBack.getWidth(3), ((ih - y - x) >> 1) + y, Graphics.LEFT | Graphics.VCENTER);
			for (x = 0; x < 10; x++)
				drawBigSnow(g, rand_int(iw - 20) + 10, rand_int(ih - 20) + 10);
			// Releases the 'bk' set that drawBorder left in mtBack.
			mtBack.free();
			mtBack = null;
		}
		else if (bState == 5)
		{
			// Menu layout: items fill the band between the top and bottom images. The step is that
			// band divided by the item count, but at most 5 plus the width of frame 0 of the 'm'
			// set.
			createFullScreen();
			Graphics g = imMain.getGraphics();
			Image im = M.loadImage('e');
			g.drawImage(im, 2 * (iw - im.getWidth()) / 3, ih - im.getHeight() - mtBack.getHeight(5) - 1, Graphics.LEFT | Graphics.TOP);
			iMenu_H = ih - im.getHeight() - mtBack.getHeight(5) - 4;
			im = M.loadImage("c4");
			g.drawImage(im, iw >> 1, mtBack.getHeight(5) + 1, Graphics.HCENTER | Graphics.TOP);
			iMenu_Y = mtBack.getHeight(5) + 4 + im.getHeight();
			iMenu_H -= iMenu_Y;
			iMenu_Step = iMenu_H / bLenMainMenu;
			iMenu_W = 0;
			mtBack.free();
			mtBack = null;
			mtBack = new Matrix('m');
			// Height of one item, on which drawMenuSnow centres the markers.
			iMenu_H_One = mtBack.getHeight(0);
			int y;
			for (y = 0; y < bLenMainMenu; y++)
				if (iMenu_W < mtBack.getWidth(y))
					iMenu_W = mtBack.getWidth(y);
			iMenu_Step = iMenu_Step > 5 + mtBack.getWidth(0) ? 5 + mtBack.getWidth(0) : iMenu_Step;
			// paint widens this by 4 more and puts the markers just outside.
			iMenu_W += 2;
			for (y = 0; y < bLenMainMenu; y++)
				mtBack.drawImage(g, y, iw >> 1, iMenu_Y + 1 + y * iMenu_Step, Graphics.HCENTER | Graphics.TOP);
		}
		else if (bState == 50)
		{
			// Cell grid background: one frame 0 tile per cell.
			imGameField_Back = Image.createImage(bSizeBox * bLenX, bSizeBox * bLenY);
			Graphics g = imGameField_Back.getGraphics();
			g.setColor(M.iBackColor);
			g.fillRect(0, 0, imGameField_Back.getWidth(), imGameField_Back.getHeight());
			int x, y;
			for (x = 0; x < bLenX; x++)
				for (y = 0; y < bLenY; y++)
					mtBack.drawImage(g, 0, x * bSizeBox, y * bSizeBox);
			// imGameField holds the grid, the border, a row of frame 6 under the grid and the
			// preview row below it; the game thread draws cells straight into it through
			// gGameField.
			imGameField = Image.createImage(iMainField_W, iMainField_H);
			gGameField = imGameField.getGraphics();
			gGameField.setColor(M.iBackColor);
			gGameField.fillRect(0, 0, imGameField.getWidth(), imGameField.getHeight());
			gGameField.drawImage(imGameField_Back, bMainField_X_Dec, bMainField_Y_Dec, Graphics.LEFT | Graphics.TOP);
			drawBorder(gGameField, 0, 0, iMainField_W, iMainField_H);
			for (int i = bLeftBorder; i < iMainField_W - bRightBorder; i += mtBack.getWidth(6))
				mtBack.drawImage(gGameField, 6, i, bTopBorder + bLenY * bSizeBox, Graphics.LEFT | Graphics.TOP, iMainField_W + bRightBorder, -1);
			drawField();
			// Preview background; drawNewLineFull copies it over the preview row to wipe the
			// revealed cells.
			imNewLine_Back = Image.createImage(iNewLine_W, iNewLine_H);
			g = imNewLine_Back.getGraphics();
			g.setColor(M.iBackColor);
			g.fillRect(0, 0, imNewLine_Back.getWidth(), imNewLine_Back.getHeight());
			for (x = 0; x < bLenX; x++)
				mtBack.drawImage(g, 0, x * bSizeBox, 0);
			bCountNew = 0;
			drawNewLineFull();
			// Releases the 'bk' set; startLevel loads the 'm' set next for the panel.
			mtBack.free();
			mtBack = null;
		}
		else if (bState == 65)
		{
			// Level picker: a bordered box below the centre holds the number, and the iNewLine_*
			// fields are reused as its inner area, which run repaints.
			createFullScreen();
			Graphics g = imMain.getGraphics();
			g.setColor(M.iBackMainColor);
			mtPoint = new Matrix('p');
			g.setClip(bLeftBorder, bTopBorder, iw - bLeftBorder - bRightBorder, ih - bTopBorder - bBottomBorder);
			int w = (mtPoint.getWidth(0) + bLeftBorder + bRightBorder + 2) * 2;
			int h = (mtPoint.getHeight(0) + bTopBorder + bBottomBorder + 6);
			g.fillRect((iw - w) >> 1, (ih + 10) >> 1, w, h);
			drawBorder(g, (iw - w) >> 1, (ih + 10) >> 1, w, h);
			mtBack.drawImage(g, 11, ((iw - w) >> 1) + w - 1 - mtBack.getWidth(11) - mtBack.getWidth(3), ((ih + 10) >> 1) + mtBack.getHeight(6) + 1);
			mtBack.drawImage(g, 12, ((iw - w) >> 1) + w - 1 - mtBack.getWidth(11) - mtBack.getWidth(3), ((ih + 10) >> 1) + h - 1 - mtBack.getHeight(5) - mtBack.getHeight(12));
			iNewLine_X = ((iw - w) >> 1) + mtBack.getWidth(4);
			iNewLine_Y = ((ih + 10) >> 1) + mtBack.getHeight(6);
			iNewLine_W = w - mtBack.getWidth(4) - mtBack.getWidth(3) - mtBack.getWidth(11) - 2;
			iNewLine_H = h - mtBack.getHeight(6) - mtBack.getHeight(5);
			mtBack.free();
			mtBack = null;
			mtBack = new Matrix('m');
			int i = (iw - mtBack.getWidth(12) - mtBack.getWidth(9) - 4) >> 1;
			mtBack.drawImage(g, 12, i, (ih >> 1) - mtBack.getHeight(12) - 5);
			mtBack.drawImage(g, 9, i + mtBack.getWidth(12) + 4, (ih >> 1) - mtBack.getHeight(12) - 5);
			mtBack.free();
			mtBack = null;
			// The picker opens at the highest available level.
			bLevel = M.instance.bAvailableLevel;
			setCount(g, iNewLine_X + iNewLine_W, iNewLine_Y + ((iNewLine_H - mtPoint.getHeight(0)) >> 1), bLevel + 1, false);
			// Started last, once the box geometry and bLevel are set.
			new Thread(this).start();
		}
		else if (bState == 70)
		{
			// Each row shows a label with the current value frame to its right: 18 or 19 for the
			// two switches, 27 or 28 for the language.
			createFullScreen();
			Graphics g = imMain.getGraphics();
			Image im = M.loadImage('e');
			g.drawImage(im, 2 * (iw - im.getWidth()) / 3, ih - im.getHeight() - mtBack.getHeight(5) - 1, Graphics.LEFT | Graphics.TOP);
			iMenu_H = ih - im.getHeight() - mtBack.getHeight(5) - 4;
			im = M.loadImage("c4");
			g.drawImage(im, iw >> 1, mtBack.getHeight(5) + 1, Graphics.HCENTER | Graphics.TOP);
			iMenu_Y = mtBack.getHeight(5) + 4 + im.getHeight();
			iMenu_H -= iMenu_Y;
			iMenu_Step = iMenu_H / bLenSetingMenu;
			iMenu_W = 0;
			mtBack.free();
			mtBack = null;
			mtBack = new Matrix('m');
			// Width allows for the widest label plus a value frame and a 4 pixel gap.
			for (int y = 14; y < 18; y++)
				if (iMenu_W < mtBack.getWidth(y) + mtBack.getWidth(18) + 4)
					iMenu_W = mtBack.getWidth(y) + mtBack.getWidth(18) + 4;
			iMenu_Step = iMenu_Step > 5 + mtBack.getWidth(14) ? 5 + mtBack.getWidth(14) : iMenu_Step;
			iMenu_W += 2;
			mtBack.drawImage(g, 14, (iw - mtBack.getWidth(14) - mtBack.getWidth(18) - 4) >> 1, iMenu_Y + 1, Graphics.LEFT | Graphics.TOP);
			mtBack.drawImage(g, M.instance.bSound ? 18 : 19, ((iw + mtBack.getWidth(14) - mtBack.getWidth(18) + 4) >> 1), iMenu_Y + 1, Graphics.LEFT | Graphics.TOP);
			mtBack.drawImage(g, 15, (iw - mtBack.getWidth(15) - mtBack.getWidth(18) - 4) >> 1, iMenu_Y + 1 + iMenu_Step, Graphics.LEFT | Graphics.TOP);
			mtBack.drawImage(g, M.instance.bSnow ? 18 : 19, (iw + mtBack.getWidth(15) - mtBack.getWidth(18) + 4) >> 1, iMenu_Y + 1 + iMenu_Step, Graphics.LEFT | Graphics.TOP);
			mtBack.drawImage(g, 16, (iw - mtBack.getWidth(16) - mtBack.getWidth(27) - 4) >> 1, iMenu_Y + 1 + 2 * iMenu_Step, Graphics.LEFT | Graphics.TOP);
			mtBack.drawImage(g, M.instance.bLanguage == 0 ? 27 : 28, (iw + mtBack.getWidth(16) - mtBack.getWidth(27) + 4) >> 1, iMenu_Y + 1 + 2 * iMenu_Step, Graphics.LEFT | Graphics.TOP);
			mtBack.drawImage(g, 17, iw >> 1, iMenu_Y + 1 + 3 * iMenu_Step, Graphics.HCENTER | Graphics.TOP);
			mtBack.free();
			mtBack = null;
		}
		else if (bState == 80)
		{
			createFullScreen();
			Graphics g = imMain.getGraphics();
			Image im = M.loadImage('e');
			g.drawImage(im, 2 * (iw - im.getWidth()) / 3, ih - im.getHeight() - mtBack.getHeight(5) - 1, Graphics.LEFT | Graphics.TOP);
			iMenu_H = ih - im.getHeight() - mtBack.getHeight(5) - 4;
			im = M.loadImage("c4");
			g.drawImage(im, iw >> 1, mtBack.getHeight(5) + 1, Graphics.HCENTER | Graphics.TOP);
			iMenu_Y = mtBack.getHeight(5) + 4 + im.getHeight();
			iMenu_H -= iMenu_Y;
			iMenu_Step = iMenu_H / bLenHelpMenu;
			iMenu_W = 0;
			mtBack.free();
			mtBack = null;
			mtBack = new Matrix('m');
			// Width covers the widest of the four rows; the second row is two frames side by side.
			if (iMenu_W < mtBack.getWidth(24))
				iMenu_W = mtBack.getWidth(24);
			if (iMenu_W < mtBack.getWidth(25) + mtBack.getWidth(26) + 4)
				iMenu_W = mtBack.getWidth(25) + mtBack.getWidth(26) + 4;
			if (iMenu_W < mtBack.getWidth(30))
				iMenu_W = mtBack.getWidth(30);
			if (iMenu_W < mtBack.getWidth(17))
				iMenu_W = mtBack.getWidth(17);
			iMenu_Step = iMenu_Step > 5 + mtBack.getWidth(24) ? 5 + mtBack.getWidth(24) : iMenu_Step;
			iMenu_W += 2;
			mtBack.drawImage(g, 24, iw >> 1, iMenu_Y + 1, Graphics.HCENTER | Graphics.TOP);
			mtBack.drawImage(g, 25, (iw - mtBack.getWidth(25) - mtBack.getWidth(26) - 4) >> 1, iMenu_Y + 1 + iMenu_Step, Graphics.LEFT | Graphics.TOP);
			mtBack.drawImage(g, 26, (iw + mtBack.getWidth(25) - mtBack.getWidth(26) + 4) >> 1, iMenu_Y + 1 + iMenu_Step, Graphics.LEFT | Graphics.TOP);
			mtBack.drawImage(g, 30, iw >> 1, iMenu_Y + 1 + 2 * iMenu_Step, Graphics.HCENTER | Graphics.TOP);
			mtBack.drawImage(g, 17, iw >> 1, iMenu_Y + 1 + 3 * iMenu_Step, Graphics.HCENTER | Graphics.TOP);
			mtBack.free();
			mtBack = null;
		}
		else if (bState == 85)
		{
			// Help text page: a heading, then the text from M.instance.loadData(0) starting at
			// line bHelpSkip. The boolean outt.draw returns becomes fHelpScroll, and the 'bk' set
			// is loaded only then, for the frame 12 paint adds.
			createFullScreen();
			Graphics g = imMain.getGraphics();
			mtBack = new Matrix('m');
			mtBack.drawImage(g, 24, iw >> 1, bTopBorder + 2, Graphics.HCENTER | Graphics.TOP);
			iNewLine_Y = bTopBorder + 4 + mtBack.getHeight(24);
			mtBack.free();
			mtBack = null;
			wf = new WorkFont();
			wf.loadImage(0);
			wf.setColor(M.iFontColor, 0x000000);
			outt = new OutText(wf);
			byte [] data = M.instance.loadData(0);
			fHelpScroll = outt.draw(data, imMain, 0, iNewLine_Y, bHelpSkip, bLeftBorder, iw - bRightBorder, ih, bLeftBorder);
			if (fHelpScroll)
				mtBack = new Matrix("bk");
		}
		else if (bState == 88)
		{
			createFullScreen();
			Graphics g = imMain.getGraphics();
			mtBack = new Matrix('m');
			mtBack.drawImage(g, 30, iw >> 1, bTopBorder + 2, Graphics.HCENTER | Graphics.TOP);
			iNewLine_Y = bTopBorder + 4 + mtBack.getHeight(24);
			mtBack.free();
			mtBack = null;
			wf = new WorkFont();
			wf.loadImage(0);
			wf.setColor(M.iFontColor, 0x000000);
			outt = new OutText(wf);
			byte [] data = M.instance.loadData(1);
			fHelpScroll = outt.draw(data, imMain, 1, (ih - iNewLine_Y - wf.iHFont * 2 ) >> 1, bHelpSkip, bLeftBorder, iw - bRightBorder, ih, bLeftBorder);
			if (fHelpScroll)
				mtBack = new Matrix("bk");
		}
		else if (bState == 87)
		{
			createFullScreen();
			Graphics g = imMain.getGraphics();
			mtBack = new Matrix('m');
			mtBack.drawImage(g, 25, (iw - mtBack.getWidth(25) - mtBack.getWidth(26) - 4) >> 1, bTopBorder + 2, Graphics.LEFT | Graphics.TOP);
			mtBack.drawImage(g, 26, (iw + mtBack.getWidth(25) - mtBack.getWidth(26) + 4) >> 1, bTopBorder + 2, Graphics.LEFT | Graphics.TOP);
			iNewLine_Y = bTopBorder + 4 + mtBack.getHeight(25);
			wf = new WorkFont();
			wf.loadImage(0);
			wf.setColor(M.iFontColor, 0x000000);
			outt = new OutText(wf);
			// Bonus page. Unscrolled, it opens with six colour cells carrying overlay frame 7 in a
			// 3 by 2 block beside text 2. Then come rows with frames 8..13, the ones drawField
			// uses for values 21..25 and closed cells, beside texts 3..8.
			mtBox = new Matrix('t');
			// bSizeBox stays 0 until a level is played, so the width of frame 0 is used instead.
			if (bSizeBox < 1)
				bSizeBox = (byte)mtBox.getWidth(0);
			if (bHelpSkip == 0)
			{
				for (int i = 0; i < 6; i++)
				{
					mtBox.drawImage(g, i, bLeftBorder + 2 + (i % 3) * bSizeBox, iNewLine_Y + (i / 3) * bSizeBox, Graphics.LEFT | Graphics.TOP);
					mtBox.drawImage(g, 7, bLeftBorder + 2 + (i % 3) * bSizeBox, iNewLine_Y + (i / 3) * bSizeBox, Graphics.LEFT | Graphics.TOP);
				}
				outt.draw(M.instance.loadData(2), imMain, 0, iNewLine_Y + ((bSizeBox * 2 - wf.iHFont) >> 1), (byte)0, bLeftBorder + 8 + bSizeBox * 3, iw - bRightBorder, ih, bLeftBorder);
				iNewLine_Y += bSizeBox * 2 + 4;
			}
			int i;
			// Rows stop when the next would pass the bottom border. bHelpSkip 1 only hides the top
			// block, 2 starts at row 1, 3 at row 2, and so on.
			for (i = bHelpSkip < 2 ? 0 : bHelpSkip - 1; i < 6 && iNewLine_Y < ih - bTopBorder - bBottomBorder - 2 - bSizeBox; i++)
			{
				mtBox.drawImage(g, 8 + i, bLeftBorder + 2, iNewLine_Y, Graphics.LEFT | Graphics.TOP);
				outt.draw(M.instance.loadData(3 + i), imMain, 0, iNewLine_Y + ((bSizeBox - wf.iHFont) >> 1), (byte)0, bLeftBorder + 8 + bSizeBox, iw - bRightBorder, ih, bLeftBorder);
				iNewLine_Y += bSizeBox + 4;
			}
			// More remains only when the loop stopped before the sixth row.
			fHelpScroll = i != 6;
			if (fHelpScroll)
				mtBack = new Matrix("bk");
		}
		else if (bState == 110)
		{
			// Name entry: a 100 by 24 box below the centre, whose inner area becomes the
			// iNewLine_* fields where run redraws the name.
			createFullScreen();
			Graphics g = imMain.getGraphics();
			g.setColor(M.iBackMainColor);
			g.setClip(bLeftBorder, bLeftBorder, iw - bRightBorder - bLeftBorder, ih - bTopBorder - bBottomBorder);
			g.fillRect((iw - 100) >> 1, (ih + 10) >> 1, 100, 24);
			drawBorder(g, (iw - 100) >> 1, (ih + 10) >> 1, 100, 24);
			iNewLine_X = ((iw - 100) >> 1) + bRightBorder;
			iNewLine_Y = ((ih + 10) >> 1) + bBottomBorder;
			iNewLine_W = 100 - bRightBorder - bLeftBorder;
			iNewLine_H = 24 - bTopBorder - bBottomBorder;
			mtBack = new Matrix('m');
			int i = (iw - mtBack.getWidth(13) - mtBack.getWidth(20) - mtBack.getWidth(21) - mtBack.getWidth(23) - 9) >> 1;
			mtBack.drawImage(g, 13, i, (ih >> 1) - mtBack.getHeight(13) - 5);
			mtBack.drawImage(g, 20, i + mtBack.getWidth(13) + 4, (ih >> 1) - mtBack.getHeight(13) - 5);
			mtBack.drawImage(g, 21, i + mtBack.getWidth(13) + mtBack.getWidth(20) + 8, (ih >> 1) - mtBack.getHeight(13) - 5);
			mtBack.drawImage(g, 23, i + mtBack.getWidth(13) + mtBack.getWidth(20) + mtBack.getWidth(21) + 9, (ih >> 1) - mtBack.getHeight(13) - 5);
			mtBack.free();
			mtBack = null;
			wf = new WorkFont();
			wf.loadImage(0);
			wf.setColor(M.iFontColor, 0x000000);
			outt = new OutText(wf);
			outt.draw(M.instance.sUserName, imMain, 0, iNewLine_Y, iNewLine_X + 1);
			// -1 tells run that no key is waiting.
			bPressKey = -1;
			new Thread(this).start();
		}
		else if (bState == 120)
		{
			// Records list: each row of M.instance.arRecords is drawn as two strings, with modes 0
			// and 2, while another line still fits above the bottom border.
			createFullScreen();
			Graphics g = imMain.getGraphics();
			mtBack = new Matrix('m');
			mtBack.drawImage(g, 2, iw >> 1, bTopBorder + 2, Graphics.HCENTER | Graphics.TOP);
			iNewLine_Y = bTopBorder + 4 + mtBack.getHeight(2);
			mtBack.free();
			mtBack = null;
			// Reuses the font left by name entry when there is one, and drops it afterwards.
			if (wf == null)
			{
				wf = new WorkFont();
				wf.loadImage(0);
				wf.setColor(M.iFontColor, 0x000000);
				outt = new OutText(wf);
			}
			for (int i = 0; i < M.instance.arRecords.length && iNewLine_Y + (wf.iHFont + 1) * (i + 1) < ih - bBottomBorder; i++)
			{
				outt.draw(M.instance.arRecords[i][0], imMain, 0, iNewLine_Y + (wf.iHFont + 1) * i, bRightBorder + 2);
				outt.draw(M.instance.arRecords[i][1], imMain, 2, iNewLine_Y + (wf.iHFont + 1) * i, bRightBorder + 2);
			}
			wf = null;
			outt = null;
		}
	}
	
	/**
	 * Sets up level bLevel from barLevel and starts the play thread. The cell size and 'bk' set
	 * must exist before the sizes and side images, and the field must be filled before
	 * createWindow draws it. bState must be 50 before the thread starts so run picks the play
	 * loop.
	 */
	private void startLevel()
	{
		bState = 50;
		fPause = false;
		// Cleared here and not in endGame, so the old play loop stays idle until it sees the new
		// state.
		fExitImage = false;
		imMain = null;
		iLine = barLevel[bLevel][2];
		bTimeWait_Update = barLevel[bLevel][1];
		bCountColour = barLevel[bLevel][0];
		bTimeWait = barLevel[bLevel][3];
		mtBox = new Matrix('t');
		mtBack = new Matrix("bk");
		bSizeBox = (byte)mtBox.getHeight(0);
		fBonusPause = false;
		int h;
		// Smallest multiple of the tile height that reaches ih / 2, since paint stacks two copies;
		// with ih 208 and tile 30 this is 120, so 240 pixels in all.
		for (h = 0; h < ih >> 1; h += mtBack.getHeight(1));
		imBackLeft = Image.createImage(mtBack.getWidth(1), h);
		int i = 0;
		Graphics g = imBackLeft.getGraphics();
		while (i < imBackLeft.getHeight())
		{
			mtBack.drawImage(g, 1, 0, i);
			i += mtBack.getHeight(1);
		}
		for (h = 0; h < ih >> 1; h += mtBack.getHeight(2));
		imBackRight = Image.createImage(mtBack.getWidth(2), h);
		i = 0;
		g = imBackRight.getGraphics();
		while (i < imBackRight.getHeight())
		{
			mtBack.drawImage(g, 2, 0, i);
			i += mtBack.getHeight(2);
		}
		// The field image is bLenX by bLenY cells plus one preview row, with borders around; cells
		// of 12 give a 144 pixel grid plus a 12 pixel preview row.
		iMainField_W = bSizeBox * bLenX + bLeftBorder + bRightBorder;
		iMainField_H = bSizeBox * (bLenY + 1) + bTopBorder * 2 + bBottomBorder;
		bMainField_X_Dec = bLeftBorder;
		bMainField_Y_Dec = bTopBorder; 
		iNewLine_W = bSizeBox * bLenX;
		iNewLine_H = bSizeBox;
		iNewLine_Y_Dec = bSizeBox * bLenY + 2 * bLeftBorder;
		bNewLine_X_Dec = bMainField_X_Dec;
		// Empties the grid, fills the bottom rows given by column 4 with random colours
		// 1..bCountColour, and builds a random preview.
		clearField();
		fillStartField(barLevel[bLevel][4]);
		fillNewLine(-1);
		createWindow();
		if (M.instance.bSnow)
			initSnow();
		mtBack = new Matrix('m');
		if (mtPoint == null)
			mtPoint = new Matrix('p');
		// 1 when the space above the field fits a label frame plus 4 pixels. The panel layout
		// follows: bBigSize 1 when ih is at most 130, 0 when a single row fits in iw, otherwise 5
		// with two rows as wide as the field.
		bTopFreeSpace = (byte)(ih - iMainField_H < mtBack.getHeight(9) + 4 ? 0 : 1);
	//Top	
		if (ih <= 130)
		{
			imBackTop = Image.createImage(mtPoint.getWidth(0) * 7 + 5, mtBack.getHeight(9) + 2);
			imBackTopSmall = Image.createImage(mtPoint.getWidth(0) * 2 + 5, mtBack.getHeight(9) * 2 + 5 + mtPoint.getHeight(0) * 2);
			bTopPanelSmall_X = (byte)(iw - imBackTopSmall.getWidth());
			bTopPanelSmall_Y = (byte)(ih - imBackTopSmall.getHeight() - 2);
			bBigSize = 1;
		}
		else if (mtPoint.getWidth(0) * 11 + mtBack.getWidth(9) + mtBack.getWidth(10) + mtBack.getWidth(11) + 17 < iw)
		{
			imBackTop = Image.createImage(mtPoint.getWidth(0) * 11 + mtBack.getWidth(9) + mtBack.getWidth(10) + mtBack.getWidth(11) + 17, mtBack.getHeight(9) + 2 + bTopFreeSpace * 2);
			bBigSize = 0;
		}
		else
		{
			imBackTop = Image.createImage(iMainField_W, 2 * mtBack.getHeight(9) + 5 + bTopFreeSpace * 4);
			bBigSize = 5;
		}
		// The panel is right-aligned in layout 1 and centred otherwise. The field is centred in
		// the space below the panel, except in layout 1, where it is pushed to the bottom.
		bTopPanel_X = (byte)(bBigSize == 1 ? (iw - imBackTop.getWidth()) : ((iw - imBackTop.getWidth()) >> 1));
		bMainField_X = (byte)((iw - iMainField_W) >> 1);
		bTopPanel_Y = (byte)((ih - iMainField_H - imBackTop.getHeight()) > 3 ? 1 : 0);
		bMainField_Y = (byte)(bBigSize == 1 ? (ih - iMainField_H + bBottomBorder) : ((ih + bTopPanel_Y - iMainField_H + imBackTop.getHeight()) >> 1));
		fillTop();
		updateTop();
		mtBack.free();
		mtBack = null;
		// The cursor is placed by pixel offset from the grid, rows flipped because row 0 is drawn
		// at the bottom; bPosition keeps its value from the previous level.
		mtCursor = new Matrix('c');
		anCursor = new Animation(this, mtCursor, 'c');
		iIdCursor = anCursor.addAnim(0 , bPosition[1] * bSizeBox, (bLenY - 1 - bPosition[0]) * bSizeBox, true);
		// Started last, once bState is 50 and everything that run and paint read exists.
		new Thread(this).start();
	}
	
	/**
	 * Releases what startLevel created except mtBack, which callers free themselves; startLevel
	 * and the level picker rebuild mtPoint when needed.
	 */
	private void endGame()
	{
		imGameField_Back = null;
		imGameField = null;
		imNewLine_Back = null;
		imBackLeft = null;
		imBackRight = null;
		anCursor.delAllAnim();
		anCursor.free();
		anCursor = null;
		mtCursor.free();
		mtCursor = null;
		mtBox.free();
		mtBox = null;
		mtPoint.free();
		mtPoint = null;
		fExitYesNo = false;
		System.gc();
	}
	
	private void drawField()
	{
		drawField(true);
	}
	
	/**
	 * Redraws the whole grid into imGameField: background first, then each cell by value. With
	 * show false only the background is drawn, hiding the cells behind the pause and exit screens.
	 * Value 13 draws frame 2 plus overlay 7, value 23 draws frame 10, and 30..39 draw frame 13.
	 */
	private void drawField(boolean show)
	{
		gGameField.drawImage(imGameField_Back, bMainField_X_Dec, bMainField_Y_Dec, Graphics.LEFT | Graphics.TOP);
		for (int y = 0; y < bLenY; y++)
			for (int x = 0; x < bLenX; x++)
				if (show)
				{
					if (barField[y][x] > 0 && barField[y][x] <= 10)
						mtBox.drawImage(gGameField, barField[y][x] - 1, x * bSizeBox + bMainField_X_Dec, bMainField_Y_Dec + (bLenY - 1 - y) * bSizeBox);
					else if (barField[y][x] > 10 && barField[y][x] <= 20)
					{
						mtBox.drawImage(gGameField, barField[y][x] - 11, x * bSizeBox + bMainField_X_Dec, bMainField_Y_Dec + (bLenY - 1 - y) * bSizeBox);
						mtBox.drawImage(gGameField, 7, x * bSizeBox + bMainField_X_Dec, bMainField_Y_Dec + (bLenY - 1 - y) * bSizeBox);
					}
					else if (barField[y][x] >= 21 && barField[y][x] <= 25)
						mtBox.drawImage(gGameField, barField[y][x] - 13, x * bSizeBox + bMainField_X_Dec, bMainField_Y_Dec + (bLenY - 1 - y) * bSizeBox);
					else if (barField[y][x] >= 30 && barField[y][x] < 40)
						mtBox.drawImage(gGameField, 13, x * bSizeBox + bMainField_X_Dec, bMainField_Y_Dec + (bLenY - 1 - y) * bSizeBox);
				}
	}
	
	/**
	 * Wipes the preview row to its background; cells reappear one by one through drawNewLine.
	 */
	private void drawNewLineFull()
	{
		gGameField.setColor(M.iBackColor);
		gGameField.drawImage(imNewLine_Back, bNewLine_X_Dec, iNewLine_Y_Dec, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Draws preview cell bCountNew - 1 with the same value-to-frame mapping as drawField; a count
	 * of 0 draws nothing.
	 */
	private void drawNewLine()
	{
		if (bCountNew < 1)
			return;
		if (barNewLine[bCountNew - 1] > 0 && barNewLine[bCountNew - 1] <= 10)
			mtBox.drawImage(gGameField, barNewLine[bCountNew - 1] - 1, (bCountNew - 1) * bSizeBox + bNewLine_X_Dec, iNewLine_Y_Dec);
		else if (barNewLine[bCountNew - 1] > 10 && barNewLine[bCountNew - 1] <= 20)
		{
			mtBox.drawImage(gGameField, barNewLine[bCountNew - 1] - 11, (bCountNew - 1) * bSizeBox + bNewLine_X_Dec, iNewLine_Y_Dec);
			mtBox.drawImage(gGameField, 7, (bCountNew - 1) * bSizeBox + bNewLine_X_Dec, iNewLine_Y_Dec);
		}
		else if (barNewLine[bCountNew - 1] >= 21 && barNewLine[bCountNew - 1] <= 25)
			mtBox.drawImage(gGameField, barNewLine[bCountNew - 1] - 13, (bCountNew - 1) * bSizeBox + bNewLine_X_Dec, iNewLine_Y_Dec);
		else if (barNewLine[bCountNew - 1] >= 30 && barNewLine[bCountNew - 1] <= 40)
			mtBox.drawImage(gGameField, 13, (bCountNew - 1) * bSizeBox + bNewLine_X_Dec, iNewLine_Y_Dec);
	}
	
	private void clearField()
	{
		for (int y = 0; y < bLenY; y++)
			for (int x = 0; x < bLenX; x++)
				barField[y][x] = 0;
	}
	
	/**
	 * Rows 0 to line - 1 are filled, and those are the bottom rows on screen.
	 */
	private void fillStartField(int line)
	{
		for (int y = 0; y < line; y++)
			for (int x = 0; x < bLenX; x++)
				barField[y][x] = rand(bCountColour, false);
	}
	
	/**
	 * Places value into the preview while rand(50) beats the threshold in bBonus[bLevel][index].
	 * It picks a random column, starts one to its right with wrap-around, and skips cells above
	 * 10, so it lands on the first plain cell. If every other cell is special, it lands back on
	 * the random column and overwrites it.
	 */
	private void addBonus(int index, byte value)
	{
		for (byte count = rand(50); count > bBonus[bLevel][index]; count = rand(50))
		{
			int xo = rand(bLenX);
			int x;
			for (x = (xo == bLenX - 1) ? 0 : xo + 1; barNewLine[x] > 10 && x != xo; x = x < bLenX - 1 ? x + 1 : 0);
			barNewLine[x] = value;
		}
	}
	
	/**
	 * With -1, builds a random line: plain colours, then colour bonuses (colour + 10), bonuses
	 * 21..25 and closed cells (colour + 30). Each kind is placed as addBonus does, so later kinds
	 * skip earlier ones. Any other k fills the whole line with k.
	 */
	private void fillNewLine(int k)
	{
		if (k == -1)
		{
			int x;
			for (x = 0; x < bLenX; x++)
				barNewLine[x] = rand(bCountColour, false);
			byte count;
			for (count = rand(50); count > bBonus[bLevel][0]; count = rand(50))
			{
				int xo = rand(bLenX);
				for (x = (xo == bLenX - 1) ? 0 : xo + 1; barNewLine[x] > 10 && x != xo; x = x < bLenX - 1 ? x + 1 : 0);
				barNewLine[x] = (byte)(rand(bCountColour, false) + 10);
			}
			addBonus(1, (byte)21);
			addBonus(2, (byte)22);
			addBonus(3, (byte)23);
			addBonus(4, (byte)24);
			addBonus(5, (byte)25);
			for (count = rand(50); count > bBonus[bLevel][6]; count = rand(50))
			{
				int xo = rand(bLenX);
				for (x = (xo == bLenX - 1) ? 0 : xo + 1; barNewLine[x] > 10 && x != xo; x = x < bLenX - 1 ? x + 1 : 0);
				barNewLine[x] = (byte)(rand(bCountColour, false) + 30);
			}
		}
		else
			for (int x = 0; x < bLenX; x++)
				barNewLine[x] = (byte)k;
	}
	
	/**
	 * Scans from (x, y) to the right and then from the start of the row below, marks the first
	 * empty cell with 7 and returns it as y * 10 + x. It returns -1 once it passes row 0. From
	 * 110, a top row with its first three cells filled gives 113.
	 */
	private int bonusEndField(int x, int y)
	{
		while (y >= 0 && barField[y][x] != 0)
		{
			if (x < bLenX - 1)
				x++;
			else
			{
				x = 0;
				y--;
			}
		}
		if (y >= 0)
		{
			barField[y][x] = 7;
			return y * 10 + x;
		}
		else
			return -1;
	}
	
	/**
	 * Clears each number area to M.iTopBack and writes the value right-aligned at its right edge.
	 * fillTop must run first, since it narrows the areas past the labels.
	 */
	private void updateTop()
	{
		gTopPanel.setColor(M.iTopBack);
		// Layout 1 shows level and lines in the small panel, stacked under their labels; points
		// always stay in the main panel.
		if (bBigSize == 1)
		{
			gTopPanelSmall.setColor(M.iTopBack);
			gTopPanelSmall.fillRect(iLevel_X, iLevel_Y + bTopFreeSpace + bTopPanel_H + 1, iLevel_W, bTopPanel_H);
			setCount(gTopPanelSmall, iLevel_X + iLevel_W, iLevel_Y + bTopFreeSpace + bTopPanel_H + 1, bLevel + 1, false);
			gTopPanelSmall.fillRect(iLevel_X, iLevel_Y + bTopFreeSpace + bTopPanel_H * 3 + 3, iLevel_W, bTopPanel_H);
			setCount(gTopPanelSmall, iLevel_X + iLevel_W, iLevel_Y + bTopFreeSpace + bTopPanel_H* 3 + 3, iLine, false);
		}
		else
		{
			gTopPanel.fillRect(iLevel_X + 1, iLevel_Y, iLevel_W, bTopPanel_H);
			setCount(gTopPanel, iLevel_X + iLevel_W + 1, iLevel_Y + bTopFreeSpace, bLevel + 1, false);
			gTopPanel.fillRect(iLine_X + 1, iLevel_Y, iLine_W, bTopPanel_H);
			setCount(gTopPanel, iLine_X + iLine_W + 1, iLevel_Y + bTopFreeSpace, iLine, false);
		}
		gTopPanel.fillRect(iPoint_X + 1, iPoint_Y, iPoint_W, bTopPanel_H);
		setCount(gTopPanel, iPoint_X + iPoint_W + 1, iPoint_Y + bTopFreeSpace, iPoint, false);
		fUpdateTop = false;
	}
	
	/**
	 * Draws the fixed part of the panel: a bordered box for level, points and lines, each with its
	 * label frame from mtBack, which must hold the 'm' set. At the end the X and W values move
	 * past the label frames so updateTop touches only the numbers.
	 */
	private void fillTop()
	{
		gTopPanel = imBackTop.getGraphics();
		gTopPanel.setColor(M.iBackColor);
		gTopPanel.fillRect(0, 0, imBackTop.getWidth(), imBackTop.getHeight());
		gTopPanel.setColor(M.iTopBack);
		if (bBigSize == 1)
		{
			gTopPanelSmall = imBackTopSmall.getGraphics();
			gTopPanelSmall.setColor(M.iBackColor);
			gTopPanelSmall.fillRect(0, 0, imBackTopSmall.getWidth(), imBackTopSmall.getHeight());
			gTopPanelSmall.setColor(M.iTopBack);
			bTopPanelSmall_H = (byte)(mtBack.getHeight(9) * 2 + 2);
		}
		iLevel_X = 1;
		// Layout 0 puts points right after level; layouts 1 and 5 start it at 1, on a row of its
		// own in layout 5.
		iPoint_X = (bBigSize != 5 && bBigSize != 1) ? iLevel_X + mtBack.getWidth(9) + mtPoint.getWidth(0) * 2 + 6 : 1; 
		iLine_X = bBigSize == 5 ? (imBackTop.getWidth() >> 1) + 1 : iPoint_X + mtBack.getWidth(10) + mtPoint.getWidth(0) * 6 + 6; 
		bTopPanel_H = (byte)(mtBack.getHeight(9) + 2 * bTopFreeSpace);
		iLevel_W = bBigSize == 1 ? mtPoint.getWidth(0) * 2 + 3 : (bBigSize == 5 ? (imBackTop.getWidth() >> 1) - 3 : mtBack.getWidth(9) + mtPoint.getWidth(0) * 2 + 3);
		iPoint_W = bBigSize == 5 ? (imBackTop.getWidth() - 2) : mtBack.getWidth(10) + mtPoint.getWidth(0) * 6 + 3;
		iLine_W = bBigSize == 5 ? ((imBackTop.getWidth() >> 1) - 2) : mtBack.getWidth(11) + mtPoint.getWidth(0) * 3 + 3;
		iLevel_Y = 1;
		iPoint_Y = bBigSize == 5 ? bTopPanel_H + 2 + 2 * bTopFreeSpace : iLevel_Y;
		if (bBigSize == 1)
		{
			gTopPanelSmall.fillRect(1, iLevel_Y, iLevel_W, bTopPanel_H * 4 + 3);
			mtBack.drawImage(gTopPanelSmall, 11, imBackTopSmall.getWidth() >> 1, iLevel_Y + bTopFreeSpace, Graphics.HCENTER | Graphics.TOP);
			mtBack.drawImage(gTopPanelSmall, 11, imBackTopSmall.getWidth() >> 1, iLevel_Y + bTopFreeSpace + bTopPanel_H * 2 + 2, Graphics.HCENTER | Graphics.TOP);
		}
		else
		{
			gTopPanel.fillRect(1, iLevel_Y, iLevel_W, bTopPanel_H);
			mtBack.drawImage(gTopPanel, 9, iLevel_X + 1, iLevel_Y +bTopFreeSpace);
			gTopPanel.fillRect(iLine_X, iLevel_Y, iLine_W, bTopPanel_H);
			mtBack.drawImage(gTopPanel, 11, iLine_X + 1, iLevel_Y + bTopFreeSpace);
		}
		gTopPanel.fillRect(iPoint_X, iPoint_Y, iPoint_W, bTopPanel_H);
		mtBack.drawImage(gTopPanel, 10, iPoint_X + 1, iPoint_Y + bTopFreeSpace);
		gTopPanel.setColor(M.iTopBorder);
		if (bBigSize == 1)
		{
			gTopPanelSmall.setColor(M.iTopBorder);
			gTopPanelSmall.drawLine(iLevel_X, iLevel_Y - 1, iLevel_W, iLevel_Y - 1);
			gTopPanelSmall.drawLine(iLevel_X - 1, iLevel_Y, iLevel_X - 1, bTopPanel_H * 4 + 3);
			gTopPanelSmall.drawLine(iLevel_X, bTopPanel_H * 4 + 4, iLevel_W, bTopPanel_H * 4 + 4);
			gTopPanelSmall.drawLine(iLevel_W + 1, iLevel_Y, iLevel_W + 1, bTopPanel_H * 4 + 3);
		}
		else
		{
			gTopPanel.drawLine(iLevel_X, iLevel_Y - 1, iLevel_W, iLevel_Y - 1);
			gTopPanel.drawLine(iLevel_X - 1, iLevel_Y, iLevel_X - 1, bTopPanel_H);
			gTopPanel.drawLine(1, bTopPanel_H + iLevel_Y, iLevel_W, bTopPanel_H + iLevel_Y);
			gTopPanel.drawLine(iLevel_W + 1, iLevel_Y, iLevel_W + 1, bTopPanel_H + iLevel_Y - 1);
		}
		gTopPanel.drawLine(iPoint_X, iPoint_Y - 1, iPoint_X + iPoint_W - 1, iPoint_Y - 1);
		gTopPanel.drawLine(iPoint_X - 1, iPoint_Y, iPoint_X - 1, bTopPanel_H + iPoint_Y - 1);
		gTopPanel.drawLine(iPoint_X, bTopPanel_H + iPoint_Y, iPoint_X + iPoint_W - 1, bTopPanel_H + iPoint_Y);
		gTopPanel.drawLine(iPoint_X + iPoint_W, iPoint_Y, iPoint_X + iPoint_W, bTopPanel_H + iPoint_Y - 1);
		if (bBigSize != 1)
		{
			gTopPanel.drawLine(iLine_X, iLevel_Y - 1, iLine_X + iLine_W - 1, iLevel_Y - 1);
			gTopPanel.drawLine(iLine_X - 1, iLevel_Y, iLine_X - 1, bTopPanel_H + iLevel_Y - 1);
			gTopPanel.drawLine(iLine_X, bTopPanel_H + iLevel_Y, iLine_X + iLine_W - 1, bTopPanel_H + iLevel_Y);
			gTopPanel.drawLine(iLine_X + iLine_W, iLevel_Y, iLine_X + iLine_W, bTopPanel_H + iLevel_Y - 1);
			iLevel_X += mtBack.getWidth(9);
			iLevel_W -= mtBack.getWidth(9) + 1;
		}
		iPoint_X += mtBack.getWidth(10);
		iPoint_W -= mtBack.getWidth(10) + 1;
		iLine_X += mtBack.getWidth(11);
		iLine_W -= mtBack.getWidth(11) + 1;
	}
	
	/**
	 * True when the cell at p is in a connected group of at least three cells matching value. Each
	 * matching neighbour counts, plus its own other three neighbours, and two hits are enough. A
	 * match one column right alone gives 1 and false; another two columns right gives 2 and true.
	 */
	private boolean checkFire(byte [] p, byte value)
	{
		int i = 0;
		if (value == 0)
			return false;
		if (p[1] + 1 < bLenX && checkEq(barField[p[0]][p[1] + 1], value))
		{
			i++;
			if (p[0] + 1 < bLenY && checkEq(barField[p[0] + 1][p[1] + 1], value))
				i++;
			if (p[1] + 2 < bLenX && checkEq(barField[p[0]][p[1] + 2], value))
				i++;
			if (p[0] > 0 && checkEq(barField[p[0] - 1][p[1] + 1], value))
				i++;
		}
		if (i < 2 && p[1] > 0 && checkEq(barField[p[0]][p[1] - 1], value))
		{
			i++;
			if (p[0] + 1 < bLenY && checkEq(barField[p[0] + 1][p[1] - 1], value))
				i++;
			if (p[1] - 1 > 0 && checkEq(barField[p[0]][p[1] - 2], value))
				i++;
			if (p[0] > 0 && checkEq(barField[p[0] - 1][p[1] - 1], value))
				i++;
		}
		if (i < 2 && p[0] + 1 < bLenY && checkEq(barField[p[0] + 1][p[1]], value))
		{
			i++;
			if (p[1] + 1 < bLenX && checkEq(barField[p[0] + 1][p[1] + 1], value))
				i++;
			if (p[1] > 0 && checkEq(barField[p[0] + 1][p[1] - 1], value))
				i++;
			if (p[0] + 2 < bLenY && checkEq(barField[p[0] + 2][p[1]], value))
				i++;
		}
		if (i < 2 && p[0] > 0 && checkEq(barField[p[0] - 1][p[1]], value))
		{
			i++;
			if (p[1] + 1 < bLenX && checkEq(barField[p[0] - 1][p[1] + 1], value))
				i++;
			if (p[1] > 0 && checkEq(barField[p[0] - 1][p[1] - 1], value))
				i++;
			if (p[0] - 1 > 0 && checkEq(barField[p[0] - 2][p[1]], value))
				i++;
		}
		if (i > 1)
			return true;
		else
			return false;
	}
	
	/**
	 * Matches a plain colour or the colour bonus of that colour, so bonus cells join groups and
	 * are cleared with them without firing.
	 */
	private boolean checkEq(byte b, byte value)
	{
		return b == value || b == (byte)(10 + value);
	}
	
	/**
	 * Flood fill from p. The cell is marked with bFireCheck, then horizontal and vertical sweeps
	 * mark every matching cell beside a mark until a round adds none; marked cells are never
	 * re-marked, so it ends. Marked cells are then emptied, animated and counted.
	 */
	private void clearFire(byte [] p)
	{
		byte value = barField[p[0]][p[1]];
		if (value == 0)
			return;
		barField[p[0]][p[1]] = bFireCheck;
		boolean f = true;
		int i = 0;
		while(f)
		{
			f = false;
			for (int y = 0; y < bLenY; y++)
				for (int x = 0; x < bLenX; x++)
				{
					if ((!(x + 1 < bLenX && barField[y][x + 1] == bFireCheck) && !(x > 0 && barField[y][x - 1] == bFireCheck)) || !checkEq(barField[y][x], value))
						continue;
					barField[y][x] = bFireCheck;
					f = true;
				}
			for (int y = 0; y < bLenY; y++)
				for (int x = 0; x < bLenX; x++)
				{
					if ((!(y + 1 < bLenY && barField[y + 1][x] == bFireCheck) && !(y > 0 && barField[y - 1][x] == bFireCheck)) || !checkEq(barField[y][x], value))
						continue;
					barField[y][x] = bFireCheck;
					f = true;
				}
		}
		for (int y = 0; y < bLenY; y++)
			for (int x = 0; x < bLenX; x++)
				if (barField[y][x] == bFireCheck)
				{
					anCursor.addAnim(1, x * bSizeBox, (bLenY - 1 - y) * bSizeBox, false);
					barField[y][x] = 0;
					i++;
				}
		// Multiplier by group size: 1 below 5 cells, 2 below 10, 5 below 15, 10 below 20, else 20,
		// all times bLevel + 1. So 7 cells at bLevel 2 give 7 × 3 × 2 = 42.
		if (i < 5)
			iPoint += i * (bLevel + 1);
		else if (i < 10)
			iPoint += i * (bLevel + 1) * 2;
		else if (i < 15)
			iPoint += i * (bLevel + 1) * 5;
		else if (i < 20)
			iPoint += i * (bLevel + 1) * 10;
		else
			iPoint += i * (bLevel + 1) * 20;
		fUpdateTop = true;
	}
	
	/**
	 * Values that react to firing: colour bonuses 11..19, 21, 23..25 and closed cells 30..39; any
	 * other value leaves the field as it is.
	 */
	private boolean checkBonus(byte value)
	{
		return (value > 10 && value < 20) || value == 21 || (value >= 23 && value <= 25) || (value >= 30 && value < 40);
	}
	
	/**
	 * Applies the special at p; every removed cell gets a removal animation and counts toward the
	 * same score table as clearFire.
	 */
	private void clearBonus(byte [] p)
	{
		int i = 0;
		// Colour bonus: clears every cell of its colour in the whole field, plain or bonus, itself
		// included.
		if (barField[p[0]][p[1]] <= 20)
		{
			byte value = (byte)(barField[p[0]][p[1]] - 10);
			if (value == 0)
				return;
			for (int y = 0; y < bLenY; y++)
				for (int x = 0; x < bLenX; x++)
					if (checkEq(barField[y][x], value))
					{
						barField[y][x] = 0;
						anCursor.addAnim(1, x * bSizeBox, (bLenY - 1 - y) * bSizeBox, false);
						i++;
					}
		}
		else if (barField[p[0]][p[1]] == 21)
		{
			// 21 clears itself, a band 3 wide and 9 tall and a band 9 wide and 3 tall, both
			// centred on p. It also clears 12 single cells at column and row offsets (±3, ±2),
			// (±2, ±3) and (±2, ±2). Cells off the field are skipped, and empty cells are not
			// counted.
			i++;
			barField[p[0]][p[1]] = 0;
			int x, y;
			for (x = (p[1] > 0 ? p[1] - 1 : 0); x <= p[1] + 1 && x < bLenX; x++)
				for (y = (p[0] > 3 ? p[0] - 4 : 0); y <= p[0] + 4 && y < bLenY; y++)
					if (barField[y][x] != 0)
					{
						barField[y][x] = 0;
						anCursor.addAnim(1, x * bSizeBox, (bLenY - 1 - y) * bSizeBox, false);
						i++;
					}
			for (x = (p[1] > 3 ? p[1] - 4 : 0); x <= p[1] + 4 && x < bLenX; x++)
				for (y = (p[0] > 0 ? p[0] - 1 : 0); y <= p[0] + 1 && y < bLenY; y++)
					if (barField[y][x] != 0)
					{
						barField[y][x] = 0;
						anCursor.addAnim(1, x * bSizeBox, (bLenY - 1 - y) * bSizeBox, false);
						i++;
					}
			for (x = -1; x < 2; x += 2)
				for (y = -1; y < 2; y += 2)
				{
					if (p[1] + 3 * x >= 0 && p[1] + 3 * x < bLenX && p[0] + 2 * y >= 0 && p[0] + 2 * y < bLenY && barField[p[0] + 2 * y][p[1] + 3 * x] != 0)
					{
						barField[p[0] + 2 * y][p[1] + 3 * x] = 0;
						anCursor.addAnim(1, (p[1] + 3 * x) * bSizeBox, (bLenY - 1 - p[0] - 2 * y) * bSizeBox, false);
						i++;
					}
					if (p[1] + 2 * x >= 0 && p[1] + 2 * x < bLenX && p[0] + 3 * y >= 0 && p[0] + 3 * y < bLenY && barField[p[0] + 3 * y][p[1] + 2 * x] != 0)
					{
						barField[p[0] + 3 * y][p[1] + 2 * x] = 0;
						anCursor.addAnim(1, (p[1] + 2 * x) * bSizeBox, (bLenY - 1 - p[0] - 3 * y) * bSizeBox, false);
						i++;
					}
					if (p[1] + 2 * x >= 0 && p[1] + 2 * x < bLenX && p[0] + 2 * y >= 0 && p[0] + 2 * y < bLenY && barField[p[0] + 2 * y][p[1] + 2 * x] != 0)
					{
						barField[p[0] + 2 * y][p[1] + 2 * x] = 0;
						anCursor.addAnim(1, (p[1] + 2 * x) * bSizeBox, (bLenY - 1 - p[0] - 2 * y) * bSizeBox, false);
						i++;
					}
				}
		}
		else if (barField[p[0]][p[1]] == 23)
		{
			// 23 clears the whole column of p, itself included.
			i = 0;
			for (int y = 0; y < bLenY; y++)
				if (barField[y][p[1]] != 0)
				{
					barField[y][p[1]] = 0;
					anCursor.addAnim(1, p[1] * bSizeBox, (bLenY - 1 - y) * bSizeBox, false);
					i++;
				}
		}
		else if (barField[p[0]][p[1]] == 24)
		{
			// 24 clears the whole row of p.
			i = 0;
			for (int x = 0; x < bLenX; x++)
				if (barField[p[0]][x] != 0)
				{
					barField[p[0]][x] = 0;
					anCursor.addAnim(1, x * bSizeBox, (bLenY - 1 - p[0]) * bSizeBox, false);
					i++;
				}
		}
		else if (barField[p[0]][p[1]] == 25)
		{
			// 25 removes only itself and lengthens the wait for the next preview cell through
			// fBonusPause.
			fBonusPause = true;
			barField[p[0]][p[1]] = 0;
			anCursor.addAnim(1, p[1] * bSizeBox, (bLenY - 1 - p[0]) * bSizeBox, false);
			i = 1;
		}
		else if (barField[p[0]][p[1]] >= 30 && barField[p[0]][p[1]] < 40)
			barField[p[0]][p[1]] -= 30;
		// A closed cell only opens to its plain colour and leaves i at 0, so it earns nothing and
		// can be cleared later in a group.
		if (i < 5)
			iPoint += i * (bLevel + 1);
		else if (i < 10)
			iPoint += i * (bLevel + 1) * 2;
		else if (i < 15)
			iPoint += i * (bLevel + 1) * 5;
		else if (i < 20)
			iPoint += i * (bLevel + 1) * 10;
		else
			iPoint += i * (bLevel + 1) * 20;
		fUpdateTop = true;
	}
	
	/**
	 * Drops cells into empty space below them, column by column. Rows are scanned upward, so the
	 * cells below are already settled and one pass compacts a column. With rows 0..3 holding 1, 0,
	 * 0, 3, the 3 sinks two rows, giving 1, 3, 0, 0.
	 */
	private void dropAfterFire()
	{
		for (int x = 0; x < bLenX; x++)
			for (int y = 1; y < bLenY; y++)
			{
				int i = 1;
				while (i > 0 && y >= i)
					if (barField[y - i][x] == 0 && barField[y - i + 1][x] != 0)
					{
						barField[y - i][x] = barField[y - i + 1][x];
						barField[y - i + 1][x] = 0;
						i++;
					}
					else
						i = -1;
			}
	}
	
	/**
	 * Closes empty columns toward the middle: columns 0..4 shift right toward column 4, columns
	 * 5..9 shift left toward column 5. A column counts as empty when its row 0 cell is empty, true
	 * only after dropAfterFire. After each shift the index steps back toward the middle, so a
	 * column can move several places: with columns 3 and 4 empty, column 2 moves to 3 and then to
	 * 4.
	 */
	private void slideAfterFire()
	{
		int x = bLenX / 2 - 1;
		while(x > 0)
			if (barField[0][x] == 0 && barField[0][x - 1] != 0)
			{
				for (int y = 0; y < bLenY; y++)
				{
					barField[y][x] = barField[y][x - 1];
					barField[y][x - 1] = 0;
				}
				if (x < bLenX / 2 - 1)
					x++;
				else
					x--;
			}
			else
				x--;
		x = bLenX / 2;
		while(x < bLenX - 1)
			if (barField[0][x] == 0 && barField[0][x + 1] != 0)
			{
				for (int y = 0; y < bLenY; y++)
				{
					barField[y][x] = barField[y][x + 1];
					barField[y][x + 1] = 0;
				}
				if (x > bLenX / 2)
					x--;
				else
					x++;
			}
			else
				x++;
		boolean f = true;
		for (int y = 0; y < bLenY && f; y++)
			for (x = 0; x < bLenX && f; x++)
				if (barField[y][x] != 0)
					f = false;
		// Emptying the whole field is worth 1000 points.
		if (f)
			iPoint += 1000;
	}
	
	/**
	 * Pushes the preview into the field and reports whether play goes on. The line counter is
	 * spent first, so a level of n lines ends on call n + 1 with state 55, which also loads the
	 * 'm' set for the level-cleared screen. If the top row holds any cell, the game ends with
	 * state 100 instead of pushing.
	 */
	private boolean addNewLine()
	{
		iLine--;
		if (iLine < 0)
		{
			bState = 55;
			mtBack = new Matrix('m');
			return false;
		}
		fUpdateTop = true;
		bTimeWait_Update--;
		// With column 1 = 2 the counter runs 2, 1, 0, -1, so every third call lowers bTimeWait by
		// one while it is above column 5.
		if (bTimeWait_Update < 0)
		{
			bTimeWait_Update = barLevel[bLevel][1];
			if (barLevel[bLevel][5] < bTimeWait)
				bTimeWait--;
		}
		int x = 0;
		boolean f = true;
		for (x = 0; x < bLenX && f; x++)
			if (barField[bLenY - 1][x] != 0)
				f = false;
		if (!f)
		{
			// The labels are loaded before the state changes, since the loop repaints once more.
			mtBack = new Matrix('m');
			bState = 100;
			return false;
		}
		// Every row moves up one; the top row is dropped, and it is known empty here. The preview
		// becomes row 0.
		for (int y = bLenY - 2; y >= 0; y--)
			for (x = 0; x < bLenX; x++)
				barField[y + 1][x] = barField[y][x];
		for (x = 0; x < bLenX; x++)
			barField[0][x] = barNewLine[x];
		// After the last real line the preview is filled with 7 and the wait set to 100; the next
		// call ends the level, so this line is revealed but never pushed.
		if (iLine == 0)
		{
			bTimeWait = 100;
			fillNewLine(7);
		}
		else
			fillNewLine(-1);
		return true;
	}
	
	/**
	 * Moves every flake down 4 pixels; past ih it restarts at its phase value in -24..23. The
	 * index (y + phase + 48) % 48 stays non-negative because y and phase are each at least -24.
	 */
	private void updateSnow()
	{
		for (int i = 0; i < iarSnow.length; i++)
		{
			iarSnow[i][5] = iarSnow[i][5] <= ih ? iarSnow[i][5] + 4 : iarSnow[i][1];
			iarSnow[i][4] = iarSnowConst[(iarSnow[i][5] + iarSnow[i][1] + 48) % 48] * iarSnow[i][2] / 10000;
		}
		fUpdateSnow = false;
	}
	
	/**
	 * Each flake is a one-pixel line at its base x plus offset.
	 */
	private void drawSnow(Graphics g)
	{
		g.setColor(M.iSnowColor);
		for (int i = 0; i < iarSnow.length; i++)
			g.drawLine(iarSnow[i][4] + iarSnow[i][0], iarSnow[i][5], iarSnow[i][4] + iarSnow[i][0], iarSnow[i][5]);
	}
	
	/**
	 * A cross 11 pixels wide and tall with four short diagonals, from 2 to 4 pixels out, centred
	 * on x, y.
	 */
	private void drawBigSnow(Graphics g, int x, int y)
	{
		g.setColor(M.iSnowColor);
		g.drawLine(x - 5, y, x + 5, y);
		g.drawLine(x, y - 5, x, y + 5);
		g.drawLine(x - 2, y - 2, x - 4, y - 4);
		g.drawLine(x + 2, y - 2, x + 4, y - 4);
		g.drawLine(x - 2, y + 2, x - 4, y + 4);
		g.drawLine(x + 2, y + 2, x + 4, y + 4);
	}
	
	/**
	 * Loads the marker image on first use, so screens that null imCursor make it reload here. It
	 * draws the image just left of x and just right of x + w on row item, centred on one item's
	 * height.
	 */
	private void drawMenuSnow(Graphics g, int item, int x, int y, int w, int step)
	{
		if (imCursor == null)
			imCursor = M.loadImage('s');
		if (imCursor != null)
		{
			g.drawImage(imCursor, x - imCursor.getWidth(), y + item * step + ((iMenu_H_One - imCursor.getHeight()) >> 1), Graphics.LEFT | Graphics.TOP);
			g.drawImage(imCursor, x + w, y + item * step + ((iMenu_H_One - imCursor.getHeight()) >> 1), Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Leaves a freshly loaded 'bk' set in mtBack for the caller to use and free, and the first
	 * call fixes the four border sizes. Corners 7, 8, 10 and 9 go clockwise from top left, with
	 * frames 6, 3, 5 and 4 tiled along the top, right, bottom and left. The top-left corner is
	 * drawn again last so it lies over the tiles.
	 */
	private void drawBorder(Graphics g, int x, int y, int w, int h)
	{
		mtBack = new Matrix("bk");
		if (bLeftBorder == 0)
			bLeftBorder = (byte)mtBack.getWidth(3);
		if (bRightBorder == 0)
			bRightBorder = (byte)mtBack.getWidth(4);
		if (bTopBorder == 0)
			bTopBorder = (byte)mtBack.getHeight(5);
		if (bBottomBorder == 0)
			bBottomBorder = (byte)mtBack.getHeight(6);
		mtBack.drawImage(g, 7, x, y);
		int i;
		for (i = x + mtBack.getWidth(7); i < w + x - mtBack.getWidth(8); i += mtBack.getWidth(6))
			mtBack.drawImage(g, 6, i, y, Graphics.LEFT | Graphics.TOP, w + x - mtBack.getWidth(8), -1);
		mtBack.drawImage(g, 8, x + w - mtBack.getWidth(8), y);
		for (i = mtBack.getHeight(8) + y; i < y + h - mtBack.getHeight(10); i += mtBack.getHeight(3))
			mtBack.drawImage(g, 3, w + x - mtBack.getWidth(3), i, Graphics.LEFT | Graphics.TOP, -1, h + y - mtBack.getHeight(10));
		mtBack.drawImage(g, 10, w + x - mtBack.getWidth(10), h + y - mtBack.getHeight(10));
		for (i = mtBack.getWidth(9) + x; i < w + x - mtBack.getWidth(8); i += mtBack.getWidth(5))
			mtBack.drawImage(g, 5, i, h + y - mtBack.getHeight(5), Graphics.LEFT | Graphics.TOP, w + x - mtBack.getWidth(8), -1);
		mtBack.drawImage(g, 9, x, h + y - mtBack.getHeight(9));
		for (i = y + mtBack.getHeight(7); i < y + h - mtBack.getHeight(9); i += mtBack.getHeight(4))
			mtBack.drawImage(g, 4, x, i, Graphics.LEFT | Graphics.TOP, -1, y + h - mtBack.getHeight(9));
		mtBack.drawImage(g, 7, x, y);
	}
	
	/**
	 * Gives each flake a random start; see iarSnow for the slots. Amplitude 20 with a table value
	 * of 7071 gives an offset of 14 pixels.
	 */
	private void initSnow()
	{
		iarSnow = new int[bCountSnow][6];
		for (int i = 0; i < iarSnow.length; i++)
		{
			iarSnow[i][0] = rand_int(iw);
			iarSnow[i][1] = rand(48) - 24;
			iarSnow[i][2] = rand(30) + 10;
			iarSnow[i][3] = rand(2, false);
			iarSnow[i][5] = rand_int(ih);
			iarSnow[i][4] = iarSnowConst[(iarSnow[i][5] + iarSnow[i][1] + 48) % 48] * iarSnow[i][2] / 10000;
		}
	}
	
	private void setCount(Graphics g, int left, int top, int c, boolean aleft)
	{
		setCount(g, left, top, c, aleft, 1, true);
	}

	/**
	 * Draws c in decimal with digit frames of mtPoint; with aleft false the last digit ends at
	 * left. Every call here comes through the five-argument form, so icount is 1 and fmain true.
	 * For 305, drawing starts 3 digit widths left of left with 3, 0, 5 in order; 0 draws a single
	 * 0.
	 */
	private void setCount(Graphics g, int left, int top, int c, boolean aleft, int icount, boolean fmain)
	{
		int iStep = mtPoint.getWidth(0);
		int i = 0, k = c, idec = 0;
		if (k == 0)
		{
			if (!aleft)
				left -= iStep;
			mtPoint.drawImage(g, 0 + (fmain ? 0 : 26), left, top);
			if (icount == 2)
				mtPoint.drawImage(g, 0 + (fmain ? 0 : 26), left + iStep, top);
		}
		else
		{
			while(k > 0)
			{
				k /= 10;
				i++;
			}
			if (!aleft)
				left -= i * iStep;
			if (icount == 2 && c < 10)
			{
				idec++;
				mtPoint.drawImage(g, 0 + (fmain ? 0 : 26), left, top);
			}
			while(i > 0)
			{
				k = c % 10;
				c /= 10;
				mtPoint.drawImage(g, k + (fmain ? 0 : 26), left + (i - 1 + idec) * iStep, top);
				i--;
			}
		}
	}
	
	private byte rand(int range)
	{
		return rand(range, true);
	}
	
	/**
	 * The result is cut to a byte; every call in this class uses a range of 50 or less, which
	 * fits.
	 */
	private byte rand(int range, boolean f)
	{
		return (byte)rand_int(range, f);
	}

	private int rand_int(int range)
	{
		return rand_int(range, true);
	}
	
	/**
	 * With f true the result is 0..range-1, with false 1..range. The remainder is smaller than
	 * range in size, so Math.abs cannot overflow; range must be positive.
	 */
	private int rand_int(int range, boolean f)
	{
		return f ? Math.abs(rnd.nextInt() % range) : Math.abs(rnd.nextInt() % range) + 1;
	}
	
	/**
	 * Fresh imMain with the background colour, border and the tiled pattern inside it. It leaves
	 * drawBorder's 'bk' set in mtBack, which every caller frees or replaces.
	 */
	private void createFullScreen()
	{
		imMain = Image.createImage(iw, ih);
		Graphics g = imMain.getGraphics();
		g.setColor(M.iBackMainColor);
		g.fillRect(0, 0, iw, ih);
		drawBorder(g, 0, 0, iw, ih);
		Image im = M.loadImage("ct");
		g.setClip(mtBack.getWidth(3), mtBack.getHeight(5), iw - mtBack.getWidth(3) - mtBack.getWidth(4), ih - mtBack.getHeight(5) - mtBack.getHeight(6));
		for (int x = mtBack.getWidth(3); x < iw - mtBack.getWidth(3) - mtBack.getWidth(4); x += im.getWidth() + 1)
			for (int y = mtBack.getHeight(5); y < ih  - mtBack.getHeight(5) - mtBack.getHeight(6); y += im.getHeight() + 1)
				g.drawImage(im, x, y, Graphics.LEFT | Graphics.TOP);
	}
}
