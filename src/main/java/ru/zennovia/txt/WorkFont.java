/*
 * Draws single glyphs from bitmap fonts packed as resources, and holds the heights of the three
 * system font sizes. loadImage must run first: it picks the font index and loads that font's .prop
 * glyph table into iPoint, along with the header values that getWCH and getLetter read. Each
 * getLetter call rereads the whole .ar bitmap, copies the glyph's rectangle into a new mutable
 * image filled with the background color, and returns that image. The four-argument getLetter can
 * draw from another font index by building a local table, leaving the current font's fields
 * untouched. setFontColor works on its own, on imBuf, using iB, IW and IH, which this class only
 * reads.
 */
package ru.zennovia.txt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WorkFont
{
    public Image imBuf;
    /**
     * One row per glyph code: [0] is the left column in the sheet, [1] the width in pixels, [2]
     * the top row. It is null when the current font has no .prop.
     */
    public int [][]iPoint;
    /**
     * Heights of the system small, medium and large fonts, at indexes 0, 1 and 2.
     */
    public int []iFontSize;
    /**
     * Glyph height, taken from the system font size unless a .prop header replaces it with its
     * byte 2.
     */
    public int iHFont;
    public int iCurrentFont = 0,iCountFont = 0;
    public Font font;
    private InputStream intext;
    /**
     * Scratch buffer for both .prop and .ar contents, released after each use.
     */
    private byte []bProp;

    /**
     * Colors used by the two-argument getLetter; setColor replaces them.
     */
    private int iColorFont = 0x000000,iColorBack = 0x0fffff;

    /**
     * Header values from the last .prop loaded. iImageWidth decides how many bytes make one bitmap
     * row.
     */
    private int iSizeFile,iImageWidth,iImageHeight,iCountLetter,iLetterByte;

    /**
     * Pixel buffer and its dimensions, used only by setFontColor.
     */
    int []iB;
    int IW,IH;
    public WorkFont()
    {
        iFontSize = new int[3];

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        iFontSize[0] = font.getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        iFontSize[1] = font.getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        iFontSize[2] = font.getHeight();
        iCountFont = 3;
    }

    public void setColor(int ColorFont,int ColorBack)
    {
        iColorFont = ColorFont;
        iColorBack = ColorBack;
    }

    /**
     * An index at or above iCountFont falls back to font 0, and the system Font chosen matches the
     * index in use.
     */
    public void loadImage(int iIndexFont)
    {
        iCurrentFont = iIndexFont;
        if (iIndexFont < iCountFont)
            iHFont = iFontSize[iIndexFont];
        else
        {
            iCurrentFont = 0;
            iHFont = iFontSize[0];
        }
        if (iCurrentFont == 0)
        {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }else if (iCurrentFont == 1)
        {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }else if (iCurrentFont == 2)
        {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
        // A font with a glyph sheet has its table in the .prop that getLetter reads for another
        // font: the 5-byte header, then {x, width, y} triples. Without one the table stays empty.
        iPoint = null;
        intext = getClass().getResourceAsStream("/fontin"+iCurrentFont+".prop");
        if (intext != null)
        {
            try {
                // available() is taken as the full file size, so the whole file goes into bProp.
                iSizeFile = intext.available();
                bProp = new byte[iSizeFile];
                new DataInputStream(intext).readFully(bProp);
                intext.close();
                iImageWidth = byteToInt(bProp[0]);
                iHFont = byteToInt(bProp[2]);
                iCountLetter = byteToInt(bProp[3]);
                iLetterByte = byteToInt(bProp[4]);
                iPoint = new int[iCountLetter][iLetterByte];
                // The number of triples is (size - 5) / 3, so a 20-byte file gives 5 entries. The
                // header's letter count must be at least that, and its bytes per letter at least
                // 3.
                for (int i = 0;i<(iSizeFile - 5)/3;i++)
                {
                    iPoint[i][0]= byteToInt(bProp[5+i*3]);
                    iPoint[i][1]= byteToInt(bProp[5+i*3+1]);
                    iPoint[i][2]= byteToInt(bProp[5+i*3+2]);
                }
            } catch(IOException ex) {
            }
            // Only the parsed table in iPoint is kept.
            bProp = null;
        }
    }

    // Recolors every non-transparent pixel of the buffer with the given color
    public void setFontColor(int x)
    {
        // iB must hold IW*IH pixels and imBuf must already be set. x should be 0xRRGGBB, because
        // higher bits would be added into the forced 0xff alpha.
        imBuf.getRGB(iB, 0, IW, 0, 0, IW, IH);
        for (int i = 0;i<iB.length;i++)
        {
            if ((iB[i]&0xff000000) != 0)
                iB[i] = (0xff<<24)+x;

        }
        imBuf = Image.createRGBImage(iB, IW, IH, true);

    }
    
    /**
     * Width of glyph x in the current table; the char code is used directly as the row index.
     */
    public int getWCH(char x)
    {
        return iPoint[x][1];
    }

    /**
     * Draws with the colors last set through setColor.
     */
    public Image getLetter(int iCode)
    {
        return getLetter(iCode,iColorFont,iColorBack);
    }

    /**
     * Codes above 0 are read from the current table and the current font's .ar sheet. Codes of 0
     * or below give a blank cell.
     */
    public Image getLetter(int iCode,int ColorFont,int ColorBack)
    {
        Image img;
        if (iCode> 0)
        {
            // The image is as wide as the glyph and as tall as iHFont, and is filled with the
            // background first, so unset bits show ColorBack.
            img = Image.createImage(iPoint[iCode][1], iHFont);
            Graphics g = img.getGraphics();
            g.setColor(ColorBack);
            g.fillRect(0, 0, img.getWidth(), iHFont);

            g.setColor(ColorFont);
            boolean fStop = false;
            int iYStart = iPoint[iCode][2];
            int iXStart = iPoint[iCode][0];
            int iXW = iPoint[iCode][1];

            intext = getClass().getResourceAsStream("/fontin"+iCurrentFont+".ar");
            if (intext == null) {
            System.out.println("Resource not found");
            }
            else
            {
                try {
                    int iSize = intext.available();
                    bProp = new byte[iSize];
                    new DataInputStream(intext).readFully(bProp);
                    intext.close();
                } catch(IOException ex) {
    
                }
            }

            // The glyph sheet is a 1-bit bitmap, least significant bit first
            int iCountByteWidth = iImageWidth / 8;
            // Byte i sits in row i / iCountByteWidth. For example, with a 128-pixel sheet there
            // are 16 bytes per row, so byte 35 covers x 24 to 31 of row 2, and its bit 0 is x =
            // 24.
            int iX = 0,iY = 0;
            for (int i = 0;i<bProp.length && !fStop;i++)
            {
                int iByte = byteToInt(bProp[i]);
                int iDec = 1;
                // Only rows from iYStart on are decoded. Earlier rows just advance iX by a whole
                // byte so the column count stays right.
                if (iYStart <= iY)
                {
                	for (int j = 0;j<8;j++)
                	{
                		if (iX >= iXStart && iX <= iXStart+iXW)
                		{
                			if ((iByte&iDec) > 0)
                				g.drawLine(iX-iXStart,iY-iYStart,iX-iXStart,iY-iYStart);
                		}
                		iDec *= 2;
                		iX++;
                	}
                }else iX += 8;
                // Every iCountByteWidth bytes ends a row, and this holds for skipped rows too.
                if ((i+1)%iCountByteWidth == 0)
                {
                    iX = 0;
                    iY++;
                }
                // Stops reading once the row passes the glyph's height, so the rest of the sheet
                // is not scanned.
                if (iY > (iYStart+iHFont))
                    fStop = true;
            }
            bProp = null;
        }
        else
        {
            // Blank 4-pixel cell, used for codes of 0 or below.
            img = Image.createImage(4, iHFont);
            Graphics g = img.getGraphics();
            g.setColor(ColorBack);
            g.fillRect(0, 0, 4, iHFont);
        }
        return img;
    }

    /**
     * Like the three-argument getLetter, but it draws from font iIndexFont. When that index is not
     * the current font, its table, height and sheet width are read into locals, so iPoint, iHFont
     * and iImageWidth stay as loadImage left them.
     */
    public Image getLetter(int iIndexFont,int iCode,int ColorFont,int ColorBack)
    {
        Image img;

        if (iCode> 0)
        {

            int [][]iP = null;
            int ilHFont = 0,iIWidth=0;

            if (iIndexFont != iCurrentFont)
            {
                int iSFile = 0;
                intext = getClass().getResourceAsStream("/fontin"+iIndexFont+".prop");
                bProp = new byte[5];
                if (intext == null) {
                System.out.println("Resource not found");
                }
                else
                {
                    try {
                        // The size is taken before the header is read, so iSFile is the whole
                        // file, and only the first 5 bytes go into bProp.
                        iSFile = intext.available();
                        new DataInputStream(intext).readFully(bProp);
                    } catch(IOException ex) {

                        intext = null;
                    }
                }
                if (intext!=null)
                {
                    ilHFont = byteToInt(bProp[2]);
                    int iCLetter = byteToInt(bProp[3]);
                    int iLByte = byteToInt(bProp[4]);
                    iIWidth = byteToInt(bProp[0]);

                    // The rest of the stream holds only the triples, which is why the loop below
                    // indexes from i * 3 with no header offset.
                    bProp = new byte[iSFile - 5];
                    iP = new int[iCLetter][iLByte];

                    try
                    {
                        new DataInputStream(intext).readFully(bProp);
                        intext.close();
                    }catch (IOException ex)
                    {
                        intext = null;
                    }

                }
                if (intext !=null)
                {
                    for (int i = 0;i<bProp.length/3;i++)
                    {
                        iP[i][0]= byteToInt(bProp[i*3]);
                        iP[i][1]= byteToInt(bProp[i*3+1]);
                        iP[i][2]= byteToInt(bProp[i*3+2]);
                    }            

                }
            }
            else
            {
                // The same font reuses the table and sizes already loaded.
                iP = iPoint;
                ilHFont = iHFont;
                iIWidth = iImageWidth;
            }
            img = Image.createImage(iP[iCode][1], ilHFont);

            Graphics g = img.getGraphics();
            g.setColor(ColorBack);
            g.fillRect(0, 0, img.getWidth(), ilHFont);

            g.setColor(ColorFont);
            boolean fStop = false;
            int iYStart = iP[iCode][2];
            int iXStart = iP[iCode][0];
            int iXW = iP[iCode][1];


            intext = getClass().getResourceAsStream("/fontin"+iIndexFont+".ar");
            if (intext == null) {
            System.out.println("Resource not found");
            }
            else
            {
                try {
                    int iSize = intext.available();
                    bProp = new byte[iSize];
                    new DataInputStream(intext).readFully(bProp);
                    intext.close();
                } catch(IOException ex) {
    
                }
            }

            int iCountByteWidth = iIWidth / 8;
            int iX = 0,iY = 0;
            for (int i = 0;i<bProp.length && !fStop;i++)
            {
                int iByte = byteToInt(bProp[i]);
                int iDec = 1;
                if (iYStart <= iY)
                {
                	for (int j = 0;j<8;j++)
                	{
                		if (iX >= iXStart && iX <= iXStart+iXW)
                		{
                			if ((iByte&iDec) > 0)
                				g.drawLine(iX-iXStart,iY-iYStart,iX-iXStart,iY-iYStart);
                		}
                		iDec *= 2;
                		iX++;
                	}
                }else iX += 8;
                if ((i+1)%iCountByteWidth == 0)
                {
                    iX = 0;
                    iY++;
                }
                if (iY > (iYStart+ilHFont))
                    fStop = true;
            }
            bProp = null;
        }
        else
        {
            // This blank cell uses the current font's iHFont as its height, even when iIndexFont
            // is another font.
            img = Image.createImage(4, iHFont);
            Graphics g = img.getGraphics();
            g.setColor(ColorBack);
            g.fillRect(0, 0, 4, iHFont);
        }
        return img;
    }
    // Unsigned value of the byte
    private int byteToInt(byte bt)
    {
        // For example, byte -1 gives 255.
        return bt&0xff;
    }
    /**
     * Returns a new array one longer than iDesc, with iProp at the end, or a one-element array
     * when iDesc is null.
     */
    private int []addProp(int iProp,int []iDesc)
    {
        int[]iAr;
        if (iDesc == null)
        {
            iAr = new int[1];
            iAr[0] = iProp;
        }
        else
        {
            iAr = new int[iDesc.length+1];
            for (int i = 0;i<iDesc.length;i++)
                iAr[i] = iDesc[i];
            iAr[iDesc.length] = iProp;
        }
        return iAr;
    }

}
