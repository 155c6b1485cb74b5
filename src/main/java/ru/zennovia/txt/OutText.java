package ru.zennovia.txt;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays text out into lines by pixel width and draws it on an Image, either with a Font (draw) or
 * by cutting glyphs from the imLet sheet using iPoint (drawLine). The skip methods only count
 * lines.
 */
public class OutText {

	/**
	 * Количество строк, насчитанное при последнем выводе
	 */
	public byte bCountLine = 0;
	public byte bProcent = 0;
	public int iFullSize;
	public int iLastOut;
	public int iFirstOut;
	public int iWLine;
	private int[][] iPoint;
	private int iBackColor;
	private int iFontColor;
	public Image imLet;
	public Image temp;
	private WorkFont wf;
	private Font font;

	public OutText(WorkFont w) {
		wf = w;
		iBackColor = 0x000000;
		iFontColor = 0xFFFFFF;
		updateSource();
	}

	public OutText(WorkFont w, int _iBackColor, int _iFontColor) {
		wf = w;
		iBackColor = _iBackColor;
		iFontColor = _iFontColor;
		updateSource();
	}

	/**
	 * Берёт текущий шрифт из WorkFont
	 */
	public void updateSource() {
		// The font and the glyph table are cached here, while line height is read from wf.iHFont on
		// every call. This must be called again after WorkFont changes font, or the widths and
		// heights will disagree.
		font = wf.font;
		iPoint = wf.iPoint;
	}

	/**
	 * Считает, на сколько строк разобьётся текст
	 * 
	 * @param bIn
	 *            закодированный текст
	 * @param iImageWidth
	 *            ширина рисунка
	 * @return возвращает количество строк
	 */
	public byte skip(byte[] bIn, int iImageWidth) {
		return skip(bIn, iImageWidth, 0);
	}

	/**------------------------------------------- SKIP BYTE[] ------------*/

	public byte skip(byte[] bIn, int iImageWidth, int iPLeft) {

		if (bIn == null)
			return 0;
		// A line or word can hold at most 50 glyphs. Writing past index 49 throws
		// ArrayIndexOutOfBoundsException.
		short[] sLine = new short[50];
		short[] sWord = new short[50];
		int iLen = bIn.length;
		int iCur = 0;
		int iWidthLine = 0;
		int iMaxWidth = iImageWidth - iPLeft;
		int iTmp = 0;
		int i = 0, j;
		int iLenLine = 0;
		int iLenWord = 0;
		int iCountLine = 0;
		int iWidthWord = 0;
		boolean fbreak = false;
		while ((iCur + iLenWord) < iLen) { // от курсора пока не дойдем до конца
			// одна строка-----------------------------//
			while ((iCur + iLenWord) < iLen && !fbreak) { // пока от курсора не
				// дойдем до конца строки
				// от курсора накапливаем символы до конца строки в буфер слов
				j = byteToInt(bIn[iCur + iLenWord]);
				if (j == 210) { // перевод строки
					if (iWidthLine + iWidthWord <= iMaxWidth) {// слово может
						// поместиться
						for (i = 0; i < iLenWord; i++)
							sLine[iLenLine + i] = sWord[i];
						iLenLine += iLenWord;
						iCur += iLenWord;// сдвигаем курсор на длину слова
						iLenWord = 0;// очищаем слово
						iWidthLine += iWidthWord;
						iWidthWord = 0;
						iCur++;// перескакиваем сам символ перевода строки
					}
					fbreak = true;// встретили перевод строки

					continue;
				}
				if (j == 200) {// встретили пробел
					j = -1;
				}
				// Column 1 of an iPoint row is the glyph's width in pixels. A space or unknown
				// code (-1) counts as 4.
				iTmp = (j == -1) ? 4 : iPoint[j][1];// iPoint - индексация букв
				// Only indices above 0 build a word. Index 0 goes to the space branch below, like
				// -1, but with its own width.
				if (j > 0) {
					// И если этот символ больше пробела
					if (iWidthLine + iTmp + iWidthWord > iMaxWidth) {

						// A single word wider than the whole line is split. The glyphs gathered so
						// far become the line, and the glyph that did not fit starts the next one,
						// so the loop always moves forward.
						if (iWidthLine == 0) {// проверка - не одно ли это общее
							// слово
							iLenLine = iLenWord;
							iCur += iLenWord;// сдвигаем курсор на длину слова
							iWidthLine = iWidthWord;
							for (i = 0; i < iLenWord; i++)
								sLine[i] = sWord[i];
							iWidthWord = 0;
							iLenWord = 0;
						}
						fbreak = true;// не влезает - проставить разрыв
						continue;// попробовать следующий
					}

					// влезает - продолжить собирать слово
					sWord[iLenWord] = (short) j;// символ записываем в буфер
					// слова
					iWidthWord += iTmp;
					iLenWord++;
					continue;
				}

				// иначе это пробел

				if (iWidthLine + iWidthWord <= iMaxWidth) {
					for (i = 0; i < iLenWord; i++)
						sLine[iLenLine + i] = sWord[i];// закидываем в
					// строку слово
					iLenLine += iLenWord;// увеличиваем строку на длину слова
					iCur += iLenWord;// сдвигаем курсор на длину слова
					iLenWord = 0;// очищаем слово
					iWidthLine += iWidthWord;
					iWidthWord = 0;
					if (iWidthLine + iTmp <= iMaxWidth) {
						sLine[iLenLine] = (short) j;// добавляем пробел
						iWidthLine += iTmp;
						iLenLine++;
						iCur++;
						continue;
					}
					// The space is consumed but not added, so a line never ends with a space that
					// overflows it.
					iCur++;
					fbreak = true;
					continue;
				}
				// The word does not fit after the current line. It stays in sWord with the cursor
				// unchanged, so it becomes the start of the next line.
				fbreak = true;
			}
			// The text ended with no break, so the last word is placed. The extra +1 moves the
			// cursor past the end, which ends the outer loop.
			if (!fbreak && iLenWord > 0) {
				if (iTmp + iWidthWord > iMaxWidth) {
					if (iWidthLine == 0) {
						iLenLine = iLenWord;
						iCur += iLenWord;// сдвигаем курсор на длину слова
						iWidthLine = iWidthWord;
						for (i = 0; i < iLenWord; i++)
							sLine[i] = sWord[i];
						iWidthWord = 0;
						iLenWord = 0;
					}
				} else {
					for (i = 0; i < iLenWord; i++)
						sLine[iLenLine + i] = sWord[i];
					iLenLine += iLenWord;
					iCur += iLenWord + 1;
					iLenWord = 0;
					iWidthLine += iWidthWord;
				}
			}
			fbreak = false;

			iCountLine++;
			iWLine = iWidthLine;
			iWidthLine = 0;
			iLenLine = 0;

		} // конец выбора символов
		// The cast wraps counts above 127; for example 130 lines come back as -126.
		return (byte) iCountLine;
	} // end of skip byte[]

