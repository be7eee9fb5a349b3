import javax.microedition.lcdui.Graphics;

/**
 * Thin wrapper over a TextRenderer; every call needs sheet set first, and the fetch and draw calls
 * do nothing while enabled is false.
 */
final class TileRenderer {

    public TextRenderer sheet = null;
    public boolean enabled = true;

    // Sets the sheet's skin.
    final void setSkin(int skin) {
        sheet.setSkin(skin);
    }

    // Number of frames of an animation.
    final int frameCount(int anim) {
        return sheet.frameCount(anim);
    }

    // Width of a sheet frame.
    final int frameWidth(int frameId) {
        return sheet.frameWidth(frameId);
    }

    // Whether anim is an animation of the sheet.
    final boolean isValidAnimation(int anim) {
        // Valid animations are 0 to count minus 1.
        return !(anim < 0 || anim >= sheet.animationCount());
    }

    // Sheet frame id of the first frame of an animation.
    final int firstFrameId(int anim) {
        return sheet.frameIdAt(anim, 0);
    }

    /**
     * Fills box as left, top, right, bottom. An unknown animation leaves box untouched. A frame
     * without part `part` gives a zero box, and -1 takes the extent.
     */
    final void getCollisionBox(int[] box, int anim, int frame, int part, int mode) {
        if (!isValidAnimation(anim)) {
            return;
        }

        int parts = sheet.partCount(sheet.frameIdAt(anim, frame));
        if (parts <= part) {
            for (int i = 0; i < 4; i++) {
                box[i] = 0;
            }
            return;
        }

        if (part != -1) {
            // A part given: box is built from the rect and the frame's offsets
            sheet.getRect(anim, frame, part, box, mode);
            
            int left = box[0];
            int top = box[1];
            int width = box[2];
            int height = box[3];
            int flags = sheet.getFlags(anim, frame);
            int offsetX = sheet.getOffsetX(anim, frame);
            int offsetY = sheet.getOffsetY(anim, frame);
            
            // Apply mode flags to offsets
            if ((mode & 1) != 0) offsetX = -offsetX;
            // Bit 1 of mode mirrors horizontally and bit 2 vertically, so the matching offsets
            // change sign.
            if ((mode & 2) != 0) offsetY = -offsetY;
            
            if ((flags & 4) != 0) {
                // Rotated case
                // Set initial bounds
                box[0] = left;
                box[2] = left + width;
                box[1] = top;
                box[3] = top + height;
                
                // Rotate the bounds by a quarter turn
                int temp = box[3];
                box[3] = box[2];
                box[2] = -box[1];
                box[1] = box[0];
                box[0] = -temp;
                
                // Re-apply left/top based on the flip/mirror mode
                if ((mode & 1) != 0) {
                    int temp2 = box[0];
                    box[0] = -(box[2] - left) - left;
                    box[2] = -(temp2 - left) - left;
                }
                
                if ((mode & 2) != 0) {
                    int temp3 = box[1];
                    box[1] = -(box[3] - top) - top;
                    box[3] = -(temp3 - top) - top;
                }
                
                // Re-add the offset values
                box[0] += offsetX;
                box[2] += offsetX;
                box[1] += offsetY;
                box[3] += offsetY;
            } else {
                // Standard case with offset calculation
                box[0] = left + offsetX;
                box[2] = left + width + offsetX;
                box[1] = top + offsetY;
                box[3] = top + height + offsetY;
            }
        } else {
            // Standard collision box for default part
            sheet.getBounds(box, anim, frame, mode);
        }
    }

    final void fetchFrameBounds(int[] box, int frameId, int part, int mode) {
        if (!enabled) {
            return;
        }
        sheet.getFrameBounds(frameId, part, box, mode);
    }

    final void drawSheetFrame(Graphics graphics, int frameId, int x, int y, int flags, int xOffset, int yOffset) {
        if (!enabled) {
            return;
        }
        // xOffset and yOffset move the drawing origin, and the frame is drawn at the point less the
        // offset.
        sheet.drawSheetFrame(graphics, frameId, x - xOffset, y - yOffset, flags, 0, 0);
    }

    final void drawAnimFrame(Graphics graphics, int anim, int frame, int x, int y, int flags, int xOffset, int yOffset) {
        if (!enabled) {
            return;
        }
        sheet.drawFrame(graphics, anim, frame, x - xOffset, y - yOffset, flags);
    }
}
