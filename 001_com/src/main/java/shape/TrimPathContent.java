/*
 * Holds keyframed start, end and offset values for trimming a path, and forwards any change in
 * them to its own listeners. The constructor passes all three animations to layer.d and listens to
 * each one. Objects such as MergePathContent add themselves through addListener to learn of
 * changes.
 */
package shape;

import com.oplus.anim.model.content.ShapeTrimPath;

import java.util.ArrayList;
import java.util.List;

import keyframe.BaseKeyframeAnimation;
import keyframe.FloatKeyframeAnimation;

public final class TrimPathContent implements Content, BaseKeyframeAnimation.AnimationListener {

    /**
     * Listeners are notified in the order they were added.
     */
    public final ArrayList<BaseKeyframeAnimation.AnimationListener> listeners = new ArrayList<>();

    public final ShapeTrimPath.Type type;
    public final boolean hidden;
    public final FloatKeyframeAnimation start;
    public final FloatKeyframeAnimation end;
    public final FloatKeyframeAnimation offset;

    public TrimPathContent(com.oplus.anim.model.layer.a_2 layer, ShapeTrimPath trimPath) {
        hidden = trimPath.e;
        type = trimPath.a;
        start = (FloatKeyframeAnimation) trimPath.b_3.createAnimation();
        end = (FloatKeyframeAnimation) trimPath.c.createAnimation();
        offset = (FloatKeyframeAnimation) trimPath.d.createAnimation();

        layer.d(start);
        layer.d(end);
        layer.d(offset);

        start.addUpdateListener(this);
        end.addUpdateListener(this);
        offset.addUpdateListener(this);
    }

    public void addListener(BaseKeyframeAnimation.AnimationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onValueChanged() {
        // Each registered listener is told once per change in any of the three animations. A
        // listener added twice is called twice.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onValueChanged();
        }
    }

    @Override
    public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
    }

}
