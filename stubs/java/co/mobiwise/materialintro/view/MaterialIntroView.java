// Stand-in for MaterialIntroView (co.mobiwise.materialintro): an overlay added to the activity's
// decor view that dims the screen with the mask colour, leaves the target's circle or rectangle
// clear, shows the info text beside it, and goes away on dismiss(). It swallows touches while shown;
// the app decides what a touch does through its own OnTouchListener.
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.prefs.PreferencesManager;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;

public class MaterialIntroView extends FrameLayout {
    private int maskColor = 0x70000000;
    private View target;
    private ShapeType shape = ShapeType.CIRCLE;
    private boolean fadeAnimation;
    private String usageId;
    private final TextView infoText;
    private final float padding;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MaterialIntroView(Context context) {
        super(context);
        setWillNotDraw(false);
        padding = 10 * getResources().getDisplayMetrics().density;
        infoText = new TextView(context);
        infoText.setTextColor(Color.WHITE);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        infoText.setGravity(Gravity.CENTER);
        int margin = (int) (2.4f * padding);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, 0, margin, 0);
        addView(infoText, params);
    }

    /** The clear area in this view's coordinates: the target's bounds grown by the padding. */
    private RectF hole() {
        int[] targetAt = new int[2];
        int[] selfAt = new int[2];
        target.getLocationInWindow(targetAt);
        getLocationInWindow(selfAt);
        float left = targetAt[0] - selfAt[0];
        float top = targetAt[1] - selfAt[1];
        RectF rect = new RectF(left, top, left + target.getWidth(), top + target.getHeight());
        if (shape == ShapeType.CIRCLE) {
            // Focus.ALL: a circle around the whole target, centred on it (FocusGravity.CENTER).
            float radius = Math.max(target.getWidth(), target.getHeight()) / 2f + padding;
            return new RectF(rect.centerX() - radius, rect.centerY() - radius, rect.centerX() + radius, rect.centerY() + radius);
        }
        rect.inset(-padding, -padding);
        return rect;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (target == null) return;
        // The text goes below a target in the upper half of the screen, above one in the lower half.
        RectF hole = hole();
        int height = infoText.getMeasuredHeight();
        int textTop = hole.centerY() < getHeight() / 2f
                ? (int) (hole.bottom + padding)
                : (int) (hole.top - padding) - height;
        infoText.layout(infoText.getLeft(), textTop, infoText.getRight(), textTop + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path mask = new Path();
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (target != null) {
            RectF hole = hole();
            if (shape == ShapeType.CIRCLE) mask.addOval(hole, Path.Direction.CW);
            else mask.addRect(hole, Path.Direction.CW);
        }
        maskPaint.setColor(maskColor);
        canvas.drawPath(mask, maskPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
    }

    /** Adds the overlay unless this usage id was shown before (see PreferencesManager.resetAll). */
    private void show(Activity activity) {
        PreferencesManager preferences = new PreferencesManager(activity);
        if (usageId != null) {
            if (preferences.isDisplayed(usageId)) return;
            preferences.setDisplayed(usageId);
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (fadeAnimation) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(700);
        }
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialIntroView view;

        public Builder(Activity activity) {
            this.activity = activity;
            this.view = new MaterialIntroView(activity);
        }

        /** This stand-in draws no pulsing dot, so only false is honoured. */
        public Builder enableDotAnimation(boolean enabled) {
            return this;
        }

        /** This stand-in draws no info icon, so only false is honoured. */
        public Builder enableIcon(boolean enabled) {
            return this;
        }

        /** Only FocusGravity.CENTER exists here: the clear shape is centred on the target. */
        public Builder setFocusGravity(FocusGravity focusGravity) {
            return this;
        }

        /** Only Focus.ALL exists here: the clear shape covers the whole target. */
        public Builder setFocusType(Focus focusType) {
            return this;
        }

        public Builder enableFadeAnimation(boolean enabled) {
            view.fadeAnimation = enabled;
            return this;
        }

        public Builder setShape(ShapeType shape) {
            view.shape = shape;
            return this;
        }

        public Builder setMaskColor(int maskColor) {
            view.maskColor = maskColor;
            return this;
        }

        public Builder setInfoText(CharSequence infoText) {
            view.infoText.setText(infoText);
            return this;
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setUsageId(String usageId) {
            view.usageId = usageId;
            return this;
        }

        public MaterialIntroView show() {
            view.show(activity);
            return view;
        }
    }
}
