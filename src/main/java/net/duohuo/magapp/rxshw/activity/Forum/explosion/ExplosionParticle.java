/*
 * Holds one dot of an explosion: its position, radius, opacity and color, starting at the top-left
 * corner of its grid cell within the bounds. Each update moves it by random amounts scaled by the
 * animation fraction: sideways either way and downward. It also shrinks the radius and recomputes
 * opacity from 1 - factor.
 */
package net.duohuo.magapp.rxshw.activity.Forum.explosion;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Random;

public class ExplosionParticle {
    static Random random;
    float x, y;
    Rect bounds;
    float radius, alpha;
    int color;

    static {
        random = new Random();
    }

    public static ExplosionParticle create(int color, Rect bounds, Point cell) {
        int row = cell.y;
        int col = cell.x;
        ExplosionParticle p = new ExplosionParticle();
        p.bounds = bounds;
        p.color = color;
        p.alpha = 1;
        p.radius = 8;
        p.x = col * 8 + bounds.left;
        p.y = row * 8 + bounds.top;
        return p;
    }

    public void update(float factor) {
        x += random.nextInt(bounds.width()) * factor * (random.nextFloat() - 0.5f);
        // height / 2 is at least 4 here, because particles exist only when the bounds are 8 pixels
        // or more on each side.
        y += random.nextInt(bounds.height() / 2) * factor;
        radius -= random.nextInt(2) * factor;
        alpha = (1f - factor) * (random.nextFloat() + 1f);
    }
}
