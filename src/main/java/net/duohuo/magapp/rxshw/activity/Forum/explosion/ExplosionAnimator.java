/*
 * Turns a snapshot bitmap of a view into a grid of colored dots and animates them drifting and
 * fading over 500 ms. The constructor samples the bitmap into particles once. While the animator
 * runs, the host view's draw pass calls drawParticles, which moves each particle by the current
 * fraction, paints it and invalidates the host so another frame follows. start also invalidates
 * the host, so the first frame is requested at once.
 */
package net.duohuo.magapp.rxshw.activity.Forum.explosion;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ExplosionAnimator extends ValueAnimator {

        private View hostView;
        private ExplosionParticle[][] particles;
        private Paint paint = new Paint();

        public ExplosionAnimator(View hostView, Bitmap bitmap, Rect bounds) {
            this.hostView = hostView;
            setFloatValues(0f, 1f);
            setDuration(500);
            particles = createParticles(bitmap, bounds);
        }

        private ExplosionParticle[][] createParticles(Bitmap bitmap, Rect bounds) {
            int w = bounds.width(), h = bounds.height();
            int particleSize = 8;
            // The bounds are cut into 8-pixel cells. A 100x40 area gives 12 columns and 5 rows,
            // and a 100x40 bitmap gives a sampling step of 8, so cell (2,1) takes the pixel at
            // (16,8). An area under 8 pixels on either side yields an empty grid and draws
            // nothing, and the Math.max guards keep the step divisions from dividing by zero in
            // that case.
            int particleC = w / particleSize;
            int particleR = h / particleSize;
            int bw = bitmap.getWidth() / Math.max(1, particleC);
            int bh = bitmap.getHeight() / Math.max(1, particleR);
            ExplosionParticle[][] particles = new ExplosionParticle[particleR][particleC];
            for (int row = 0; row < particleR; row++) {
                for (int col = 0; col < particleC; col++) {
                    int color = bitmap.getPixel(col * bw, row * bh);
                    particles[row][col] = ExplosionParticle.create(color, bounds, new Point(col, row));
                }
            }
            return particles;
        }

        public void drawParticles(Canvas canvas) {
            // Drawing starts only once start has run, since getAnimatedValue means nothing before
            // that.
            if (!isStarted()) return;
            for (ExplosionParticle[] row : particles) {
                for (ExplosionParticle p : row) {
                    p.update((float) getAnimatedValue());
                    paint.setColor(p.color);
                    paint.setAlpha((int) (Color.alpha(p.color) * p.alpha));
                    canvas.drawCircle(p.x, p.y, p.radius, paint);
                }
            }
            hostView.invalidate();
        }

        @Override
        public void start() {
            super.start();
            hostView.invalidate();
        }
    }
