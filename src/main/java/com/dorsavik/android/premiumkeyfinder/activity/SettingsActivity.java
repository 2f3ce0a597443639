/*
 * Shows and edits the alert settings of one BLE device, whose address comes from the launching
 * intent. On every resume the device's record is read from the settings database into
 * settingsValue, and the toggles, distance radio group and ringtone name are rebuilt from it.
 * Listeners then change settingsValue in memory and pass changes to the bound BleProfileService:
 * zone levels by device address, and the whole record by device index. The service is bound in
 * onResume only while BLE is enabled, and it is unbound in onPause after it receives the record. A
 * disabled range alert is stored as the chosen zone plus ZOON_DISABLE, so the radio choice
 * survives while the alert is off.
 */
package com.dorsavik.android.premiumkeyfinder.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorsavik.android.premiumkeyfinder.R;
import com.dorsavik.android.premiumkeyfinder.UI.SelfSignleButtonDialog;
import com.dorsavik.android.premiumkeyfinder.application.MyApplication;
import com.dorsavik.android.premiumkeyfinder.database.BleSettingsRecordDBManager;
import com.dorsavik.android.premiumkeyfinder.database.BleSettingsRecordData;
import com.dorsavik.android.premiumkeyfinder.domain.BleConnStateData;
import com.dorsavik.android.premiumkeyfinder.service.BleProfileService;
import com.dorsavik.android.premiumkeyfinder.utility.Constant;
import com.dorsavik.android.premiumkeyfinder.utility.DebugLogger;

public class SettingsActivity extends BaseActivity {
	private static final String TAG = "SettingsActivity";

	// 恢复默认设置提示框
	private SelfSignleButtonDialog selfSignleButtonDialog;

	/**
	 * Request codes that onActivityResult dispatches on; doPickPhoneRingtone is the only caller
	 * here and sends PHONE_RINGTONE_PICKED.
	 */
	private static final int SMS_RINGTONE_PICKED = 1;
	private static final int PHONE_RINGTONE_PICKED = 2;
	private static final int ALARM_RINGTONE_PICKED = 3;
	private static final int SDCARD_RINGTONE_PICKED = 4;

	// 是否恢复默认设置
	private boolean isReset;

	// 连接断开通知控件
	private ToggleButton mGenSwitch;
	// 智能手机声音提醒控件
	private ToggleButton mSoundSwitch;
	// 智能手机振动提醒控件
	private ToggleButton mVibratorSwitch;
	// 智能手机远离提醒控件
	private ToggleButton mRangeSwitch;
	// 智能手机的铃声名称
	private TextView mobileRingName;
	/**
	 * Empty means no ringtone was picked since the last load, so onCreateSettingsUI takes the name
	 * from the stored URI; non-empty means a picker result is pending, and that URI is copied into
	 * settingsValue.
	 */
	private String ringtoneNameStr = "";
	private String ringtoneURI;
	// 提醒距离RadioGroup控件
	private RadioGroup mRadioGroup;
	// 远距离RadioButton控件
	private RadioButton mFarButton;
	// 中距离RadioButton控件
	private RadioButton mMiddleButton;
	// 近距离RadioButton控件
	private RadioButton mNearButton;

	/**
	 * In-memory settings record for this device; it is replaced by a fresh database read on each
	 * resume.
	 */
	private BleSettingsRecordData settingsValue;
	// 设置BleProfileService对象
	private BleProfileService mService;
	// 上下文
	private Context mContext;
	/**
	 * Only its address is used, as the database key and the service lookup key, so the activity
	 * must be started with the Constant.devAddress extra.
	 */
	private BleConnStateData devAddr;
	/**
	 * Slot of this device inside the service, set on bind and reset to -1 on disconnect; it is 0
	 * until the first bind.
	 */
	private int index;
	private MyApplication appImpl;

