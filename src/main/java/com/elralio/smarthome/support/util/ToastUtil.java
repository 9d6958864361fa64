/*
 * Shows short messages with the platform Toast, using the application context so callers need no
 * Activity. The show methods create a new toast on every call. The single variants share one
 * cached toast and only swap its text, so a new message replaces the one on screen instead of
 * queuing behind it. showTop builds a custom full-width toast at the top of the screen from an
 * inflated layout and keeps that layout across calls.
 */
package com.elralio.smarthome.support.util;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;

public class ToastUtil {
	/**
	 * Shared by every single method. Its duration is set by whichever method creates it first,
	 * because later calls only change its text.
	 */
	private static Toast toast = null;
	/**
	 * Holds the last top toast so its inflated view can be reused and the toast still showing can
	 * be cancelled.
	 */
	private static Toast toastTop = null;
	public static void show(String text) {
		Toast.makeText(MainApplication.getApplication(), text, Toast.LENGTH_SHORT).show();
	}

	public static void show(@StringRes int resId) {
		Toast.makeText(MainApplication.getApplication(), resId, Toast.LENGTH_SHORT).show();
	}

	public static void single(String text) {
		if(null==toast){
			toast = Toast.makeText(MainApplication.getApplication(), text, Toast.LENGTH_SHORT);
		}else{
			toast.setText(text);
		}
		toast.show();
	}
	public static void singleLong(String text) {
		if(null==toast){
			toast = Toast.makeText(MainApplication.getApplication(), text, Toast.LENGTH_LONG);
		}else{
			toast.setText(text);
		}
		toast.show();
	}
	public static void singleCenter(@StringRes int resId) {
		if(null==toast){
			toast = Toast.makeText(MainApplication.getApplication(), resId, Toast.LENGTH_SHORT);
		}else{
			toast.setText(resId);
		}
		// getView can return null for plain text toasts on newer platform versions, and then
		// centering is skipped. When it does apply, the centered gravity stays on the shared view
		// for later single calls.
		if(toast.getView() != null){
			TextView tvResult = toast.getView().findViewById(android.R.id.message);
			tvResult.setGravity(Gravity.CENTER);
		}

		toast.show();
	}
	public static void singleCenter(String text) {
		if(null==toast){
			toast = Toast.makeText(MainApplication.getApplication(), text, Toast.LENGTH_SHORT);
		}else{
			toast.setText(text);
		}
		if(toast.getView() != null){
			TextView tvResult = toast.getView().findViewById(android.R.id.message);
			tvResult.setGravity(Gravity.CENTER);
		}
		toast.show();
	}

	public static void single(@StringRes int resId) {
		if(null==toast){
			toast = Toast.makeText(MainApplication.getApplication(), resId, Toast.LENGTH_SHORT);
		}else{
			toast.setText(resId);
		}
		toast.show();
	}

	public static void showTop(String text, @DrawableRes Integer iconRes, int type) {
		View toastView;
		if(toastTop == null) {
			toastView = LayoutInflater.from(MainApplication.getApplication()).inflate(R.layout.view_toast_top, null, false);
		} else {
			// Takes over the previous toast's view and cancels that toast, so only one top toast
			// is visible and the layout is inflated only once.
			toastView = toastTop.getView();
			toastTop.cancel();
		}
		// A new Toast is built on every call, while the view is reused.
		toastTop = new Toast(MainApplication.getApplication());
		toastTop.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, 0);
		toastTop.setDuration(Toast.LENGTH_SHORT);
		toastTop.setView(toastView);

		ImageView iconView = toastView.findViewById(R.id.iv_icon);
		if(iconRes != null) {
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageResource(iconRes);
		} else {
			iconView.setVisibility(View.GONE);
		}

		View contentView = toastView.findViewById(R.id.layout_content);
		// Type 1 picks the alarm background; 0 and any other value get the normal one.
		if(type == 1) {
			contentView.setBackgroundResource(R.drawable.shape_roundrect_bg_toast_alarm);
		} else {
			contentView.setBackgroundResource(R.drawable.shape_roundrect_bg_toast_normal);
		}
		TextView contentTv = toastView.findViewById(R.id.tv_content);
		contentTv.setText(text);

		toastTop.show();
	}

	public static void showTop(String text, int type) {
		showTop(text, null, type);
	}

	public static void showTop(String text) {
		showTop(text, null, 0);
	}
}
