/*
 * Draws a shape stroke whose color is keyframe-animated. The constructor passes cap, join and the
 * other stroke settings to BaseStrokeContent, then creates the color animation and listens to it.
 * draw sets the paint color and an optional color filter before delegating to the base draw.
 * setValueCallback routes a callback either to the color animation or to a replaceable
 * color-filter animation.
 */
package shape;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;

import androidx.annotation.Nullable;

import com.oplus.anim.EffectiveAnimationDrawable;
import com.oplus.anim.model.content.ShapeStroke;

import keyframe.BaseKeyframeAnimation;
import keyframe.ColorKeyframeAnimation;
import keyframe.ValueCallbackKeyframeAnimation;
import value.ValueCallback;

public final class StrokeContent extends BaseStrokeContent {

    public final String name;
    public final boolean hidden;
    public final com.oplus.anim.model.layer.a_2 layer;
    public final ColorKeyframeAnimation colorAnimation;
    @Nullable
    public ValueCallbackKeyframeAnimation colorFilter;

    public StrokeContent(EffectiveAnimationDrawable drawable, com.oplus.anim.model.layer.a_2 layer, ShapeStroke stroke) {
        super(drawable, layer, stroke.g.toPaintCap(), stroke.h.toPaintJoin(), stroke.i,
                stroke.e, stroke.f, stroke.c, stroke.b);

        this.layer = layer;
        name = stroke.a_6;
        hidden = stroke.j;

        // The animation is cast to ColorKeyframeAnimation, so stroke.d must create that type or
        // the constructor throws ClassCastException.
        BaseKeyframeAnimation<Integer, Integer> animation = stroke.d.createAnimation();
        colorAnimation = (ColorKeyframeAnimation) animation;
        animation.addUpdateListener(this);
        layer.d(animation);
    }

    @Override
    public void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        // A hidden stroke draws nothing, not even the base stroke.
        if (hidden) {
            return;
        }

        // The value is the interpolated color integer of the current keyframe, and it becomes the
        // paint color.
        int alpha = colorAnimation.getIntValue(colorAnimation.getCurrentKeyframe(), colorAnimation.getInterpolatedProgress());
        paint.setColor(alpha);
        // The filter is set only when a filter callback exists, and it is read on every draw, so
        // an animated filter takes effect each frame.
        if (colorFilter != null) {
            paint.setColorFilter((ColorFilter) colorFilter.getValue());
        }

        super.draw(canvas, parentMatrix, parentAlpha);
    }

    @Override
    public void setValueCallback(@Nullable ValueCallback callback, Object property) {
        super.setValueCallback(callback, property);
        // property key of the stroke color
        Integer strokeColor = 2;
        // property is compared by reference with a boxed 2. Integer.valueOf caches small values,
        // so a caller's autoboxed 2 is the same object and matches.
        if (property == strokeColor) {
            colorAnimation.setValueCallback(callback);
        } else if (property == com.oplus.anim.p_2.F) {
            // Any previous filter animation is handed to layer.p before it is replaced or cleared.
            // A null callback leaves no filter animation, so draw stops setting a filter.
            if (colorFilter != null) {
                layer.p(colorFilter);
            }

            if (callback == null) {
                colorFilter = null;
            } else {
                colorFilter = new ValueCallbackKeyframeAnimation<>(callback, null);
                colorFilter.addUpdateListener(this);
                layer.d(colorFilter);
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }
}