	/**
	 * Считает, на сколько строк разобьётся строка
	 * 
	 * @param s
	 *            - какую строку надо проверить
	 * @param iImageWidth
	 *            - ширина одной строки
	 * @return возвращает количество строк
	 */
	public byte skip(String s, int iImageWidth) {
		return skip(s, iImageWidth, 0);
	}

	/**------------------------------------------- SKIP STRING ------------*/
	public byte skip(String s, int iImageWidth, int iPLeft) {
		if ((s == null) || (s.length() < 1))
			return 0;
		short[] sLine = new short[50];
		short[] sWord = new short[50];
		int iLen = s.length();
		int iCur = 0;
		int iWidthLine = 0;
		int iMaxWidth = iImageWidth - iPLeft;
		int iTmp = 0;
		int i = 0, j;
		int iLenLine = 0;
		int iLenWord = 0;
		int iCountLine = 0;
		int iWidthWord = 0;
		boolean fbreak = false;
		while ((iCur + iLenWord) < iLen) { // от курсора пока не дойдем до конца
			// одна строка------------------
			while ((iCur + iLenWord) < iLen && !fbreak) { // пока от курсора не
				// дойдем до конца строки
				// от курсора накапливаем символы до конца строки в буфер слов
				j = s.charAt(iCur + iLenWord);
				if (j == 13) { // перевод строки
					if (iWidthLine + iWidthWord <= iMaxWidth) {// слово может
						// поместиться
						for (i = 0; i < iLenWord; i++)
							sLine[iLenLine + i] = sWord[i];
						iLenLine += iLenWord;
						iCur += iLenWord;// сдвигаем курсор на длину слова
						iLenWord = 0;// очищаем слово
						iWidthLine += iWidthWord;
						iWidthWord = 0;
						iCur++;// перескакиваем сам символ \r
					}
					fbreak = true;// встретили перевод строки
					continue;
				}
				// ПРОВЕРЯЕМ СИМВОЛ (А не слово)
				if ((j >= 33) && (j <= 126)) {
					// Glyph index rule shared by every method: codes 33..126 map to 0..93. For
					// example 'A' (65) maps to 32.
					j = j - 33;
				} else
				// для русского языка
				if (j >= 1040) {
					// Codes from 1040 (U+0410, the first Cyrillic capital letter) map from index
					// 94 upward, so 1040 maps to 94. Any other code, space included, becomes -1
					// and is measured as 4 pixels wide.
					j = j - 946;
				} else {
					j = -1;
				}
				iTmp = (j == -1) ? 4 : iPoint[j][1];// iPoint - индексация букв
				if (j > 0) {
					// И если этот символ больше пробела
					if (iWidthLine + iTmp + iWidthWord > iMaxWidth) {// этот
						// символ уже не влезает в строку

						if (iWidthLine == 0) {// проверка - не одно ли это общее
							// слово
							iLenLine = iLenWord;
							iCur += iLenWord;// сдвигаем курсор на длину слова
							iWidthLine = iWidthWord;
							for (i = 0; i < iLenWord; i++)
								sLine[i] = sWord[i];
							iWidthWord = 0;
							iLenWord = 0;
						}
						fbreak = true;// не влезает - проставить разрыв
						continue;// попробовать следующий
					}

					// влезает - продолжить собирать слово
					sWord[iLenWord] = (short) j;// символ записываем в буфер
					// слова
					iWidthWord += iTmp;
					iLenWord++;
					continue;
				}

				// иначе это пробел

				if (iWidthLine + iWidthWord <= iMaxWidth) {
					for (i = 0; i < iLenWord; i++)
						sLine[iLenLine + i] = sWord[i];// закидываем в строку
					// слово
					iLenLine += iLenWord;// увеличиваем строку на длину слова
					iCur += iLenWord;// сдвигаем курсор на длину слова
					iLenWord = 0;// очищаем слово
					iWidthLine += iWidthWord;
					iWidthWord = 0;
					if (iWidthLine + iTmp <= iMaxWidth) {
						sLine[iLenLine] = (short) j;// добавляем пробел
						iWidthLine += iTmp;
						iLenLine++;
						iCur++;
						continue;
					}
					iCur++;
					fbreak = true;
					continue;
				}
				fbreak = true;
			}
			if (!fbreak && iLenWord > 0) {
				if (iTmp + iWidthWord > iMaxWidth) {
					if (iWidthLine == 0) {
						iLenLine = iLenWord;
						iCur += iLenWord;// сдвигаем курсор на длину слова
						iWidthLine = iWidthWord;
						for (i = 0; i < iLenWord; i++)
							sLine[i] = sWord[i];
						iWidthWord = 0;
						iLenWord = 0;
					}
				} else {
					for (i = 0; i < iLenWord; i++)
						sLine[iLenLine + i] = sWord[i];
					iLenLine += iLenWord;
					iCur += iLenWord + 1;
					iLenWord = 0;
					iWidthLine += iWidthWord;
				}
			}
			fbreak = false;
			iCountLine++;
			iWLine = iWidthLine;
			iWidthLine = 0;
			iLenLine = 0;

		} // конец выбора символов
		return (byte) iCountLine;
	} // end of skip String

