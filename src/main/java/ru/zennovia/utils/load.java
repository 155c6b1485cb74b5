package ru.zennovia.utils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class load {

	public static Image loadImage(char str) {
		return loadImage(String.valueOf(str));
	}

	public static Image loadImage(String str) {
		Image img;
		try {
			// Names resolve from the resource root with ".png" appended; a missing resource gives
			// null.
			img = Image.createImage("/" + str + ".png");
		} catch (IOException ex) {
			return null;
		}
		return img;
	}

	// Skips countByte bytes of the stream by reading them in chunks of up to 1024 bytes; the end
	// of the stream or a read error ends the skip.
	public static void skipByte(DataInputStream stream, int countByte) {

		while (countByte > 0)
			try {
				int iRead;
				if (countByte > 1024) {
					byte[] bread = new byte[1024];
					iRead = stream.read(bread);
				} else {
					byte[] bread = new byte[countByte];
					iRead = stream.read(bread);
				}
				countByte = iRead < 0 ? 0 : countByte - iRead;
			} catch (IOException ex) {
				countByte = 0;
			}
	}

	// Converts a signed byte to its unsigned value.
	public static int byteToInt(byte value) {
		// Masking the sign-extended int keeps only the low eight bits, so -16 becomes 240.
		return value & 0xff;
	}

	// The stream starts with a block count and the block sizes; returns the block with the given index
	// (null if there is none) and closes the stream.
	public static byte[] loadTxt(int number, DataInputStream stream) {
		byte[] bread = null;
		byte bCount = 0;
		int iSize = 0;
		try {
			bCount = stream.readByte();
			int[] iarSize = new int[bCount];

			for (int i = 0; i < bCount; i++) {
				iarSize[i] = stream.readUnsignedShort();
				// Sizes become cumulative end offsets: sizes 3, 5 give 3, 8, so block 1 is 5
				// bytes.
				iarSize[i] += iSize;
				iSize = iarSize[i];
			}
			if (number < bCount) {
				if (number == 0) {
					iSize = 0;
					bread = new byte[iarSize[0]];
				} else {
					iSize = iarSize[number - 1];
					bread = new byte[iarSize[number] - iarSize[number - 1]];
					// The header is already read, so skipping the previous block's end offset
					// reaches the requested block.
					skipByte(stream, iSize);
				}
				stream.readFully(bread);
			}

		}

		catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			stream = null;
		}
		return bread;
	}

}
