// Stand-in for the Fragmentation library (me.yokeyword.fragmentation), written for this app on
// androidx.fragment: only the members the app calls.
package me.yokeyword.fragmentation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * The fragment transactions behind SupportActivity and SupportFragment. Every fragment is added
 * with its class name as tag, and a fragment put on the back stack gets an entry of that name, so
 * findFragment, popTo and SINGLETASK find it by class. start adds the new fragment over the
 * current one and hides the current one; popping the entry removes the new one and shows the
 * current one again.
 */
final class SupportHelper {

    private SupportHelper() {
    }

    static String tagOf(Object fragment) {
        return fragment.getClass().getName();
    }

    static <T extends ISupportFragment> T findFragment(FragmentManager fm, Class<T> fragmentClass) {
        Fragment fragment = fm.findFragmentByTag(fragmentClass.getName());
        if (fragment == null) {
            // Fragments added by other code carry other tags; the last one of the class wins.
            for (Fragment each : fm.getFragments()) {
                if (each.getClass() == fragmentClass) {
                    fragment = each;
                }
            }
        }
        return fragmentClass.isInstance(fragment) ? fragmentClass.cast(fragment) : null;
    }

    /** The last added ISupportFragment of the manager, or null. */
    static ISupportFragment getTopFragment(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof ISupportFragment) {
                return (ISupportFragment) fragments.get(i);
            }
        }
        return null;
    }

    static void loadRootFragment(FragmentManager fm, int containerId, ISupportFragment to, boolean addToBackStack, boolean allowAnim) {
        Fragment fragment = (Fragment) to;
        if (fragment.isAdded()) {
            // Already in place: it only gets the arguments it was given again.
            to.onNewBundle(fragment.getArguments());
            return;
        }
        markAnim(fragment, allowAnim ? FragmentAnimator.ENTER : 0);
        String tag = tagOf(fragment);
        FragmentTransaction ft = fm.beginTransaction().add(containerId, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commitAllowingStateLoss();
    }

    /** Adds all fragments to the container without back stack and hides all but showPosition. */
    static void loadMultipleRootFragment(FragmentManager fm, int containerId, int showPosition, ISupportFragment... toFragments) {
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < toFragments.length; i++) {
            Fragment fragment = (Fragment) toFragments[i];
            markAnim(fragment, 0);
            ft.add(containerId, fragment, tagOf(fragment));
            if (i != showPosition) {
                ft.hide(fragment);
            }
        }
        ft.commitAllowingStateLoss();
    }

    /** Shows one fragment and hides the other; with hide null, hides every other one of the manager. */
    static void showHideFragment(FragmentManager fm, ISupportFragment show, ISupportFragment hide) {
        if (show == hide) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction().show((Fragment) show);
        if (hide != null) {
            ft.hide((Fragment) hide);
        } else {
            for (Fragment each : fm.getFragments()) {
                if (each != show && each instanceof ISupportFragment) {
                    ft.hide(each);
                }
            }
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Starts to over from in from's container. With popFrom, from is popped first (startWithPop)
     * and the fragment that was under it is hidden instead.
     */
    static void start(FragmentManager fm, Fragment from, ISupportFragment to, int launchMode, boolean popFrom) {
        Fragment toFragment = (Fragment) to;
        String tag = tagOf(toFragment);
        if (launchMode == ISupportFragment.SINGLETASK || launchMode == ISupportFragment.SINGLETOP) {
            Fragment existing = toFragment.isAdded() && toFragment.getParentFragmentManager() == fm
                    ? toFragment : fm.findFragmentByTag(tag);
            if (existing instanceof ISupportFragment && existing.isAdded()) {
                boolean onTop = existing == getTopFragment(fm);
                if (launchMode == ISupportFragment.SINGLETASK || onTop) {
                    if (!onTop) {
                        // Pops every entry above the existing instance's own entry.
                        fm.popBackStack(tag, 0);
                    }
                    ((ISupportFragment) existing).onNewBundle(toFragment.getArguments());
                    return;
                }
            }
        }

        int containerId = from.getId();
        FragmentTransaction ft;
        Fragment under;
        if (popFrom) {
            int count = fm.getBackStackEntryCount();
            if (count > 0 && entryFragment(fm, count - 1) == from) {
                under = entryFragment(fm, count - 2);
                markAnim(from, FragmentAnimator.POP_EXIT);
                fm.popBackStack();
                ft = fm.beginTransaction();
            } else {
                under = null;
                ft = fm.beginTransaction().remove(from);
            }
        } else {
            under = from;
            markAnim(from, FragmentAnimator.EXIT);
            ft = fm.beginTransaction();
        }
        markAnim(toFragment, FragmentAnimator.ENTER);
        ft.add(containerId, toFragment, tag);
        if (under != null) {
            ft.hide(under);
        }
        ft.addToBackStack(tag);
        ft.commitAllowingStateLoss();
    }

    /** Pops the top back stack entry: its fragment is removed, the one under it shown again. */
    static void pop(FragmentManager fm) {
        int count = fm.getBackStackEntryCount();
        if (count == 0) {
            return;
        }
        markAnim(entryFragment(fm, count - 1), FragmentAnimator.POP_EXIT);
        markAnim(entryFragment(fm, count - 2), FragmentAnimator.POP_ENTER);
        fm.popBackStack();
    }

    /** Pops down to the latest entry of the class, that entry included or not. */
    static void popTo(FragmentManager fm, Class<?> targetFragmentClass, boolean includeTargetFragment) {
        fm.popBackStack(targetFragmentClass.getName(), includeTargetFragment ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
    }

    private static Fragment entryFragment(FragmentManager fm, int index) {
        if (index < 0) {
            return null;
        }
        return fm.findFragmentByTag(fm.getBackStackEntryAt(index).getName());
    }

    private static void markAnim(Fragment fragment, int kind) {
        if (fragment instanceof SupportFragment) {
            ((SupportFragment) fragment).mNextAnim = kind;
        }
    }
}
