/*
 * Bridges a serial-connected controller board and an MQTT broker, with a screen that shows the
 * board's state and sends it commands. Commands arriving on the subscribe topic are parsed from
 * JSON into 8-byte serial frames, and the screen's buttons and GPIO checkboxes build the same kind
 * of frames. The serial listener decodes board reports into fields and views, and forwards
 * operation results to the ack topic. A timer republishes the stored state fields once a second.
 * The setup order matters: preferences, then views, then listeners, then the MQTT and serial
 * objects that take those listeners.
 */
package com.eldetix.mqtttousart;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.eldetix.MQTTConnect.MQTTManager;
import com.eldetix.MQTTConnect.MessageHandlerCallBack;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "MainActivity";
    /**
     * Incoming command messages arrive on this topic; the subscription is made only after the
     * connection-complete callback fires.
     */
    private static final String TOPIC_SUBSCRIBE = "topic2/subscribe";
    /**
     * The timer task publishes the full state snapshot here every second.
     */
    private static final String TOPIC_PUBLISH = "topic2/publish";
    /**
     * Operation results reported by the board are republished here as JSON with "device" and
     * "result" keys.
     */
    private static final String TOPIC_ACK = "topic2/ack";

    /**
     * Created in initListener and handed to SerialPortUtil in onCreate; it must exist before the
     * serial port is opened, or the utility gets a null listener.
     */
    private UsartReceiveListener mUsartReceiveListener;
    private SerialPortUtil mSerialPortUtil;
    /**
     * Replaced by a new instance each time the save button is pressed and cleared in onDestroy.
     * Readers on other threads copy it to a local before the null check, so a concurrent reset
     * can't null it between check and call.
     */
    private MQTTManager mMqttManager;
    private Timer mTimer;
    private TimerTask mTimerTask;

    // Command frame: header 0x55 0xAA, byte 2 command, byte 7 checksum of bytes 0..6
    private byte[] sendData = new byte[8];
    private EditText ipEdit0;
    private EditText ipEdit1;
    private EditText ipEdit2;
    private EditText ipEdit3;
    private EditText portEdit;

    //For saving last server address
    private SharedPreferences mPref;
    /**
     * Preference keys for the four address octets and the port. The values are written only after
     * a connection succeeds and are read back in initView as the text fields' starting values.
     */
    public static final String IP_0 = "ip0";
    public static final String IP_1 = "ip1";
    public static final String IP_2 = "ip2";
    public static final String IP_3 = "ip3";
    public static final String PORT = "port";

    //Status info
    private TextView systemStateTxt;
    /**
     * Views updated only through runOnUiThread, because the serial callbacks that feed them may
     * run off the UI thread.
     */
    private TextView chargingStateTxt;
    private TextView posBarStateTxt;
    private TextView sensorStateTxt;
    private TextView motorStateTxt;
    private TextView chargingVolTxt;
    private TextView chargingCurTxt;
    private TextView canopyStateTxt;
    /**
     * Latest raw codes from the board. The serial callbacks write them and the timer task reads
     * them, so the published JSON is whatever was last reported. Each code is a signed byte
     * widened to int, so a report of 0x80 is stored and published as -128.
     */
    private int mSystemState;
    private int mChargingState;
    private int mPositionBarState;
    private int mSensorState;
    private int mMotorState;
    private int mVoltage;
    private int mCurrent;
    private int mCanopyState;
    private MessageHandlerCallBack mMessageHandlerCallBack;

    /**
     * Frame for single GPIO debug commands: header 0x55 0xAA, type 0x01 in byte 2, on/off flag in
     * byte 3, pin index in byte 4, zeros in bytes 5 and 6, and the checksum in byte 7.
     */
    private byte[] sendDebugData = new byte[8];
    /**
     * Runs init before initView because initView reads mPref, which init creates. It runs
     * initListener before the MQTT and serial objects are built because both take the listeners as
     * arguments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //get CPU serial number
        String cpuSerial = DeviceUtil.getCPUSerial();
        // The serial number is only logged; nothing else in this class uses it.
        Log.d(TAG, "CPU Serial : " + cpuSerial);

        //init some values
        init();
        //init views
        initView();
        //init Listener
        initListener();

        StringBuilder builder = new StringBuilder();

        builder.append("tcp://");
        builder.append(ipEdit0.getText().toString());
        builder.append(".");
        builder.append(ipEdit1.getText().toString());
        builder.append(".");
        builder.append(ipEdit2.getText().toString());
        builder.append(".");
        builder.append(ipEdit3.getText().toString());
        builder.append(":");
        builder.append(portEdit.getText().toString());

        //init MQTT connection
        mMqttManager = new MQTTManager(builder.toString());
        //set callback for mqtt connection
        mMqttManager.setMessageHandlerCallBack(mMessageHandlerCallBack);
        final MQTTManager manager = mMqttManager;
        // Runs connect on its own thread so the UI thread doesn't wait on it. The final local copy
        // fixes which manager this thread connects, even if the field is replaced later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                manager.connect(false, 10, 5);
            }
        }).start();

        //USART solution:
        mSerialPortUtil = new SerialPortUtil(mUsartReceiveListener);
        // Opened after the listener exists, so board reports can reach the UI from the first
        // frame.
        mSerialPortUtil.openSerialPort();

    }

    /**
     * Builds both callback objects. The MQTT callback turns broker events into subscriptions,
     * toasts, saved preferences and serial commands. The serial listener turns board reports into
     * fields, views and ack messages.
     */
    private void initListener() {
        mMessageHandlerCallBack = new MessageHandlerCallBack() {
            // Subscribing here, not in onCreate, means the subscription only happens once the
            // broker connection is complete, and it happens again on each new manager made by the
            // save button.
            @Override
            public void MQTTConnectionComplete() {
                Log.d(TAG, "MQTTConnectionComplete: true");
                mMqttManager.subscribe(TOPIC_SUBSCRIBE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "Connect MQTT Server Success!", Toast.LENGTH_SHORT).show();
                    }
                });
                //Save the Server IP infos for next connection
                SharedPreferences.Editor editor = mPref.edit();
                // editor.apply is the last statement in the try block. If any field fails to
                // parse, the NumberFormatException skips it, so either all five values are saved
                // or none are.
                try {
                    editor.putInt(IP_0, Integer.parseInt(ipEdit0.getText().toString()));
                    editor.putInt(IP_1, Integer.parseInt(ipEdit1.getText().toString()));
                    editor.putInt(IP_2, Integer.parseInt(ipEdit2.getText().toString()));
                    editor.putInt(IP_3, Integer.parseInt(ipEdit3.getText().toString()));
                    editor.putInt(PORT, Integer.parseInt(portEdit.getText().toString()));
                    editor.apply();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // The payload is decoded with the platform's default charset and handed to the parser,
            // which may send a serial frame from this callback's thread.
            @Override
            public void receiveMessageSuccess(String topic, byte[] payload) {
                Log.d(TAG, "receiveMessageSuccess: true");
                //Parse mqtt json message
                parseJSONWithJSONObject(new String(payload));
            }

            @Override
            public void sendMessageSuccess() {
                Log.d(TAG, "sendMessageSuccess: true");
            }

            // Only logs the loss. The code here never reconnects or resets state.
            @Override
            public void MQTTConnectionLost(Throwable cause) {
                Log.d(TAG, "MQTTConnectionLost: true");
                Log.d(TAG, "MQTTConnectionLost cause by:" + cause.getMessage());
            }
        };

        mUsartReceiveListener = new UsartReceiveListener() {
            // Stores the code before posting to the UI thread, so the timer task sees it at once.
            // Codes other than 0 and 1 are stored and published but leave the text unchanged.
            @Override
            public void onSystemState(final byte code) {
                mSystemState = code;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The captured code is a final parameter, so the posted Runnable shows
                        // this report's value even if later reports arrive first.
                        switch (code) {
                            case 0:
                                systemStateTxt.setText(R.string.system_state_not_init);
                                break;
                            case 1:
                                systemStateTxt.setText(R.string.system_state_init);
                                break;
                            default:
                                break;
                        }

                    }
                });
            }

            // Known codes 0 to 5 map to text. Any other value is still stored in mPositionBarState
            // and published, while the view keeps its previous text.
            @Override
            public void onPositionBarState(final byte code) {
                mPositionBarState = code;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (code) {
                            case 0:
                                posBarStateTxt.setText(R.string.position_bar_state_unknown);
                                break;
                            case 1:
                                posBarStateTxt.setText(R.string.position_bar_state_unlocked);
                                break;
                            case 2:
                                posBarStateTxt.setText(R.string.position_bar_state_locked);
                                break;
                            case 3:
                                posBarStateTxt.setText(R.string.position_bar_state_first_set_closing);
                                break;
                            case 4:
                                posBarStateTxt.setText(R.string.position_bar_state_second_set_closing);
                                break;
                            case 5:
                                posBarStateTxt.setText(R.string.position_bar_state_opening);
                                break;
                            default:
                                break;
                        }

                    }
                });
            }

            // Codes 0 to 4 select a charging text. Unknown codes are stored for publishing but
            // don't change the view.
            @Override
            public void onChargingState(final byte code) {
                mChargingState = code;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (code) {
                            case 0:
                                chargingStateTxt.setText(R.string.charging_state_not_charging);
                                break;
                            case 1:
                                chargingStateTxt.setText(R.string.charging_state_ready_to_charge);
                                break;
                            case 2:
                                chargingStateTxt.setText(R.string.charging_state_power_off_charging);
                                break;
                            case 3:
                                chargingStateTxt.setText(R.string.charging_state_power_on_charging);
                                break;
                            case 4:
                                chargingStateTxt.setText(R.string.charging_state__charging_completed);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            // Shows the sensor byte as an 8-element array, most significant bit first.
            @Override
            public void onSensorState(final byte code) {
                mSensorState = code;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Bit 0 lands in the last slot and bit 7 in the first. For example, code
                        // 0x05 shows as [0, 0, 0, 0, 0, 1, 0, 1]. A negative byte is sign-extended
                        // when masked, but each mask still tests exactly one of the low 8 bits, so
                        // 0x80 still sets states[0].
                        byte[] states = new byte[8];
                        if ((code & 0x01) == 0x01) {
                            states[7] = 0x01;
                        }
                        if ((code & 0x02) == 0x02) {
                            states[6] = 0x01;
                        }
                        if ((code & 0x04) == 0x04) {
                            states[5] = 0x01;
                        }
                        if ((code & 0x08) == 0x08) {
                            states[4] = 0x01;
                        }
                        if ((code & 0x10) == 0x10) {
                            states[3] = 0x01;
                        }
                        if ((code & 0x20) == 0x20) {
                            states[2] = 0x01;
                        }
                        if ((code & 0x40) == 0x40) {
                            states[1] = 0x01;
                        }
                        if ((code & 0x80) == 0x80) {
                            states[0] = 0x01;
                        }
                        sensorStateTxt.setText(Arrays.toString(states));
                    }
                });
            }

            // Same layout as the sensor display, using only the low 4 bits. Code 0x09 shows as [1,
            // 0, 0, 1], and bits 4 to 7 are ignored.
            @Override
            public void onMotorState(final byte code) {
                mMotorState = code;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] states = new byte[4];
                        if ((code & 0x01) == 0x01) {
                            states[3] = 0x01;
                        }
                        if ((code & 0x02) == 0x02) {
                            states[2] = 0x01;
                        }
                        if ((code & 0x04) == 0x04) {
                            states[1] = 0x01;
                        }
                        if ((code & 0x08) == 0x08) {
                            states[0] = 0x01;
                        }
                        motorStateTxt.setText(Arrays.toString(states));
                    }
                });
            }

            // Unlike the other callbacks, the field is set inside the UI Runnable and only when
            // the value is positive. A zero or negative reading leaves both mVoltage and the text
            // at their last positive values.
            @Override
            public void onChargingVoltage(final int vol) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The value is in units of 10 mV, so a reading of 1250 shows as "12500mV".
                        if (vol > 0) {
                            mVoltage = vol;
                            chargingVolTxt.setText(vol * 10 + "mV");
                        }
                    }
                });
            }

            // Same rule as voltage: only positive readings update mCurrent and the view. The value
            // is in units of 10 mA, so 35 shows as "350mA".
            @Override
            public void onChargingCurrent(final int cur) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cur > 0) {
                            mCurrent = cur;
                            chargingCurTxt.setText(cur * 10 + "mA");
                        }
                    }
                });
            }

            // Canopy codes 0 to 5 map to texts. Other values are stored but don't change the view.
            @Override
            public void onCanopyState(final byte code) {
                mCanopyState = code;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (code) {
                            case 0:
                                canopyStateTxt.setText(R.string.canopy_state_unknown);
                                break;
                            case 1:
                                canopyStateTxt.setText(R.string.canopy_state_closed);
                                break;
                            case 2:
                                canopyStateTxt.setText(R.string.canopy_state_opened);
                                break;
                            case 3:
                                canopyStateTxt.setText(R.string.canopy_state_fault);
                                break;
                            case 4:
                                canopyStateTxt.setText(R.string.canopy_state_opening);
                                break;
                            case 5:
                                canopyStateTxt.setText(R.string.canopy_state_closing);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            // Maps the command byte the board reports back to the device name used in the ack. The
            // codes match the command bytes sent in onClick, for example 0x0b (canopy open) comes
            // back as "canopyOn". This callback touches no view, so it doesn't use runOnUiThread.
            @Override
            public void onOperationResult(byte code, byte result) {
                String realCode = null;
                switch (code) {
                    case 2:
                        realCode = "drone";
                        break;
                    case 3:
                        realCode = "remote";
                        break;
                    case 4:
                        realCode = "posbarOff";
                        break;
                    case 5:
                        realCode = "posbarOn";
                        break;
                    case 6:
                        realCode = "chargeStart";
                        break;
                    case 7:
                        realCode = "chargeStop";
                        break;
                    case 10:
                        realCode = "canopyOff";
                        break;
                    case 11:
                        realCode = "canopyOn";
                        break;
                    case 12:
                        realCode = "remoteMiniOn";
                        break;
                    case 13:
                        realCode = "remoteMiniOff";
                        break;
                    default:
                        break;
                }
                // Codes without a name, such as 0x80 from the reset command, produce no ack.
                if (realCode == null) {
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("device", realCode);
                    // The byte result widens to an int, so a result byte of 0xFF is published as
                    // -1.
                    jsonObject.put("result", result);
                    // Copied to a local because the save button or onDestroy can set the field to
                    // null on another thread. It may also still be null here if the board reports
                    // before any manager exists.
                    MQTTManager manager = mMqttManager;
                    if (manager != null) {
                        manager.publish(TOPIC_ACK, jsonObject.toString().getBytes(), false, 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Creates the preference store and the fixed parts of both frames, then starts the status
     * timer. The timer starts before onCreate makes the MQTT manager, which is why the task checks
     * for null.
     */
    private void init() {
        mPref = getSharedPreferences("server", MODE_PRIVATE);
        // Bytes 0, 1 and 3 to 6 of the command frame are fixed here. Callers set only byte 2
        // (command) and byte 7 (checksum), and the reset path restores byte 3 to zero afterwards.
        // Bytes 3 to 6 start at zero anyway, but this makes the frame layout explicit.
        sendData[0] = (byte) 0x55;
        sendData[1] = (byte) 0xaa;
        sendData[3] = (byte) 0x00;
        sendData[4] = (byte) 0x00;
        sendData[5] = (byte) 0x00;
        sendData[6] = (byte) 0x00;

        // Bytes 3, 4 and 7 of the debug frame are left for onCheckedChanged to fill on each
        // toggle.
        sendDebugData[0] = (byte) 0x55;
        sendDebugData[1] = (byte) 0xaa;
        sendDebugData[2] = (byte) 0x01;

        sendDebugData[5] = (byte) 0x00;
        sendDebugData[6] = (byte) 0x00;

        //Send the state of Demo board to MQTT server.
        mTimerTask = new TimerTask() {
            // Runs on the Timer's own thread every second, reading fields the serial callbacks
            // write. The snapshot may therefore mix values from different reports.
            @Override
            public void run() {
                JSONObject jsonObj = new JSONObject();

                try {
                    jsonObj.put("sys", mSystemState);
                    jsonObj.put("posbar", mPositionBarState);
                    jsonObj.put("charge", mChargingState);
                    jsonObj.put("sensor", mSensorState);
                    jsonObj.put("motor", mMotorState);
                    jsonObj.put("vol", mVoltage);
                    jsonObj.put("cur", mCurrent);
                    jsonObj.put("canopy", mCanopyState);
                    // The manager is null until onCreate builds it and while the save button is
                    // replacing it, and in those windows the snapshot is dropped rather than
                    // queued.
                    MQTTManager manager = mMqttManager;
                    if (manager != null) {
                        manager.publish(TOPIC_PUBLISH,
                                jsonObj.toString().getBytes(), false, 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        mTimer = new Timer();
        // First run after one second, then every 1000 ms. It stops only when onDestroy cancels it.
        mTimer.schedule(mTimerTask, 1000, 1000);
    }

    /**
     * Wires every button and checkbox to this activity's onClick and onCheckedChanged, and fills
     * the address fields from preferences. It needs mPref, so it must run after init.
     */
    private void initView() {
        Button saveBtn = findViewById(R.id.btn_save);
        saveBtn.setOnClickListener(this);
        Button droneBtn = findViewById(R.id.btn_drone_switch);
        droneBtn.setOnClickListener(this);
        Button remoteBtn = findViewById(R.id.btn_remote_switch);
        remoteBtn.setOnClickListener(this);
        Button openBtn = findViewById(R.id.btn_mini_remote_on);
        openBtn.setOnClickListener(this);
        Button closeBtn = findViewById(R.id.btn_mini_remote_off);
        closeBtn.setOnClickListener(this);
        Button putterCloseBtn = findViewById(R.id.btn_position_bar_close);
        putterCloseBtn.setOnClickListener(this);
        Button putterOpenBtn = findViewById(R.id.btn_position_bar_open);
        putterOpenBtn.setOnClickListener(this);
        Button batStartBtn = findViewById(R.id.btn_charging_start);
        batStartBtn.setOnClickListener(this);
        Button batShutBtn = findViewById(R.id.btn_charging_stop);
        batShutBtn.setOnClickListener(this);
        Button coverOpenBtn = findViewById(R.id.btn_canopy_open);
        coverOpenBtn.setOnClickListener(this);
        Button coverCloseBtn = findViewById(R.id.btn_canopy_close);
        coverCloseBtn.setOnClickListener(this);
        Button resetBtn = findViewById(R.id.btn_reset);
        resetBtn.setOnClickListener(this);


        ipEdit0 = findViewById(R.id.edit_ip_0);
        ipEdit1 = findViewById(R.id.edit_ip_1);
        ipEdit2 = findViewById(R.id.edit_ip_2);
        ipEdit3 = findViewById(R.id.edit_ip_3);
        portEdit = findViewById(R.id.edit_port);
        // Until a connection has succeeded and saved values, these fields show the built-in
        // default address and port.
        ipEdit0.setText(String.valueOf(mPref.getInt(IP_0, 118)));
        ipEdit1.setText(String.valueOf(mPref.getInt(IP_1, 190)));
        ipEdit2.setText(String.valueOf(mPref.getInt(IP_2, 91)));
        ipEdit3.setText(String.valueOf(mPref.getInt(IP_3, 165)));
        portEdit.setText(String.valueOf(mPref.getInt(PORT, 9002)));

        systemStateTxt = findViewById(R.id.txt_sys_state);
        posBarStateTxt = findViewById(R.id.txt_putter_state);
        chargingStateTxt = findViewById(R.id.txt_charging_state);
        sensorStateTxt = findViewById(R.id.txt_sensor_state);
        motorStateTxt = findViewById(R.id.txt_motor_state);
        chargingVolTxt = findViewById(R.id.txt_charging_vol);
        chargingCurTxt = findViewById(R.id.txt_charging_cur);
        canopyStateTxt = findViewById(R.id.txt_cover_state);

        // Each of the 16 checkboxes sends one debug frame per toggle, with its pin index 0 to 15
        // in byte 4.
        CheckBox chkGPIO0 = findViewById(R.id.chk_gpio_0);
        chkGPIO0.setOnCheckedChangeListener(this);
        CheckBox chkGPIO1 = findViewById(R.id.chk_gpio_1);
        chkGPIO1.setOnCheckedChangeListener(this);
        CheckBox chkGPIO2 = findViewById(R.id.chk_gpio_2);
        chkGPIO2.setOnCheckedChangeListener(this);
        CheckBox chkGPIO3 = findViewById(R.id.chk_gpio_3);
        chkGPIO3.setOnCheckedChangeListener(this);
        CheckBox chkGPIO4 = findViewById(R.id.chk_gpio_4);
        chkGPIO4.setOnCheckedChangeListener(this);
        CheckBox chkGPIO5 = findViewById(R.id.chk_gpio_5);
        chkGPIO5.setOnCheckedChangeListener(this);
        CheckBox chkGPIO6 = findViewById(R.id.chk_gpio_6);
        chkGPIO6.setOnCheckedChangeListener(this);
        CheckBox chkGPIO7 = findViewById(R.id.chk_gpio_7);
        chkGPIO7.setOnCheckedChangeListener(this);
        CheckBox chkGPIO8 = findViewById(R.id.chk_gpio_8);
        chkGPIO8.setOnCheckedChangeListener(this);
        CheckBox chkGPIO9 = findViewById(R.id.chk_gpio_9);
        chkGPIO9.setOnCheckedChangeListener(this);
        CheckBox chkGPIO10 = findViewById(R.id.chk_gpio_10);
        chkGPIO10.setOnCheckedChangeListener(this);
        CheckBox chkGPIO11 = findViewById(R.id.chk_gpio_11);
        chkGPIO11.setOnCheckedChangeListener(this);
        CheckBox chkGPIO12 = findViewById(R.id.chk_gpio_12);
        chkGPIO12.setOnCheckedChangeListener(this);
        CheckBox chkGPIO13 = findViewById(R.id.chk_gpio_13);
        chkGPIO13.setOnCheckedChangeListener(this);
        CheckBox chkGPIO14 = findViewById(R.id.chk_gpio_14);
        chkGPIO14.setOnCheckedChangeListener(this);
        CheckBox chkGPIO15 = findViewById(R.id.chk_gpio_15);
        chkGPIO15.setOnCheckedChangeListener(this);

    }

    /**
     * Handles the save button, which rebuilds the MQTT connection, and the command buttons. Each
     * command button writes a command byte and its checksum into the shared sendData and sends it
     * over serial.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The save button checks that each field is non-empty, clamps values that are too
            // large, tears down the current manager, and connects a new one to the edited address.
            case R.id.btn_save: {
                String ip0 = ipEdit0.getText().toString();
                String ip1 = ipEdit1.getText().toString();
                String ip2 = ipEdit2.getText().toString();
                String ip3 = ipEdit3.getText().toString();
                String port = portEdit.getText().toString();

                // Stops at the first empty field and marks only that field. The connection is left
                // untouched.
                if (TextUtils.isEmpty(ip0)) {
                    ipEdit0.setError("ip Error!");
                    return;
                }

                if (TextUtils.isEmpty(ip1)) {
                    ipEdit1.setError("ip Error!");
                    return;
                }

                if (TextUtils.isEmpty(ip2)) {
                    ipEdit2.setError("ip Error!");
                    return;
                }

                if (TextUtils.isEmpty(ip3)) {
                    ipEdit3.setError("ip Error!");
                    return;
                }

                if (TextUtils.isEmpty(port)) {
                    portEdit.setError("port Error!");
                    return;
                }

                // The fields are only checked for emptiness, so these parses rely on the text
                // being numeric.
                int portVal = Integer.parseInt(port);
                int ip0Val = Integer.parseInt(ip0);
                int ip1Val = Integer.parseInt(ip1);
                int ip2Val = Integer.parseInt(ip2);
                int ip3Val = Integer.parseInt(ip3);

                // Values above the range are clamped and written back to the field. For example,
                // an octet of 300 becomes 255 and a port of 70000 becomes 65535. Lower bounds are
                // not checked.
                if (ip0Val > 255) {
                    ipEdit0.setText(255 + "");
                    ip0Val = 255;
                }

                if (ip1Val > 255) {
                    ipEdit1.setText(255 + "");
                    ip1Val = 255;
                }

                if (ip2Val > 255) {
                    ipEdit2.setText(255 + "");
                    ip2Val = 255;
                }

                if (ip3Val > 255) {
                    ipEdit3.setText(255 + "");
                    ip3Val = 255;
                }

                if (portVal > 65535) {
                    portEdit.setText(65535 + "");
                    portVal = 65535;
                }

                // The old manager is disconnected before its replacement is made, so the shared
                // callback serves only one connection at a time.
                if (mMqttManager != null) {
                    mMqttManager.disconnect();
                    mMqttManager = null;
                }

                StringBuilder builder = new StringBuilder();

                builder.append("tcp://");
                builder.append(ip0Val);
                builder.append(".");
                builder.append(ip1Val);
                builder.append(".");
                builder.append(ip2Val);
                builder.append(".");
                builder.append(ip3Val);
                builder.append(":");
                builder.append(portVal);


                // Like onCreate, this runs connect on a new thread. Preferences are saved only
                // when MQTTConnectionComplete fires for this new manager.
                mMqttManager = new MQTTManager(builder.toString());
                mMqttManager.setMessageHandlerCallBack(mMessageHandlerCallBack);
                final MQTTManager manager = mMqttManager;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        manager.connect(false, 10, 5);
                    }
                }).start();
            }
            break;
            // Each checksum is the low 8 bits of the sum of bytes 0 to 6. For 0x02: 0x55 + 0xAA +
            // 0x02 = 0x101, which keeps 0x01. Every other command's byte 7 is its command minus
            // one, because the header bytes add up to 0xFF.
            case R.id.btn_drone_switch:
                sendData[2] = (byte) 0x02;
                sendData[7] = (byte) 0x01;
                mSerialPortUtil.sendSerialPort(sendData);
                break;
            case R.id.btn_remote_switch:
                sendData[2] = (byte) 0x03;
                sendData[7] = (byte) 0x02;
                mSerialPortUtil.sendSerialPort(sendData);
                break;
            case R.id.btn_mini_remote_on:
                sendData[2] = (byte) 0x0c;
                sendData[7] = (byte) 0x0b;
                mSerialPortUtil.sendSerialPort(sendData);
                break;
            case R.id.btn_mini_remote_off:
                sendData[2] = (byte) 0x0d;
                sendData[7] = (byte) 0x0c;
                mSerialPortUtil.sendSerialPort(sendData);
                break;
            case R.id.btn_position_bar_close:
                sendData[2] = (byte) 0x04;
                sendData[7] = (byte) 0x03;
                mSerialPortUtil.sendSerialPort(sendData);
                break;
            case R.id.btn_position_bar_open:
                sendData[2] = (byte) 0x05;
                sendData[7] = (byte) 0x04;
                mSerialPortUtil.sendSerialPort(sendData);
                break;
            case R.id.btn_charging_start:
                sendData[2] = (byte) 0x06;
                sendData[7] = (byte) 0x05;
                mSerialPortUtil.sendSerialPort(sendData);
                break;
            case R.id.btn_charging_stop:
                sendData[2] = (byte) 0x07;
                sendData[7] = (byte) 0x06;
                mSerialPortUtil.sendSerialPort(sendData);
                break;
            case R.id.btn_canopy_open:
                sendData[2] = (byte) 0x0b;
                sendData[7] = (byte) 0x0a;
                mSerialPortUtil.sendSerialPort(sendData);
                break;
            case R.id.btn_canopy_close:
                sendData[2] = (byte) 0x0a;
                sendData[7] = (byte) 0x09;
                mSerialPortUtil.sendSerialPort(sendData);
                break;
            // Reset is the only command with a non-zero byte 3. The checksum is 0xFF + 0x80 + 0x10
            // = 0x18F, which keeps 0x8F.
            case R.id.btn_reset:
                sendData[2] = (byte) 0x80;
                sendData[3] = (byte) 0x10;
                sendData[7] = (byte) 0x8f;
                mSerialPortUtil.sendSerialPort(sendData);
                // Clears byte 3 again so later commands built on the shared frame keep the
                // checksums hard-coded above, which assume bytes 3 to 6 are zero.
                sendData[3] = (byte) 0x00;
                break;
            default:
                break;
        }
    }


    /**
     * Cancels the timer before disconnecting, so the task can't publish through a manager that is
     * being torn down. The serial port is closed last.
     */
    @Override
    protected void onDestroy() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        // Nulling the field also makes any late ack or timer publish skip through its null check.
        if (mMqttManager != null) {
            mMqttManager.disconnect();
            mMqttManager = null;
        }
        if (mSerialPortUtil != null) {
            mSerialPortUtil.closeSerialPort();
            mSerialPortUtil = null;
        }
        super.onDestroy();
    }

    /**
     * Turns a broker message such as {"device":"posbar","state":1} into the matching serial
     * command, here 0x05 with checksum 0x04. Unknown devices and states other than 0 and 1 send
     * nothing.
     */
    private void parseJSONWithJSONObject(String jsonData) {
        try {
            // A payload that isn't valid JSON throws here, and the catch below drops it after
            // printing the stack trace.
            JSONObject jsonObject = new JSONObject(jsonData);
            // A frame of its own: this runs on MQTT's thread while the buttons write the field
            byte[] sendData = new byte[] {(byte) 0x55, (byte) 0xaa, 0, 0, 0, 0, 0, 0};

            // Both keys must be present for every device, even "drone" and "remotectrl", which
            // ignore state. A missing key throws JSONException and sends nothing.
            String device = jsonObject.getString("device");
            int state = jsonObject.getInt("state");

            if (device.equals("drone")) {
                sendData[2] = (byte) 0x02;
                sendData[7] = (byte) 0x01;
                mSerialPortUtil.sendSerialPort(sendData);
            } else if (device.equals("remotectrl")) {
                sendData[2] = (byte) 0x03;
                sendData[7] = (byte) 0x02;
                mSerialPortUtil.sendSerialPort(sendData);
            } else if (device.equals("miniremotectrl")) {
                // State 0 switches the mini remote off (0x0d) and state 1 switches it on (0x0c),
                // the same bytes the two mini-remote buttons send.
                if (state == 0) {
                    sendData[2] = (byte) 0x0d;
                    sendData[7] = (byte) 0x0c;
                    mSerialPortUtil.sendSerialPort(sendData);
                } else if (state == 1) {
                    sendData[2] = (byte) 0x0c;
                    sendData[7] = (byte) 0x0b;
                    mSerialPortUtil.sendSerialPort(sendData);
                }
            } else if (device.equals("posbar")) {
                if (state == 0) {
                    sendData[2] = (byte) 0x04;
                    sendData[7] = (byte) 0x03;
                    mSerialPortUtil.sendSerialPort(sendData);
                } else if (state == 1) {
                    sendData[2] = (byte) 0x05;
                    sendData[7] = (byte) 0x04;
                    mSerialPortUtil.sendSerialPort(sendData);
                }
            } else if (device.equals("charge")) {
                if (state == 0) {
                    sendData[2] = (byte) 0x07;
                    sendData[7] = (byte) 0x06;
                    mSerialPortUtil.sendSerialPort(sendData);
                } else if (state == 1) {
                    sendData[2] = (byte) 0x06;
                    sendData[7] = (byte) 0x05;
                    mSerialPortUtil.sendSerialPort(sendData);
                }
            } else if (device.equals("canopy")) {
                if (state == 0) {
                    sendData[2] = (byte) 0x0a;
                    sendData[7] = (byte) 0x09;
                    mSerialPortUtil.sendSerialPort(sendData);
                } else if (state == 1) {
                    sendData[2] = (byte) 0x0b;
                    sendData[7] = (byte) 0x0a;
                    mSerialPortUtil.sendSerialPort(sendData);
                }
            } else if (device.equals("system")) {
                // Only state 0 triggers the reset frame. Because this frame is freshly built,
                // setting byte 3 needs no restore.
                if (state == 0) {
                    sendData[2] = (byte) 0x80;
                    sendData[3] = (byte) 0x10;
                    sendData[7] = (byte) 0x8f;
                    mSerialPortUtil.sendSerialPort(sendData);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one debug frame per checkbox change. Byte 3 carries the new checked state and byte 4
     * the pin index, and the checksum is recomputed each time because both bytes vary.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Byte 3 is set before the switch, so the on/off flag is always current even if the view
        // id is not matched below.
        if (isChecked) {
            sendDebugData[3] = (byte) 0x01;
        } else {
            sendDebugData[3] = (byte) 0x00;
        }
        switch (compoundButton.getId()) {
            case R.id.chk_gpio_0:
                sendDebugData[4] = (byte) 0;
                break;
            case R.id.chk_gpio_1:
                sendDebugData[4] = (byte) 1;
                break;
            case R.id.chk_gpio_2:
                sendDebugData[4] = (byte) 2;
                break;
            case R.id.chk_gpio_3:
                sendDebugData[4] = (byte) 3;
                break;
            case R.id.chk_gpio_4:
                sendDebugData[4] = (byte) 4;
                break;
            case R.id.chk_gpio_5:
                sendDebugData[4] = (byte) 5;
                break;
            case R.id.chk_gpio_6:
                sendDebugData[4] = (byte) 6;
                break;
            case R.id.chk_gpio_7:
                sendDebugData[4] = (byte) 7;
                break;
            case R.id.chk_gpio_8:
                sendDebugData[4] = (byte) 8;
                break;
            case R.id.chk_gpio_9:
                sendDebugData[4] = (byte) 9;
                break;
            case R.id.chk_gpio_10:
                sendDebugData[4] = (byte) 10;
                break;
            case R.id.chk_gpio_11:
                sendDebugData[4] = (byte) 11;
                break;
            case R.id.chk_gpio_12:
                sendDebugData[4] = (byte) 12;
                break;
            case R.id.chk_gpio_13:
                sendDebugData[4] = (byte) 13;
                break;
            case R.id.chk_gpio_14:
                sendDebugData[4] = (byte) 14;
                break;
            case R.id.chk_gpio_15:
                sendDebugData[4] = (byte) 15;
                break;
            // An unmatched id leaves byte 4 at the previous pin index, so the frame would target
            // the last toggled pin.
            default:
                break;
        }
        // For example, checking pin 3 gives 0x55 + 0xAA + 0x01 + 0x01 + 0x03 = 0x104, so byte 7
        // becomes 0x04.
        sendDebugData[7] = checkSum(sendDebugData, 7);
        mSerialPortUtil.sendSerialPort(sendDebugData);
    }

    /**
     * Adds bytes 0 up to but not including endPos. Byte arithmetic wraps modulo 256, so the result
     * is the low 8 bits of the sum. The command-frame checksums written by hand follow the same
     * rule.
     */
    private byte checkSum(byte[] dataArray, int endPos) {
        byte total = 0x00;
        for (int i = 0; i < endPos; i++) {
            // The compound assignment casts back to byte after each addition, so the total wraps
            // instead of growing. For example, 0x55 + 0xAA gives 0xFF, which is -1, and adding
            // 0x02 then gives 0x01.
            total += dataArray[i];
        }
        return total;
    }
}
