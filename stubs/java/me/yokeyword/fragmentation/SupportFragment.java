// Stand-in for the Fragmentation library (me.yokeyword.fragmentation), written for this app on
// androidx.fragment: only the members the app calls.
package me.yokeyword.fragmentation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * Base fragment: starts and pops fragments in its own container (start, startWithPop, pop, popTo),
 * loads child fragments (loadRootFragment, loadMultipleRootFragment, showHideFragment) and reports
 * when it becomes visible to the user (onSupportVisible / onSupportInvisible).
 */
public class SupportFragment extends Fragment implements ISupportFragment {

    protected FragmentActivity _mActivity;

    /** Animation kind of the next transaction touching this fragment; set by SupportHelper. */
    int mNextAnim;

    private FragmentAnimator mFragmentAnimator;
    private boolean mResumedState;
    private boolean mSupportVisible;
    private boolean mEnterAnimRunning;
    private boolean mEnterAnimEnded;
    private Bundle mSavedInstanceState;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _mActivity = context instanceof FragmentActivity ? (FragmentActivity) context : getActivity();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        mEnterAnimEnded = false;
        // Runs after the transaction that added the view; an enter animation started by then
        // reports the end itself.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mEnterAnimRunning) {
                    dispatchEnterAnimationEnd();
                }
            }
        });
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        int kind = mNextAnim;
        mNextAnim = 0;
        boolean enterKind = kind == FragmentAnimator.ENTER || kind == FragmentAnimator.POP_ENTER;
        if (kind == 0 || enterKind != enter) {
            return null;
        }
        Animation animation = getFragmentAnimator().createAnimation(kind);
        if (animation != null && kind == FragmentAnimator.ENTER) {
            mEnterAnimRunning = true;
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mEnterAnimRunning = false;
                    dispatchEnterAnimationEnd();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        return animation;
    }

    private void dispatchEnterAnimationEnd() {
        if (mEnterAnimEnded || getView() == null) {
            return;
        }
        mEnterAnimEnded = true;
        onEnterAnimationEnd(mSavedInstanceState);
    }

    @Override
    public void onDestroyView() {
        mEnterAnimRunning = false;
        super.onDestroyView();
    }

    /////////////////////////////// visibility ///////////////////////////////

    @Override
    public void onResume() {
        super.onResume();
        mResumedState = true;
        updateSupportVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumedState = false;
        dispatchSupportVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateSupportVisible();
    }

    void updateSupportVisible() {
        Fragment parent = getParentFragment();
        boolean parentVisible = !(parent instanceof SupportFragment) || ((SupportFragment) parent).isSupportVisible();
        dispatchSupportVisible(mResumedState && !isHidden() && parentVisible);
    }

    private void dispatchSupportVisible(boolean visible) {
        if (visible == mSupportVisible) {
            return;
        }
        mSupportVisible = visible;
        if (visible) {
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
        // Child fragments follow their parent.
        if (isAdded()) {
            for (Fragment child : getChildFragmentManager().getFragments()) {
                if (child instanceof SupportFragment) {
                    ((SupportFragment) child).updateSupportVisible();
                }
            }
        }
    }

    @Override
    public boolean isSupportVisible() {
        return mSupportVisible;
    }

    @Override
    public void onSupportVisible() {
    }

    @Override
    public void onSupportInvisible() {
    }

    @Override
    public void onEnterAnimationEnd(Bundle savedInstanceState) {
    }

    @Override
    public void onNewBundle(Bundle args) {
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return new FragmentAnimator();
    }

    public FragmentAnimator getFragmentAnimator() {
        if (mFragmentAnimator == null) {
            mFragmentAnimator = onCreateFragmentAnimator();
            if (mFragmentAnimator == null) {
                mFragmentAnimator = new FragmentAnimator();
            }
        }
        return mFragmentAnimator;
    }

    /////////////////////////////// navigation ///////////////////////////////
    // start, startWithPop, pop and popTo do nothing on a fragment that is no longer attached.

    public void start(ISupportFragment toFragment) {
        start(toFragment, STANDARD);
    }

    /**
     * @param launchMode STANDARD, SINGLETOP or SINGLETASK
     */
    public void start(ISupportFragment toFragment, int launchMode) {
        if (!isAdded()) {
            return;
        }
        SupportHelper.start(getParentFragmentManager(), this, toFragment, launchMode, false);
    }

    /** Starts toFragment in place of this one, which is popped. */
    public void startWithPop(ISupportFragment toFragment) {
        if (!isAdded()) {
            return;
        }
        SupportHelper.start(getParentFragmentManager(), this, toFragment, STANDARD, true);
    }

    /** Pops the top fragment of the stack this fragment is in. */
    public void pop() {
        if (!isAdded()) {
            return;
        }
        SupportHelper.pop(getParentFragmentManager());
    }

    public void popTo(Class<?> targetFragmentClass, boolean includeTargetFragment) {
        if (!isAdded()) {
            return;
        }
        SupportHelper.popTo(getParentFragmentManager(), targetFragmentClass, includeTargetFragment);
    }

    /** Loads a child fragment into containerId and puts it on the child back stack. */
    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        loadRootFragment(containerId, toFragment, true, false);
    }

    public void loadRootFragment(int containerId, ISupportFragment toFragment, boolean addToBackStack, boolean allowAnim) {
        SupportHelper.loadRootFragment(getChildFragmentManager(), containerId, toFragment, addToBackStack, allowAnim);
    }

    /** Loads child fragments into containerId; only the one at showPosition is shown. */
    public void loadMultipleRootFragment(int containerId, int showPosition, ISupportFragment... toFragments) {
        SupportHelper.loadMultipleRootFragment(getChildFragmentManager(), containerId, showPosition, toFragments);
    }

    /** Shows one child fragment and hides another (or, with hideFragment null, all others). */
    public void showHideFragment(ISupportFragment showFragment, ISupportFragment hideFragment) {
        SupportHelper.showHideFragment(getChildFragmentManager(), showFragment, hideFragment);
    }

    public void showHideFragment(ISupportFragment showFragment) {
        showHideFragment(showFragment, null);
    }

    /** A fragment of the class in the stack this fragment is in. */
    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        return SupportHelper.findFragment(getParentFragmentManager(), fragmentClass);
    }

    public <T extends ISupportFragment> T findChildFragment(Class<T> fragmentClass) {
        return SupportHelper.findFragment(getChildFragmentManager(), fragmentClass);
    }

    public ISupportFragment getTopFragment() {
        return SupportHelper.getTopFragment(getParentFragmentManager());
    }

    /////////////////////////////// soft input ///////////////////////////////

    public void hideSoftInput() {
        if (_mActivity == null) {
            return;
        }
        View view = _mActivity.getCurrentFocus();
        if (view == null) {
            view = getView();
        }
        InputMethodManager imm = (InputMethodManager) _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showSoftInput(final View view) {
        if (view == null || _mActivity == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
