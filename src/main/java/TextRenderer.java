import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Sprite sheet of one slot (animations -> frames -> rectangles), also used as the sprite font.
 *
 * PLACEHOLDER ART (stand-in): the game's images are missing. A frame is drawn as a filled
 * rectangle of its body box (part 0) in the slot's one flat colour, mirrored by the flip flags;
 * frames with more than two parts (segments) fill every part but the attack box. Text is drawn
 * with the MIDP system Font in the slot's colour. Palettes only tint that colour.
 *
 * A sheet frame (frame id) is a list of parts x, y, w, h relative to the origin: part 0 body,
 * part 1 attack, more for segmented actors; layer -1 is the extent (the union unless given). An
 * animation frame names a sheet frame with a duration in ticks, an offset and flags (bit 1 mirror
 * x, bit 2 mirror y). Rectangles with a zero width mean "no box".
 */
final class TextRenderer {

    /**
     * Shared by every animation that has no anim line of its own, and by every index in one A-B
     * range, so changing one entry changes all of them.
     */
    private short[][] anims;   // per animation, 5 values per frame: frame id, duration, offsetX, offsetY, flags
    private short[][] parts;   // per frame id: x, y, w, h of each part
    private short[][] extents; // per frame id: x, y, w, h of the whole frame
    private int colour;
    private int palette;
    private int skin;

    // font state
    public int spacing;
    private int lineHeight = -1;
    private String text;
    int textWidth;

    private static Font font;
    private static final Vector sheets = new Vector();
    // Palette tints mixed into the slot colour; palette 0 is the plain colour.
    private static final int[] TINTS = {0, 0x000000, 0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff};

    // ---- loading ----

