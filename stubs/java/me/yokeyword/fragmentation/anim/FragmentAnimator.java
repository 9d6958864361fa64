// Stand-in for the Fragmentation library (me.yokeyword.fragmentation), written for this app on
// androidx.fragment: only the members the app calls.
package me.yokeyword.fragmentation.anim;

import android.view.animation.Animation;

/**
 * The animations of a fragment when it is started (enter), covered by a started one (exit),
 * uncovered by a pop (popEnter) and popped (popExit). This base class has none; subclasses build
 * them in code.
 */
public class FragmentAnimator {
    public static final int ENTER = 1;
    public static final int EXIT = 2;
    public static final int POP_ENTER = 3;
    public static final int POP_EXIT = 4;

    /**
     * @param kind ENTER, EXIT, POP_ENTER or POP_EXIT
     * @return a new animation, or null for none
     */
    public Animation createAnimation(int kind) {
        return null;
    }
}
