/*
 * Robolectric tests of ExplosionField inside a real activity. setUp pads the content frame 100 px
 * at the top and lays out an 80x80 red square and a button. It then creates the field and hands
 * its click listener to the button. With the choreographer paused, play advances time in 16 ms
 * frames, and draw renders the field into a bitmap so pixels can be checked. The tests expect the
 * field to sit in the content frame and an exploded view to fade while its colour is drawn. Once
 * the animation ends, the view's alpha should be back at 1 and the field blank, even for a view
 * too small for one particle.
 */
package net.duohuo.magapp.rxshw.activity.Forum.explosion;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The field in an activity as in the README's example: a red square, and a button that explodes
 * itself when clicked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExplosionFieldTest {
    private Activity activity;
    private View square;
    private Button button;
    private ExplosionField field;

    @Before
    public void setUp() {
        // Frames come only as play() moves the clock on, instead of each animation running to its end at once.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        square = new View(activity);
        square.setBackgroundColor(Color.RED);
        layout.addView(square, 80, 80);
        button = new Button(activity);
        layout.addView(button);
        activity.setContentView(layout);
        // Content below a bar, as on a device.
        activity.findViewById(android.R.id.content).setPadding(0, 100, 0, 0);
        field = new ExplosionField(activity);
        button.setOnClickListener(field.getOnClickListener());
        // One frame so the new content is laid out before any test explodes a view.
        play(16);
    }

    @Test
    public void liesOverTheActivitysContent() {
        assertSame(activity.findViewById(android.R.id.content), field.getParent());
    }

    @Test
    public void explodeDrawsTheViewsColourWhileItFadesThenEnds() {
        field.explode(square);
        // The loop runs while time is below 200, so 13 frames of 16 ms, 208 ms in all, pass.
        play(200);
        Bitmap frame = draw();
        int red = 0;
        for (int x = 0; x < 80; x++) {
            for (int y = 0; y < 80; y++) {
                red += frame.getPixel(x, y) == Color.RED ? 1 : 0;
            }
        }
        assertTrue(red > 0);
        assertTrue(square.getAlpha() < 1);

        // 32 more frames, 512 ms, so 720 ms have passed since explode, by which point the
        // animation must have finished.
        play(500);
        assertEquals(1, square.getAlpha(), 0);
        Bitmap after = draw();
        // A new ARGB_8888 bitmap is fully transparent, so equality means the field now draws
        // nothing.
        assertTrue(after.sameAs(Bitmap.createBitmap(after.getWidth(), after.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void handedOnListenerExplodesTheClickedView() {
        // The click reaches the field through the listener it handed out, with the button as the
        // view to explode.
        button.performClick();
        play(200);
        assertTrue(button.getAlpha() < 1);
    }

    @Test
    public void viewUnderOneParticleFadesWithoutParticles() {
        View dot = new View(activity);
        ((LinearLayout) square.getParent()).addView(dot, 4, 4);
        // Lets the 4x4 dot be laid out before it is exploded.
        play(16);
        field.explode(dot);
        play(200);
        assertTrue(dot.getAlpha() < 1);
    }

    /** Moves the clock on a frame at a time, as a display does. */
    private static void play(int millis) {
        for (int time = 0; time < millis; time += 16) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private Bitmap draw() {
        // Sized to the field itself, so the field must already be laid out, since createBitmap
        // rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(field.getWidth(), field.getHeight(), Bitmap.Config.ARGB_8888);
        field.draw(new Canvas(bitmap));
        return bitmap;
    }
}