    /**
     * Reads /sprites/slot.txt; null when the slot has no file. Lines (# starts a comment):
     * colour RRGGBB | anims COUNT | frame ID x y w h [x y w h ...] | extent ID x y w h |
     * default SPEC... | anim A[-B[/STEP]] SPEC... ; SPEC = frameId:duration[:offsetX:offsetY[:flags]].
     * Animations without an anim line get the default frames.
     */
    static TextRenderer load(int slot) {
        // A slot without a file gives no sheet, and nothing is added to sheets.
        Vector lines = GameCanvas.dataLines("/sprites/" + slot + ".txt");
        if (lines == null) {
            return null;
        }
        TextRenderer t = new TextRenderer();
        Hashtable frames = new Hashtable();
        Hashtable ext = new Hashtable();
        Hashtable animsH = new Hashtable();
        // With no default line, animations that have no anim line have zero frames.
        short[] def = new short[0];
        // Without an anims line no animations exist; anim lines at an index of count or more are
        // dropped.
        int count = 0;
        int maxFrame = -1;
        for (int li = 0; li < lines.size(); li++) {
            String[] tok = GameCanvas.tokens((String) lines.elementAt(li));
            String key = tok[0];
            if (key.equals("colour")) {
                t.colour = Integer.parseInt(tok[1], 16);
            } else if (key.equals("anims")) {
                count = Integer.parseInt(tok[1]);
            } else if (key.equals("frame") || key.equals("extent")) {
                int id = Integer.parseInt(tok[1]);
                // Values are kept as given and their count is not checked; the rectangle readers
                // expect groups of four.
                short[] r = new short[tok.length - 2];
                for (int i = 0; i < r.length; i++) {
                    r[i] = (short) Integer.parseInt(tok[i + 2]);
                }
                (key.equals("frame") ? frames : ext).put(new Integer(id), r);
                // Extent ids count too, so an id with only an extent line gets an empty parts
                // list.
                maxFrame = Math.max(maxFrame, id);
            } else if (key.equals("default")) {
                def = specs(tok, 1);
            } else if (key.equals("anim")) {
                // A, A-B or A-B/STEP
                String r = tok[1];
                int step = 1;
                int slash = r.indexOf('/');
                // A slash at index 0 is not read as a step.
                if (slash > 0) {
                    step = Integer.parseInt(r.substring(slash + 1));
                    r = r.substring(0, slash);
                }
                // The search starts at 1 so that a leading '-' is read as the sign of A.
                int dash = r.indexOf('-', 1);
                int a = Integer.parseInt(dash > 0 ? r.substring(0, dash) : r);
                int b = dash > 0 ? Integer.parseInt(r.substring(dash + 1)) : a;
                short[] s = specs(tok, 2);
                // A-B/STEP marks A, A+STEP, ... up to B, e.g. "2-8/3" sets 2, 5 and 8. A later
                // line for the same index replaces an earlier one.
                for (int i = a; i <= b; i += step) {
                    animsH.put(new Integer(i), s);
                }
            }
        }
        t.anims = new short[count][];
        for (int i = 0; i < count; i++) {
            short[] s = (short[]) animsH.get(new Integer(i));
            t.anims[i] = s != null ? s : def;
        }
        t.parts = new short[maxFrame + 1][];
        t.extents = new short[maxFrame + 1][];
        for (int i = 0; i <= maxFrame; i++) {
            short[] p = (short[]) frames.get(new Integer(i));
            // Ids that no frame line names get no parts.
            t.parts[i] = p = p != null ? p : new short[0];
            short[] e = (short[]) ext.get(new Integer(i));
            if (e == null) {
                // the extent defaults to the union of the parts
                e = new short[4];
                // Zero-width parts still count here, so the union includes their corner. No parts
                // gives 0, 0, 0, 0.
                int l = 0, tp = 0, r = 0, b = 0;
                // A trailing group of fewer than four values is ignored.
                for (int k = 0; k + 3 < p.length; k += 4) {
                    // k == 0 seeds the bounds with the first part. Parts (-4,-10,8,10) and
                    // (2,-6,6,4) give left -4, top -10, right 8, bottom 0, so the extent is -4,
                    // -10, 12, 10.
                    if (k == 0 || p[k] < l) l = p[k];
                    if (k == 0 || p[k + 1] < tp) tp = p[k + 1];
                    if (k == 0 || p[k] + p[k + 2] > r) r = p[k] + p[k + 2];
                    if (k == 0 || p[k + 1] + p[k + 3] > b) b = p[k + 1] + p[k + 3];
                }
                e[0] = (short) l;
                e[1] = (short) tp;
                e[2] = (short) (r - l);
                e[3] = (short) (b - tp);
            }
            t.extents[i] = e;
        }
        t.reset();
        // Registered so that resetPalette reaches it. Loading the same slot again registers a
        // second sheet.
        sheets.addElement(t);
        return t;
    }

    // frameId:duration[:offsetX:offsetY[:flags]] tokens from index `from` -> 5 shorts per frame
    private static short[] specs(String[] tok, int from) {
        // Fields a token leaves out stay 0: "12:4" gives 12, 4, 0, 0, 0.
        short[] s = new short[(tok.length - from) * 5];
        for (int i = from; i < tok.length; i++) {
            // The trailing ':' ends the last field, so every field is parsed by the same loop.
            String p = tok[i] + ":";
            int k = 0;
            int start = 0;
            int c;
            // Fields beyond the fifth are ignored.
            while ((c = p.indexOf(':', start)) >= 0 && k < 5) {
                s[(i - from) * 5 + k++] = (short) Integer.parseInt(p.substring(start, c));
                start = c + 1;
            }
        }
        return s;
    }

    // ---- animations and frames ----

    // Number of animations.
    final int animationCount() {
        return anims.length;
    }

    // Number of frames of an animation; 0 for an unknown animation.
    final int frameCount(int anim) {
        return anim < 0 || anim >= anims.length ? 0 : anims[anim].length / 5;
    }

    // Value k of an animation frame; an unknown frame gives -1 for the frame id, else 0.
    private int at(int anim, int frame, int k) {
        if (frame < 0 || frame >= frameCount(anim)) {
            // A frame id of -1 makes drawFrame draw nothing.
            return k == 0 ? -1 : 0;
        }
        return anims[anim][frame * 5 + k];
    }

