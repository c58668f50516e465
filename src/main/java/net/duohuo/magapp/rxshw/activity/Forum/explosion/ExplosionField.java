/*
 * A full-size overlay view that plays explosion effects over the other views of its Activity. When
 * created, it casts its context to an Activity and adds itself to that Activity's content root at
 * full size. explode takes a bitmap of a target view, maps the view's visible rectangle into this
 * overlay's coordinates and starts an ExplosionAnimator, which onDraw paints on every frame. The
 * target fades out while the particles fly. It fades back in when the animator ends and is dropped
 * from the list.
 */
package net.duohuo.magapp.rxshw.activity.Forum.explosion;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ExplosionField extends View {

    /**
     * All instances share this canvas to render views into bitmaps. getViewBitmap locks on it, so
     * only one snapshot uses it at a time, and detaches the bitmap afterward.
     */
    private static final Canvas scratchCanvas = new Canvas();

    private Context context;
    private ArrayList<ExplosionAnimator> explosions;
    private OnClickListener clickListener;

    public ExplosionField(Context context) {
        super(context);
        init(context);
    }

    public ExplosionField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.explosions = new ArrayList<ExplosionAnimator>();
        attachToActivity((Activity) getContext());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ExplosionAnimator explosion : explosions) explosion.drawParticles(canvas);
    }

    public void explode(final View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        int[] location = new int[2];
        getLocationInWindow(location);
        // Shifting by this view's own window location turns the global visible rectangle into the
        // coordinates onDraw paints in. A view that is partly hidden explodes only over its
        // visible part.
        rect.offset(-location[0], -location[1]);
        ExplosionAnimator explosion = new ExplosionAnimator(this, getViewBitmap(view), rect);
        explosions.add(explosion);
        explosion.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.animate().alpha(0).setDuration(150).start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().alpha(1).setDuration(150).start();
                // Removing the finished animator is what stops onDraw from drawing it again.
                explosions.remove(animation);
            }
        });
        explosion.start();
    }

    private Bitmap getViewBitmap(View v) {
        // The view must already be laid out with a nonzero width and height, because createBitmap
        // rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            synchronized (scratchCanvas) {
                scratchCanvas.setBitmap(bitmap);
                v.draw(scratchCanvas);
                scratchCanvas.setBitmap(null);
            }
        }
        return bitmap;
    }

    private void attachToActivity(Activity activity) {
        final ViewGroup rootView = activity.findViewById(android.R.id.content);
        rootView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public OnClickListener getOnClickListener() {
        // Created once and then reused, so any number of views can share this listener and each
        // explodes itself when clicked.
        if (clickListener == null) {
            clickListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    explode(view);
                }
            };
        }
        return clickListener;
    }
}
