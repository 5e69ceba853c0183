/*
 * A camera settings screen driven over BLE. In onResume it either finishes at once when
 * CameraState.sdAvailable is set, or binds BluetoothLeService. Once the service connects, a
 * BleCommander requests the setting bundle and a progress dialog is shown until onCommandResult
 * copies the values from CameraState into the items. Toggling the mode and rate switches sends
 * commands through the same commander. Each item dialog receives the commander and re-registers
 * this activity as its listener when closed. onPause stops the commander, unbinds and writes the
 * duration field back into CameraState.
 */
package com.zaldarix.bcc.activity;

import app.ble.BleCommander;
import app.ble.CameraLink;
import app.ble.CommandListener;
import app.camera.protocol.CameraState;
import app.dialog.BaseDialog;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.dialog.ModeDialog;
import app.dialog.NoticeDialog;
import dialog.SsidDialog;
import app.dialog.TripleChoiceDialog;
import callback.DialogCallback;
import bluetooth.BleCallback;
import base.BaseActivity;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldarix.application;
import com.zaldarix.bcc.R;
import com.zaldarix.bcc.service.BluetoothLeService;
import com.zaldarix.bcc.view.SwitchItem;
import com.zaldarix.bcc.view.TextItem;

public class CameraSettingActivity extends BaseActivity implements
		View.OnClickListener, CommandListener {
	/**
	 * Checking it saves true to preferences and reveals contentLayout. Unchecking only saves false
	 * and leaves the content visible.
	 */
	private SwitchItem enableSwitch;
	private LinearLayout contentLayout;

	private TextItem ssidItem;
	private TextItem deviceNameItem;
	private TextItem passwordItem;
	private TextItem resetItem;

	private SwitchItem modeSwitch;
	private SwitchItem rateSwitch;

	private TextItem advancedItem;
	private EditText durationEdit;

	private TextView warningView;
	private BleCommander bleHelper;
	/**
	 * Holds the item dialog on screen; showQueuedDialog lets only one be open at a time.
	 */
	private BaseDialog currentDialog;
	/**
	 * Created lazily by showProgressDialog and reused afterwards. It is dismissed by
	 * onValueReceived, or by onCommandResult except for one bundle id.
	 */
	private LoadingDialog progressDialog;

	private SwitchItem statusSwitch;
	/**
	 * The same string serves both as the preference key here and as the preferences file name
	 * below.
	 */
	private final String settingsKey = "camera_setting";

	private SharedPreferences prefs;
	private final String settingsName = "camera_setting";

	/**
	 * A nonzero process state disables every editable item and shows the warning. Nothing in this
	 * class enables them again, so they stay disabled for the life of the activity.
	 */
	private void updateRestrictedItems() {
		if (CameraState.getProcessState() != 0) {
			warningView = (TextView) findViewById(R.id.camera_setting_warning);
			warningView.setVisibility(View.VISIBLE);
			enableSwitch.setButtonEnabled(false);
			ssidItem.setEnabled(false);
			deviceNameItem.setEnabled(false);
			passwordItem.setEnabled(false);
			resetItem.setEnabled(false);
			modeSwitch.setButtonEnabled(false);
			rateSwitch.setButtonEnabled(false);
			advancedItem.setEnabled(false);
		}
	}

	private void showContent() {
		enableSwitch.setChecked(true);
		contentLayout.setVisibility(View.VISIBLE);
	}

	private void initViews() {
		enableSwitch = (SwitchItem) findViewById(R.id.enable_item);
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);
		ssidItem = (TextItem) findViewById(R.id.ssid_item);
		deviceNameItem = (TextItem) findViewById(R.id.device_name_item);
		passwordItem = (TextItem) findViewById(R.id.password_item);
		resetItem = (TextItem) findViewById(R.id.reset_item);
		modeSwitch = (SwitchItem) findViewById(R.id.mode_item);
		rateSwitch = (SwitchItem) findViewById(R.id.rate_item);
		advancedItem = (TextItem) findViewById(R.id.advanced_item);
		durationEdit = (EditText) findViewById(R.id.duration_setting_edit);
		statusSwitch = (SwitchItem) findViewById(R.id.advanced_status_item);
		// Hidden from the user, but setListeners still wires it and initData sets its checked
		// state.
		statusSwitch.setVisibility(View.GONE);
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void initData() {
		enableSwitch.setName(R.string.camera_setting_enable);
		ssidItem.setName(R.string.camera_setting_ssid);
		ssidItem.showArrow();
		deviceNameItem.setName(R.string.camera_setting_device_name);
		passwordItem.setName(R.string.camera_setting_password);
		resetItem.setName(R.string.camera_setting_reset);
		modeSwitch.setName(R.string.camera_setting_mode);
		rateSwitch.setName(R.string.camera_setting_rate);
		advancedItem.setName(R.string.camera_setting_advanced);
		advancedItem.showArrow();
		// Seeded from the current fps; onPause parses the field back into CameraState.
		durationEdit.setText(String.valueOf(CameraState.getFps()));

		statusSwitch.setName("Query Direct Status");
		statusSwitch.setChecked(CameraState.isPreviewEnabled());
		// Mode 0 is Context.MODE_PRIVATE, which keeps the file readable only by this app.
		prefs = application.getContext().getSharedPreferences(settingsName, 0);

		// Must run after initViews, because it touches the item fields that initViews assigns.
		updateRestrictedItems();
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_camera_24dp);
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void openAdvancedSettings() {
		Intent intent = new Intent();
		intent.setClass(this, AdvancedSettingActivity.class);
		startActivity(intent);
	}

	private void stopLiveViewAndFinish() {
		// Closes the live view screen first, so confirming a disconnect leaves neither screen
		// open.
		LiveViewActivity.finishInstance();
		finish();
	}

	/**
	 * Requires bleHelper to be set, which holds because its only caller is onServiceConnected. The
	 * spinner then stays up until a command result or value arrives.
	 */
	private void refreshBleState() {
		bleHelper.sendBundle();
		showProgressDialog();
	}

	private void saveSetting(boolean enable) {
		// commit writes synchronously, so the value is on disk before the listener returns.
		prefs.edit().putBoolean(settingsKey, enable).commit();
	}

	private void setListeners() {
		enableSwitch.getButton().setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						saveSetting(isChecked);
						if (isChecked) {
							showContent();
						}
					}

				});
		modeSwitch.getButton().setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked sends a count of 1 and unchecked sends 0; onCommandResult maps
						// frame count 1 and 0 back onto this switch.
						showProgressDialog();
						if (isChecked) {
							bleHelper.sendCount(1);
						} else {
							bleHelper.sendCount(0);
						}
					}

				});
		rateSwitch.getButton().setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked sends level 3 and unchecked sends 2, the same two pixel-width
						// values that onCommandResult checks when it sets this switch.
						showProgressDialog();
						if (isChecked) {
							bleHelper.sendLevel(3);
						} else {
							bleHelper.sendLevel(2);
						}
					}

				});
		statusSwitch.getButton().setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only stores the preview flag in CameraState; no BLE command is sent from
						// here.
						CameraState.setPreviewEnabled(isChecked);
					}
				});
		ssidItem.setOnClickListener(this);
		deviceNameItem.setOnClickListener(this);
		passwordItem.setOnClickListener(this);
		resetItem.setOnClickListener(this);
		// The row click reaches an empty case in onClick; the rate itself is changed through the
		// button listener above.
		rateSwitch.setOnClickListener(this);
		advancedItem.setOnClickListener(this);
		findViewById(R.id.btn_disconnect).setOnClickListener(this);
	}

	private void showDisconnectDialog() {
		Resources res = getResources();
		String titleText = res.getString(R.string.livescreen_livescreen_warning_title);
		String message = res.getString(R.string.warning_message_disconnect);
		// On confirm, it reports a null result to the dialog's listener field if one is set, then
		// closes. Any other click does nothing.
		new MessageDialog(this, titleText, message, false) {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.bt_confirm:
					if (listener != null) {
						listener.onResult(null);
					}
					close();
				default:
					break;
				}
			}

		}.show();
	}

	private void showSsidDialog(String paramString) {
		SsidDialog dialog = new SsidDialog(this, paramString,
				new DialogCallback() {

					@Override
					public void onCancel() {
						// Both outcomes hand command callbacks back to this activity by setting it
						// again as bleHelper's listener.
						bleHelper.setListener(CameraSettingActivity.this);
					}

					@Override
					public void onResult(String data) {
						bleHelper.setListener(CameraSettingActivity.this);
					}
				});
		dialog.setController(bleHelper);
		showQueuedDialog(dialog);
	}

	private void showQueuedDialog(BaseDialog dialog) {
		// If a dialog is already showing, the new one is dropped rather than queued. For example,
		// tapping the password item while the SSID dialog is open shows nothing.
		if (currentDialog == null || !currentDialog.isShowing()) {
			currentDialog = dialog;
			currentDialog.show();
		}
	}

	private void showDeviceNameDialog(String paramString) {
		TripleChoiceDialog dialog = new TripleChoiceDialog(this, paramString,
				new DialogCallback() {

					@Override
					public void onCancel() {
						bleHelper.setListener(CameraSettingActivity.this);
					}

					@Override
					public void onResult(final String paramString) {
						// The result may arrive off the UI thread, so the item update is posted,
						// while the listener swap happens at once.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								deviceNameItem.setValue(paramString);
							}

						});
						bleHelper.setListener(CameraSettingActivity.this);
					}
				});
		dialog.attachController(bleHelper);
		showQueuedDialog(dialog);
	}

	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
			// Back dismisses the spinner. Returning true consumes every key, so no other key
			// reaches the dialog while it is loading.
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						progressDialog.dismiss();
					}
					return true;
				}
			});
		}
		progressDialog.show();
	}

	private void showPasswordDialog(String paramString) {
		ModeDialog dialog = new ModeDialog(this, paramString,
				new DialogCallback() {
					@Override
					public void onCancel() {
						bleHelper.setListener(CameraSettingActivity.this);
					}

					@Override
					public void onResult(final String paramString) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								passwordItem.setValue(paramString);
							}
						});
						bleHelper.setListener(CameraSettingActivity.this);
					}
				});
		dialog.setController(bleHelper);
		showQueuedDialog(dialog);
	}

	private void showResetDialog(String paramString) {
		// No controller is attached and both outcomes are ignored, so this dialog never touches
		// bleHelper or the listener.
		showQueuedDialog(new NoticeDialog(this, paramString,
				new DialogCallback() {
					@Override
					public void onCancel() {
					}

					@Override
					public void onResult(String paramString) {
					}
				}));
	}

	@Override
	public void onValueReceived(int value) {
		// Any received value, whatever its number, brings up the disconnect prompt and clears the
		// spinner.
		showDisconnectDialog();
		dismissProgressDialog();
	}

	@Override
	public void onRawFrame(int dataLength, int frameId, int frameGroup,
			int frameCode, byte[] data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onCommandResult(final int bundleId, int status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Every result refreshes all items from CameraState, whichever bundle it answers.
				String delayLabel = CameraState.getDelayLabel();
				deviceNameItem.setValue(delayLabel);
				String resolutionLabel = CameraState.getResolutionLabel();
				passwordItem.setValue(resolutionLabel);
				// A frame count of 1 checks the switch and 0 clears it; any other count leaves it
				// as it is.
				switch (CameraState.getFrameCount()) {
				case 1:
					modeSwitch.setChecked(true);
					break;
				case 0:
					modeSwitch.setChecked(false);
				default:
					break;
				}
				// A pixel width of 3 checks the switch and 2 clears it; any other width leaves it
				// unchanged.
				switch (CameraState.getPixelWidth()) {
				case 3:
					rateSwitch.setChecked(true);
					break;
				case 2:
					rateSwitch.setChecked(false);
				default:
					break;
				}
				// For a bundle id of 65569, the spinner is left showing and later results dismiss
				// it.
				if (bundleId != 65569) {
					dismissProgressDialog();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ssid_item:
			// Every item dialog is opened with an empty string as its initial text.
			showSsidDialog("");
			break;
		case R.id.device_name_item:
			showDeviceNameDialog("");
			break;
		case R.id.password_item:
			showPasswordDialog("");
			break;
		case R.id.reset_item:
			showResetDialog("");
			break;
		case R.id.rate_item:
			break;
		case R.id.advanced_item:
			openAdvancedSettings();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_setting);
		setupToolbar();
		initViews();
		setListeners();
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The same sdAvailable test as onResume, so an unbind only follows the bind made there.
		if (!CameraState.sdAvailable) {
			if (bleHelper != null) {
				// The commander is stopped before the unbind, while the service it uses is still
				// bound.
				bleHelper.stop();
			}
			unbindService(serviceConnection);
			// An empty field keeps the previous fps; text such as "25" sets fps to 25.
			if (!durationEdit.getText().toString().equals("")) {
				CameraState.setFps(Integer.valueOf(durationEdit.getText()
						.toString()));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With sdAvailable set, the screen closes at once without binding, and onPause then skips
		// the unbind.
		if (CameraState.sdAvailable) {
			finish();
			return;
		} else {
			Intent intent = new Intent(this, BluetoothLeService.class);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			CameraLink.setCallback(this);
		}
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			BluetoothLeService bleService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (bleService != null) {
				bleService.setBleCallback(bleCallback);
				bleHelper = new BleCommander();
				bleHelper.attachService(bleService);
				bleHelper.setListener(CameraSettingActivity.this);
				// Requests the full setting bundle and then reveals the content. This makes the
				// settings visible once connected, whatever state the enable switch was in before.
				refreshBleState();
				showContent();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};

	private final BleCallback bleCallback = new BleCallback() {
		@Override
		public void onDeviceFound(String address, String rssi, int flag,
				int deviceType, byte[] advData, ParcelUuid[] serviceUuids) {
		}

		@Override
		public void onCharacteristicFound() {
			Log.e("ConnectingActivity", "onDeviceCharacteristicFound");
		}

		@Override
		public void onConnectionStateChanged(String address, int status) {
			Log.e("LiveViewActivityTest", "deviceAddress : " + address
					+ " , state : " + status);
			// Disconnected and disconnecting states show a prompt whose confirm closes the live
			// view and this screen. Every other state returns after the log line.
			switch (status) {
			case BluetoothProfile.STATE_DISCONNECTED:
			case BluetoothProfile.STATE_DISCONNECTING:
				String titleText = getResources().getString(
						R.string.livescreen_livescreen_warning_title);
				String message = getResources().getString(
						R.string.warning_message_disconnect_BLE);
				new MessageDialog(CameraSettingActivity.this, titleText, message,
						false) {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.bt_confirm:
							stopLiveViewAndFinish();
						default:
							break;
						}
					}

				}.show();
			case BluetoothProfile.STATE_CONNECTING:
			case BluetoothProfile.STATE_CONNECTED:
			default:
				return;
			}
		}

		@Override
		public void onRssiRead(String address, int rssi, int status) {
			Log.e("LiveViewActivityTest", "deviceAddress : " + address
					+ " , rssi : " + rssi);
		}
	};
}
