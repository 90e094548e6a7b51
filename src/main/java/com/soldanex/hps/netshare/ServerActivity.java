/*
 * Runs the sender screen: the user picks files and presses start, and the screen starts the
 * Server, shows its address as a QR code and can later stop it. In default mode connect() uses the
 * device's current IPv4 address. In advanced mode a hotspot is raised first, either as an Android
 * 8.0+ local-only hotspot whose callback calls connect(), or through wifiHotSpots with the fixed
 * SSID and passphrase, and the QR code then carries the network credentials too. The isConnected
 * flag is changed only in toggle() and gates both connect() and disconnect(). The chosen files
 * live in the static Server.files list: the picker result rewrites it and the long-press dialog
 * edits it in place.
 */
package com.soldanex.hps.netshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.soldanex.hps.filepicker.FilePickerActivity;
import com.soldanex.hps.filepicker.common.Constant;
import com.soldanex.hps.filepicker.common.MediaFile;
import com.soldanex.hps.netshare.util.CommonMethods;
import com.soldanex.hps.netshare.util.ConnectionInfo;
import com.soldanex.hps.netshare.util.Constants;
import com.soldanex.hps.netshare.util.PermissionsUtil;
import com.soldanex.hps.netshare.util.Server;
import com.soldanex.hps.wifi.api.wifiHotSpots;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerActivity extends AppCompatActivity {
    /**
     * Holds the activity itself, so lambdas and the hotspot callback can pass it where a Context
     * is needed.
     */
    private Context context=this;
    /**
     * True while the server runs and the QR code is shown; it is set only through toggle().
     */
    private boolean isConnected=false;
    private ImageView qrCode;
    private Button btnStart;
    private Server server;
    private Switch switchMode;
    /**
     * Assigned near the end of onCreate(), after the listeners are set, which only use it when
     * pressed.
     */
    private wifiHotSpots hotUtil;
    private TextView statusInfo;
    /**
     * Kept so the local-only hotspot can be closed in disconnect() and onDestroy(); null when none
     * is held.
     */
    private WifiManager.LocalOnlyHotspotReservation hotspotReservation;
    private WifiConfiguration wifiConfiguration;
    /**
     * Reused across starts; ssid and pwd matter only in advanced mode, where they go into the QR
     * code.
     */
    private ConnectionInfo connectionInfo=new ConnectionInfo();
    /**
     * Mirrors the switch; read when start is pressed and again inside connect().
     */
    private boolean isAdvanced=false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        qrCode = findViewById(R.id.asr_iv_qr);
        btnStart = findViewById(R.id.asr_btn_start);
        Button btnChoose = findViewById(R.id.asr_btn_choose);
        statusInfo =findViewById(R.id.asr_tv_status);
        switchMode=findViewById(R.id.asr_tb_switch);

        switchMode.setOnCheckedChangeListener((buttonView, isChecked) -> isAdvanced=isChecked);

        btnStart.setOnClickListener(v -> {
            // Locks the mode during a start so isAdvanced cannot change under it; each failure
            // path below turns it back on, and toggle(false) does so on stop.
            switchMode.setEnabled(false);
            if(isAdvanced) {
                // On Android 8.0 and later the hotspot starts asynchronously, and connect() runs
                // from its onStarted callback instead of here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    turnOnHotspot();
                else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&Build.VERSION.SDK_INT<Build.VERSION_CODES.O&&!Settings.System.canWrite(this)) {
                    // Below 8.0 this path needs permission to write system settings. The SDK check
                    // comes first because Settings.System.canWrite exists only from 6.0. The user
                    // is sent to the settings page and must press start again afterwards.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + this.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    switchMode.setEnabled(true);
                }
                else if (hotUtil.setHotSpot(Constants.SSID, Constants.PASSPHRASE)) {
                    // setHotSpot() returned true, so the fixed SSID and passphrase are what the QR
                    // code will carry.
                    connectionInfo.ssid=Constants.SSID;
                    connectionInfo.pwd=Constants.PASSPHRASE;
                    try {
                        // Blocks the UI thread for two seconds before connect() looks up the
                        // device address.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    connect();
                } else {
                    // setHotSpot() returned false; the switch is freed so the user can fall back
                    // to default mode.
                    CommonMethods.DisplayToast(context, "Please try in DEFAULT Mode");
                    switchMode.setEnabled(true);
                }
            }
            else
                connect();
        });
        // Tapping the QR code asks to stop the server but keeps the screen open.
        qrCode.setOnClickListener(v -> disconnect(false));
        btnChoose.setOnClickListener(v -> fileBrowser());
        // A long press shows the chosen files with checkboxes instead of opening the picker.
        btnChoose.setOnLongClickListener(v -> fileListDialog());

        hotUtil = new wifiHotSpots(context);
        // Obtains the Server up front; connect() calls getServer() again in case it is still null.
        getServer();
        PermissionsUtil.askPermissions(this);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the screen closes only through disconnect(), after confirmation
        // when a server is running.
        disconnect(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down whatever is still running when the screen goes away: the server, and the
        // hotspot by the method that matches the SDK level.
        if(server!=null)
            server.stop();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&hotspotReservation!=null)
            hotspotReservation.close();
        else if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
            hotUtil.startHotSpot(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick from the file picker is handled; cancelling leaves the list as it
        // was.
        if (requestCode == Constants.PICK_FILE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<MediaFile> selected=data.getParcelableArrayListExtra(Constant.EXTRA_SELECTED_FILES);
            // An empty selection also keeps the previous list.
            if(selected!=null && selected.size()>0){
                // Server.files is static, so the new selection outlives this activity instance.
                Server.files.clear();
                Server.files.addAll(selected);
            }
        }
    }

    //get instance of server
    void getServer(){
        // Creates the Server only once per activity; later calls reuse it.
        if(server==null)
            server = Server.getServer(getAssets());
    }
    //turn on a local-only hotspot
    public void turnOnHotspot(){
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With no WifiManager nothing starts and no callback runs.
        if (manager != null)
            manager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                    super.onStarted(reservation);
                    // The reservation must be kept, because closing it is what releases the
                    // hotspot.
                    hotspotReservation=reservation;
                    wifiConfiguration = reservation.getWifiConfiguration();
                    // The system chooses the network name and key, so they are read back here for
                    // the QR code.
                    connectionInfo.ssid=wifiConfiguration.SSID;
                    connectionInfo.pwd =wifiConfiguration.preSharedKey;
                    // Runs on the thread of the Handler passed below, which was created on the UI
                    // thread, so connect() can update views.
                    connect();
                }
                @Override
                public void onStopped() {
                    super.onStopped();
                    // The system ended the hotspot, so the server stops, the spent reservation is
                    // dropped and the UI goes back to the start state.
                    if(server!=null)
                        server.stop();
                    hotspotReservation=null;
                    toggle(false);
                }
                @Override
                public void onFailed(int reason) {
                    super.onFailed(reason);
                    CommonMethods.DisplayToast(context,"Please try in DEFAULT mode");
                    // Resets the UI, including the switch, so the user can retry in default mode.
                    toggle(false);
                }
            }, new Handler());
    }

    void connect(){
        // Does nothing while already connected, so a repeated call cannot start the server twice.
        if(!isConnected) {
            try {
                getServer();
                String ip=CommonMethods.getIPAddress(true);
                // getIPAddress() returns an empty string when there is no non-loopback IPv4
                // address, for example with no network up.
                if(ip.isEmpty()) {
                    CommonMethods.DisplayToast(context, "Please turn on your hotspot or connect to a common wifi network or no SIM card");
                    switchMode.setEnabled(true);
                    return;
                }
                server.start();
                connectionInfo.url="http://" + ip + ":" + server.getListeningPort();
                String qrCodeData=connectionInfo.url;
                // Advanced mode packs the credentials and the URL into one JSON object, so a
                // single scan can both join the network and open the URL; on a JSON error the
                // plain URL is used.
                if(isAdvanced) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("ssid", connectionInfo.ssid);
                        jsonObject.put("pwd", connectionInfo.pwd);
                        jsonObject.put("url", connectionInfo.url);
                        qrCodeData = jsonObject.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(isAdvanced)
                    statusInfo.setText("Use NetShare receiver to scan the QR code");
                else
                    statusInfo.setText(Html.fromHtml("Please connect to hotspot of this device and open <font color='blue'>"+ connectionInfo.url +"</font> from a browser or use the NetShare receiver to scan the QR code."));
                // Renders a 100 by 100 pixel QR code into the view before toggle() makes it
                // visible.
                CommonMethods.generateQRCodeImage(qrCodeData, 100, 100, qrCode);
                toggle(true);
            } catch (Exception ex) {
                CommonMethods.DisplayToast(context,"Failed to start server");
                toggle(false);
            }
        }
    }
    //exit: finish the activity after disconnecting
    void disconnect(final boolean exit) {
        // A running server needs confirmation before it stops; the dialog's no button does
        // nothing.
        if (isConnected) {
            new AlertDialog.Builder(context)
                    .setTitle("Server")
                    .setMessage("Do you want to stop?")
                    .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                        if(server!=null)
                            server.stop();
                        // Closes the reservation when one is held; otherwise, on any SDK level,
                        // asks wifiHotSpots to turn its hotspot off.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&hotspotReservation!=null){
                            hotspotReservation.close();
                            hotspotReservation=null;
                        }
                        else
                            hotUtil.startHotSpot(false);
                        CommonMethods.DisplayToast(context,getString(R.string.disconnected));
                        toggle(false);
                        // Only the back button passes true, so tapping the QR code leaves the
                        // screen open.
                        if(exit)
                            finish();
                    }).setNegativeButton(R.string.no, null).show();
        } else {
            if (exit) finish();
        }
    }
    void toggle(boolean connect) {
        // The single place that flips isConnected and swaps the start button with the QR code.
        isConnected = connect;
        if (isConnected) {
            //hide start button and show QR code
            btnStart.setVisibility(View.GONE);
            qrCode.setVisibility(View.VISIBLE);
            switchMode.setEnabled(false);
        } else {
            // Clearing the status here means every stop or failure path also wipes the
            // instructions.
            statusInfo.setText("");
            btnStart.setVisibility(View.VISIBLE);
            qrCode.setVisibility(View.GONE);
            switchMode.setEnabled(true);
        }
    }
    boolean fileListDialog(){
                // Copies names and active flags into arrays because the multi-choice dialog takes
                // arrays; each checkbox then writes back to the list item at the same index.
                if(Server.files.size()>0) {
                    String[] filename = new String[Server.files.size()];
                    boolean[] state = new boolean[Server.files.size()];
                    for(int i=0; i<Server.files.size(); i++) {
                        MediaFile currentFile = Server.files.get(i);
                        filename[i] = currentFile.getName();
                        state[i] = currentFile.isActive();
                    }
                        AlertDialog dialog = new AlertDialog.Builder(context)
                                .setTitle("Selected files")
                                .setMultiChoiceItems(filename, state, (dialogInterface, which, isChecked) ->
                                        Server.files.get(which).setActive(isChecked))
                                .setNegativeButton("Close", (dialogInterface, which) -> dialogInterface.dismiss()).create();
                        ListView fileList = dialog.getListView();
                        fileList.setDivider(new ColorDrawable(ContextCompat.getColor(context,R.color.orange)));
                        fileList.setDividerHeight(2);
                        dialog.show();
                }
                else
                    CommonMethods.DisplayToast(context,"No files chosen");
            // Consumes the long press, so the normal click does not also open the picker.
            return true;
    }

    //open the file picker
    void fileBrowser(){
        // Passes the current list so the picker starts with the earlier choices; the result
        // arrives in onActivityResult() under PICK_FILE_REQUEST.
        Intent intent = new Intent(ServerActivity.this, FilePickerActivity.class);
        intent.putParcelableArrayListExtra(Constant.EXTRA_SELECTED_FILES,Server.files);
        startActivityForResult(intent, Constants.PICK_FILE_REQUEST);
    }
}
