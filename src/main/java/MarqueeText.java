/*
 * Draws a line of text centered on x within a fixed width, scrolling it back and forth when it
 * doesn't fit. The constructor pads overlong text with three spaces on each side and measures how
 * many characters fit, and each draw shows that many starting from a moving offset.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MarqueeText {

	private char[] chars;
	private int x = 0;
	private int width = 0;
	private int direction = 1;
	private int visibleLength = 0;
	private boolean fits = false;
	private int offset = 0;


	MarqueeText(String text, int x, int width, Font font) {
		this.chars = text.toCharArray();
		this.x = x;
		this.width = width - 5;
		visibleLength = fitLength(this.width, chars, font);
		if (visibleLength < chars.length) {
			// pad with three spaces on each side for scrolling
			chars = new char[text.length() + 6];
			System.arraycopy(text.toCharArray(), 0, chars, 3, text.length());
			chars[0] = ' ';
			chars[1] = ' ';
			chars[2] = ' ';
			chars[chars.length - 3] = ' ';
			chars[chars.length - 2] = ' ';
			chars[chars.length - 1] = ' ';
			visibleLength = fitLength(this.width, chars, font);
			fits = false;
		} else {
			fits = true;
		}
	}

	/**
	 * Returns the longest prefix strictly narrower than width, trying lengths from the full length
	 * downward; 0 if not even one character fits.
	 */
	private static int fitLength(int width, char chars[], Font font) {
		int n = chars.length;
		int fontWidth;

		for (int i = n; i > 0; i--) {
			fontWidth = font.charsWidth(chars, 0, i);
			if (fontWidth < width) {
				return i;
			}
		}

		return 0;
	}

	public final boolean draw(Graphics g, int y) {
		g.drawChars(chars, offset, visibleLength, x, y, Graphics.TOP | Graphics.HCENTER);
		if (fits) {
			return false;
		} else {
			// The offset moves only on calls where the clock value is divisible by 4, which slows
			// the scroll.
			if ((System.currentTimeMillis() % 4) != 0)
				return true;
			offset += direction;

			// The offset bounces: with 20 characters and 15 visible it runs 0 to 5, then back to
			// 0.
			if (visibleLength >= chars.length - offset) {
				direction = -direction;
			}
			if (offset < 0) {
				offset = 0;
				direction = -direction;
			}
			return true;
		}

	}


}
