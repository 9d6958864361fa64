/*
 * Switches a TextView used as a button between an active, enabled look and an inactive, disabled
 * look, both taken from a SkinConfig. setSimpleStateWatcher attaches one watcher per EditText, and
 * each watcher re-checks all fields on every change, enabling the button only when none is empty.
 * clearSimpleStateWatcher detaches the watchers using the same index pairing.
 */
package com.elralio.smarthome.support.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;

public class ButtonSkinWrapper {
	private TextView buttonView;
	private SkinConfig config;
	private TextWatcher[] textWatcherArray;
	private EditText[] editTextArray;
	public ButtonSkinWrapper(TextView btn){
		//when this window is closed, remember call clearSimpleStateWatcher
		//and then the garbage collector will be helpful.
		this.buttonView = btn;
		this.config = new SkinConfig();
		init(btn.getContext());
	}

	public ButtonSkinWrapper(TextView btn, SkinConfig config) {
		this.buttonView = btn;
		this.config = config;
		init(btn.getContext());
	}

	private void init(Context context) {
		// Missing text colors default to white, and a config passed in by the caller is filled in
		// place. After construction, setActive always has a color to apply unless these fields are
		// later set back to null.
		if(config.btnTextColorNegative == null) {
			config.btnTextColorNegative = ContextCompat.getColor(context, R.color.white);
		}
		if(config.btnTextColorActive == null) {
			config.btnTextColorActive = ContextCompat.getColor(context, R.color.white);
		}
	}

	public void setActive(boolean active) {
		if (active){
			// A Drawable in the config takes priority over the resource id.
			if(config.btn_bg_active == null) {
				buttonView.setBackgroundResource(config.activeBgResId);
			} else {
				buttonView.setBackground(config.btn_bg_active);
			}
			if(config.btnTextColorActive != null) {
				buttonView.setTextColor(config.btnTextColorActive);
			}
			buttonView.setEnabled(true);
		}
		else{
			if(config.btn_bg_negative == null) {
				buttonView.setBackgroundResource(config.negativeBgResId);
			} else {
				buttonView.setBackground(config.btn_bg_negative);
			}
			if(config.btnTextColorNegative != null) {
				buttonView.setTextColor(config.btnTextColorNegative);
			}
			buttonView.setEnabled(false);
		}
	}

	public void setSimpleStateWatcher(EditText... edts){
		editTextArray = edts;
		// textWatcherArray[i] pairs with editTextArray[i]. clearSimpleStateWatcher relies on this
		// pairing to remove each watcher from its own field.
		textWatcherArray = new TextWatcher[editTextArray.length];
		for (int i=0;i<editTextArray.length;i++){
			textWatcherArray[i] = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					updateActiveStatus();
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			};
			editTextArray[i].addTextChangedListener(textWatcherArray[i]);
		}
		// Sets the starting state before any typing. If no fields are passed, the loop finds
		// nothing empty and the button starts active.
		updateActiveStatus();
	}

	/**
	 * Stops at the first empty field. For example, the fields "a", "" and "b" disable the button
	 * at the second field.
	 */
	private void updateActiveStatus(){
		for (EditText editText : editTextArray){
			if (editText.getText().length() == 0){
				setActive(false);
				return ;
			}
		}
		setActive(true);
	}

	public void clearSimpleStateWatcher(){
		if (null!=editTextArray){
			for (int i=0;i<editTextArray.length;i++){
				editTextArray[i].removeTextChangedListener(textWatcherArray[i]);
			}
		}
	}

	public static class SkinConfig {
		public Drawable btn_bg_negative;
		public Drawable btn_bg_active;
		public Integer btnTextColorNegative;
		public Integer btnTextColorActive;

		/**
		 * Used only when the matching Drawable field is null.
		 */
		public int activeBgResId = R.drawable.shape_btn_bg_active;
		public int negativeBgResId = R.drawable.shape_btn_bg_negative;
	}
}
