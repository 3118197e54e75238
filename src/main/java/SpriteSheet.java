import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The resource bank: sprite sheets (/s<n>.png and /s<n>.txt, one line an animation, six numbers a frame:
 * x offset, y offset, width, height, and the frame's place x, y on the PNG), tables (/t<n>.txt, one line
 * a row), string lists (/l<n>.txt, one line a string) and maps (/m<n>.txt). Items are queued, then loaded
 * together by commit(); a getter loads what it is asked for when it is not loaded yet.
 */
public final class SpriteSheet {

    /**
     * An item is kept as kind << 8 | n, so n must stay below 256. The arrays allow fewer: 80
     * sheets and tables, 20 string lists and 14 maps.
     */
    private static final int SHEET = 0, TABLE = 1, STRINGS = 2, MAP = 3;

    private static SpriteSheet instance;

    public int loaded, total;

    private Image[] images = new Image[80];
    private short[][][] frames = new short[80][][];
    private short[][][] tables = new short[80][][];
    private String[][] strings = new String[20][];
    private String[][] maps = new String[14][];
    private Vector queue = new Vector();
    private Vector batch = new Vector();
    private Vector stale = new Vector();
    private ComponentRegistry registry = new ComponentRegistry();

    public static SpriteSheet instance() {
        if (instance == null) {
            instance = new SpriteSheet();
        }
        return instance;
    }

    public void clearAll() {
        // With nothing loaded between beginBatch and endBatch, everything the last batch loaded is
        // freed.
        beginBatch();
        endBatch();
    }

    /** Starts a new batch: what the last batch loaded is freed at endBatch() unless it is loaded again. */
    public void beginBatch() {
        // The last batch's items become stale. load() puts the ones used again back into batch,
        // and endBatch frees the rest.
        for (int i = 0; i < batch.size(); i++) {
            stale.addElement(batch.elementAt(i));
        }
        batch.removeAllElements();
        // Items queued but not committed are dropped.
        queue.removeAllElements();
    }

    public void endBatch() {
        for (int i = 0; i < stale.size(); i++) {
            Integer item = (Integer) stale.elementAt(i);
            // Integer compares by value, so a new Integer with the same kind and n matches.
            if (!batch.contains(item)) {
                free(item.intValue() >> 8, item.intValue() & 0xFF);
            }
        }
        stale.removeAllElements();
    }

    public void addAsset(int n) {
        queue.addElement(new Integer(SHEET << 8 | n));
    }

    public void addTile(int n) {
        queue.addElement(new Integer(TABLE << 8 | n));
    }

    public void addIcon(int n) {
        queue.addElement(new Integer(STRINGS << 8 | n));
    }

    public void addGroup(int n) {
        queue.addElement(new Integer(MAP << 8 | n));
    }

    /** Loads every queued item, counting loaded up to total. */
    public void commit() {
        // loaded counts up from 0 toward total; for example, 3 of 5 after the third item.
        total = queue.size();
        loaded = 0;
        for (int i = 0; i < total; i++) {
            Integer item = (Integer) queue.elementAt(i);
            load(item.intValue() >> 8, item.intValue() & 0xFF);
            loaded++;
        }
        queue.removeAllElements();
    }

    private void load(int kind, int n) {
        Integer item = new Integer(kind << 8 | n);
        // Getters load through here too, so an item fetched on demand also belongs to the current
        // batch.
        if (!batch.contains(item)) {
            batch.addElement(item);
        }
        switch (kind) {
        case SHEET:
            // Image and frames are set and freed together, so frames alone tells whether the sheet
            // is loaded.
            if (frames[n] == null) {
                images[n] = GraphicsUtil.loadImage("/s" + n + ".png");
                frames[n] = rows(readLines("/s" + n + ".txt"));
            }
            break;
        case TABLE:
            if (tables[n] == null) {
                tables[n] = rows(readLines("/t" + n + ".txt"));
            }
            break;
        case STRINGS:
            if (strings[n] == null) {
                strings[n] = readLines("/l" + n + ".txt");
            }
            break;
        // Any kind other than the first three is a map.
        default:
            if (maps[n] == null) {
                maps[n] = readLines("/m" + n + ".txt");
            }
            break;
        }
    }

    private void free(int kind, int n) {
        switch (kind) {
        case SHEET:
            images[n] = null;
            frames[n] = null;
            break;
        case TABLE:
            tables[n] = null;
            break;
        case STRINGS:
            strings[n] = null;
            break;
        default:
            maps[n] = null;
            break;
        }
    }

    private short[] frames(int sheet, int anim) {
        if (frames[sheet] == null) {
            load(SHEET, sheet);
        }
        // anim is the line number within the sheet's .txt, counting only kept lines.
        return frames[sheet][anim];
    }

