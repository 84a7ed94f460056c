/*
 * Keeps the music stream loud while a bell service watches the phone's motion, and puts the volume
 * back when the user presses stop. onCreate saves the user's original music volume, registers for
 * linear-acceleration and gravity sensors, builds a screen with a volume slider and a stop button,
 * then starts and binds MainService. Each sensor reading is forwarded to the bound service, which
 * decides when to ring. The preference key "volume" holds the volume to restore, with -1 meaning
 * none is saved, and "vol" holds the slider's chosen volume; the stop button and onDestroy share
 * the -1 marker so registrations are released once.
 */
package jp.eldeza.apli.walkerbell;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

public class MainActivity extends Activity implements SensorEventListener {

    private LinearLayout rootLayout = null;
    private Button button = null;

    private AudioManager audioManager = null;
    /**
     * Music volume found before this app changed it, restored by the stop button; -1 means nothing
     * is saved, and onDestroy reads -1 as already released.
     */
    private int volume = 0;

    //サービス関連
    private MainService mainService = null;
    /**
     * Registered for MainService.ACTION broadcasts; its onReceive does nothing, but it must be
     * unregistered before the activity goes away.
     */
    private final AlertMainReceiver receiver = new AlertMainReceiver();

    //保存データ
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor = null;
    /**
     * Chosen music volume on the 0..volMax scale, kept as a float so the slider percentage can be
     * recovered from it.
     */
    private float vol = 0;
    private float volMax = 0;


    //センサー関連
    private SensorManager sensorManager = null;
    private Sensor accelerometerSensor = null;
    private Sensor gravitySensor = null;

    float[] mValues = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //タイトルバーを削除
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setTheme(android.R.style.Theme_Holo);

        //保存データ設定
        preferences = getApplicationContext().getSharedPreferences("pockettimer", Context.MODE_PRIVATE);
        //editorのインスタンスを取得
        editor = preferences.edit();

        // A saved value other than -1 means an earlier run changed the volume without pressing
        // stop, so that older original is kept instead of the current, already raised level.
        volume = preferences.getInt("volume", -1);

        //オーディオマネージャーの設定
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Only the first capture is stored, and it is committed at once, so a kill before stop
        // still leaves the true original to restore.
        if(volume == -1) {
            //現在のボリュームを取得
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            //ボリュームセーブ
            editor.putInt("volume", volume);
            editor.commit();
        }
        //音量の変更
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        // センサーの設定
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The first sensor of each type is used; if the device has none, the field stays null.
        List<Sensor> accelerometerSensors = sensorManager.getSensorList(Sensor.TYPE_LINEAR_ACCELERATION);//重力を除く加速度センサー
        if (!accelerometerSensors.isEmpty()) {
            accelerometerSensor = accelerometerSensors.get(0);
        }
        List<Sensor> gravitySensors = sensorManager.getSensorList(Sensor.TYPE_GRAVITY);//重力センサー
        if (!gravitySensors.isEmpty()) {
            gravitySensor = gravitySensors.get(0);
        }
        //センサーリスナー登録
        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        //ルートレイアウト設定
        rootLayout = new LinearLayout(this);
        rootLayout.setBackgroundColor(Color.rgb(50,128,255));//背景色 青
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        //空行追加
        br(rootLayout);
        br(rootLayout);
        br(rootLayout);
        br(rootLayout);

        //ボリューム設定
        volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // -1 marks a first run with no saved slider volume.
        vol = preferences.getFloat("vol", -1);
        SeekBar barVol = new SeekBar(this);
        barVol.setMax(100);

        if(vol == -1) {
            // Default is half the maximum: with volMax 15, vol = 15 / 100 * 50 = 7.5, and the
            // stream is set to 7 after truncation; the division is in float because volMax is a
            // float.
            vol = volMax / 100 * 50;
            barVol.setProgress(50);
            editor.putFloat("vol", vol);
            editor.commit();
        }else{
            // Converts the saved volume back to a percentage, e.g. 7.5 * 100 / 15 = 50.
            barVol.setProgress((int)(vol * 100 / volMax));
        }
        // This replaces the maximum volume set just above, so the stream ends at the slider's
        // level.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)vol, 0);

        barVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            // The volume is applied and saved only when the drag ends, not on every progress step.
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress(); //get progress of seekbar when user stops seeking
                vol = volMax / 100 * progress;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)vol, 0);
                editor.putFloat("vol", vol);
                editor.commit();
            }
        });
        rootLayout.addView(barVol);


        //空行追加&ボタン
        br(rootLayout);
        br(rootLayout);
        br(rootLayout);
        br(rootLayout);

        //ストップボタン
        button = new Button(this);
        button.setText("ストップ");
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters: the original volume is restored, then -1 is saved so the next
                // launch captures a fresh original, and onDestroy sees -1 and skips releasing what
                // is released here.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                //センサーリスナー解除
                sensorManager.unregisterListener(MainActivity.this);
                volume = -1;
                editor.putInt("volume", volume);
                editor.commit();
                // Clearing the loop flag lets the bell thread exit after its current pass, before
                // the service is stopped and unbound.
                mainService.setThreadLoopFlg(false);
                mainService.stopSelf();
                unbindService(serviceConnection);
                unregisterReceiver(receiver);
                finish();
            }
        });
        rootLayout.addView(button);


        //画面出力
        setContentView(rootLayout);

        //並行処理関連////////////////////////////////////////////////
        // サービスの開始
        Intent intent = new Intent(this,MainService.class);
        // Started as a foreground service so it runs apart from the binding; MainService answers
        // with startForeground in onStartCommand.
        startForegroundService(intent);
        // 受信インテントのフィルター設定
        IntentFilter intentServiceFilter = new IntentFilter(MainService.ACTION);
        // 受信レシーバの登録
        registerReceiver(receiver, intentServiceFilter);
        //サービスの結合
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        unbindService(serviceConnection);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving without the stop button (back, rotation) releases what onCreate registered.
        // The stop button has already released them and set volume to -1.
        if (volume != -1) {
            sensorManager.unregisterListener(this);
            unbindService(serviceConnection);
            unregisterReceiver(receiver);
        }
    }
    @Override
    protected void onRestart(){
        super.onRestart();
    }

    /**
     * Clones the values because the framework may reuse the event's array; the service keeps the
     * reference, and its bell thread compares the previous acceleration array with the new one.
     */
    public void onSensorChanged(SensorEvent event) {
        // センサーの値を取得
        mValues = event.values.clone();
        // サービス結合前の値は渡さない
        if (mValues != null && mainService != null) {
            mainService.setMeasurementValue(event.sensor.getType(), mValues, Calendar.getInstance());
        }
    }
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}


    //空行追加
    public void br(ViewGroup vg){
        // Adds an empty single-line TextView as a vertical spacer.
        TextView tv1 = new TextView(this);
        tv1.setText("");
        tv1.setSingleLine();
        vg.addView(tv1);
    }

    //オプションボタン////////////////////////////////////////////////
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 1 and 2 are the cases handled in onOptionsItemSelected.
        menu.add(0, 1, 0, "プライバシーポリシー");
        menu.add(0, 2, 0, "Sample Home Page");
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {	//オプションボタン関連
        switch (item.getItemId()) {
            case 1:
                // Swaps the whole screen for the layout holding the web view, so the slider and
                // stop button are no longer shown.
                setContentView(R.layout.main);
                WebView privacyPolicy = findViewById(R.id.webview);
                privacyPolicy.loadUrl("https://app.example/android_appli/ex/privacy_policy.html");
                return true;
            case 2:
                setContentView(R.layout.main);
                WebView homePageWeb = findViewById(R.id.webview);
                // Only the home page gets JavaScript enabled; the privacy policy page loads with
                // WebView's default settings.
                homePageWeb.getSettings().setJavaScriptEnabled(true);
                homePageWeb.loadUrl("https://app.example/home/");
                return true;
            default:
                return true;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    private class AlertMainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service runs in this process, so the binder is cast to reach the service object
            // directly; startCounting then builds the sound player and the bell thread.
            mainService = ((MainService.AlertMainBinder) iBinder).getService();
            mainService.startCounting();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference stops onSensorChanged from forwarding readings.
            mainService = null;
        }

    };
}
