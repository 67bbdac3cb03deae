package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font of fixed-size glyph cells cut from one image strip, one cell for each character of
 * charMap in order. Characters outside charMap are measured and drawn with the device font.
 * The file holds the cell width and height as ints, then the strip as int length + PNG bytes.
 */
public final class BitmapFont
{
    private final Image strip;

    private final int cellWidth;

    private final Font deviceFont = Font.getDefaultFont();

    public int height;

    public int lineSpacing;

    public int charSpacing;

    public int spaceWidth;

    /**
     * Where a device-font character sits in the cell height: 0 top, 1 centre, 2 bottom.
     */
    public int align;

    public char[] charMap = new char[0];

    public BitmapFont(String path) throws IOException
    {
        DataInputStream dis = MenuCanvas.openResource(path);
        cellWidth = dis.readInt();
        height = dis.readInt();
        byte[] data = new byte[dis.readInt()];
        dis.readFully(data);
        dis.close();
        strip = Image.createImage(data, 0, data.length);
        lineSpacing = height + 2;
        spaceWidth = deviceFont.charWidth(' ');
    }

    private int glyphIndex(char c)
    {
        for(int i = charMap.length; --i >= 0;)
            if(charMap[i] == c)
                return i;
        return -1;
    }

    public final int charWidth(char c)
    {
        return glyphIndex(c) >= 0 ? cellWidth : deviceFont.charWidth(c);
    }

    public final int stringWidth(String s)
    {
        int width = 0;
        for(int i = s.length(); --i >= 0;)
            width += charWidth(s.charAt(i)) + (i > 0 ? charSpacing : 0);
        return width;
    }

    public final void draw(Graphics g, String s, int x, int y, int anchor)
    {
        if((anchor & Graphics.RIGHT) != 0)
            x -= stringWidth(s);
        else if((anchor & Graphics.HCENTER) != 0)
            x -= stringWidth(s) >> 1;
        if((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= height;
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setFont(deviceFont);
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int glyph = glyphIndex(c);
            if(glyph >= 0)
            {
                g.clipRect(x, y, cellWidth, height);
                g.drawImage(strip, x - glyph * cellWidth, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
            } else
                g.drawChar(c, x, y + (height - deviceFont.getHeight()) * align / 2, Graphics.TOP | Graphics.LEFT);
            x += charWidth(c) + charSpacing;
        }
    }

    public final void drawNumber(Graphics g, int n, int x, int y, int anchor)
    {
        draw(g, Integer.toString(n), x, y, anchor);
    }
}
