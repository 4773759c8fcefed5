/*
 * Lets the user enter battery, blood pressure and pulse values and pushes them to the
 * AdvertiserService this fragment binds to. The arguments choose whether the battery panel, the
 * heart-rate panel or both are shown. A background thread started in onAttach polls the activity's
 * selected service name. It binds the service through initial() when a battery, heart-rate or
 * multi mode appears, and unbinds through uninit() when SPP mode appears. Values reach the service
 * only after onServiceConnected has stored mService, so sends made before that are dropped or
 * refused.
 */
package com.telvotro.cwartist.cwsimulation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class ValueFragment extends Fragment {

    private String TAG = "ValueFragment";
    /**
     * Poll thread created in onAttach by CheckTab0Thread() and interrupted in onAttach and
     * onDestroyView.
     */
    Thread CheckTab0Thread;
    /**
     * Read from the fragment arguments in onCreateView to decide which input panels are visible.
     */
    boolean bl_battery, bl_hr;
    LinearLayout ViewBattery, ViewHR;

    EditText editbattery = null;
    EditText editsp = null;
    EditText editdp = null;
    EditText editap = null;
    EditText edithr = null;

    public Button mSendBPbtn;
    SeekBar skBarPower;

    byte dia;
    byte map;
    byte pluse;

    private AdvertiserService mService = null;
    /**
     * RUN_THREAD keeps the poll loop alive. binded is set by both initial() and
     * onServiceConnected, so uninit() knows an unbind is owed.
     */
    boolean RUN_THREAD = true, binded = false;

    /**
     * Stores the local service instance and hands it mHandler, so messages the service posts
     * arrive in handleMessage below.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((AdvertiserService.LocalBinder) rawBinder).getService();

            mService.setActivityHandler(mHandler); // set the handler for the activity

            binded = true;

        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    // Handler to receive information from the service
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // Only MESSAGE_READ is handled, and it is only logged. Other codes are ignored.
                case Constants.MESSAGE_READ:

                    Log.i(TAG, "MESSAGE_READ: " + msg.obj);
                    break;
            }
        }
    };

    /**
     * Remember the last mode the poll loop acted on, so initial() runs only when switching into a
     * multi mode, not on every 750 ms pass.
     */
    boolean Multi_FLAG = false;
    boolean SPP_FLAG = false;

    public ValueFragment() {

        Log.d(TAG, "ValueFragment");
    }

    // Load the user interface
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView1");
        View view = inflater.inflate(R.layout.value_fragment_layout, container, false);
        Bundle bundle = this.getArguments();
        // A missing key reads as false; when both flags are false neither branch below runs and
        // the panels keep their layout visibility.
        bl_battery = bundle.getBoolean("bl_battery");
        bl_hr = bundle.getBoolean("bl_hr");

        ViewBattery = view.findViewById(R.id.ViewBattery);
        ViewHR = view.findViewById(R.id.ViewHR);
        if(bl_battery && bl_hr){
            ViewBattery.setVisibility(View.VISIBLE);
            ViewHR.setVisibility(View.VISIBLE);
        }else if(bl_battery){
            ViewBattery.setVisibility(View.VISIBLE);
            ViewHR.setVisibility(View.GONE);
        }else if(bl_hr){
            ViewBattery.setVisibility(View.GONE);
            ViewHR.setVisibility(View.VISIBLE);

        }



        skBarPower = view.findViewById(R.id.skBarPower);

        editbattery = view.findViewById(R.id.editbattery);
        editsp = view.findViewById(R.id.editsp);
        editdp = view.findViewById(R.id.editdp);
        editap = view.findViewById(R.id.editap);
        edithr = view.findViewById(R.id.edithr);
        // show the seek bar's initial value
        editbattery.setText(String.valueOf(skBarPower.getProgress()));

        editsp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        // Sends on any editor action; returning false leaves the keyboard's default handling in
        // place.
        editbattery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                sendBatteryLevel();
                return false;
            }
        });

        // The text field follows every progress change, but the service is only told on release:
        // dragging from 40 to 75 shows each value and sends just 75.
        skBarPower.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                editbattery.setText(String.valueOf(skBarPower.getProgress()));
            }
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            public void onStopTrackingTouch(SeekBar arg0) {
                Log.d("BTN", "skbar");
                sendBatteryLevel();
            }
        });


        // send the blood pressure values
        mSendBPbtn = view.findViewById(R.id.btnrandom);
        mSendBPbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{

                    // Integer.valueOf throws NumberFormatException for blank or non-numeric text,
                    // which lands in the catch below and shows the error toast.
                    int sys = Integer.valueOf(editsp.getText().toString());
                    int dia = Integer.valueOf(editdp.getText().toString());
                    int map = Integer.valueOf(editap.getText().toString());
                    int pluse = Integer.valueOf(edithr.getText().toString());
                    Log.d("BTN", "mSendBPbtn");


                    // Each value must fit an unsigned byte; the cast keeps the low 8 bits, so sys
                    // 200 is sent as bits 0xC8 (signed -56).
                    if(sys >= 0 && sys <= 255 && dia >= 0 && dia <= 255  && map >= 0 && map <= 255 && pluse >= 0 && pluse <= 255 ) {

                        mService.setBpCommand((byte) (sys & 0xFF), (byte) (dia & 0xFF), (byte) (map & 0xFF), (byte) (pluse & 0xFF));
                    }else {
                        Toast.makeText(getActivity(), "輸入數值錯誤", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e){
                    Toast.makeText(getActivity(), "輸入數值錯誤", Toast.LENGTH_SHORT).show();
                }
            }
        });




        return view;
    }
    @Override
    public void onAttach(Context context) {
        Log.i("TAG", "onAttach");
        super.onAttach(context);

        // Stops a poll thread left from an earlier attach; on the first attach the field is null
        // and the resulting exception is only logged.
        try {
            Log.i(TAG, "CheckTab0Thread.interrupt();");
            CheckTab0Thread.interrupt();
            CheckTab0Thread = null;
        } catch (Exception e) {
            Log.i(TAG, "CheckTab0 catch");
        }
        CheckTab0Thread();
    }

    @Override
    public void onDestroyView() {

        Log.d(TAG, "onDestroyView");
        // Clearing the flag ends the loop; the interrupt wakes the thread from its sleep so it
        // sees the flag without waiting out the 750 ms.
        RUN_THREAD = false;
        CheckTab0Thread.interrupt();
        CheckTab0Thread = null;

        // Unbinds before the view goes away, while getActivity() is still available.
        uninit();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");
    }

    // Sends the battery field's level once the service is connected; a field that is not a
    // number is refused with a toast.
    private void sendBatteryLevel() {
        // Before onServiceConnected the level is dropped without a message.
        if (mService != null) {
            try {
                mService.setBatteryLevel(Integer.valueOf(editbattery.getText().toString()));
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), "輸入數值錯誤", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts the service so it lives beyond this binding, then binds with auto-create. binded is
     * set right away so uninit() can unbind even if the connection callback has not fired yet.
     */
    private void initial(){
        Intent bindIntent = new Intent(getActivity(), AdvertiserService.class);
        getActivity().startService(bindIntent);
        getActivity().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        binded = true;

        Log.i(TAG, "initial");
    }

    private void uninit(){
        // Only unbinds after initial() asked for the bind, since unbinding an unknown connection
        // throws IllegalArgumentException.
        if(binded){
            getActivity().unbindService(mServiceConnection);
        }
        // Cleared in every case so a second call does nothing.
        binded = false;
    }

    // polls the service selected in the activity and binds or unbinds accordingly
    void CheckTab0Thread() {
        CheckTab0Thread = new Thread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "CheckTab0Thread");

                while (RUN_THREAD) {
                    try {
                        // getActivity() is null once detached; isAdded() guards the cast result
                        // before it is used.
                        MainActivity activity = (MainActivity) getActivity();
                        if(isAdded()){
                            String myData = activity.getMyData();
                            // The pause comes after reading the mode, so each decision uses the
                            // value read just before the 750 ms wait.
                            Thread.sleep(750);
                        // Any of the three non-SPP modes keeps the service bound; initial() runs
                        // only on the switch from another mode.
                        if (myData == "Multi Service" || myData == "Battery Service" || myData == "Heart Rate Service"  ){

                                if(!Multi_FLAG) {
                                    initial();
                                }
                                Multi_FLAG = true;
                                SPP_FLAG = false;
                        }
                            if(myData == "SPP Service"){
                                // Unbinds on entering SPP mode or while a bind is still recorded;
                                // otherwise uninit() only clears binded.
                                if(!SPP_FLAG || binded) {
                                    uninit();
                                }
                                Multi_FLAG = false;
                                SPP_FLAG = true;
                            }
                        }

                    } catch (Exception e) {
                        // Any failure, including the interrupt from onDestroyView, is printed and
                        // the loop goes on to recheck RUN_THREAD.
                        e.printStackTrace();
                    }
                }
            }
        });
        CheckTab0Thread.start();
    }
}
