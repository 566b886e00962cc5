package org.talverel.frozenbubble;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;

import java.util.Vector;

/**
 * Something drawn on the 640 x 480 logical screen within its sprite area, which can write its
 * state into a Bundle under keys prefixed with its saved id.
 */
public abstract class Sprite {
    public static final int TYPE_PENGUIN = 4;

    private final Rect spriteArea;

    /**
     * -1 means not yet saved in the current pass.
     */
    private int savedId = -1;

    public Sprite(Rect spriteArea) {
        this.spriteArea = spriteArea;
    }

    public Rect getSpriteArea() {
        return spriteArea;
    }

    /**
     * -1 until saveState gives the sprite its index among the saved sprites.
     */
    public int getSavedId() {
        return savedId;
    }

    public void clearSavedId() {
        savedId = -1;
    }

    public void saveState(Bundle map, Vector savedSprites) {
        // A sprite is written once per pass; clearSavedId must run after each pass or the next
        // save skips it.
        if (savedId != -1) {
            return;
        }
        // Ids are indexes in savedSprites: 0, 1, 2 and so on.
        savedId = savedSprites.size();
        savedSprites.addElement(this);
        map.putInt(String.format("%d-type", savedId), getTypeId());
    }

    public abstract int getTypeId();

    public abstract void paint(Canvas c, double scale, int dx, int dy);

    /**
     * Draws image with its top-left corner at the logical point (x, y), showing only the part
     * inside the logical rectangle clip.
     */
    protected void drawImageClipped(BmpWrap image, int x, int y, Rect clip, Canvas c,
            double scale, int dx, int dy) {
        c.save();
        // The clip is mapped to surface pixels the same way BmpWrap.draw maps the image.
        c.clipRect((float) (clip.left * scale + dx), (float) (clip.top * scale + dy),
                (float) (clip.right * scale + dx), (float) (clip.bottom * scale + dy));
        image.draw(c, x, y, scale, dx, dy);
        // Restoring drops the clip for everything drawn later.
        c.restore();
    }
}