    // Sheet frame id shown by frame `frame` of `anim` , -1 if none.
    final int frameIdAt(int anim, int frame) {
        return at(anim, frame, 0);
    }

    final int frameDuration(int anim, int frame) {
        return at(anim, frame, 1);
    }

    final int getOffsetX(int anim, int frame) {
        return at(anim, frame, 2);
    }

    final int getOffsetY(int anim, int frame) {
        return at(anim, frame, 3);
    }

    // Flags of an animation frame: bit 1 mirror x, bit 2 mirror y.
    final int getFlags(int anim, int frame) {
        return at(anim, frame, 4);
    }

    // Number of parts (boxes) of a sheet frame.
    final int partCount(int frameId) {
        return frameId < 0 || frameId >= parts.length ? 0 : parts[frameId].length >> 2;
    }

    // Width of a sheet frame.
    final int frameWidth(int frameId) {
        return frameId < 0 || frameId >= extents.length ? 0 : extents[frameId][2];
    }

    // Sheet-wide variant (skin) kept across palette resets; shown as a tint.
    final void setSkin(int skin) {
        this.skin = skin;
    }

    final void reset() {
        skin = 0;
        palette = 0;
        spacing = 0;
        lineHeight = -1;
        text = null;
    }

    final void setPalette(int p) {
        palette = p;
    }

    static void resetPalette() {
        // Clears the palette on every loaded sheet but keeps each skin.
        for (int i = 0; i < sheets.size(); i++) {
            ((TextRenderer) sheets.elementAt(i)).palette = 0;
        }
    }

    // ---- rectangles ----

    /**
     * x, y, w, h of part `part` (-1: extent) of a sheet frame into out, mirrored by flip bits 1
     * and 2; zeros when there is none.
     */
    final void getFrameRect(int frameId, int part, int[] out, int flip) {
        short[] r = null;
        int i = 0;
        if (frameId >= 0 && frameId < parts.length) {
            if (part < 0) {
                r = extents[frameId];
            } else if (part < partCount(frameId)) {
                r = parts[frameId];
                i = part << 2;
            }
        }
        if (r == null) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        int x = r[i];
        int y = r[i + 1];
        out[2] = r[i + 2];
        out[3] = r[i + 3];
        // Mirroring is about the origin, so the box moves as well as flips. x 2, w 6 becomes x -8,
        // and 2..8 becomes -8..-2.
        out[0] = (flip & 1) != 0 ? -x - out[2] : x;
        out[1] = (flip & 2) != 0 ? -y - out[3] : y;
    }

    /**
     * x, y, w, h of part `part` of frame `frame` of `anim`, mirrored by the frame's flags and mode;
     * with withOffsets the frame offset (mirrored by mode) is added.
     */
    final void getRect(int anim, int frame, int part, int[] box, int mode, boolean withOffsets) {
        // The frame's own flags are XORed with the mode, so a frame already mirrored in x comes
        // back unmirrored when drawn in mode 1.
        getFrameRect(frameIdAt(anim, frame), part, box, (mode ^ getFlags(anim, frame)) & 3);
        if (withOffsets) {
            int ox = getOffsetX(anim, frame);
            int oy = getOffsetY(anim, frame);
            // The offset is mirrored by the mode only, not by the frame's flags.
            box[0] += (mode & 1) != 0 ? -ox : ox;
            box[1] += (mode & 2) != 0 ? -oy : oy;
        }
    }

    // As above without the offsets (TileRenderer adds them itself).
    final void getRect(int anim, int frame, int part, int[] box, int mode) {
        getRect(anim, frame, part, box, mode, false);
    }

    // Left, top, right, bottom of the extent of frame `frame` of `anim`, offsets included.
    final void getBounds(int[] box, int anim, int frame, int mode) {
        getRect(anim, frame, -1, box, mode, true);
        box[2] += box[0];
        box[3] += box[1];
    }

