// Stand-in for the Fragmentation library (me.yokeyword.fragmentation), written for this app on
// androidx.fragment: only the members the app calls.
package me.yokeyword.fragmentation;

import android.os.Bundle;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * A fragment that SupportActivity and SupportFragment can start, pop, find and show or hide.
 */
public interface ISupportFragment {
    /** Launch modes of start(fragment, launchMode). */
    int STANDARD = 0;
    /** Reuses the fragment when an instance of its class is already on top of the stack. */
    int SINGLETOP = 1;
    /** Reuses an instance of the class anywhere in the stack and pops everything above it. */
    int SINGLETASK = 2;

    /** True while the fragment is resumed, not hidden and its parent (if any) is visible. */
    boolean isSupportVisible();

    void onSupportVisible();

    void onSupportInvisible();

    /** Called once the enter animation ended (or right after the view was made, without one). */
    void onEnterAnimationEnd(Bundle savedInstanceState);

    /** Called on a reused instance (SINGLETOP / SINGLETASK) with the arguments of the new start. */
    void onNewBundle(Bundle args);

    FragmentAnimator onCreateFragmentAnimator();
}
