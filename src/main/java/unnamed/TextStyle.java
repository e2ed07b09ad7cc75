package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextStyle {
    public String text;
    public int style = Font.STYLE_PLAIN, color, size;

    /**
     * Snapshot of the font style, size and color of g when built. Later changes to g are not
     * reflected.
     */
    TextStyle(Graphics g, String text) {
        this.style = g.getFont().getStyle();
        this.text = text;
        this.color = g.getColor();
        this.size = g.getFont().getSize();
    }
}