	/**
	 * Вставляем в лейбу короткий текст
	 * 
	 * @param s
	 *            какой сам текст
	 * @param img
	 *            на чем делаем отрисовку
	 */
	public void drawLine(String s, Image img) {
		drawLine(s, img, 0);
	}

	/**
	 * Вставляем в лейбу короткий текст
	 * 
	 * @param s
	 *            какой сам текст
	 * @param img
	 *            на чем делаем отрисовку
	 * @param fInvert
	 *            рисовать готовые изображения букв из WorkFont
	 */
	public void drawLine(String s, Image img, boolean fInvert) {
		drawLine(s, img, 0, fInvert);
	}

	/**
	 * Вставляем в лейбу короткий текст
	 * 
	 * @param s
	 *            какой сам текст
	 * @param img
	 *            на чем делаем отрисовку
	 * @param iAlg
	 *            выравнивание текста
	 */
	public void drawLine(String s, Image img, int iAlg) {
		drawLine(s, img, iAlg, 0, false, wf.iCurrentFont, 0);
	}

	/**
	 * Вставляем в лейбу короткий текст
	 * 
	 * @param s
	 *            какой сам текст
	 * @param img
	 *            на чем делаем отрисовку
	 * @param iAlg
	 *            выравнивание текста
	 * @param iTop
	 *            смещение текста по вертикали
	 * @param iPLeft
	 *            смещение текста по горизонтали
	 */
	public void drawLine(String s, Image img, int iAlg, int iTop, int iPLeft) {
		drawLine(s, img, iAlg, iTop, false, wf.iCurrentFont, iPLeft);
	}

	/**
	 * Вставляем в лейбу короткий текст
	 * 
	 * @param s
	 *            какой сам текст
	 * @param img
	 *            на чем делаем отрисовку
	 * @param iAlg
	 *            выравнивание текста
	 */
	protected void drawLine(String s, Image img, int iAlg, boolean fInvert) {
		drawLine(s, img, iAlg, 0, fInvert, wf.iCurrentFont, 0);
	}

	/**
	 * Вставляем в лейбу короткий текст
	 * 
	 * @param s
	 *            какой сам текст
	 * @param img
	 *            на чем делаем отрисовку
	 * @param iAlg
	 *            выравнивание текста
	 * @param iTop
	 *            смещение текста по вертикали
	 */
	public void drawLine(String s, Image img, int iAlg, int iTop) {
		drawLine(s, img, iAlg, iTop, false, wf.iCurrentFont, 0);
	}