    // Left, top, right, bottom covering every frame of `anim`.
    final void getBounds(int[] box, int anim, int mode) {
        int[] b = new int[4];
        int n = frameCount(anim);
        // An animation without frames gives an all-zero box.
        box[0] = box[1] = box[2] = box[3] = 0;
        for (int f = 0; f < n; f++) {
            getBounds(b, anim, f, mode);
            if (f == 0 || b[0] < box[0]) box[0] = b[0];
            if (f == 0 || b[1] < box[1]) box[1] = b[1];
            if (f == 0 || b[2] > box[2]) box[2] = b[2];
            if (f == 0 || b[3] > box[3]) box[3] = b[3];
        }
    }

    // Left, top, right, bottom of part `part` (-1: extent) of a sheet frame.
    final void getFrameBounds(int frameId, int part, int[] box, int mode) {
        getFrameRect(frameId, part, box, mode);
        box[2] += box[0];
        box[3] += box[1];
    }

    // Anchor (grab point) of a sheet frame: the corner of its attack part, or null without one.
    final int[] grabAnchor(int frameId, int[] out) {
        // There is no attack part when a frame has fewer than two parts. A zero-width attack part
        // still gives an anchor.
        if (partCount(frameId) < 2) {
            return null;
        }
        if (out == null) {
            out = new int[2];
        }
        // x, y of part 1 as stored, without any mirroring.
        out[0] = parts[frameId][4];
        out[1] = parts[frameId][5];
        return out;
    }

    // ---- drawing (placeholders) ----

    private int tint() {
        // The palette takes precedence over the skin. Zero or negative values give the plain
        // colour, and values past the table wrap around.
        int p = palette != 0 ? palette : skin;
        if (p <= 0) {
            return colour;
        }
        int t = TINTS[p % TINTS.length];
        // three parts slot colour, one part tint
        return ((colour >> 1 & 0x7f7f7f) + (colour >> 2 & 0x3f3f3f) + (t >> 2 & 0x3f3f3f));
    }

    // Draws sheet frame `frameId` with its origin at x + dx, y + dy.
    final void drawSheetFrame(Graphics g, int frameId, int x, int y, int flags, int dx, int dy) {
        int n = partCount(frameId);
        if (frameId < 0 || frameId >= parts.length) {
            return;
        }
        int[] r = new int[4];
        g.setColor(tint());
        // no parts: the extent; else the body, and every segment of a segmented frame
        for (int p = n == 0 ? -1 : 0; p < (n > 2 ? n : n == 0 ? 0 : 1); p++) {
            if (p != 1) {
                getFrameRect(frameId, p, r, flags);
                g.fillRect(x + dx + r[0], y + dy + r[1], r[2], r[3]);
            }
        }
    }

