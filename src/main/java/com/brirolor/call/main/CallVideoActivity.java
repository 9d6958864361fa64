/*
 * Runs the full-screen video call screen for a door unit, for both calls placed from this device
 * and calls arriving from the door unit. initView binds the views and reads the intent extras,
 * then initData registers the receiver, sets the first layout and checks the microphone permission
 * before initCall starts the call. CloudCallListener callbacks (answer, hang-up, dial failure)
 * move the screen between its waiting and in-call layouts. All camera, toast, timer, timeout and
 * finish work is posted to the shared mHandler. Every way of ending the call goes through hangup,
 * which shows a toast and posts FINISH 1.5 s later; onDestroy undoes the receiver registration and
 * the sound-effects change.
 */
package com.brirolor.call.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brirolor.call.CloudCall;
import com.brirolor.call.CloudCallListener;
import com.brirolor.call.CloudCallService;
import com.brirolor.call.R;
import com.brirolor.call.UcsReason;
import com.brirolor.call.base.BaseActivity;
import com.brirolor.call.log.WLog;
import com.brirolor.call.utils.NetworkUtil;
import com.brirolor.call.utils.PublishMsgUtil;
import com.yzx.api.CallType;
import com.yzx.api.UCSCameraType;
import com.yzxtcp.listener.OnSendTransRequestListener;

public abstract class CallVideoActivity extends BaseActivity implements CloudCallListener {
	
	private static final String NET_DATA = "net_data";
	private static final String PERMISSION_RECORD_AUDIO = "android.permission.RECORD_AUDIO";
	private static final int PERMISSION_REQUEST_CODE = 0x1;
	protected TitleView titleView;
	protected String mClient;
	protected String mEquipmentNum, mEquipmentName;
	protected String houseId;
	/**
	 * Stays true when the intent carries no extras, because initBundle, which reads is_call_out
	 * with a default of false, then never runs.
	 */
	private boolean isCallOut = true;
	/**
	 * Becomes true in onAnswer; until then the receiver ignores headset plug events.
	 */
	private boolean open_headset = false;
	private LinearLayout mRemoteLly;
	private LinearLayout mLocalLly;
	private ImageView iv_answer, iv_speak, iv_hangup,iv_unlock;
	private View ll_timer;
	private TextView tv_timer;
	private AudioManager mAudioManager;
	/**
	 * Cached SOUND_EFFECTS_ENABLED value; 1 means initCall turned the setting off and onDestroy
	 * must turn it back on.
	 */
	private int sound;
	/**
	 * Speakerphone state saved when a headset is plugged in, so that unplugging restores it only
	 * if it was on.
	 */
	private boolean speakerPhoneState = false;
	private boolean isDownHome = false;
	
	/** 呼叫待接听界面 */
	private View layout_pickup_prepare;
	private View layout_connect_info;
	private View layout_main, layout_prepare;
	private View btn_pickup_prepare, btn_hungup_prepare;
	private TextView tv_status, tv_machine_name, tv_machine_name_prepare;
	
