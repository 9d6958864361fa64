/*
 * First step of adding a lock: the user types a name or accepts a suggested default. The chosen
 * name goes into the shared arguments bundle before the Wi-Fi step starts. The default is derived
 * from the "type" argument, and both the suggestion and the submitted name are made unique against
 * every alias in the device cache.
 */
package com.elralio.smarthome.ui.device.wozailock.add;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.TitleView;

public class WozailockAddInputNameFragment extends BaseSupportFragment {
    private TitleView titleView;
    private EditText et_content;
    private TextView btn_next;
    private ButtonSkinWrapper buttonSkinWrapper;

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.set_lock_name))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                    }
                });
        et_content = rootView.findViewById(R.id.et_content);
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String type = bundle.getString("type");
            // The suggestion goes into the hint, not the text, so an untouched field still submits
            // it in onClickView. The text is empty here, so the cursor is placed at 0.
            String defaultName = getString(DeviceInfoMap.getDefaultNameByType(type));
            et_content.setHint(getNewName(defaultName));
            et_content.setSelection(et_content.getText().length());
        }
    }

    /**
     * 返回不和当前设备名重复的名称
     */
    private String getNewName(String name) {
        // Appends a two-digit counter until no cached alias matches. With "Lock" and "Lock01"
        // taken, the result is "Lock02". From ten on the counter has no leading zero, for example
        // "Lock10".
        String newName = name;
        int i = 1;
        while (hasDuplicationOfName(newName)) {
            newName = name + (i > 9 ? "" : "0") + i;
            i++;
        }
        return newName;
    }

    /**
     * Scans every cached device on each call, so getNewName makes one full pass for each candidate
     * name it tries.
     */
    private boolean hasDuplicationOfName(String name) {
        for (Device device : MainApplication.getApplication().getDeviceCache().getDevices()) {
            if (TextUtils.equals(device.getAlias(), name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_next) {
            String name = et_content.getText().toString();
            if (TextUtils.isEmpty(name)) {
                // An empty field falls back to the hint, and getNewName below also renames a typed
                // name that clashes. The stored name is therefore unique among the cached aliases
                // at the moment the button is pressed.
                name = et_content.getHint().toString();
            }
            WozailockAddWifiFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(WozailockAddWifiFragment.class);
            if (fragment == null) {
                fragment = new WozailockAddWifiFragment();
            }
            // The same arguments bundle is changed and handed on, so "type" and the other activity
            // extras reach the next step together with "name".
            Bundle bundle = getArguments();
            bundle.putString("name", getNewName(name));
            fragment.setArguments(bundle);
            start(fragment, SINGLETASK);
        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_inputname;
    }
}
