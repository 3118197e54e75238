import javax.microedition.lcdui.Graphics;

/** A scrolling text box: help, about, stage intros, result and popup help. The first line is left for a title. */
public final class Menu {
    public int x, y, width, height, anchor, defaultAnchor, gap, itemHeight, scrollPos, visibleSpan, scrollLimit;

    private String[] lines = new String[0];
    private int spacing;
    private int outline;

    public static Menu create(int x, int y, int width, int height, boolean b) {
        Menu m = new Menu();
        m.x = x;
        m.y = y;
        m.width = width;
        m.height = height;
        m.defaultAnchor = Graphics.TOP | Graphics.LEFT;
        m.anchor = m.defaultAnchor;
        m.itemHeight = GraphicsUtil.lineHeight();
        return m;
    }

    /** Wraps the text to the box; '/' breaks a line. */
    public void setText(String text, int spacing, int outline) {
        this.spacing = spacing;
        this.outline = outline;
        lines = GraphicsUtil.wrapText(text, width - 2 * gap - 12, -1);
        scrollPos = 0;
        scrollLimit = lines.length;
        visibleSpan = (height - 2 * gap - itemHeight) / (itemHeight + spacing);
    }

    /** Scrolls one line up (dir -1) or down (dir 1). */
    public void move(int dir) {
        scrollPos += dir;
        if (scrollPos > scrollLimit - visibleSpan) {
            scrollPos = scrollLimit - visibleSpan;
        }
        if (scrollPos < 0) {
            scrollPos = 0;
        }
    }

    public void draw(Graphics g, int dx, int dy) {
        int top = y + gap + itemHeight + dy;
        g.setColor(0xFFFFFF);
        g.setClip(x, top, width, y + height - gap - top);
        for (int i = scrollPos; i < scrollLimit && i < scrollPos + visibleSpan; i++) {
            GraphicsUtil.drawString(g, lines[i], x + gap + dx, top + (i - scrollPos) * (itemHeight + spacing), 0, outline);
        }
        g.setClip(0, 0, 240, 320);
    }
}
