/*
 * Collects which services to show from three check boxes and opens MainActivity with them. On
 * creation it switches Bluetooth on when an adapter exists and is off, and asks for external
 * storage read permission. The OK handler turns the boxes into flags and a tab count, then passes
 * them in a bundle whose keys MainActivity reads back.
 */
package com.telvotro.cwartist.cwsimulation;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

public class SettingActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private CheckBox chk_battery;
    private CheckBox chk_hr;
    private CheckBox chk_spp;

    private Button btn_ok;
    int tabCount;
    boolean bl_battery;
    boolean bl_hr;
    boolean bl_spp;
    /**
     * Request code handed to requestPermissions below to tag the storage permission request.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);

        toolbar = findViewById(R.id.activity_main_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        chk_battery = findViewById(R.id.chk_battery);
        chk_hr = findViewById(R.id.chk_hr);
        chk_spp = findViewById(R.id.chk_spp);

        //檢查Ble權限 自動開啟
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Turns Bluetooth on without asking the user when it is off. A device without Bluetooth
        // has no adapter.
        if(mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

        //在對應到讀取權限欄位
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);


        btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Flags are reset on every click so a box unchecked since the last click does not
                // stay true.
                bl_battery = false;
                bl_hr = false;
                bl_spp = false;
                if(chk_battery.isChecked()){
                    bl_battery = true;
                }
                if(chk_hr.isChecked()){
                    bl_hr = true;
                }
                if(chk_spp.isChecked()){
                    bl_spp = true;
                }
                // With nothing checked, a toast asks for a service and no screen opens.
                if(bl_battery==false && bl_hr==false && bl_spp==false) {
                    Toast.makeText(SettingActivity.this,"請選擇一項Service",Toast.LENGTH_SHORT).show();
                }else{

                    Intent serverIntent = new Intent(SettingActivity.this, MainActivity.class);
                    // Battery and heart rate share one tab in MainActivity, so two tabs are needed
                    // only when SPP is checked along with either. Example: heart rate and SPP
                    // gives 2, all three give 2, and SPP alone or heart rate alone gives 1.
                    if(bl_spp){
                        if(bl_hr || bl_battery){
                            tabCount = 2;
                        }else{
                            tabCount = 1;
                        }
                    }else{
                        tabCount = 1;
                    }

                    // Key names must match the getInt and getBoolean reads in
                    // MainActivity.onCreate.
                    Bundle bundle = new Bundle();
                    bundle.putInt("tabCount", tabCount);
                    bundle.putBoolean("bl_battery", bl_battery);
                    bundle.putBoolean("bl_hr", bl_hr);
                    bundle.putBoolean("bl_spp", bl_spp);

                    serverIntent.putExtras(bundle);
                    // This activity stays open underneath, so MainActivity's settings button
                    // returns here.
                    startActivity(serverIntent);

                }
            }
        });
    }



}
