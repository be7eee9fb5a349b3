/**
 * Animation player over one TextRenderer: the current animation, frame and tick, and drawing at
 * x, y into Actor.graphics.
 */
final class Effect {

    TextRenderer sheet;
    int animId = -1;     // current animation, -1 = none
    int frame;           // frame index within the animation
    int frameTick;       // ticks spent in the current frame
    int direction;       // 1 when the animation is a left-facing variant (odd index), else 0
    int flags;           // flip bits: 1 mirror x, 2 mirror y
    int x;
    int y;
    int offsetX;         // offset of the current frame
    int offsetY;
    int extent;          // width of the current frame
    private boolean loop;
    private boolean done; // the animation has reached its end at least once

    Effect(TextRenderer sheet) {
        this.sheet = sheet;
    }

    /**
     * Starts anim from its first frame; -1 or an unknown index stops. A looping animation starts
     * over at its end, any other one holds its last frame and then counts as stopped.
     */
    final void play(int anim, int dir, boolean loop) {
        // A missing sheet or an out-of-range index leaves animId at -1. sync and the count and
        // duration getters then return 0 without touching the sheet.
        animId = sheet == null || anim < 0 || anim >= sheet.animationCount() ? -1 : anim;
        // The sheets keep each left-facing variant at the odd index after its right-facing one.
        direction = animId < 0 ? 0 : animId & 1;
        this.loop = loop;
        frame = 0;
        frameTick = 0;
        // Starting with nothing counts as done, so isStopped is true at once.
        done = animId < 0;
        sync();
    }

    final void update(int ticks) {
        // One tick advances at most one frame. The loop stops early once a non-looping animation
        // has stopped.
        while (animId >= 0 && ticks-- > 0 && !isStopped()) {
            int d = frameDuration();
            // a duration of 0 holds the frame
            if (d <= 0 || ++frameTick < d) {
                continue;
            }
            frameTick = 0;
            if (frame + 1 < frameCount()) {
                frame++;
            } else {
                // done marks the first pass. A looping animation stays done from then on while it
                // keeps playing.
                done = true;
                if (loop) {
                    frame = 0;
                } else {
                    // Holds the last frame one tick short of advancing. isStopped now ends any
                    // further update.
                    frameTick = d - 1;
                }
            }
        }
        sync();
    }

    // Draws the current frame at x, y.
    final void draw() {
        // Re-synced here so offsets and extent match the frame even if play or update ran without
        // a later sync.
        sync();
        if (animId >= 0 && Actor.graphics != null) {
            sheet.drawFrame(Actor.graphics, animId, frame, x, y, flags);
        }
    }

    private void sync() {
        offsetX = animId < 0 ? 0 : sheet.getOffsetX(animId, frame);
        offsetY = animId < 0 ? 0 : sheet.getOffsetY(animId, frame);
        extent = animId < 0 ? 0 : sheet.frameWidth(currentFrame());
    }

    // The end was reached at least once.
    final boolean isDone() {
        return done;
    }

    // Nothing plays: no animation, or a non-looping one that has ended.
    final boolean isStopped() {
        return animId < 0 || done && !loop;
    }

    final int frameCount() {
        return animId < 0 ? 0 : sheet.frameCount(animId);
    }

    final int frameDuration() {
        return animId < 0 ? 0 : sheet.frameDuration(animId, frame);
    }

    // Sheet frame id of the current animation frame.
    final int currentFrame() {
        // Unlike the other getters this does not check animId, so callers guard it the way sync
        // does.
        return sheet.frameIdAt(animId, frame);
    }
}
