/*
 * A test screen that reads a number, a checkbox and two comma-separated integer lists, and hands
 * them to a BleCommander. The BleCommander is only created once BluetoothLeService binds, and the
 * bytes it returns are shown as hex. The service is bound in onResume and unbound in onPause, and
 * each new connection replaces bleHelper with a fresh commander that reports back to this
 * activity. Command results are posted to the UI thread, where they show CameraState.deviceId in
 * the status view.
 */
package com.zaldarix.bcc.activity;

import app.ble.BleCommander;
import app.ble.CameraLink;
import app.ble.CommandListener;
import app.camera.protocol.CameraState;
import app.camera.HexUtils;
import bluetooth.BleCallback;
import base.BaseActivity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.service.BluetoothLeService;

import java.util.ArrayList;

public class BLETestActivity extends BaseActivity implements View.OnClickListener,
		CommandListener {
	private TextView resultView;
	private CheckBox checkBox;
	private EditText valueInput;
	private EditText firstListInput;
	private EditText secondListInput;
	private Button queryButton;
	private TextView statusView;
	/**
	 * Null until the first onServiceConnected, and replaced on every later connection; onClick
	 * checks for null before sending.
	 */
	private BleCommander bleHelper;

	/********************
	 * ViewCreate Start *
	 ********************/
	private void initViews() {
		queryButton = (Button) findViewById(R.id.query_btn);
		checkBox = (CheckBox) findViewById(R.id.check_btn);
		valueInput = (EditText) findViewById(R.id.value_edit);
		firstListInput = (EditText) findViewById(R.id.first_list_edit);
		secondListInput = (EditText) findViewById(R.id.second_list_edit);
		resultView = (TextView) findViewById(R.id.result);
		statusView = (TextView) findViewById(R.id.status);
	}

	private void initData() {
	}

	/**************************
	 * SetListener/Adapter... *
	 **************************/
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);

		// Enable the Up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setListeners() {
		queryButton.setOnClickListener(this);
	}

	/***************
	 * Life cycle *
	 ***************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_test);
		setupToolbar();
		initViews();
		setListeners();
		initData();
	}

	/**
	 * On connect, it registers bleCallback on the service and builds a new BleCommander with this
	 * activity as its listener. A disconnect leaves the old bleHelper in place.
	 */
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
				bleHelper.setListener(BLETestActivity.this);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};

	/**
	 * Only logs connection and signal events; it drives none of the screen's views.
	 */
	private final BleCallback bleCallback = new BleCallback() {
		@Override
		public void onDeviceFound(String address, String name, int rssi,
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
		}

		@Override
		public void onRssiRead(String address, int rssi, int status) {
			Log.e("LiveViewActivityTest", "deviceAddress : " + address
					+ " , rssi : " + rssi);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = new Intent(this, BluetoothLeService.class);
		// Binding here and unbinding in onPause keeps each bind paired with exactly one unbind
		// across resume/pause cycles.
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		CameraLink.setCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unbindService(serviceConnection);
	}

	@Override
	public void onValueReceived(int value) {
	}

	@Override
	public void onRawFrame(int len, int cmdIndex, int cmdType, int cmdCode,
			byte[] payload) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onCommandResult(int commandGroup, int code) {
		// View updates must run on the UI thread, so the status text is set inside a posted
		// Runnable.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusView.setText(CameraState.deviceId);
			}
		});
	}

	@Override
	public void onClick(View v) {
		int index;
		switch (v.getId()) {
		case R.id.query_btn:
			// Both views are cleared before parsing, so a failed parse leaves them empty rather
			// than showing a stale result.
			resultView.setText("");
			statusView.setText("");
			int value;
			try {
				value = Integer.parseInt(valueInput.getText().toString());
			} catch (NumberFormatException e) {
				// An empty or non-numeric value field ends the query here, and nothing is sent.
				break;
			}
			boolean id_changed = checkBox.isChecked();
			ArrayList<Integer> first_index_array = new ArrayList<Integer>();
			ArrayList<Integer> second_index_array = new ArrayList<Integer>();
			// Splitting "3,,5" gives "3", "" and "5"; the empty piece is skipped, so the list
			// becomes [3, 5]. An empty field yields one empty piece and so an empty list. These
			// parses are not inside a try, so a piece such as " 4" or "a" throws
			// NumberFormatException out of onClick.
			String splite_regex = ",";
			String[] first_index_list_array = firstListInput.getText()
					.toString().split(splite_regex);
			String[] second_index_list_array = secondListInput.getText()
					.toString().split(splite_regex);
			for (index = 0; index < first_index_list_array.length; index++)
				if (!first_index_list_array[index].isEmpty())
					first_index_array.add(Integer
							.parseInt(first_index_list_array[index]));

			for (index = 0; index < second_index_list_array.length; index++)
				if (!second_index_list_array[index].isEmpty())
					second_index_array.add(Integer
							.parseInt(second_index_list_array[index]));

			// Before the service has connected there is no commander, so the parsed input is
			// dropped.
			if (bleHelper == null)
				break;
			byte[] bytes = bleHelper.buildAndSend(value, id_changed,
					first_index_array, second_index_array);
			// Whatever bytes buildAndSend returns are shown wrapped in angle brackets as a hex
			// string.
			resultView.setText("<" + HexUtils.toHex(bytes) + ">");
			break;
		default:
			break;
		}
	}
}
