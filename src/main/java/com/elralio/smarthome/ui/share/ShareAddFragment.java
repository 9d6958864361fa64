/*
 * Lets the user type a phone number and look up the account to share devices with. A click on the
 * search button checks that the number is a valid Chinese mobile number, then opens a loading
 * dialog keyed by GET_DATA and asks the user API for the matching account. Whether the lookup
 * succeeds or fails, the dialog is closed and goSearchResult opens the result screen. That screen
 * receives this fragment's own arguments, such as deviceIdList, plus the found user and a success
 * flag.
 */
package com.elralio.smarthome.ui.share;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.UserApiUnit;
import com.elralio.smarthome.support.api.bean.ShareUserBean;
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.util.RegularTool;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

public class ShareAddFragment extends BaseSupportFragment {

    /**
     * Tag that pairs showLoadingDialog with dismissDialog, so both callbacks close the same
     * dialog.
     */
    private static final String GET_DATA = "get_data";

    private TitleView titleView;
    private EditText et_phonenumber;
    private TextView btn_search;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_share_add;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_share))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pop();
                    }
                });
        et_phonenumber = rootView.findViewById(R.id.et_phonenumber);
        btn_search = rootView.findViewById(R.id.btn_search);
        btn_search.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle bundle) {

    }

    @Override
    public void onClickView(View view) {
        if (view == btn_search) {
            String phonenumber = et_phonenumber.getText().toString();
            // An invalid number stops here with a toast, so no request is sent and no dialog is
            // opened.
            if (!RegularTool.isLegalChinaPhoneNumber(phonenumber)) {
                ToastUtil.show(R.string.input_legal_phone_number);
                return;
            }

            // 调用接口 uId
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
            UserApiUnit.getInstance().getUserInfoByPhone(phonenumber, new CommonApiListener<UserBean>() {
                @Override
                public void onSuccess(UserBean userInfo) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    ShareUserBean shareUserBean = new ShareUserBean(userInfo);
                    goSearchResult(shareUserBean);
                }

                @Override
                public void onFail(int code, String error) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    // A failed lookup is not shown as an error here; the result screen shows its
                    // not-found layout because the success flag below becomes false.
                    goSearchResult(null);
                }
            });
        }
    }

    private void goSearchResult(ShareUserBean shareUserBean) {
        ShareAddUserSearchFragment userSearchFragment =
                ((BaseSupportActivity) _mActivity).findFragment(ShareAddUserSearchFragment.class);
        if (userSearchFragment == null) {
            userSearchFragment = new ShareAddUserSearchFragment();
        }
        // Copying the incoming arguments keeps deviceId or deviceIdList from the caller, which the
        // result screen needs when sharing; the user and the success flag are then added on top.
        Bundle newBundle = new Bundle(getArguments());
        newBundle.putSerializable("shareUser", shareUserBean);
        newBundle.putBoolean("success", shareUserBean != null);
        userSearchFragment.setArguments(newBundle);
        start(userSearchFragment, 2);
    }
}