	/**
	 * The record read here is read again in onResume before anything is shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		appImpl = ((MyApplication) getApplication());
		devAddr = getIntent().getParcelableExtra(Constant.devAddress);
		onCreateView(savedInstanceState);

		// 读取数据库信息
		BleSettingsRecordDBManager mDBmanager = new BleSettingsRecordDBManager(
				mContext);
		settingsValue = mDBmanager.readSettingsData(devAddr.getAddress());
		mDBmanager.closeDB();
	}

	/**
	 * Giving the record to the service and unbinding here means a service connection exists only
	 * between resume and pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		cancelService();
	}

	/**
	 * The UI is filled before binding, so mService is still null while the controls are set and no
	 * service call runs during that step.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        onCreateSettingsUI();
		setupService();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Inflates the layout and caches the views; must run before onCreateSettingsUI, which uses
	 * every one of them.
	 */
	protected void onCreateView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_settings);

		// 找到控件
		mGenSwitch = (ToggleButton) findViewById(R.id.gendis_switcher);
		mSoundSwitch = (ToggleButton) findViewById(R.id.sound_switcher);
		mVibratorSwitch = (ToggleButton) findViewById(R.id.vibrator_switcher);
		mRangeSwitch = (ToggleButton) findViewById(R.id.range_switcher);
		mobileRingName = (TextView) findViewById(R.id.mobileringtone_name);
		mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		mFarButton = (RadioButton) findViewById(R.id.radioFar);
		mMiddleButton = (RadioButton) findViewById(R.id.radioMiddle);
		mNearButton = (RadioButton) findViewById(R.id.radioNear);
	}

	private void onCreateSettingsUI() {

		BleSettingsRecordDBManager mDBmanager = new BleSettingsRecordDBManager(
				mContext);
		settingsValue = mDBmanager.readSettingsData(devAddr.getAddress());
		mDBmanager.closeDB();

		/**
		 * 用户设置数据上次断电前保存，设置界面直接重新加载上次保存数据
		 */
		mGenSwitch.setChecked(settingsValue.isRtrivrNotification());
		mSoundSwitch.setChecked(settingsValue.isMobileNotification());
		mVibratorSwitch.setChecked(settingsValue.isMobileVibrator());
		// Decodes the stored level: a plain zone turns the range alert on and selects that option;
		// the zone plus ZOON_DISABLE keeps the option selected but switches it off, makes all
		// three unclickable and uses the dimmed background. For example, ZOON_DISABLE +
		// ZOON_MIDDLE gives switch off and Middle checked. An unknown value leaves the controls as
		// they are.
		switch (settingsValue.getAntilostLevel()) {
		case Constant.ZOON_NEAR:
			mRangeSwitch.setChecked(true);
			mRadioGroup.check(R.id.radioNear);
			mFarButton.setClickable(true);
			mMiddleButton.setClickable(true);
			mNearButton.setClickable(true);
			mRadioGroup.setBackgroundResource(R.drawable.setings_title);
			break;
		case Constant.ZOON_MIDDLE:
			mRangeSwitch.setChecked(true);
			mRadioGroup.check(R.id.radioMiddle);
			mFarButton.setClickable(true);
			mMiddleButton.setClickable(true);
			mNearButton.setClickable(true);
			mRadioGroup.setBackgroundResource(R.drawable.setings_title);
			break;
		case Constant.ZOON_FAR:
			mRangeSwitch.setChecked(true);
			mRadioGroup.check(R.id.radioFar);
			mFarButton.setClickable(true);
			mMiddleButton.setClickable(true);
			mNearButton.setClickable(true);
			mRadioGroup.setBackgroundResource(R.drawable.setings_title);
			break;
		case Constant.ZOON_DISABLE + Constant.ZOON_NEAR:
			mRangeSwitch.setChecked(false);
			mFarButton.setClickable(false);
			mMiddleButton.setClickable(false);
			mNearButton.setClickable(false);
			mRadioGroup.check(R.id.radioNear);
			mRadioGroup.setBackgroundResource(R.drawable.setings_title_b);
			break;
		case Constant.ZOON_DISABLE + Constant.ZOON_MIDDLE:
			mRangeSwitch.setChecked(false);
			mFarButton.setClickable(false);
			mMiddleButton.setClickable(false);
			mNearButton.setClickable(false);
			mRadioGroup.check(R.id.radioMiddle);
			mRadioGroup.setBackgroundResource(R.drawable.setings_title_b);
			break;
		case Constant.ZOON_DISABLE + Constant.ZOON_FAR:
			mRangeSwitch.setChecked(false);
			mFarButton.setClickable(false);
			mMiddleButton.setClickable(false);
			mNearButton.setClickable(false);
			mRadioGroup.check(R.id.radioFar);
			mRadioGroup.setBackgroundResource(R.drawable.setings_title_b);
			break;

		default:
			break;
		}
		// 设置手机声音铃声名称
		if (ringtoneNameStr.equals("")) {
			ringtoneURI = settingsValue.getMobileAlarmSrc();
			Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(ringtoneURI));
			// A ringtone that is gone or cannot be resolved shows no name.
			if (ringtone != null) {
				ringtoneNameStr = ringtone.getTitle(mContext);
			}
			mobileRingName.setText(ringtoneNameStr);
		} else {
			mobileRingName.setText(ringtoneNameStr);
			setMobileAlarmSrc(ringtoneURI);
		}

		/**
		 * 四个ToggleButton设置监听器
		 */
		SwichListener swListener = new SwichListener();
		// One listener serves all four toggles and dispatches on the view id; on the first resume
		// it is attached after the values are set, so filling the UI fires nothing.
		mGenSwitch.setOnCheckedChangeListener(swListener);
		mSoundSwitch.setOnCheckedChangeListener(swListener);
		mVibratorSwitch.setOnCheckedChangeListener(swListener);
		mRangeSwitch.setOnCheckedChangeListener(swListener);

		/**
		 * 远离提醒范围选项RadioGroup设置监听器
		 */
		mRadioGroup.setOnCheckedChangeListener(new OnCheckedDistanceListener());

	}

	/**
	 * 断开连接通知/连通提醒按键监听
	 */
	private class SwichListener implements CompoundButton.OnCheckedChangeListener {

		/**
		 * Each case first changes settingsValue; only the notification toggle also pushes the
		 * record to the service at once.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.gendis_switcher:
				// 断开链接通知开关
				setRtrivrConNotification(isChecked);
				setRtrivrDisconNotification(isChecked);
				setReTxValue();
				// The warning appears only when the user turns notification off, not during a
				// reset; isReset is cleared right after, so it only affects the reset's own
				// setChecked(false).
				if (!isChecked && !isReset) {
					showDialogInfo(R.string.disconnecting_notification,
							R.string.disconnecting_notifi_context);
				}
				isReset = false;
				break;
			case R.id.sound_switcher:
				// 手机查找通知开关
				setMobileFindNotification(isChecked);
				break;
			case R.id.vibrator_switcher:
				// 手机的震动通知开关
				setMobileVibrator(isChecked);
				break;
			case R.id.range_switcher:
				// 提醒范围选项开关
				setRangeDistance(isChecked);
				break;
			default:
				break;
			}

		}

	}

	/**
	 * 智能手机声音，手机查找相关设置
	 * 
	 */
	public void doPickPhoneRingtone(View v) {
		
			// Opens the system picker for ringtones only, without the default or silent entries,
			// with the current URI preselected; the choice returns to onActivityResult under
			// PHONE_RINGTONE_PICKED.
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_RINGTONE);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					Uri.parse(ringtoneURI));
			startActivityForResult(intent, PHONE_RINGTONE_PICKED);
	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the name and URI untouched.
		if (resultCode != RESULT_OK)
			return;
		// This runs before onResume, which shows the new name and stores ringtoneURI in the
		// record. A null pick clears the name, so that resume reloads it from the stored URI
		// instead.
		switch (requestCode) {
		case SMS_RINGTONE_PICKED: {
			Uri pickedUri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (pickedUri == null) {
				ringtoneNameStr = "";
				DebugLogger.i(TAG, "pickedUri no select");
			} else {
				Ringtone ringtone = RingtoneManager.getRingtone(mContext,
						pickedUri);
				ringtoneNameStr = ringtone.getTitle(mContext);
				ringtoneURI = pickedUri.toString();
				DebugLogger.i(TAG, "pickedUri " + ringtoneURI);
			}
			break;
		}
		case PHONE_RINGTONE_PICKED: {
			Uri pickedUri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (pickedUri == null) {
				ringtoneNameStr = "";
				DebugLogger.i(TAG, "pickedUri no select");
			} else {
				Ringtone ringtone = RingtoneManager.getRingtone(mContext,
						pickedUri);
				ringtoneNameStr = ringtone.getTitle(mContext);
				ringtoneURI = pickedUri.toString();
				DebugLogger.i(TAG, "pickedUri " + ringtoneURI);
			}
			break;
		}
		case ALARM_RINGTONE_PICKED: {
			Uri pickedUri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (pickedUri == null) {
				ringtoneNameStr = "";
				DebugLogger.i(TAG, "pickedUri no select");
			} else {
				Ringtone ringtone = RingtoneManager.getRingtone(mContext,
						pickedUri);
				ringtoneNameStr = ringtone.getTitle(mContext);
				ringtoneURI = pickedUri.toString();
				DebugLogger.i(TAG, "pickedUri " + ringtoneURI);
			}
			break;
		}
		case SDCARD_RINGTONE_PICKED: {
			// Unlike the picker branches, this one reads the URI from the intent data, not from
			// EXTRA_RINGTONE_PICKED_URI.
			Uri pickedUri = data.getData();
			if (pickedUri == null) {
				ringtoneNameStr = "";
				DebugLogger.i(TAG, "pickedUri no select");
			} else {
				Ringtone ringtone = RingtoneManager.getRingtone(mContext,
						pickedUri);
				ringtoneNameStr = ringtone.getTitle(mContext);
				ringtoneURI = pickedUri.toString();
				DebugLogger.i(TAG, "pickedUri " + ringtoneURI);
			}
			break;
		}
		default:
			break;
		}
	}

	private void setReTxValue() {
		// While unbound, both calls are skipped; the device write also needs its slot to report
		// STATE_CONNECTED.
		if (mService != null) {
			mService.setSettingsValue(index, settingsValue);
		}
		if ((mService != null) && (mService.getConnState(index) == Constant.STATE_CONNECTED)) {
			mService.setReTxValue(index);
		}
	}

	// 远离断开连接提醒
	private void setRtrivrConNotification(boolean rtrivrConNotification) {
		settingsValue.setRtrivrNotification(rtrivrConNotification);
	}

	/**
	 * Sets the same flag as setRtrivrConNotification, so calling both leaves one value.
	 */
	private void setRtrivrDisconNotification(boolean rtrivrDiscNotification) {
		settingsValue.setRtrivrNotification(rtrivrDiscNotification);
	}

	// 手机查找
	private void setMobileFindNotification(boolean mobileConNotification) {
		settingsValue.setMobileNotification(mobileConNotification);
	}

	// 手机的振动通知
	private void setMobileVibrator(boolean mobileVibrator) {
		settingsValue.setMobileVibrator(mobileVibrator);
	}

	// 提醒距离范围设置
	private void setRangeDistance(boolean enabled) {
		// Near is the fallback when no option is checked. For example, switching off with Far
		// checked saves ZOON_FAR + ZOON_DISABLE.
		int mobileDistance = Constant.ZOON_NEAR;
		mFarButton.setClickable(enabled);
		mMiddleButton.setClickable(enabled);
		mNearButton.setClickable(enabled);
		switch (mRadioGroup.getCheckedRadioButtonId()) {
		case R.id.radioNear:
			mobileDistance = Constant.ZOON_NEAR;
			break;
		case R.id.radioMiddle:
			mobileDistance = Constant.ZOON_MIDDLE;
			break;
		case R.id.radioFar:
			mobileDistance = Constant.ZOON_FAR;
			break;
		default:
			break;
		}
		if (!enabled) {
			mobileDistance += Constant.ZOON_DISABLE;
			mRadioGroup.setBackgroundResource(R.drawable.setings_title_b);
		} else {
			mRadioGroup.setBackgroundResource(R.drawable.setings_title);
		}
		saveMobileLostLevel(mobileDistance);
	}

	// 提醒距离选择器监听
	private class OnCheckedDistanceListener implements
			RadioGroup.OnCheckedChangeListener {
		/**
		 * Saves the plain zone with no ZOON_DISABLE; a programmatic check also lands here, which
		 * is why the reset calls setRangeDistance(false) after checking Far.
		 */
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.radioNear:
				saveMobileLostLevel(Constant.ZOON_NEAR);
				break;
			case R.id.radioMiddle:
				saveMobileLostLevel(Constant.ZOON_MIDDLE);
				break;
			case R.id.radioFar:
				saveMobileLostLevel(Constant.ZOON_FAR);
				break;
			default:
				break;
			}
		}
	}

	// 获取保存远离提醒范围时的参数
	private void saveMobileLostLevel(int lostLevel) {
		// The service is updated by address, not by index, and only while bound.
		settingsValue.setAntilostLevel(lostLevel);
		if (mService != null) {
			mService.upDateZoonLevel(devAddr.getAddress(), lostLevel);
		}
	}

	/**
	 * 铃声选择相关参数保存
	 */
	private void setMobileAlarmSrc(String mobileAlarmSrc) {
		settingsValue.setMobileAlarmSrc(mobileAlarmSrc);
	}

	/**
	 * finish() leads to onPause, which hands the record to the service before unbinding.
	 */
	public void onBackProxActivity(View view) {
		finish();
	}

	private static IntentFilter makeIntentFilter() {
		// Filter that matches only the connection-state broadcast action.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction(Constant.BROADCAST_CONNECTION_STATE);
		return intentFilter;
	}
	
	/**
	 * 取消服务
	 */
	private void cancelService(){
		// Without a binding there is nothing to unbind, and the record is not handed over.
		if (mService != null) {
			mService.setSettingsValue(index, settingsValue);
			unbindService(mServiceConnection);
			mService = null;
		}
	}
	
	/**
	 * 启动服务
	 */
	private void setupService(){
		// With BLE off nothing is bound, so mService stays null and every service call above is
		// skipped. The earlier binding is dropped first so that only one is held, and startService
		// keeps the service running after unbinding.
		if(appImpl.isBLEEnabled()){
			// 启动服务  
			cancelService();
			Intent ServiceIntent = new Intent();
			ServiceIntent.putExtra(Constant.BUTTON_TYPE, Constant.DEFAULT_BUTTON);
			ServiceIntent.setClass(mContext, BleProfileService.class);
			startService(ServiceIntent);
			// 绑定服务
			bindService(ServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * The device index is looked up once per connection, by this device's address.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			final BleProfileService.LocalBinder prfBinder = (BleProfileService.LocalBinder) service;
			mService = prfBinder.getService();
			index = mService.getBleDeviceIndex(devAddr.getAddress());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			index = -1;
		}
	};
	
	/**
	 * 恢复默认点击事件
	 */
	public void onClick(View view) {
		// The three ids cover the row, button and label of the reset control.
		switch (view.getId()) {
		case R.id.resettings_layout:
		case R.id.resettings_btn:
		case R.id.resettings_txt:
			// Set before mGenSwitch.setChecked(false) so that listener shows no off warning; the
			// reset dialog appears at the end instead.
			isReset = true;
			// 连接断开通知关闭
			setRtrivrConNotification(false);
			// 通知的是否连通提醒关闭
			setRtrivrDisconNotification(false);
			mGenSwitch.setChecked(false);
			// 写值到设备上
			setReTxValue();
			// 手机查找提醒打开
			setMobileFindNotification(true);
			// 手机震动提醒打开
			setMobileVibrator(true);
			// 提醒距离范围远
			mRadioGroup.check(R.id.radioFar);
			// check(radioFar) has just saved plain ZOON_FAR through the radio listener; this call
			// overwrites it with ZOON_FAR + ZOON_DISABLE.
			setRangeDistance(false);
			// 界面效果修改
			mSoundSwitch.setChecked(true);
			mVibratorSwitch.setChecked(true);
			mRangeSwitch.setChecked(false);
			mFarButton.setClickable(false);
			mMiddleButton.setClickable(false);
			mNearButton.setClickable(false);
			showDialogInfo(R.string.reset_notification,
					R.string.reset_notification_text);
			break;
		}
	}
	
	/**
	 * 恢复默认设置提示框
	 */
	void showDialogInfo(int title, int msg) {
		// Dismissing the previous dialog keeps at most one on screen; the field always holds the
		// newest, which its OK button dismisses.
		if ((selfSignleButtonDialog != null) && selfSignleButtonDialog.isShowing()) {
			selfSignleButtonDialog.dismiss();
		}
		selfSignleButtonDialog = new SelfSignleButtonDialog(mContext);
		selfSignleButtonDialog.setTitle(title);
		selfSignleButtonDialog.setMessage(msg);
		selfSignleButtonDialog.setYesOnclickListener(R.string.ok,
				new SelfSignleButtonDialog.onYesOnclickListener() {
					@Override
					public void onYesClick() {
						selfSignleButtonDialog.dismiss();
					}
				});
		selfSignleButtonDialog.show();
	}
}
