// Stand-in for the Fragmentation library (me.yokeyword.fragmentation), written for this app on
// androidx.fragment: only the members the app calls.
package me.yokeyword.fragmentation.anim;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * The fragment slides up from the bottom when it is started and back down when it is popped.
 * Being covered or uncovered by another fragment does not move it.
 */
public class DefaultVerticalAnimator extends FragmentAnimator {
    private static final long DURATION = 300;

    @Override
    public Animation createAnimation(int kind) {
        Animation animation;
        if (kind == ENTER) {
            animation = slide(1f, 0f);
        } else if (kind == POP_EXIT) {
            animation = slide(0f, 1f);
        } else {
            return null;
        }
        animation.setDuration(DURATION);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    private static Animation slide(float fromYDelta, float toYDelta) {
        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta);
    }
}
