/*
 * Supplies one merged path for a shape, built from a keyframed path animation and cached until the
 * animation or a trim path reports a change. setContents must run before getPath so that
 * simultaneous trim paths and path modifiers are wired in. onValueChanged clears the cache and
 * invalidates the drawable, and the next getPath rebuilds the path.
 */
package shape;

import android.graphics.Path;

import com.oplus.anim.EffectiveAnimationDrawable;
import com.oplus.anim.model.content.ShapeTrimPath;

import java.util.ArrayList;
import java.util.List;

import keyframe.BaseKeyframeAnimation;
import keyframe.PathKeyframeAnimation;
import app.privacy.ShapeModel;

public final class MergePathContent implements PathContent, BaseKeyframeAnimation.AnimationListener {
    public final boolean hidden;
    public final EffectiveAnimationDrawable drawable;
    public final PathKeyframeAnimation pathAnimation;

    /**
     * When false, the next getPath call rebuilds the path instead of returning the cached one.
     */
    public boolean pathValid;
    public final Path path = new Path();
    public final com.oplus.rensalia.download.manager.priority.c_2 trimPaths = new com.oplus.rensalia.download.manager.priority.c_2();

    public MergePathContent(EffectiveAnimationDrawable drawable, com.oplus.anim.model.layer.a_2 layer, ShapeModel mergePath) {
        hidden = mergePath.hidden;
        this.drawable = drawable;
        pathAnimation = new PathKeyframeAnimation((List) mergePath.shapeValue.keyframes);
        layer.d(pathAnimation);
        pathAnimation.addUpdateListener(this);
    }

    @Override
    public void onValueChanged() {
        pathValid = false;
        drawable.invalidateSelf();
    }

    @Override
    public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
        // Stays null when no modifier precedes this content, so the animation receives null rather
        // than an empty list.
        List<PathModifier> pathModifiers = null;
        for (int i = 0; i < contentsBefore.size(); i++) {
            Content content = contentsBefore.get(i);
            if (content instanceof TrimPathContent) {
                TrimPathContent trimPath = (TrimPathContent) content;
                // Only trim paths of type SIMULTANEOUSLY are kept in the a list of trimPaths. This
                // content also listens to them, so their changes clear the cache too.
                if (trimPath.type == ShapeTrimPath.Type.SIMULTANEOUSLY) {
                    ((ArrayList) trimPaths.a).add(trimPath);
                    trimPath.addListener(this);
                }
            } else if (content instanceof PathModifier) {
                if (pathModifiers == null) {
                    pathModifiers = new ArrayList<>();
                }
                pathModifiers.add((PathModifier) content);
            }
        }
        pathAnimation.pathModifiers = pathModifiers;
    }

    @Override
    public Path getPath() {
        if (pathValid) {
            return path;
        }

        // The shared Path object is reused: it is reset and refilled in place, so callers holding
        // it see the new shape.
        path.reset();

        if (hidden) {
            // A hidden merge is cached as an empty path.
            pathValid = true;
            return path;
        }

        Path pathShape = (Path) pathAnimation.getValue();
        // A null animation value returns the reset, empty path without setting pathValid, so the
        // next call tries again.
        if (pathShape == null) {
            return path;
        }
        path.set(pathShape);
        path.setFillType(Path.FillType.EVEN_ODD);
        // The trim paths are given the path only after its shape and even-odd fill type are set.
        trimPaths.c(path);

        pathValid = true;
        return path;
    }
}
