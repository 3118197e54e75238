import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Static text, image and tile-layer helpers. */
public final class GraphicsUtil {

    private static final Font font = Font.getDefaultFont();

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static int lineHeight() {
        return font.getHeight();
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /** Breaks the text into lines no wider than width; '/' forces a break. At most n lines, all when n < 0. */
    public static String[] wrapText(String text, int width, int n) {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '/') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i - start + 1) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        lines.addElement(text.substring(start));
        int count = n < 0 || n > lines.size() ? lines.size() : n;
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /** Draws s with its top left corner at x, y; outline -1 draws none, else the colour of a 1-pixel outline. */
    public static void drawString(Graphics g, String s, int x, int y, int anchor, int outline) {
        g.setFont(font);
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if (outline != -1) {
            int color = g.getColor();
            g.setColor(outline);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.setColor(color);
        }
        g.drawString(s, x, y, anchor);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** A viewport: {x + screenX, y + screenY, screenW, screenH, mapW, mapH, screenX, screenY}, x and y the map pixel at the screen's corner. */
    public static int[] createViewport(int screenX, int screenY, int screenW, int screenH, int mapW, int mapH) {
        return new int[] { screenX, screenY, screenW, screenH, mapW, mapH, screenX, screenY };
    }

    /** Puts map pixel x, y at the viewport's corner, kept inside the map. */
    public static void moveViewport(int[] vp, int x, int y) {
        vp[0] = Math.max(0, Math.min(x, vp[4] - vp[2])) + vp[6];
        vp[1] = Math.max(0, Math.min(y, vp[5] - vp[3])) + vp[7];
    }

    /**
     * Draws the visible tiles of a map layer. The tiles are drawn into the buffer ({descriptor, Image, Graphics};
     * descriptor {tile size, first column, first row, columns, rows}) when the first visible tile changes, and the
     * buffer is copied to the screen; the column and row that it does not reach are drawn directly.
     */
    public static void drawLayer(Graphics g, int[] vp, Object[] buffer, int kind, Object[][] layer) {
        int[] d = (int[]) buffer[0];
        int ts = d[0];
        int cameraX = vp[0] - vp[6];
        int cameraY = vp[1] - vp[7];
        int firstCol = cameraX / ts;
        int firstRow = cameraY / ts;
        if (firstCol != d[1] || firstRow != d[2]) {
            Graphics bg = (Graphics) buffer[2];
            bg.setColor(0);
            bg.fillRect(0, 0, ts * d[3], ts * d[4]);
            for (int c = 0; c < d[3]; c++) {
                for (int r = 0; r < d[4]; r++) {
                    drawCell(bg, kind, layer, firstCol + c, firstRow + r, c * ts, r * ts, ts);
                }
            }
            d[1] = firstCol;
            d[2] = firstRow;
        }
        int left = vp[6] - cameraX % ts;
        int top = vp[7] - cameraY % ts;
        g.setClip(vp[6], vp[7], vp[2], vp[3]);
        g.setColor(0);
        g.fillRect(vp[6], vp[7], vp[2], vp[3]);
        g.drawImage((Image) buffer[1], left, top, Graphics.TOP | Graphics.LEFT);
        for (int c = 0; c <= d[3]; c++) {
            for (int r = 0; r <= d[4]; r++) {
                if (c == d[3] || r == d[4]) {
                    drawCell(g, kind, layer, firstCol + c, firstRow + r, left + c * ts, top + r * ts, ts);
                }
            }
        }
    }

    private static void drawCell(Graphics g, int kind, Object[][] layer, int col, int row, int x, int y, int ts) {
        if (col < layer.length && row < layer[col].length && layer[col][row] != null) {
            SpriteSheet.instance().drawTile(g, kind, layer[col][row], 0, x + ts / 2, y + ts / 2);
        }
    }
}
