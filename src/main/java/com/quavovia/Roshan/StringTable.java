package com.quavovia.Roshan;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every text of the program by number, read from the id=text resource /strings.txt, and the
 * colour table and drawing helpers that the screens share.
 */
public final class StringTable {
    private static Hashtable strings;

    /** The colour table by number; the unused numbers stay 0. */
    private static final int[] colors = new int[65];

    /** Placeholder for the missing sprite and icon art: one blank strip, one 12-pixel cell an id. */
    private static Image sprites;

    static {
        int[][] table = {
            {3, 0x1A3A6A}, {4, 0x0E2244}, {5, 0xFFFFFF}, {6, 0xD8E4F4}, {7, 0xFFFFFF}, {8, 0x7A9CC8},
            {9, 0x4A6C98}, {10, 0x9AB8E0}, {11, 0xFFB030}, {12, 0xE07000}, {14, 0x0A1A33}, {15, 0x0A1A33},
            {17, 0x0A1A33}, {18, 0xF0F0F0}, {19, 0xB8C4D4}, {20, 0x000000}, {47, 0x000000}, {48, 0x202020},
            {49, 0xFFFFFF}, {50, 0xEEF2F8}, {51, 0xFF8000}, {52, 0x808080}, {53, 0x404040}, {54, 0xFFFFFF},
            {55, 0x2050A0}, {56, 0xFFFFFF}, {57, 0x000000}, {58, 0x404040}, {59, 0x2050A0}, {60, 0xFFFFFF},
            {61, 0x0030C0}, {62, 0x1A3A6A}, {63, 0x0E2244}, {64, 0xFFFFFF}
        };
        for (int i = 0; i < table.length; i++) {
            colors[table[i][0]] = table[i][1];
        }
    }

    /** The text with this number, or null when the table has none. */
    public static synchronized String getString(int id) {
        if (strings == null) {
            strings = new Hashtable();
            try {
                InputStream in = StringTable.class.getResourceAsStream("/strings.txt");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1;) {
                    bytes.write(b);
                }
                in.close();
                String text = new String(bytes.toByteArray(), "UTF-8");
                for (int start = 0, end; start < text.length(); start = end + 1) {
                    if ((end = text.indexOf('\n', start)) == -1) {
                        end = text.length();
                    }
                    String line = text.substring(start, end);
                    int equals = line.indexOf('=');
                    if (equals > 0) {
                        strings.put(Integer.valueOf(line.substring(0, equals).trim()), line.substring(equals + 1));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (String) strings.get(new Integer(id));
    }

    /** Puts arg in place of the %s that the pattern holds. */
    public static String format(String pattern, String arg) {
        int at = pattern.indexOf("%s");
        return at == -1 ? pattern : pattern.substring(0, at) + arg + pattern.substring(at + 2);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static int getColor(int id) {
        return colors[id];
    }

    /** steps colours running evenly from one colour towards the other, starting at from. */
    public static int[] gradient(int from, int to, int steps) {
        int[] result = new int[Math.max(steps, 0)];
        for (int i = 0; i < result.length; i++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (from >> shift) & 0xFF, b = (to >> shift) & 0xFF;
                color |= (a + (b - a) * i / result.length) << shift;
            }
            result[i] = color;
        }
        return result;
    }

    /** A filled box from (x1, y1) to (x2, y2) with a sunken border. */
    public static void drawBox(Graphics g, int x1, int x2, int y1, int y2, int fill, int light, int dark) {
        g.setColor(fill);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
        drawBorder(g, x1, x2, y1, y2, light, dark);
    }

    public static void drawBorder(Graphics g, int x1, int x2, int y1, int y2, int light, int dark) {
        g.setColor(dark);
        g.drawLine(x1, y1, x2, y1);
        g.drawLine(x1, y1, x1, y2);
        g.setColor(light);
        g.drawLine(x1, y2, x2, y2);
        g.drawLine(x2, y1, x2, y2);
    }

    public static void drawHighlight(Graphics g, int x1, int x2, int y1, int y2) {
        g.setColor(getColor(51));
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
    }

    /** The background of a content panel at (x, y), width by height; inset is its border's. */
    public static void drawPanel(Graphics g, int x, int y, int inset, int width, int height) {
        g.setColor(getColor(50));
        g.fillRect(x, y, width, height);
    }

    public static void drawPanelBorder(Graphics g, int x, int y, int inset, int width, int height) {
        g.setColor(getColor(53));
        g.drawRect(x + inset - 1, y + inset - 1, width - 2 * inset + 1, height - 2 * inset + 1);
    }

    public static void drawUpArrow(Graphics g, int x, int y) {
        g.setColor(getColor(48));
        g.fillTriangle(x + 6, y + 2, x + 1, y + 10, x + 11, y + 10);
    }

    public static void drawDownArrow(Graphics g, int x, int y) {
        g.setColor(getColor(48));
        g.fillTriangle(x + 1, y + 2, x + 11, y + 2, x + 6, y + 10);
    }

    public static void drawLeftArrow(Graphics g, boolean highlighted, int x, int y) {
        g.setColor(getColor(highlighted ? 11 : 10));
        g.fillTriangle(x + 10, y + 1, x + 10, y + 11, x + 2, y + 6);
    }

    public static void drawRightArrow(Graphics g, boolean highlighted, int x, int y) {
        g.setColor(getColor(highlighted ? 11 : 10));
        g.fillTriangle(x + 2, y + 1, x + 2, y + 11, x + 10, y + 6);
    }

    public static void drawSprite(Graphics g, int id, int x, int y, int anchor) {
        if (sprites == null) {
            sprites = Image.createImage(12 * 70, 12);
        }
        g.drawRegion(sprites, id * 12, 0, 12, 12, Sprite.TRANS_NONE, x, y, anchor);
    }

    public static void drawIcon(Graphics g, int id, int x, int y, int anchor) {
        drawSprite(g, id, x, y, anchor);
    }
}
