import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Font drawn from a strip of glyph images ("fnt" resource) with metrics from a "cf" resource:
 * byte 0 the height, byte 1 the baseline (pixels of the cell below it), byte 2 the first
 * character, then one width per character. Glyphs stand side by side in the strip in that order.
 * A character outside the strip measures as a space and draws nothing.
 */
public final class BitmapFont {
    int style;
    int baseline;
    private int height;
    private int firstChar;
    private int[] offsets;
    private int[] widths;
    private Image glyphs;

    static BitmapFont getInstance() {
        return load("", "");
    }

    static BitmapFont load(String metrics, String image) {
        BitmapFont font = new BitmapFont();
        byte[] data = GameData.resources.readBytes(new StringBuffer().append("cf").append(metrics).toString(), -1);
        font.height = data[0];
        font.baseline = data[1];
        font.firstChar = data[2] & 0xff;
        int count = data.length - 3;
        font.offsets = new int[count];
        font.widths = new int[count];
        int x = 0;
        for (int i = 0; i < count; i++) {
            font.offsets[i] = x;
            font.widths[i] = data[3 + i] & 0xff;
            x += font.widths[i];
        }
        font.glyphs = GameData.loadImage(new StringBuffer().append("/fnt").append(image).append(".png").toString());
        return font;
    }

    int getHeight() {
        return height;
    }

    private int glyph(char c) {
        int index = c - firstChar;
        if (index < 0 || index >= widths.length) {
            return -1;
        }
        return index;
    }

    private int charWidth(char c) {
        int index = glyph(c);
        if (index < 0) {
            index = glyph(' ');
        }
        return index < 0 ? 0 : widths[index];
    }

    int stringWidth(String text) {
        return substringWidth(text, 0, text.length());
    }

    private int substringWidth(String text, int offset, int length) {
        int width = 0;
        for (int i = offset; i < offset + length; i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        drawSubstring(graphics, text, 0, text.length(), x, y, anchor);
    }

    /**
     * Anchors are MIDP's: LEFT, HCENTER or RIGHT, with y the top of the text.
     */
    void drawSubstring(Graphics graphics, String text, int offset, int length, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= substringWidth(text, offset, length) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= substringWidth(text, offset, length);
        }
        int lineBase = y + height - baseline;
        for (int i = offset; i < offset + length; i++) {
            x += drawChar(graphics, text.charAt(i), x, lineBase);
        }
    }

    /**
     * Draws one character with its baseline at y and returns its advance.
     */
    int drawChar(Graphics graphics, char c, int x, int y) {
        int index = glyph(c);
        if (index < 0 || widths[index] == 0) {
            return charWidth(c);
        }
        graphics.drawRegion(glyphs, offsets[index], 0, widths[index], height, Sprite.TRANS_NONE, x, y - height + baseline, Graphics.TOP | Graphics.LEFT);
        return widths[index];
    }
}
