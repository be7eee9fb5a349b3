import javax.microedition.lcdui.Graphics;

/**
 * Thin wrapper over a TextRenderer; every call needs map set first, and the fetch and draw calls
 * do nothing while enabled is false.
 */
final class TileRenderer {

    public TextRenderer map = null;
    public boolean enabled = true;

    // Effect: Sets the frame/index on the map
    final void setFrame(int frame) {   
        map.setFrame(frame);
    }

// Effect: Gets a tile value from the map at given index
    final int getTile(int index) {
        return map.getTile(index);
    }

// Effect: Gets the tile type value from the map at given index
    final int getTileType(int index) {
        return map.getTileType(index);
    }

// Effect: Validates if an index is within valid range of the tile count
    final boolean isValidIndex(int index) {
        // Valid indices are 0 to count minus 1.
        return !(index < 0 || index >= map.getCount());
    }

// Effect: Gets the map entry at given index with the second argument fixed to 0
    final int getTileAt(int index) {
        return map.getEntry(index, 0);
    }

    /**
     * Fills box as left, top, right, bottom. Invalid indices leave box untouched. A tile id at or
     * below threshold zeroes it, and -1 takes the default bounds.
     */
    final void getCollisionBox(int[] box, int index, int layer, int threshold, int mode) {
        if (!isValidIndex(index)) {
            return;
        }

        int tileId = map.getTileId(map.getEntry(index, layer));
        if (tileId <= threshold) {
            for (int i = 0; i < 4; i++) {
                box[i] = 0;
            }
            return;
        }

        if (threshold != -1) {
            // Threshold given: box is built from the rect and the entry's offsets
            map.getRect(index, layer, threshold, box, mode);
            
            int left = box[0];
            int top = box[1];
            int width = box[2];
            int height = box[3];
            int flags = map.getFlags(index, layer);
            int offsetX = map.getOffsetX(index, layer);
            int offsetY = map.getOffsetY(index, layer);
            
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
            // Standard collision box for default threshold
            map.getBounds(box, index, layer, mode);
        }
    }

    final void fetchTileInfo(int[] box, int index, int layer, int mode) {
        if (!enabled) {
            return;
        }
        map.fetchInfo(index, layer, box, mode);
    }

    final void drawTileAt(Graphics graphics, int index, int x, int y, int flags, int xOffset, int yOffset) {
        if (!enabled) {
            return;
        }
        // xOffset and yOffset move the drawing origin, and the tile is drawn at the point less the
        // offset.
        map.drawTile(graphics, index, x - xOffset, y - yOffset, flags, 0, 0);
    }

    final void drawTileOffset(Graphics graphics, int index, int frame, int x, int y, int flags, int xOffset, int yOffset) {
        if (!enabled) {
            return;
        }
        map.drawFrame(graphics, index, frame, x - xOffset, y - yOffset, flags);
    }
}