	protected void drawLine(String s, Image img, int iAlg, int iTop,
			boolean fInvert, int iIndexFont, int iPLeft) {

		Graphics g = img.getGraphics();
		Image im = null;
		int iLen = s.length();
		int j;
		int iLeft = 0;
		int iWidth = 0;
		int i, iWidthAll = 0;
		int iLH = 0;
		// The current font's height comes from iHFont; another font's height comes from the
		// iFontSize table.
		if (iIndexFont == wf.iCurrentFont)
			iLH = wf.iHFont;
		else
			iLH = wf.iFontSize[iIndexFont];
		//---- Считаем всю ширину для правильного выравнивания
		for (i = 0; i < iLen; i++) {
			j = s.charAt(i);
			im = null;
			if ((j >= 33) && (j <= 126)) {
				j = j - 33;
			} else
			// для русского языка
			if (j >= 1040) {
				j = j - 946;
			} else {
				j = -1;
			}
			// For a font other than the current one, width is taken from the letter image WorkFont
			// returns, not from iPoint.
			if ((iIndexFont != wf.iCurrentFont) // для другого шрифта ширину
					// берём по картинке буквы
					&& (j != -1)) {
				im = wf.getLetter(iIndexFont, j, iBackColor, iFontColor);
				iWidthAll += im.getWidth();
			} else {
				iWidthAll += (j == -1) ? 4 : iPoint[j][1];
			}

		}
		switch (iAlg) {
		case 0: { // слева
			iLeft = iPLeft;
			break;
		}
		case 1: { // по центру
			// For example, an image 120 wide and text 40 wide give a left edge of 40.
			iLeft = (img.getWidth() - iWidthAll) >> 1;
			break;
		}
		case 2: { // справа
			iLeft = img.getWidth() - iWidthAll - iPLeft;
			break;
		}
		// Centres the text on the x given by iPLeft; for example iPLeft 60 and width 40 give 40.
		// This is the last case, so no break is needed.
		case 3: {// по центру относительно iPLeft
			iLeft = iPLeft - (iWidthAll >> 1);
		}
		}
		//---- Пишем текст
		for (i = 0; i < iLen; i++) {
			j = s.charAt(i);
			if ((j >= 33) && (j <= 126)) {
				j = j - 33;
			} else
			// для русского языка
			if (j >= 1040) {
				j = j - 946;
			} else {
				j = -1;
			}
			if ((iIndexFont != wf.iCurrentFont) && (j != -1)) {
				im = wf.getLetter(iIndexFont, j, iBackColor, iFontColor);
				iWidth = im.getWidth();
			} else {
				iWidth = (j == -1) ? 4 : iPoint[j][1];
			}
			if (j >= 0) {
				if (fInvert) {
					if (iIndexFont == wf.iCurrentFont) {
						// iLeft, iTop is the top-left corner of each glyph and of each drawn
						// string.
						g.drawImage(wf.getLetter(iIndexFont, j, iBackColor,
								iFontColor), iLeft, iTop, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(im, iLeft, iTop, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					// вырезаем букву из общего рисунка шрифта
					g.setClip(iLeft, iTop, iWidth, iLH);
					// Column 0 of the iPoint row is the glyph's x in the imLet sheet and column 2
					// is its y, so shifting imLet by them puts the glyph at iLeft, iTop. The clip
					// set above, one glyph wide and one line high, hides the rest of the sheet.
					g
							.drawImage(imLet, iLeft - iPoint[j][0],
									iTop - iPoint[j][2], Graphics.TOP | Graphics.LEFT);
					// The clip is reset to the whole image so the next glyph and any later drawing
					// on img are not cut to this glyph's box.
					g.setClip(0, 0, img.getWidth(), img.getHeight());
				}
			}
			iLeft += iWidth;
		}
		iWLine = iWidthAll;
		return;
	} // end of drawLine

	/**
	 * Вставить прокручиваемый текст
	 * 
	 * @param s
	 *            какой сам текст
	 * @param img
	 *            на чем делаем отрисовку
	 * @param iAlg
	 *            выравнивание текста
	 * @param iTop
	 *            смещение текста по вертикали
	 * @return возвращает количество строк
	 */
	public byte draw(String s, Image img, int iAlg, int iTop) {
		return draw(s, img, iAlg, iTop, (byte) 0, 0, 0, 0);
	}

	/**
	 * Вставить прокручиваемый текст. То же что и draw, только iPLeft
	 * используется как отступ и первой, и всех остальных строк
	 * 
	 * @param s
	 *            какой сам текст
	 * @param img
	 *            на чем делаем отрисовку
	 * @param iAlg
	 *            выравнивание текста
	 * @param iTop
	 *            смещение текста по вертикали
	 * @param iPLeft
	 *            смещение текста по горизонтали
	 * @return возвращает количество строк
	 */
	public byte draw(String s, Image img, int iAlg, int iTop, int iPLeft) {
		// iPLeft is passed again as iPLeftSE, so every line gets the same left offset.
		return draw(s, img, iAlg, iTop, (byte) 0, iPLeft, 0, iPLeft);
	}

	/**
	 * Moves in into out and returns in's length taken before any trimming. When out is empty, a
	 * leading space is dropped from the text, but the caller's cursor still advances past it. For
	 * example, in " abc" with out empty leaves out "abc" and returns 4.
	 */
	private int append(StringBuffer in, StringBuffer out) {
		int res = in.length();
		if (out.length() == 0 && in.length() > 0 && in.charAt(0) == ' ')
			in.delete(0, 1);
		out.append(in);
		return res;
	}

	/* --------------------------------------------------- DRAW ---- */
	/**
	 * Вставить прокручиваемый текст
	 * 
	 * @param s
	 *            какой сам текст
	 * @param img
	 *            на чем делаем отрисовку
	 * @param iAlg
	 *            выравнивание текста
	 * @param iTop
	 *            смещение текста по вертикали
	 * @param bLine
	 *            с какой строки начать отображение
	 * @param iPLeft
	 *            смещение первой строки по горизонтали
	 * @param iMaxW
	 *            сколько можно одну строку писать
	 * @param iPLeftSE
	 *            смещение по горизонтали для всех строк кроме первой
	 * @return возвращает количество строк
	 */
	public byte draw(String s, Image img, int iAlg, int iTop, byte bLine,
			int iPLeft, int iMaxW, int iPLeftSE) {

		if ((s == null) || (s.length() < 1)) {
			bProcent = 0;
			bCountLine = 0;
			iLastOut = 0;
			iFirstOut = 0;
			return 0;
		}
		StringBuffer sLine = new StringBuffer();
		StringBuffer sWord = new StringBuffer();
		Graphics g = img.getGraphics();
		g.setColor(iFontColor);
		g.setFont(font);
		int iLen = s.length();
		int iLeft = 0;
		int iCur = 0;
		int iLH = wf.iHFont;
		int iWidthLine = 0;

		// iMaxW 0 or less falls back to the image width. Either way iPLeft is subtracted; for
		// example width 176 and iPLeft 8 give 168.
		int iMaxWidth = (iMaxW > 0) ? (iMaxW - iPLeft) : (img.getWidth() - iPLeft);
		int iMaxHeight = img.getHeight();
		int iCountLine = 0;
		int iWidthWord = 0;
		boolean fbreak = false;
		char c = ' ';
		iFirstOut = -1; // пока ничего не отобразили

		// пока не вышли за нижнюю границу
		while ((iCur + sWord.length()) < iLen && (iTop + (iCountLine + 1 - bLine) * iLH) < iMaxHeight
				)
				{
					while (((iCur + sWord.length()) < iLen) && (!fbreak)) { // пока
						// от курсора не дойдем до конца строки
						// от курсора накапливаем символы
						c = s.charAt(iCur + sWord.length());
						if (c == '\r') // перевод строки
						{
							iWidthWord = font.stringWidth(sWord.toString());
							if (iWidthLine + iWidthWord <= iMaxWidth)// слово
							// может поместиться
							{
								iCur += append(sWord, sLine);
								iCur++; // сдвигаем курсор на длину слова +
								// перескакиваем сам символ \r
								sWord.delete(0, sWord.length());
							}
							fbreak = true; // встретили перевод строки
							continue;
						}
						if (c < ' ') {
							c = ' '; // управляющие символы считаем пробелом
						}
						if (c > ' ') // И если этот символ больше пробела
						{
							sWord.append(c);
							continue;// пробуем дальше
						}
						// иначе это пробел
						iWidthWord = font.stringWidth(sWord.toString());
						if (iWidthLine + iWidthWord <= iMaxWidth) {
							iCur += append(sWord, sLine);
							sWord.delete(0, sWord.length());
							iWidthLine += iWidthWord;
							// The space is kept as the first character of the next word, so it is
							// measured with that word. If that word wraps, append strips the space
							// at the start of the new line.
							sWord.append(' '); // добавляем пробел слова
							continue;// пробуем дальше
						}
						// у заданном курсоре невозможно вывести полностью
						fbreak = true;
					} // конец выбора символов

					// The leftover word is added at the end of the text, or when the line is still
					// empty. An empty line means one word is wider than the line; it is drawn
					// anyway so the cursor advances and the loop can end.
					if ((!fbreak || (fbreak && sLine.length() == 0))
							&& (sWord.length() > 0)) {
						iCur += append(sWord, sLine);
						sWord.delete(0, sWord.length());
					}
					iWidthLine = font.stringWidth(sLine.toString());

	

					// Lines before bLine are laid out only to move the cursor and are not drawn.
					if ((iCountLine - bLine) * iLH >= 0)
					// рисуем только строки начиная с bLine
					{
						switch (iAlg) {
						case 0: {// слева
							iLeft = (iCountLine == 0) ? iPLeft : iPLeftSE;
							break;
						}
						case 1: { // по центру (+bias)
							// The free width is shared equally on both sides. For example, with
							// iPLeft 8, iMaxWidth 168 and a line 100 wide, iLeft is 8 + 34 = 42.
							// The right-aligned case below does not add iPLeft.
							iLeft = (iPLeft + ((iMaxWidth - iWidthLine) >> 1));
							break;
						}
						case 2: { // справа (+bias)
							iLeft = (iMaxWidth - iWidthLine);
							break;
						}
						}
						// ----------------- PRINT --------------
						g.drawString(sLine.toString(), iLeft, iTop
								+ (iCountLine - bLine) * iLH, Graphics.TOP | Graphics.LEFT);
					}
					fbreak = false;
					if (iCountLine < bLine)
						iFirstOut = iCur; // запоминаем первый выведенный
					// символ
					iCountLine++;
					iWLine = iWidthLine;
					iWidthLine = 0;
					sLine.delete(0, sLine.length());
				} // от курсора 

		// счетчик процентов пройденного куска
		iLastOut = iCur;
		// Percent of the text consumed, 0 when bLine is 0. For example, cursor 250 of 1000 gives
		// 25.
		bProcent = (byte) ((bLine == 0) ? 0 : ((iCur * 100) / iLen));
		bCountLine = (byte) iCountLine;
		return bCountLine;
	}

	/**
	 * Это просто подсчитывает и возвращает iCountLine как правило нам нужен
	 * только он и больше ничего... хотя еще для прыжка к нужной странице
	 * описание из draw(String...)
	 */
	public byte SKIP(String s, Image img, int iAlg, int iTop, byte bLine,
			int iPLeft, int iMaxW, int iPLeftSE) {

		if ((s == null) || (s.length() < 1)) {
			bProcent = 0;
			bCountLine = 0;
			iLastOut = 0;
			iFirstOut = 0;
			return 0;
		}
		short[] sLine = new short[50];
		short[] sWord = new short[50];
		int iLen = s.length();
		int iLeft = 0;
		int iWidth = 0;
		int iCur = 0;
		int iLH = wf.iHFont;
		int iWidthLine = 0;
		int iMaxWidth = (iMaxW > 0) ? (iMaxW - iPLeft) : (img.getWidth() - iPLeft);
		int iMaxHeight = img.getHeight();
		int iTmp = 0;
		int i, j;
		int iLenLine = 0;
		int iLenWord = 0;
		int iCountLine = 0;
		int iWidthWord = 0;
		boolean fbreak = false;
		iFirstOut = -1; // пока ничего не отобразили

		// пока не вышли за нижнюю границу
		while ((iCur + iLenWord) < iLen && (iTop + (iCountLine + 1 - bLine) * iLH) < iMaxHeight
				)
				{
					while ((iCur + iLenWord) < iLen && (!fbreak)) { // пока от
						// курсора не дойдем до конца строки
						// от курсора накапливаем символы до конца строки в
						// буфер слов
						j = s.charAt(iCur + iLenWord);
						if (j == 13) { // перевод строки
							if (iWidthLine + iWidthWord <= iMaxWidth) {// слово
								// может поместиться
								for (i = 0; i < iLenWord; i++)
									sLine[iLenLine + i] = sWord[i];
								iLenLine += iLenWord;
								iCur += iLenWord;// сдвигаем курсор на длину
								// слова
								iLenWord = 0;// очищаем слово
								iWidthLine += iWidthWord;
								iWidthWord = 0;
								iCur++;// перескакиваем сам символ \r
							}
							fbreak = true;// встретили перевод строки
							continue;
						}
						// ПРОВЕРЯЕМ СИМВОЛ (А не слово)
						if ((j >= 33) && (j <= 126)) {
							j = j - 33;
						} else
						// для русского языка
						if (j >= 1040) {
							j = j - 946;
						} else {
							j = -1;
						}
						iTmp = (j == -1) ? 4 : iPoint[j][1];// iPoint -
						// индексация букв
						if (j > 0) {
							// И если этот символ больше пробела
							if (iWidthLine + iTmp + iWidthWord > iMaxWidth) {// этот
								// символ уже не влезает в строку

								if (iWidthLine == 0) {// проверка - не одно ли
									// это общее слово
									iLenLine = iLenWord;
									iCur += iLenWord;// сдвигаем курсор на
									// длину слова
									iWidthLine = iWidthWord;
									for (i = 0; i < iLenWord; i++)
										sLine[i] = sWord[i];
									iWidthWord = 0;
									iLenWord = 0;
								}
								fbreak = true;// не влезает - проставить разрыв
								continue;// попробовать следующий
							}
							// влезает - продолжить собирать слово
							sWord[iLenWord] = (short) j;// символ записываем в
							// буфер слова
							iWidthWord += iTmp;
							iLenWord++;
							continue;
						}
						// По другому - потому что пробел

						if (iWidthLine + iWidthWord <= iMaxWidth) {
							for (i = 0; i < iLenWord; i++)
								sLine[iLenLine + i] = sWord[i];// закидываем в
							// строку слово
							iLenLine += iLenWord;// увеличиваем строку на
							// длину слова
							iCur += iLenWord;// сдвигаем курсор на длину слова
							iLenWord = 0;// очищаем слово
							iWidthLine += iWidthWord;
							iWidthWord = 0;
							if (iWidthLine + iTmp <= iMaxWidth) {
								sLine[iLenLine] = (short) j;// добавляем пробел
								iWidthLine += iTmp;
								iLenLine++;
								iCur++;
								continue;
							}
							iCur++;
							fbreak = true;
							continue;
						}
						fbreak = true;
					}
					if (!fbreak && iLenWord > 0) {
						if (iTmp + iWidthWord > iMaxWidth) {
							if (iWidthLine == 0) {
								iLenLine = iLenWord;
								iCur += iLenWord;// сдвигаем курсор на длину
								// слова
								iWidthLine = iWidthWord;
								for (i = 0; i < iLenWord; i++)
									sLine[i] = sWord[i];
								iWidthWord = 0;
								iLenWord = 0;
							}
						} else {
							for (i = 0; i < iLenWord; i++)
								sLine[iLenLine + i] = sWord[i];
							iLenLine += iLenWord;
							iCur += iLenWord + 1;
							iLenWord = 0;
							iWidthLine += iWidthWord;
						}
					}

					switch (iAlg) {
					case 0: {// слева
						iLeft = (iCountLine == 0) ? iPLeft : iPLeftSE;
						break;
					}
					case 1: { // по центру (+bias)
						iLeft = (iPLeft + ((iMaxWidth - iWidthLine) >> 1));
						break;
					}
					case 2: { // справа (+bias)
						iLeft = (iMaxWidth - iWidthLine);
						break;
					}
					}

					for (i = 0; i < iLenLine; i++) {
						j = sLine[i];
						iWidth = (j == -1) ? 4 : iPoint[j][1];
						iLeft += iWidth;
					}
					fbreak = false;
					if (iCountLine < bLine)
						iFirstOut = iCur; // запоминаем первый выведенный символ
					iCountLine++;
					// The line's final x: the alignment start plus the width of every glyph on it.
					iWLine = iLeft;
					iWidthLine = 0;
					iLenLine = 0;

				} // конец выбора символов

		// счетчик процентов пройденного куска

		iLastOut = iCur;
		bProcent = (byte) ((bLine == 0) ? 0 : ((iCur * 100) / iLen));

		bCountLine = (byte) iCountLine;
		return bCountLine;
	} // end of skip String

	/**
	 * То же что сам draw только принимает байты вместо стринг
	 * 
	 * @param bIn
	 *            закодированный текст
	 * @param img
	 *            на чем
	 * @param iAlg
	 *            как сдвигать по горизонтали
	 * @param iTop
	 *            как сдвигать по вертикали
	 * @return остался ли ещё не выведенный текст
	 */
	public boolean draw(byte[] bIn, Image img, int iAlg, int iTop) {
		return draw(bIn, img, iAlg, iTop, (byte) 0, 0);
	}

	/**
	 * То же что сам draw только принимает байты вместо стринг
	 * 
	 * @param bIn
	 *            закодированный текст
	 * @param img
	 *            на чем
	 * @param iAlg
	 *            как сдвигать по горизонтали
	 * @param iTop
	 *            как сдвигать по вертикали
	 * @param bLine
	 *            с какой строки начать выводить
	 * @param iPLeft
	 *            как сдвигать по дополнительно
	 * @return остался ли ещё не выведенный текст
	 */
	public boolean draw(byte[] bIn, Image img, int iAlg, int iTop, byte bLine,
			int iPLeft) {
		return draw(bIn, img, iAlg, iTop, bLine, iPLeft, 0, 0, iPLeft);
	}

	/* ------------------- DRAW BYTE[]---------------------- */
	/**
	 * То же что сам draw только принимает байты вместо стринг
	 * 
	 * @param bIn
	 *            закодированный текст
	 * @param img
	 *            на чем
	 * @param iAlg
	 *            как сдвигать по горизонтали
	 * @param iTop
	 *            смещение текста по вертикали
	 * @param bLine
	 *            с какой строки начать отображение
	 * @param iPLeft
	 *            смещение первой строки по горизонтали
	 * @param iMaxW
	 *            сколько можно одну строку писать
	 * @param iMaxH
	 *            до какой высоты можно отображать
	 * @param iPLeftSE
	 *            смещение по горизонтали для всех строк кроме первой
	 * @return остался ли ещё не выведенный текст
	 */
	public boolean draw(byte[] bIn, Image img, int iAlg, int iTop, byte bLine,
			int iPLeft, int iMaxW, int iMaxH, int iPLeftSE) {

		if ((bIn == null)) {
			bProcent = 0;
			iFullSize = 0;
			bCountLine = 0;
			iLastOut = 0;
			iFirstOut = 0;

			return true;
		}
		StringBuffer sLine = new StringBuffer();
		StringBuffer sWord = new StringBuffer();
		bProcent = 0;
		Graphics g = img.getGraphics();
		g.setColor(iFontColor);
		g.setFont(font);
		int iLen = bIn.length;
		int iLeft = 0;
		int iCur = 0;
		int iLH = wf.iHFont;
		int iWidthLine = 0;
		// Unlike the String version, only iMaxW == 0 falls back to the image width, so a negative
		// iMaxW is used as given.
		int iMaxWidth = (iMaxW == 0) ? (img.getWidth() - iPLeft) : (iMaxW - iPLeft);
		int iMaxHeight = (iMaxH == 0) ? img.getHeight() : iMaxH;
		int iCountLine = 0;
		int iWidthWord = 0;
		int iProcentReadByte = 0;
		iFirstOut = 0;
		char c = ' ';
		boolean fbreak = false;

		// пока не вышли за нижнюю границу
		while ((iCur + sWord.length()) < iLen && (iTop + (iCountLine + 1 - bLine) * iLH) < iMaxHeight
				)
				{
					while (((iCur + sWord.length()) < iLen) && (!fbreak)) { // пока
						// от курсора не дойдем до конца строки

						// от курсора накапливаем символы до конца строки в буфер
						// слов
						int j = byteToInt(bIn[iCur + sWord.length()]);
						if (j == 210) { // перевод строки
							iWidthWord = font.stringWidth(sWord.toString());

							if (iWidthLine + iWidthWord <= iMaxWidth) {// слово
								// может поместиться
								iCur += append(sWord, sLine);
								iCur++;// перескакиваем сам символ перевода строки
								sWord.delete(0, sWord.length());
							}
							fbreak = true;// встретили перевод строки
							continue;
						}
						// ПРОВЕРЯЕМ СИМВОЛ (А не слово)
						if (j == 200) {
							// Byte 200 becomes a space, so it ends the current word.
							c = ' ';
						}
						// Byte text uses the same indices as iPoint: 0..93 restore characters
						// 33..126 and 94..157 restore 1040..1103. Byte 200 is a space and byte 210
						// is a line break.
						if ((j >= 0) && (j <= 93))
							c = (char) (j + 33);
						else if ((j >= 94) && (j <= 157))
							c = (char) (j + 946);
						if (c > ' ') {
							// пока в конце не оказался пробел
							// (или конец строки)
							sWord.append(c);
							continue;
						}
						// По другому - потому что пробел (или конец строки)
						iWidthWord = font.stringWidth(sWord.toString());
						if (iWidthLine + iWidthWord <= iMaxWidth) {
							iCur += append(sWord, sLine);
							sWord.delete(0, sWord.length());
							iWidthLine += iWidthWord;
							sWord.append(' '); // добавляем пробел слова
							continue;
						}
						// у заданном курсоре невозможно вывести полностью
						fbreak = true;
					} // конец выбора символов
					if ((!fbreak || (fbreak && sLine.length() == 0))
							&& (sWord.length() > 0)) {
						iCur += append(sWord, sLine);
						sWord.delete(0, sWord.length());
					}
					// ----- PRINT LINE
					iWidthLine = font.stringWidth(sLine.toString());

					if ((iCountLine - bLine) * iLH >= 0) {
						switch (iAlg) {
						case 0: {// слева
							iLeft = (iCountLine == 0) ? iPLeft : iPLeftSE;
							break;
						}
						case 1: { // по центру (+bias)
							iLeft = (iPLeft + ((iMaxWidth - iWidthLine) >> 1));
							break;
						}
						case 2: { // справа (+bias)
							iLeft = (iMaxWidth - iWidthLine);
							break;
						}
						}
						// ----------------- PRINT --------------
						g.drawString(sLine.toString(), iLeft, iTop
								+ (iCountLine - bLine) * iLH, Graphics.TOP | Graphics.LEFT);
					}
					fbreak = false;
					if (iCountLine < bLine)
						iFirstOut = iCur; // запоминаем первый выведенный
					// символ
					iCountLine++;
					iWidthLine = 0;
					sLine.delete(0, sLine.length());
				} // конец вывода абзаца
				// ------------------ END PRINT---------

		// счетчик процентов пройденного куска
		iLastOut = iCur - 1;
		iProcentReadByte = iCur + sWord.length();
		// Share of the text skipped before bLine, out of skipped plus unread. For example, iLen
		// 1000, iFirstOut 200 and 500 bytes read give 20000 / 700 = 28.
		bProcent = (byte) (bLine == 0 ? 0
				: ((iFirstOut * 100) / (iLen - iProcentReadByte + iFirstOut)));
		iFullSize = iLen;
		bCountLine = (byte) iCountLine;
		// True while bytes remain that did not fit in the height.
		return (iCur + sWord.length() < iLen);
	}

	// ------------------ MY SKIP ------------------------------------
	/**
	 * Разбивает массив байт на строки без отрисовки
	 * 
	 * @param bIn
	 *            массив байт
	 * @param iAlg
	 *            выравнивание
	 * @param iTop
	 *            откуда писать
	 * @param bLine
	 *            первая строка
	 * @param iPLeft
	 *            отступ слева
	 * @param iMaxW
	 *            до какого предела писать строки
	 * @param iMaxH
	 *            до какого предела писать
	 * @return остался ли ещё не поместившийся текст
	 */
	public boolean MySkip(byte[] bIn, int iAlg, int iTop, byte bLine,
			int iPLeft, int iMaxW, int iMaxH) {

		if ((bIn == null)) {
			bProcent = 0;
			iFullSize = 0;
			bCountLine = 0;
			iLastOut = 0;
			iFirstOut = 0;

			return true;
		}
		short[] sLine = new short[50];
		short[] sWord = new short[50];
		bProcent = 0;
		int iLen = bIn.length;
		int iLeft = 0;
		int iWidth = 0;
		int iCur = 0;
		int iLH = wf.iHFont;
		int iWidthLine = 0;
		// No fallback to an image here; iMaxW and iMaxH must be real limits.
		int iMaxWidth = iMaxW - iPLeft;
		int iMaxHeight = iMaxH;
		int iTmp = 0;
		int i, j;
		int iLenLine = 0;
		int iLenWord = 0;
		int iCountLine = 0;
		int iWidthWord = 0;
		int iProcentReadByte = 0;
		iFirstOut = 0;
		boolean fbreak = false;
		// пока не вышли за нижнюю границу
		while ((iCur + iLenWord) < iLen && (iTop + (iCountLine + 1 - bLine) * iLH) < iMaxHeight
				)
				{
					{ // одна строка-----------------------------//
						while ((iCur + iLenWord) < iLen && !fbreak) { // пока от
							// курсора не дойдем до конца строки
							// от курсора накапливаем символы до конца строки в
							// буфер слов
							j = byteToInt(bIn[iCur + iLenWord]);
							if (j == 210) { // перевод строки
								if (iWidthLine + iWidthWord <= iMaxWidth) {// слово
									// может поместиться
									for (i = 0; i < iLenWord; i++)
										sLine[iLenLine + i] = sWord[i];
									iLenLine += iLenWord;
									iCur += iLenWord;// сдвигаем курсор на длину
									// слова
									iLenWord = 0;// очищаем слово
									iWidthLine += iWidthWord;
									iWidthWord = 0;
									iCur++;// перескакиваем сам символ перевода
									// строки
								}
								fbreak = true;// встретили перевод строки
								continue;
							}
							// ПРОВЕРЯЕМ СИМВОЛ (А не слово)
							if (j == 200) {
								j = -1;
							}
							iTmp = (j == -1) ? 4 : iPoint[j][1];// iPoint -
							// индексация букв
							if (j > 0) {
								// И если этот символ больше пробела
								if (iWidthLine + iTmp + iWidthWord > iMaxWidth) {// этот
									// символ уже не влезает в строку

									if (iWidthLine == 0) {// проверка - не одно
										// ли это общее слово
										iLenLine = iLenWord;
										iCur += iLenWord;// сдвигаем курсор на
										// длину слова
										iWidthLine = iWidthWord;
										for (i = 0; i < iLenWord; i++)
											sLine[i] = sWord[i];
										iWidthWord = 0;
										iLenWord = 0;
									}
									fbreak = true;// не влезает - проставить
									// разрыв
									continue;// попробовать следующий
								}
								// влезает - продолжить собирать слово
								sWord[iLenWord] = (short) j;// символ
								// записываем в буфер слова
								iWidthWord += iTmp;
								iLenWord++;
								continue;
							}
							// По другому - потому что пробел

							if (iWidthLine + iWidthWord <= iMaxWidth) {
								for (i = 0; i < iLenWord; i++)
									sLine[iLenLine + i] = sWord[i];// закидываем
								// в строку слово
								iLenLine += iLenWord;// увеличиваем строку на
								// длину слова
								iCur += iLenWord;// сдвигаем курсор на длину
								// слова
								iLenWord = 0;// очищаем слово
								iWidthLine += iWidthWord;
								iWidthWord = 0;
								if (iWidthLine + iTmp <= iMaxWidth) {
									sLine[iLenLine] = (short) j;// добавляем
									// пробел
									iWidthLine += iTmp;
									iLenLine++;
									iCur++;
									continue;
								}
								iCur++;
								fbreak = true;
								continue;
							}
							fbreak = true;
						}
						if (!fbreak && iLenWord > 0) {
							if (iTmp + iWidthWord > iMaxWidth) {
								if (iWidthLine == 0) {
									iLenLine = iLenWord;
									iCur += iLenWord;// сдвигаем курсор на
									// длину слова
									iWidthLine = iWidthWord;
									for (i = 0; i < iLenWord; i++)
										sLine[i] = sWord[i];
									iWidthWord = 0;
									iLenWord = 0;
								}
							} else {
								for (i = 0; i < iLenWord; i++)
									sLine[iLenLine + i] = sWord[i];
								iLenLine += iLenWord;
								iCur += iLenWord + 1;
								iLenWord = 0;
								iWidthLine += iWidthWord;
							}
						}
					}
					switch (iAlg) {
					case 0: {// слева
						iLeft = iPLeft;
						break;
					}
					case 1: { // по центру
						iLeft = (iMaxWidth - iWidthLine) / 2;
						break;
					}
					case 2: { // справа
						iLeft = iMaxWidth - iWidthLine;
						break;
					}
					case 3: {// по центру относительно iPLeft
						iLeft = iPLeft - (iWidthLine >> 1);
					}
					}
					for (i = 0; i < iLenLine; i++) {
						j = sLine[i];
						iWidth = (j == -1) ? 4 : iPoint[j][1];
						iLeft += iWidth;
					}
					fbreak = false;
					if (iCountLine < bLine)
						iFirstOut = iCur; // запоминаем первый выведенный символ
					iCountLine++;
					iWidthLine = 0;
					iLenLine = 0;

				} // конец выбора символов

		// счетчик процентов пройденного куска
		iLastOut = iCur - 1;
		iProcentReadByte = iCur + iLenWord;
		bProcent = (byte) (bLine == 0 ? 0
				: ((iFirstOut * 100) / (iLen - iProcentReadByte + iFirstOut)));
		iFullSize = iLen;

		bCountLine = (byte) iCountLine;
		return (iCur + iLenWord < iLen);
	}

	// ------------------------------- BYTE TO INT ---------------//
	// беззнаковое значение байта (0..255)
	public int byteToInt(byte b) {
		// For example byte -1 becomes 255, and byte -46 becomes 210.
		return b & 0xFF;
	}

} // end of class
