/*
 * Shows a dialog where the user picks a network name and password, either by typing them or by
 * tapping a row in a list filled from CameraState.NetworkInfo.names, with passwords looked up in a
 * WifiDeviceStore. The constructor sets the layout, binds the views and builds the list adapter
 * before it wires the listeners, so each later step finds its views ready. refreshNetworks
 * rebuilds the rows. When there are no names, it shows a progress dialog and hands control to the
 * hosting WifiConnectingActivity. Confirm copies both fields into ssid and password, and the
 * caller reads them through getSsid and getPassword because onConfirm receives an empty string.
 */
package app.dialog;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callback.DialogCallback;
import app.camera.DeviceInfo;
import app.camera.protocol.CameraState;
import app.files.WifiDeviceStore;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.activity.WifiConnectingActivity;

import java.util.ArrayList;

public class SsidPickerDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Starting value shown in the SSID field; it is replaced with the typed text only when confirm
     * is pressed.
     */
    private String ssid;
    private String password;
    private EditText ssidEdit;
    private EditText passwordEdit;
    private RecyclerView networkList;
    private TextView cancelButton, confirmButton, connectButton, emptyView;
    private WifiListAdapter listAdapter;
    private LoadingDialog progressDialog;
    /**
     * Created at the end of the constructor, and refreshNetworks reads stored passwords from it,
     * so refreshNetworks must not run before construction finishes.
     */
    WifiDeviceStore credentialStore = null;
    /**
     * Kept as passed in because startConnecting casts it to WifiConnectingActivity and
     * LoadingDialog is built from it; any other Context makes that cast throw ClassCastException.
     */
    Context context2;

    public SsidPickerDialog(Context context, String ssid,
        String password, DialogCallback callback
    ) {
        super(context, callback);
        context2 = context;
        // Must come before findViews, since findViewById returns null until a layout is set.
        setContentView(R.layout.dialog_ssid_picker);
        this.ssid = ssid;
        this.password = password;
        findViews();
        // Runs after findViews because it attaches listeners to the buttons and edit fields that
        // findViews assigns.
        setKeyListeners();
        credentialStore = new WifiDeviceStore();
    }

    private void dismissProgress() {
        // Does nothing when no progress dialog was ever created or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void setupList() {
        networkList.setHasFixedSize(true);
        listAdapter = new WifiListAdapter();
        networkList.setLayoutManager(new LinearLayoutManager(getContext()));
        networkList.setAdapter(listAdapter);
    }

    private void showProgress() {
        // Created on first use and reused by every later call.
        if (progressDialog == null)
            progressDialog = new LoadingDialog(context2);
        progressDialog.show();
    }

    public void findViews() {
        ssidEdit = (EditText) findViewById(R.id.ssid_text);
        passwordEdit = (EditText) findViewById(R.id.password_text);
        cancelButton = (TextView) findViewById(R.id.cancel_text);
        confirmButton = (TextView) findViewById(R.id.confirm_text);
        connectButton = (TextView) findViewById(R.id.connect_text);
        emptyView = (TextView) findViewById(R.id.empty_view);
        networkList = (RecyclerView) findViewById(R.id.network_list);
        // The adapter exists from construction on, so refreshNetworks can fill it at any later
        // point.
        setupList();
        ssidEdit.setText(ssid);
        passwordEdit.setText(password);
    }

    public String getPassword() {
        return password;
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * With at least one name, each name becomes a DeviceInfo whose first two arguments are both
     * that name and whose password is the one stored for it; e.g. names "A" and "B" give two rows
     * using getPasswordByOriginalName("A") and ("B"). The size is read again after a second
     * getNetworkInfo call to choose the list's visibility. With no names it calls startConnecting
     * instead.
     */
    public void refreshNetworks() {
        CameraState.getNetworkInfo();
        int listSize = CameraState.NetworkInfo.names.size();
        if (listSize > 0)
        {
            // clearItems sends no notification; the addItem calls below each call
            // notifyDataSetChanged, and this branch runs only when there is at least one name to
            // add.
            listAdapter.clearItems();
            for (int i = 0; i < CameraState.NetworkInfo.names.size(); i++) {
                listAdapter.addItem(
                   new DeviceInfo(
                        ((String) CameraState.NetworkInfo.names.get(i)),
                        ((String) CameraState.NetworkInfo.names.get(i)),
                         credentialStore.getPasswordByOriginalName(
                            (String)CameraState.NetworkInfo.names.get(i)
                        )
                    )
                );
            }
            connectButton.setText(
               getContext().getResources().getString(
                       R.string.connect_to_camera));
            CameraState.getNetworkInfo();
            if (CameraState.NetworkInfo.names.size() > 0)
            {
                networkList.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
            else {
                networkList.setVisibility(View.GONE);
            }
            // Progress is dismissed only on this path; the empty path shows it instead.
            dismissProgress();
        }

        else
        {
           startConnecting();
        }
    }

    /**
     * Shows the shared progress dialog, then calls onFailure on the hosting activity; both the
     * connect button and refreshNetworks with no names come here.
     */
    public void startConnecting()
    {
     showProgress();
     ((WifiConnectingActivity) context2).onFailure();
    }


    public void setKeyListeners()
    {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        // Both fields get the same handling: when keyCode is 66 and the action is 0, the soft
        // keyboard is hidden if the input method is active and the event is consumed; every other
        // key returns false, so the field handles it as usual.
        ssidEdit.setOnKeyListener(
                                  new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean result = false;
                if (keyCode == 66 &&
                    keyEvent.getAction() == 0) {
                    InputMethodManager obj1 = (InputMethodManager)
                        getContext().getSystemService(
                            "input_method");
                    if (obj1.isActive())
                        obj1.hideSoftInputFromWindow(
                            view.getApplicationWindowToken(),
                            0);
                    result = true;
                }
                return result;
            }

        }
    );
        passwordEdit.setOnKeyListener(
                                      new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean result = false;
                if (keyCode == 66 &&
                    keyEvent.getAction() == 0) {
                    InputMethodManager obj1 = (InputMethodManager)
                        getContext().getSystemService(
                            "input_method");
                    if (obj1.isActive())
                        obj1.hideSoftInputFromWindow(
                            view.getApplicationWindowToken(),
                            0);
                    result = true;
                }
                return result;
            }

        }
    );
    }

    @Override
    public void onClick(View v) {
     switch (v.getId()) {
       case R.id.connect_text: {
           startConnecting();
           break;
       }

       case R.id.confirm_text: {
          // The fields are stored before onConfirm so the callback can fetch them through getSsid
          // and getPassword, as onConfirm itself receives only an empty string.
          ssid = ssidEdit.getText().toString();
          password = passwordEdit.getText().toString();
          listener.onConfirm("");
          close();
          break;
       }
       case R.id.cancel_text: {
          listener.onCancel();
          close();
       }
       // The cancel case has no break and falls through to here, which only breaks.
       default:
         break;

       }
     }


    /**
     * Keeps DeviceInfo rows in a raw ArrayList and binds each to a row whose password field is
     * hidden, so a row carries its stored password without showing it.
     */
    public class WifiListAdapter extends RecyclerView.Adapter {
        /**
         * Position of the last row tapped, or of the last row bound whose name matches the SSID
         * field; -1 until either happens.
         */
        private int selectedIndex = -1;
        private ArrayList items = new ArrayList();

        @Override
        public int getItemCount() {
            return (items != null) ? items.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
            final NetworkViewHolder viewHolder = (NetworkViewHolder) holder;
            viewHolder.itemView.setTag(Integer.valueOf(i));
            DeviceInfo info = (DeviceInfo) items.get(i);
            viewHolder.ssidText.setText(info.getName());
            viewHolder.passwordEdit.setText(info.getPassword());
            // The password stays in the row's EditText, but its surrounding layout is hidden.
            viewHolder.passwordLayout.setVisibility(View.GONE);
            // Reset to the plain icon on every bind so a recycled view that showed the lock icon
            // does not keep it.
            viewHolder.icon.setImageResource(R.drawable.ic_wifi_white_24dp);
            viewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping copies the row into the dialog fields and rebinds all rows; e.g.
                    // with rows "A" and "B" and "A" in the SSID field, tapping "B" sets the field
                    // to "B", and the rebind gives "B" the lock icon while "A" is reset.
                    selectedIndex = i;
                    ssidEdit.setText(viewHolder.ssidText.getText().toString());
                    passwordEdit.setText(viewHolder.passwordEdit.getText()
                            .toString());
                    passwordEdit.requestFocus();
                    listAdapter.notifyDataSetChanged();
                }
            });
            // The row whose name equals the SSID field text gets the lock icon and writes its
            // stored password into the dialog's password field on every bind.
            if (info.getName().equals(ssidEdit.getText().toString())) {
                selectedIndex = i;
                viewHolder.icon.setImageResource(R.drawable.ic_wifi_lock_white_24dp);
                ssidEdit.setText(viewHolder.ssidText.getText().toString());
                passwordEdit.setText(viewHolder.passwordEdit.getText()
                        .toString());
                passwordEdit.requestFocus();

            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int i) {
            // Inflated without attaching to the parent; the RecyclerView attaches the holder's
            // view itself.
            View view = LayoutInflater.from(viewgroup.getContext()).inflate(
                    R.layout.wifi_auth_dialog_list_item, viewgroup, false);
            return new NetworkViewHolder(view);
        }

        public void addItem(DeviceInfo deviceInfo) {
            items.add(deviceInfo);
            // Each call notifies, so adding n rows triggers n full refreshes.
            notifyDataSetChanged();
        }

        public void clearItems() {
            items.clear();
        }

        /**
         * Looks up the row's child views once so that binding needs no findViewById calls.
         */
        class NetworkViewHolder extends RecyclerView.ViewHolder {
            protected ImageView icon;
            protected TextView ssidText;
            protected EditText passwordEdit;
            protected TextInputLayout passwordLayout;
            protected RelativeLayout rowLayout;

            public NetworkViewHolder(View view) {
                super(view);
                icon = ((ImageView) view.findViewById(R.id.icon));
                ssidText = ((TextView) view.findViewById(R.id.ssid_name));
                passwordEdit = ((EditText) view.findViewById(R.id.password_text));
                passwordLayout = (TextInputLayout) view
                        .findViewById(R.id.password_layout);
                rowLayout = (RelativeLayout) view.findViewById(R.id.row_layout);
            }
        }

    }
}