    final void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
        int id = frameIdAt(anim, frame);
        if (id < 0) {
            return;
        }
        int ox = getOffsetX(anim, frame);
        int oy = getOffsetY(anim, frame);
        // The offset is mirrored by the caller's flags alone, before the frame's flags are
        // applied.
        x += (flags & 1) != 0 ? -ox : ox;
        y += (flags & 2) != 0 ? -oy : oy;
        drawSheetFrame(g, id, x, y, (flags ^ getFlags(anim, frame)) & 3, 0, 0);
    }

    // Draws every frame of an animation at once.
    final void drawAnimation(Graphics g, int anim, int x, int y, int flags) {
        // Frames are drawn from last to first, so frame 0 ends up on top.
        for (int f = frameCount(anim) - 1; f >= 0; f--) {
            drawFrame(g, anim, f, x, y, flags);
        }
    }

    // ---- font (MIDP system font) ----

    private static Font font() {
        if (font == null) {
            // Created once and shared by every sheet.
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return font;
    }

    final void setLineHeight(int h) {
        lineHeight = h;
    }

    final void resetLineHeight() {
        lineHeight = -1;
    }

    final int getLineHeight() {
        // Zero or negative falls back to the font height.
        return lineHeight > 0 ? lineHeight : font().getHeight();
    }

    final void resetSpacing() {
        spacing = 0;
    }

    // Remembers the text and its width.
    final void setText(String s) {
        text = s;
        // The width uses the spacing at the time of this call.
        textWidth = s == null ? 0 : width(s, 0, s.length());
    }

    private int width(String s, int from, int to) {
        // Spacing goes between characters only: 5 characters with spacing 2 add 8.
        return to <= from ? 0 : font().substringWidth(s, from, to - from) + spacing * (to - from - 1);
    }

    private void drawLine(Graphics g, String s, int from, int to, int x, int y, int anchor) {
        int w = width(s, from, to);
        if ((anchor & Graphics.HCENTER) != 0) {
            // The anchor is applied by moving x; the text itself is always drawn TOP | LEFT.
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        // With extra spacing each character is drawn separately, advancing by its width plus
        // spacing.
        if (spacing == 0) {
            g.drawSubstring(s, from, to - from, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int i = from; i < to; i++) {
            g.drawChar(s.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
            x += font().charWidth(s.charAt(i)) + spacing;
        }
    }

    // One line at x, y; the anchor uses the Graphics bits (VCENTER allowed).
    final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        g.setFont(font());
        g.setColor(tint());
        int h = getLineHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            // MIDP text drawing does not accept VCENTER, so vertical placement is done here.
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        drawLine(g, s, 0, s.length(), x, y, anchor);
    }

    /**
     * Breaks text into lines no wider than width, at spaces and newlines. Result: [0] line count,
     * [i] end (exclusive) of line i (1-based); a line starts at the previous end, past one separator.
     */
    final short[] wrap(String s, int width) {
        // There is at most one line per character, plus the count slot.
        short[] r = new short[s.length() + 2];
        int n = 0;
        int start = 0;
        int len = s.length();
        while (start < len) {
            int end = start;
            int brk = -1;
            int w = 0;
            while (end < len && s.charAt(end) != '\n') {
                w += font().charWidth(s.charAt(end)) + (end > start ? spacing : 0);
                // Every line takes at least one character even when it is wider than width, so the
                // loop always advances.
                if (w > width && end > start) {
                    break;
                }
                // The overflowing character is never recorded as a break, and a space at the line
                // start is ignored (brk > start).
                if (s.charAt(end) == ' ') {
                    brk = end;
                }
                end++;
            }
            // The line goes back to the last space only when it stopped mid-word. If it stopped on
            // a space or newline, it ends there.
            if (end < len && s.charAt(end) != '\n' && s.charAt(end) != ' ' && brk > start) {
                end = brk;
            }
            r[++n] = (short) end;
            // Exactly one separator is skipped. Example: "ab cd" with room for three characters
            // gives {2, 2, 5}.
            start = end < len && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
        }
        r[0] = (short) n;
        short[] out = new short[n + 1];
        System.arraycopy(r, 0, out, 0, n + 1);
        return out;
    }

    /**
     * Draws lines first .. first + max - 1 of a wrapped text; the anchor places the block at x, y.
     * chars limits the characters shown (-1: all).
     */
    final void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int max, int anchor, int chars) {
        if (s == null || lines == null) {
            return;
        }
        g.setFont(font());
        g.setColor(tint());
        int h = getLineHeight();
        // Never past the last line of the text.
        int last = Math.min(lines[0], first + max);
        int shown = last - first;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= shown * h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= shown * h;
        }
        for (int i = first; i < last; i++) {
            // lines[i + 1] is the end of line i counted from 0; its start is the previous end.
            int from = i == 0 ? 0 : lines[i];
            int to = lines[i + 1];
            // Skips the separator that wrap left in place.
            if (i > 0 && from < to && (s.charAt(from) == ' ' || s.charAt(from) == '\n')) {
                from++;
            }
            // chars counts from the start of the whole text, so lines past it are drawn empty and
            // a partial text reveals line by line.
            if (chars >= 0 && to > chars) {
                to = Math.max(from, chars);
            }
            drawLine(g, s, from, to, x, y + (i - first) * h, anchor);
        }
    }
}