    /** Draws the frame (modulo the animation's frame count) with its offset from x, y. */
    public void draw(Graphics g, int sheet, int anim, int frame, int x, int y) {
        short[] f = frames(sheet, anim);
        // For example, 18 numbers make 3 frames, and frame 4 gives 4 % 3 = 1, so i = 6. The frame
        // must be 0 or more, and the line must hold at least 6 numbers, or this throws.
        int i = frame % (f.length / 6) * 6;
        // A frame with zero width or height draws nothing.
        if (f[i + 2] > 0 && f[i + 3] > 0) {
            g.drawRegion(images[sheet], f[i + 4], f[i + 5], f[i + 2], f[i + 3], 0, x + f[i], y + f[i + 1], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Field 0 x offset, 1 y offset, 2 width, 3 height. */
    public int metric(int sheet, int anim, int frame, int field) {
        short[] f = frames(sheet, anim);
        // A field above 5 reads from the next frame.
        return f[frame % (f.length / 6) * 6 + field];
    }

    public int count(int sheet, int anim) {
        return frames(sheet, anim).length / 6;
    }

    public short[][] getTable(int n) {
        if (tables[n] == null) {
            load(TABLE, n);
        }
        return tables[n];
    }

    public void releaseTable(int n) {
        // The batch still lists this table, so the next getTable loads it again.
        tables[n] = null;
    }

    public String[] getStrings(int n) {
        if (strings[n] == null) {
            load(STRINGS, n);
        }
        return strings[n];
    }

    /**
     * A fresh copy of map n, [layer][column][row]: the games change their maps while they play. A map file
     * has legend lines "c type variant sheet" for each cell character c ('.' is empty), then the layers, one
     * line a row, a line "-" between two layers.
     */
    public Object[][][] getMapLayers(int n) {
        // The text is parsed on every call, so each caller gets its own tiles.
        if (maps[n] == null) {
            load(MAP, n);
        }
        String[] lines = maps[n];
        short[][] legend = new short[128][];
        Vector layers = new Vector();
        Vector layer = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // A line with a space as its second character is a legend line. The character keying
            // it must be below 128, and '.' has no legend, so its cells stay null.
            if (line.length() > 1 && line.charAt(1) == ' ') {
                legend[line.charAt(0)] = rows(new String[] { line.substring(2) })[0];
            } else if (line.equals("-")) {
                layers.addElement(layer);
                layer = new Vector();
            } else {
                layer.addElement(line);
            }
        }
        // The last layer has no "-" after it.
        layers.addElement(layer);
        Object[][][] result = new Object[layers.size()][][];
        for (int l = 0; l < result.length; l++) {
            Vector rowLines = (Vector) layers.elementAt(l);
            // The width comes from the layer's first row. A longer later row throws, and a shorter
            // one leaves null cells. A layer with no rows, as after two "-" in a row, throws here.
            result[l] = new Object[((String) rowLines.elementAt(0)).length()][rowLines.size()];
            for (int row = 0; row < rowLines.size(); row++) {
                String line = (String) rowLines.elementAt(row);
                for (int col = 0; col < line.length(); col++) {
                    short[] def = legend[line.charAt(col)];
                    if (def != null) {
                        TileInfo tile = new TileInfo();
                        tile.type = def[0];
                        tile.variant = def[1];
                        // The legend's fourth number, the sheet, goes into sizeX, which drawTile
                        // uses as the sheet.
                        tile.sizeX = def[2];
                        result[l][col][row] = tile;
                    }
                }
            }
        }
        return result;
    }

    /** Draws a map object: a LayerGeometry by its pose (sheet 0), a TileInfo from sheet sizeX by its variant. */
    public void drawTile(Graphics g, int kind, Object obj, int frame, int x, int y) {
        // kind is not read. An object whose registry index is neither 0 nor 1 draws nothing.
        switch (registry.indexOf(obj)) {
        case 0:
            draw(g, 0, ((LayerGeometry) obj).pose, frame, x, y);
            break;
        case 1:
            TileInfo tile = (TileInfo) obj;
            draw(g, tile.sizeX, tile.variant, frame, x, y);
            break;
        default:
            break;
        }
    }

    /** The lines of a UTF-8 text resource, without empty lines and lines that start with '#'. */
    private static String[] readLines(String path) {
        Vector lines = new Vector();
        try {
            // A missing resource throws inside the try, so the caller gets an empty array.
            InputStream in = SpriteSheet.class.getResourceAsStream(path);
            byte[] buffer = new byte[1024];
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            for (int i = 0; i <= text.length(); i++) {
                if (i == text.length() || text.charAt(i) == '\n') {
                    // trim drops the '\r' of CRLF files as well as surrounding spaces.
                    String line = text.substring(start, i).trim();
                    if (line.length() > 0 && line.charAt(0) != '#') {
                        lines.addElement(line);
                    }
                    start = i + 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Each line's whitespace-separated integers. */
    private static short[][] rows(String[] lines) {
        short[][] result = new short[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            Vector values = new Vector();
            // The added space closes the last number.
            String line = lines[i] + " ";
            int start = -1;
            for (int j = 0; j < line.length(); j++) {
                // Tabs, '\r' and any other character up to ' ' separate numbers.
                boolean space = line.charAt(j) <= ' ';
                if (!space && start < 0) {
                    start = j;
                } else if (space && start >= 0) {
                    values.addElement(line.substring(start, j));
                    start = -1;
                }
            }
            result[i] = new short[values.size()];
            for (int j = 0; j < result[i].length; j++) {
                // A value outside -32768..32767, or one that is not a number, throws to the caller
                // of load.
                result[i][j] = Short.parseShort((String) values.elementAt(j));
            }
        }
        return result;
    }
}