	private static final int CLOSE_ALL = 10;
	private static final int REFRESH_ALL = 11;
	private static final int FINISH = 12;
	private static final int SHOW_TIPS = 13;

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// super.dispatchMessage runs first, so any handleMessage or callback behaviour still
			// happens before the custom switch.
			super.dispatchMessage(msg);
			switch (msg.what) {
			case CLOSE_ALL:
				CloudCall.closeCamera(UCSCameraType.ALL);
				break;
			case REFRESH_ALL:
				CloudCall.refreshCamera(UCSCameraType.ALL, true);
				break;
			case FINISH:
				CallVideoActivity.this.finish();
				break;
			case SHOW_TIPS:
				// A null obj shows no toast; hangup relies on this for reason codes it has no text
				// for.
				if (msg.obj != null) {
					Toast.makeText(CallVideoActivity.this
							.getApplicationContext(), (CharSequence) msg.obj, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These flags must be added before super.onCreate so the window is set up to show over the
		// lock screen and wake the display for a call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
	};

	@Override
	protected int getContentResId() {
		return R.layout.activity_call_video;
	}

	@Override
	protected View getFullscreenPaddingLayout() {
		return titleView;
	}

	@Override
	protected void initView() {
		titleView = (TitleView) findViewById(R.id.title_view);
		// initBundle must run before initData, because setStatus and initCall both read isCallOut
		// and the equipment fields.
		titleView.title("单元门口机");
		
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			initBundle(intent.getExtras());
		}
		
		mLocalLly = (LinearLayout) findViewById(R.id.lly_call_local);
		mRemoteLly = (LinearLayout) findViewById(R.id.lly_call_remote);
		iv_answer = (ImageView) findViewById(R.id.iv_call_answer);
		iv_answer.setOnClickListener(this);
		iv_speak = (ImageView) findViewById(R.id.iv_call_speaker);
		iv_speak.setOnClickListener(this);
		
		iv_unlock = (ImageView) findViewById(R.id.iv_call_unlock);
		iv_unlock.setOnClickListener(this);
		
		iv_hangup = (ImageView) findViewById(R.id.iv_call_hangup);
		iv_hangup.setOnClickListener(this);
		
		ll_timer = findViewById(R.id.ll_timer);
		tv_timer = (TextView) findViewById(R.id.tv_timer);
		
		layout_main = findViewById(R.id.layout_main);
		layout_prepare = findViewById(R.id.layout_prepare);
		layout_pickup_prepare = findViewById(R.id.layout_pickup_prepare);
		
		btn_hungup_prepare = findViewById(R.id.btn_hungup_prepare);
		btn_hungup_prepare.setOnClickListener(this);
		btn_pickup_prepare = findViewById(R.id.btn_pickup_prepare);
		btn_pickup_prepare.setOnClickListener(this);
		
		tv_status = (TextView) findViewById(R.id.tv_status);
		tv_machine_name = (TextView) findViewById(R.id.tv_machine_name);
		tv_machine_name_prepare = (TextView) findViewById(R.id.tv_machine_name_prepare);
		layout_connect_info = findViewById(R.id.layout_connect_info);
		initData();
	}

	protected void initBundle(Bundle extras) {
		// Every value is read from getIntent() directly; the extras parameter only decides whether
		// this method is called at all.
		isCallOut = getIntent().getBooleanExtra("is_call_out", false);
		mClient = getIntent().getStringExtra("call_client");
		mEquipmentName = getIntent().getStringExtra("call_name");
		mEquipmentNum = getIntent().getStringExtra("call_num");
		houseId = getIntent().getStringExtra("house_id");
		WLog.d(TAG, "initBundle: mClient: " + mClient);
	}

	protected void initData() {
		registerBroadcastReceiver();
		// Outgoing calls start in state 1 (prepare layout hidden), incoming calls in state 0
		// (prepare layout shown).
		setStatus(isCallOut ? 1 : 0);
		checkPermission();
	}
	
	/**
	 * 检查App权限
	 */
	@SuppressWarnings("static-access")
	private void checkPermission() {
		// The call starts at once when recording permission is already granted; otherwise initCall
		// is deferred to onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, PERMISSION_RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {PERMISSION_RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
		} else {
			initCall();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// Any reply carrying this request code starts the call, whatever grantResults
			// contains; other codes are passed to the base class.
			initCall();
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		// Turning the screen off or pressing Home both end the call through the receiver; headset
		// plug events switch the speakerphone.
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Parameter is 0--call in 1--answer
	 */
	private void setStatus(int param) {
		// Values other than 0 and 1 leave layout_prepare unchanged; the status text and pickup
		// layout depend on isCallOut, not on param.
		if (param == 0) {
			layout_prepare.setVisibility(View.VISIBLE);
		} else if (param == 1) {
			layout_prepare.setVisibility(View.GONE);
		}
		
		if (isCallOut) {
			tv_status.setText("正在连接...");
			layout_pickup_prepare.setVisibility(View.GONE);
		} else {
			tv_status.setText("正在呼叫...");
			layout_pickup_prepare.setVisibility(View.VISIBLE);
		}
	}

	private void initCall() {
		// Registering first means call callbacks are delivered even if the sound-settings block
		// below fails.
		CloudCallService.addCloudCallListener(this);
		try {
			// mAudioManager is assigned before any call that can throw, so it is non-null after
			// the catch. If getInt throws, sound stays 0 and onDestroy does not restore the
			// setting.
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			sound = Settings.System.getInt(getContentResolver(),
					Settings.System.SOUND_EFFECTS_ENABLED);
			// Sound effects are switched off for the whole system during the call, and onDestroy
			// reloads them only when sound was 1.
			if (sound == 1) {
				Settings.System.putInt(getContentResolver(),
						Settings.System.SOUND_EFFECTS_ENABLED, 0);
				mAudioManager.unloadSoundEffects();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mAudioManager.setSpeakerphoneOn(false);
		CloudCall.initVideoCall(this, mRemoteLly, mLocalLly);
		// Outgoing: a 90 s timeout (90 × 1000 = 90000 ms) and a muted microphone until the far
		// side answers. Incoming: ringing on the speakerphone, a 180 s timeout, and a camera
		// refresh after 1 s.
		if (isCallOut) {
			setTimeOut(mHandler, 90);
			tv_machine_name.setText(mEquipmentName);
			tv_machine_name_prepare.setText(mEquipmentName);
			CloudCall.dial(CallType.VIDEO, mClient, houseId);
			WLog.d("initCall: " + mClient + " HouseId: " + houseId);
			CloudCall.setMic(false);
		} else {
			CloudCall.setSpeakerphone(getApplicationContext(), true);
			CloudCall.startRinging(getApplicationContext(), true);
			setTimeOut(mHandler, 180);
			tv_machine_name.setText(mEquipmentName);
			tv_machine_name_prepare.setText(mEquipmentName);
			mHandler.sendEmptyMessageDelayed(REFRESH_ALL, 1000);
		}
	}

	public void onNetworkDisable() {
		// The toast is shown first and the activity finishes 1500 ms later, so the message is
		// visible before the screen closes.
		Message msg = mHandler.obtainMessage(SHOW_TIPS);
		msg.obj = getString(R.string.network_disable);
		mHandler.sendMessage(msg);
		mHandler.sendEmptyMessageDelayed(FINISH, 1500);
	}

	@Override
	protected void onResume() {
		// isDownHome is cleared after the check, so a camera refresh is scheduled at most once per
		// resume.
		if (isDownHome) {
			WLog.d("onResume: isDownHome " + isDownHome);
			mHandler.sendEmptyMessageDelayed(REFRESH_ALL, 1000);
		}
		isDownHome = false;
		super.onResume();
		if (!NetworkUtil.isNetworkAvailable(this)) {
			onNetworkDisable();
		}
	}
	
	@Override
	protected void onPause() {
		if (isDownHome) {
			WLog.d("onPause: isDownHome " + isDownHome);
			mHandler.sendEmptyMessageDelayed(CLOSE_ALL, 1000);
		}
		super.onPause();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		final String SYS_KEY = "reason";
		final String SYS_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				// intent state 1 means plugged in and 0 means unplugged; both branches act only
				// after the call has been answered.
				if (intent.getIntExtra("state", 0) == 1 && open_headset) {
					speakerPhoneState = CloudCall.isSpeakerphoneOn(getApplicationContext());
					CloudCall.setSpeakerphone(getApplicationContext(), false);
				} else if (intent.getIntExtra("state", 0) == 0 && open_headset && speakerPhoneState) {
					CloudCall.setSpeakerphone(getApplicationContext(), true);
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) { // 锁屏
				WLog.d("onReceive: screen off");
				hangup(null, null);
			} else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) { 
				// 监听Home 键
				String reason = intent.getStringExtra(SYS_KEY);
				// ACTION_CLOSE_SYSTEM_DIALOGS is also sent for other reasons; only the homekey
				// reason ends the call.
				if (reason != null && reason.equals(SYS_HOME_KEY)) {
					WLog.d("onReceive: down home");
					hangup(null, null);
				}
			}
		}
	};

	@Override
	public void onClickView(View v) {
		// The answer and speaker icons switch the speakerphone on and off. setSpeakerStatus then
		// shows only the icon that performs the opposite action.
		if (v.getId() == R.id.iv_call_answer) {
			CloudCall.setSpeakerphone(getApplicationContext(), true);
			setSpeakerStatus();
		} else if (v.getId() == R.id.iv_call_speaker) {
			CloudCall.setSpeakerphone(getApplicationContext(), false);
			setSpeakerStatus();
		} else if (v.getId() == R.id.iv_call_unlock) {
			unlock(mEquipmentNum);
		} else if(R.id.iv_call_hangup == v.getId()){
			WLog.d(TAG, "onXmlClick: hangup");
			hangup(null, null);
		} else if (v == btn_hungup_prepare) {
			hangup(null, null);
		} else if (v == btn_pickup_prepare) {
			// answer only requests the connection; the in-call layout, timer and speakerphone are
			// set when the onAnswer callback arrives.
			CloudCall.answer();
			
			tv_machine_name.setText(mEquipmentName);
			tv_machine_name_prepare.setText(mEquipmentName);
			CloudCall.setMic(true);
		}
	}
	
	private void setSpeakerStatus() {
		if (CloudCall.isSpeakerphoneOn(getApplicationContext())) {
			iv_answer.setVisibility(View.GONE);
			iv_speak.setVisibility(View.VISIBLE);
		} else {
			iv_answer.setVisibility(View.VISIBLE);
			iv_speak.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The listener is removed first so that the hangup below does not cause further callbacks
		// into this finishing activity.
		CloudCallService.removeCloudCallListener(this);
		removeTimeOut(mHandler);
		hangup(null, null);
		unregisterReceiver(mReceiver);
		// Restores the system setting changed in initCall; the write can throw, so failures are
		// logged and teardown continues.
		if (sound == 1) {
			try {
				Settings.System.putInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1);
				mAudioManager.loadSoundEffects();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		stopTimer();
		super.onDestroy();
	}
	
	/**
	 * res, when non-null, is used directly as a string resource id. Otherwise reason_flag selects
	 * a message, and null for both gives call_ended. For example, hangup(null, 300225) and any
	 * code not listed leave msg.obj null, so the call ends with no toast.
	 */
	public void hangup(Integer res, Integer reason_flag) {
		WLog.d("hangup: " + res + ", reason: " + reason_flag);
		// Both ringing sources are stopped so that neither keeps sounding after the session ends,
		// whether the call was outgoing or incoming.
		CloudCall.stopCallRinging(getApplicationContext());
		CloudCall.stopRinging(getApplicationContext());
		CloudCall.hangUp();
		stopTimer();

		Message msg = mHandler.obtainMessage(SHOW_TIPS);
		if (res == null) {
			if (reason_flag == null) {
				msg.obj = getString(R.string.call_ended);
			} else {
				switch (reason_flag) {
				case 300207:
					msg.obj = getString(R.string.call_error_code_300207);
					break;
				case 300210:
					msg.obj = getString(R.string.call_error_code_300210);
					break;
				case 300211:
					msg.obj = getString(R.string.call_error_code_300211);
					break;
				case 300212:
					msg.obj = getString(R.string.call_error_code_300212);
					break;
				case 300213:
					msg.obj = getString(R.string.call_error_code_300213);
					break;
				case 300214:
					msg.obj = getString(R.string.call_error_code_300214);
					break;
				case 300215:
					msg.obj = getString(R.string.call_error_code_300215);
					break;
				case 300216:
					msg.obj = getString(R.string.call_error_code_300216);
					break;
				case 300217:
					msg.obj = getString(R.string.call_error_code_300217);
					break;
				case 300218:
					msg.obj = getString(R.string.call_error_code_300218);
					break;
				case 300219:
					msg.obj = getString(R.string.call_error_code_300219);
					break;
				case 300220:
					msg.obj = getString(R.string.call_error_code_300220);
					break;
				case 300221:
					msg.obj = getString(R.string.call_error_code_300221);
					break;
				case 300223:
					msg.obj = getString(R.string.call_error_code_300223);
					break;
				case 300224:
					msg.obj = getString(R.string.call_error_code_300224);
					break;
				case 300225:
					break;
				case 300226:
					break;
				case 300244:
					msg.obj = getString(R.string.call_error_code_300244);
					break;
				case 300249:
					msg.obj = getString(R.string.call_error_code_300249);
					break;
				case 300250:
					msg.obj = getString(R.string.call_error_code_300250);
					break;
				case 300318:
					msg.obj = getString(R.string.call_error_code_300318);
					break;
				default:
					break;
				}
			}
		} else {
			msg.obj = getString(res);
		}
		mHandler.sendMessage(msg);
		// FINISH is always posted 1500 ms after the toast, so every path through hangup closes the
		// activity.
		mHandler.sendEmptyMessageDelayed(FINISH, 1500);
	}
	
	@Override
	public void onDialFailed(String arg0, final UcsReason arg1) {
		WLog.d("onDialFailed: " + arg1.getReason());
		// The callback is passed to the UI thread because hangup reads resources and the handler
		// it posts to drives views.
		runOnUiThread(new Runnable() {
			public void run() {
				hangup(null, arg1.getReason());
			}
		});
	}

	@Override
	public void onHangUp(String arg0, final UcsReason arg1) {
		WLog.d("onHangUp: hangup " + arg1.getReason());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hangup(null, arg1.getReason());
			}
		});
	}

	@Override
	public void onAlerting(String arg0) {
		// Only outgoing calls refresh the cameras when the far side starts alerting, and the
		// microphone stays muted until answer.
		if (isCallOut) {
			mHandler.sendEmptyMessage(REFRESH_ALL);
			CloudCall.setMic(false);
		}
	}

	@Override
	public void onAnswer(String arg0) {
		WLog.i("CallVideo onAnswer");
		// The pending no-answer timeout is cancelled so that a connected call is not hung up at 90
		// or 180 s.
		removeTimeOut(mHandler);
		mHandler.sendMessage(mHandler.obtainMessage(SHOW_TIPS,
				String.format(getString(R.string.calling_door_name), mEquipmentName)));
		startTimer();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setStatus(1);
				CloudCall.setSpeakerphone(getApplicationContext(), true);
				CloudCall.stopCallRinging(getApplicationContext());
				CloudCall.stopRinging(getApplicationContext());
				CloudCall.setMic(true);
				setSpeakerStatus();
				layout_connect_info.setVisibility(View.GONE);
			}
		});
		// Set outside the UI runnable, so headset handling is enabled as soon as this callback
		// returns.
		open_headset = true;
		// The cameras are refreshed after 1 s only when no video preview is already open.
		if (!CloudCall.isOpenVideoPreview(this)) {
			mHandler.sendEmptyMessageDelayed(REFRESH_ALL, 1000);
		}
	}
	
	@Override
	public void onDTMF(int arg0) {
	}

	@Override
	public void onNetWorkState(int arg0) {
	}

	@Override
	public void connectionSuccess() {
		WLog.i("CallVideo connectionSuccess");
	}

	@Override
	public void connectionFialure(UcsReason arg0) {
		WLog.i("CallVideo connectionFialure");
	}

	@Override
	public void onIncomingCall(String arg0, String arg1, String arg2, String arg3, String arg4) {
		WLog.i("CallVideo onIncomingCall");
	}
	
	@Override
	public void singlePass(int arg0) {
	}

	@Override
	public void onCameraCapture(String arg0) {
	}

	@Override
	public void onRemoteCameraMode(UCSCameraType arg0) {
	}

	private Runnable mTimeOutRunnable = new Runnable() {
		@Override
		public void run() {
			WLog.d("setTimeOut: hangup");
			hangup(null, null);
		}
	};

	/**
	 * Only the handler passed in is used; its pending mTimeOutRunnable calls hangup after seconds
	 * × 1000 ms unless removeTimeOut cancels it.
	 */
	public void setTimeOut(Handler mHandler, int seconds) {
		if (mHandler == null) {
			synchronized (CallVideoActivity.class) {
				if (mHandler == null)
					mHandler = new Handler();
			}
		}
		mHandler.postDelayed(mTimeOutRunnable, seconds * 1000);
	}

	/**
	 * Removes only mTimeOutRunnable, so camera, toast and finish messages already queued on the
	 * handler still run.
	 */
	public void removeTimeOut(Handler mHandler) {
		WLog.d("removeTimeOut: ");
		if (mHandler != null) {
			mHandler.removeCallbacks(mTimeOutRunnable);
		}
	}
	
	/**
	 * U9YZX 播发透传消息
	 */
	public void unlockU9YZX(String houseId) {
		// The message is built from the houseId field, not the parameter. Success and error both
		// report through onUnlockResult and dismiss the NET_DATA progress dialog.
		CloudCall.sendTransData(mClient, PublishMsgUtil.getTranslateMsg(this.houseId, ""), new OnSendTransRequestListener() {
			@Override
			public void onSuccess(String arg0, String arg1) {
				onUnlockResult(true);
				hideProgressDialog(NET_DATA);
			}
			
			@Override
			public void onError(int arg0, String arg1) {
				onUnlockResult(false);
				hideProgressDialog(NET_DATA);
			}
		});
	}
	
	/** 呼叫时间记录 */
	private StringBuilder stringBuilder = new StringBuilder();
	private long videoStartTime;
	private Runnable updateTimeTask = new Runnable() {

		@Override
		public void run() {
			ll_timer.setVisibility(View.VISIBLE);
			// Elapsed whole seconds since startTimer, split into minutes and seconds. For example,
			// 75 s gives 1 and 15, shown as "01:15". Minutes are not capped, so 100 minutes shows
			// as "100:00".
			int time = (int) ((System.currentTimeMillis() - videoStartTime) / 1000);
			
			int secondTime = time % 60;
			int minuteTime = time / 60;
			
			// The builder is a field reused each second, so it is cleared before the new text is
			// built.
			stringBuilder.setLength(0);
			if (minuteTime < 10) {
				stringBuilder.append("0");
			}
			stringBuilder.append(String.valueOf(minuteTime));
			stringBuilder.append(":");
			if (secondTime < 10) {
				stringBuilder.append("0");
			}
			stringBuilder.append(String.valueOf(secondTime));
			tv_timer.setText(stringBuilder.toString());
			
			// Reschedules itself every second until stopTimer removes it from mHandler.
			mHandler.postDelayed(this, 1000);
		}
	};
	
	private void startTimer() {
		// The start time is set before the first post, so the first tick shows 00:00.
		videoStartTime = System.currentTimeMillis();
		mHandler.post(updateTimeTask);
	}
	
	/**
	 * Called from hangup and onDestroy; removing an update that is not queued has no effect.
	 */
	private void stopTimer() {
		mHandler.removeCallbacks(updateTimeTask);
	}

	/**
	 * 开锁
	 */
	public abstract void unlock(String doorNum);
	/**
	 * Receives the outcome of the pass-through send in unlockU9YZX.
	 */
	public abstract void onUnlockResult(boolean isSuccess);

	public abstract void showProgressDialog(String message);
	/**
	 * Called with NET_DATA once the unlock send completes, on either success or error.
	 */
	public abstract void hideProgressDialog(String tag);
}
