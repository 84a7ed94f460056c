/*
 * Foreground service that rings a bell sound from the latest motion readings handed to it by the
 * bound activity. onStartCommand posts the notification that keeps it in the foreground; onBind
 * arms startCounting, which loads the sound into a SoundPool and starts a thread that checks the
 * readings every 500 ms. setMeasurementValue, called on the main thread, swaps in new arrays that
 * the thread reads through volatile fields, and clearing threadLoopFlg through setThreadLoopFlg or
 * onDestroy ends the loop.
 */
package jp.eldeza.apli.walkerbell;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.IBinder;

import java.util.Calendar;

public class MainService extends Service{
    public static final String ACTION = "WalkerBell Main Service";

    //姿勢
    private int sensorType;
    /**
     * Latest arrays from setMeasurementValue; volatile because the main thread writes them and the
     * bell thread reads them.
     */
    private volatile float[] aclValue;
    private volatile float[] grvValue;
    /**
     * Acceleration array seen on the bell thread's previous pass; it starts as the same zero array
     * as aclValue, so the first pass finds no change and stays silent.
     */
    private float[] aclValuebk;

    private volatile boolean threadLoopFlg = false;
    private Thread trd = null;

    /**
     * Set by onBind and consumed by startCounting, so one bind starts at most one bell thread.
     */
    private boolean threadInitFlg = false;

    /////////音関連//////////////////////////////////////////////////////////////////////////////////
    private SoundPool mSePlayer;
    private static final int MAX_STREAMS = 10;
    int mSound = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        aclValue = new float[3];
        grvValue = new float[3];
        aclValuebk = aclValue;
    }
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //通知処理
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // The channel id "service" must match the id given to the builder below.
        NotificationChannel channel = new NotificationChannel("service", "歩行者用ベル", NotificationManager.IMPORTANCE_DEFAULT);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(getApplicationContext(), "service")
                    .setContentTitle("歩行者用ベル")
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    .setContentText("アプリを開始しました")
                    .build();
            startForeground(1, notification);
        }
        return START_NOT_STICKY;//強制終了後はサービス再起動しない。
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bell thread ends after its current pass instead of running on without the player.
        threadLoopFlg = false;

        //音関連の後始末
        if( mSePlayer != null ) {
            mSePlayer.release();
            mSePlayer = null;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        threadInitFlg = true;
        return new AlertMainBinder();
    }
    class AlertMainBinder extends Binder {
        MainService getService() {
            return MainService.this;
        }
    }

    public void startCounting() {
        // Without a fresh onBind, the service stops itself instead of starting the bell thread.
        if(!threadInitFlg){
            stopSelf();
            return;
        }
        threadInitFlg = false;
        threadLoopFlg = true;


        // SoundPoolの設定
        mSePlayer = new SoundPool( MAX_STREAMS, AudioManager.STREAM_MUSIC, 0 );
        //効果音の読み込み
        mSound = mSePlayer.load( getApplicationContext(), R.raw.sound, 1 );

        trd = new Thread(new Runnable() {
            public void run() {
                while(threadLoopFlg) {
                    // Any exception in a pass is dropped, and the loop goes on while the flag is
                    // set.
                    try {
                        //ベル再生判断(z軸で判定)
                        if (grvValue[0] >= grvValue[1]) {
                            if (!(grvValue[0] >= grvValue[2])) {
                                // Both branches play the same sound, so this rings when z
                                // acceleration changed by at least 1 in either direction since the
                                // last pass, e.g. 0.2 then -1.0 gives a change of 1.2.
                                if (aclValuebk[2] - aclValue[2] >= 1) {
                                    mSePlayer.play(mSound, 1.0f, 1.0f, 0, 0, 1.0f);
                                } else if (aclValue[2] - aclValuebk[2] >= 1) {
                                    mSePlayer.play(mSound, 1.0f, 1.0f, 0, 0, 1.0f);
                                }
                            }
                        } else {
                            if (!(grvValue[1] >= grvValue[2])) {
                                if (aclValuebk[2] - aclValue[2] >= 1) {
                                    mSePlayer.play(mSound, 1.0f, 1.0f, 0, 0, 1.0f);
                                } else if (aclValue[2] - aclValuebk[2] >= 1) {
                                    mSePlayer.play(mSound, 1.0f, 1.0f, 0, 0, 1.0f);
                                }
                            }
                        }
                        // The next pass compares with this reading.
                        aclValuebk = aclValue;
                        Thread.sleep(500);
                    } catch (Exception e) {

                    }
                }

            }
        });
        //スレッド開始
        trd.start();
    }
    @Override
    public void onRebind(Intent intent) {}
    /**
     * Returning true from onUnbind makes the system call onRebind rather than onBind for later
     * binds, so threadInitFlg is not set again for them.
     */
    @Override
    public boolean onUnbind(Intent intent) {return true;}

    /**
     * Readings of other types are ignored; sensorType keeps the last type given either way.
     */
    public void setMeasurementValue(int sensorType, float[] value, Calendar calendar){
        this.sensorType = sensorType;
        switch (sensorType){
            case Sensor.TYPE_LINEAR_ACCELERATION://重力センサーぬき
                this.aclValue = value;
                break;
            case Sensor.TYPE_GRAVITY://重力センサー
                this.grvValue = value;
                break;
            default:
        }
    }
    public void setThreadLoopFlg(boolean inputFlg){
        threadLoopFlg = inputFlg;
    }

    public void stopCounting(){
    }
}
