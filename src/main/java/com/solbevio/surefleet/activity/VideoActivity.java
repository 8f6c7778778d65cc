/*
 * Runs a dashcam screen. The back camera's frames are drawn through one EGL context onto the
 * on-screen SurfaceView and, while no save is under way, also into a VideoEncoder's input surface.
 * Once GPS speed reaches 5 mph, accelerometer readings are checked against per-axis g thresholds.
 * A threshold hit or the report button leads to onIncidentDetected, which stores an Accident in
 * Realm and posts a delayed MSG_CAPTURE to CaptureHandler; that calls capture, and the encoder's
 * save callback comes back as MSG_FILE_SAVE_COMPLETE to onFileSaved, which stores speed telemetry,
 * starts the upload service and picks the false-detection or accident dialog. onStart builds the
 * camera, sensors, sampler and thresholds, and onStop tears the camera, encoder and GL objects
 * down again.
 */
package com.solbevio.surefleet.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.solbevio.surefleet.App;
import com.solbevio.surefleet.LocationTracker;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.RequestHeaders;
import com.solbevio.surefleet.capture.CameraHelper;
import com.solbevio.surefleet.capture.EglCore;
import com.solbevio.surefleet.capture.PermissionHelper;
import com.solbevio.surefleet.capture.SurfaceSource;
import com.solbevio.surefleet.capture.TextureDrawer;
import com.solbevio.surefleet.capture.VideoEncoder;
import com.solbevio.surefleet.capture.WindowSurface;
import com.solbevio.surefleet.dialog.AccidentDialog;
import com.solbevio.surefleet.dialog.FalseDetectionDialog;
import com.solbevio.surefleet.dialog.PaymentDialog;
import com.solbevio.surefleet.dialog.ProcessingDialog;
import com.solbevio.surefleet.location.SpeedTracker;
import com.solbevio.surefleet.model.Accident;
import com.solbevio.surefleet.model.Announcement;
import com.solbevio.surefleet.model.Inspection;
import com.solbevio.surefleet.model.Telemetry;
import com.solbevio.surefleet.model.User;
import com.solbevio.surefleet.model.UserEvent;
import com.solbevio.surefleet.service.SendPendingVideosService;
import com.solbevio.surefleet.utils.RingBuffer;
import com.solbevio.surefleet.utils.billing.BillingManager;
import com.solbevio.surefleet.utils.billing.PurchaseListener;

import io.realm.RealmList;
import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Acts as the listener for three sources: new frames from the camera SurfaceTexture, accelerometer
 * events and the preview SurfaceView's lifecycle. All three feed state that is read on the UI
 * thread.
 */
public class VideoActivity extends AppCompatActivity
        implements SurfaceTexture.OnFrameAvailableListener, SensorEventListener, SurfaceHolder.Callback {

    /**
     * Set to true in toggleRecording when a location permission request is started from the record
     * or report button.
     */
    boolean awaitingPermission = false;
    /**
     * stoppedWhileRecording copies recording in onStop and decides whether the "no longer
     * recording" notification is posted. leftForReport suppresses that notification once the user
     * moves on to the report screen. dialogShowing blocks a second incident while one is being
     * processed or shown. recording is the armed state that onSensorChanged needs before it checks
     * the accelerometer.
     */
    private boolean stoppedWhileRecording = false, leftForReport = false, dialogShowing = false, recording = false;
    /**
     * Registered for call-state changes in onCreate and unregistered in onDestroy.
     */
    private PhoneStateListener callListener = new VideoActivity.CallStateListener();
    /**
     * Filled on every frame from the camera texture, then used for both the screen draw and the
     * encoder draw, so both outputs get the same orientation.
     */
    private final float[] transformMatrix = new float[16];
    /**
     * Thresholds in g (multiples of earth gravity) for each accelerometer axis. These starting
     * values are overwritten in onStart with the sensitivity-adjusted ones.
     */
    private Double thresholdX = 10d, thresholdY = 2d, thresholdZ = 2.4d;
    /**
     * Holds the pending dim runnables posted by dimScreen. keepScreenOn clears every one of them
     * at once.
     */
    Handler dimHandler = new Handler();
    /**
     * Registered in onStart and unregistered in onStop, so it only reacts while the screen is
     * started. When GPS is switched off during recording, it disarms recording and asks the user
     * to turn location back on.
     */
    private BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // If GPS goes off while not recording, the change is ignored here.
                    // toggleRecording shows its own prompt the next time recording is started.
                    if (recording) {
                        recording = false;
                        updateRecordingUi();
                        new android.support.v7.app.AlertDialog.Builder(VideoActivity.this)
                                .setTitle("Location required")
                                .setMessage("So we can inform emergency services of your location if required \n\nYour location is never sent to our servers unless an incident is detected")
                                .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                                    }
                                })
                                .setNegativeButton("Cancel", null)
                                .show();
                    }
                }
            }
        }
    };

    /**
     * When the phone rings, restores full brightness and, if recording, restarts the 15 s dim
     * countdown, so the screen is readable during the call.
     */
    public class CallStateListener extends PhoneStateListener {

        @Override public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    keepScreenOn();
                    if (recording) {
                        dimScreen();
                    }
                    break;
            }
        }
    }

    private static final String LOG = "Video Activity";

    /**
     * The same 1280x720 size is requested from the camera, given to the encoder and used as the
     * encoder draw viewport.
     */
    private static final int CAMERA_WIDTH = 1280;
    private static final int CAMERA_HEIGHT = 720;
    private static final int CAMERA_FPS = 30;

    /**
     * Bits per second given to VideoEncoder.
     */
    private static final int BIT_RATE = 6000000;

    /**
     * The two location codes record which button asked for permission. onRequestPermissionsResult
     * uses them to replay the click on the matching button.
     */
    private static final int CAMERA_REQUEST_CODE = 9222;
    private static final int LOCATION_REQUEST_CODE = 900;
    private static final int FORCE_LOCATION_REQUEST_CODE = 901;

    private RelativeLayout rootLayout;

    private Button reportButton;
    private ImageButton recordButton;
    private VideoActivity.CaptureHandler handler;

    private SensorManager sensorManager;
    private EglCore eglCore;
    private WindowSurface windowSurface;

    /**
     * saving is true from capture until onFileSaved. While it holds, drawFrame stops feeding both
     * the encoder and the speed sampler. capturePending is set in onStop when a MSG_CAPTURE was
     * still queued, and onStart reposts the capture from it.
     */
    private boolean saving, capturePending;
    private TextView recordText;

    private VideoEncoder videoEncoder;
    private WindowSurface encoderWindowSurface;
    /**
     * Frame rate in thousandths, as returned by CameraHelper.chooseFps. For example, 30000 means
     * 30 fps, and createEncoder divides by 1000 to get it back.
     */
    private int previewFps;

    private Camera camera;
    private int textureId;
    private SurfaceTexture cameraTexture;
    private TextureDrawer textureDrawer;

    /**
     * Id of the current incident. It names the mp4 file, the Accident row and the telemetry
     * session, and the crash dialog's cancel clears it.
     */
    private String videoUuid;
    private File videoFile;

    /**
     * Holds the latest 900 SpeedTracker samples, one per frame drawn while not saving. At 30 fps
     * this is 900 / 30 = 30 seconds of speed history. onStart recreates it and onStop drops it.
     */
    private RingBuffer speedSampler;

    /**
     * Speed in mph at the moment the accelerometer threshold was crossed. onFileSaved compares it
     * with the speed after the capture.
     */
    private float lastSpeed;

    private View recordingDot;
    private ImageView accountIcon,demoIcon;
    /**
     * Shown from detection until the saved file comes back, then dismissed in onFileSaved.
     */
    com.solbevio.surefleet.dialog.ProcessingDialog processingDialog;
    PaymentDialog payDialog;

    /**
     * Wires the surface callback, sensors, views and call listener. If a User row exists, it
     * routes to the terms screen when terms are unaccepted and shows the pay dialog when the user
     * has neither a subscription flag nor a license. With no stored user id, it finishes before
     * the GPS prompt and button binding run.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        SurfaceView sv = findViewById(R.id.continuousCapture_surfaceView);
        sv.getHolder().addCallback(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        rootLayout = findViewById(R.id.root_layout);
        recordingDot = findViewById(R.id.rec_dot);
        accountIcon = findViewById(R.id.img_account);
        demoIcon = findViewById(R.id.img_demo_video);
        recordText = findViewById(R.id.txt_record);
        recordButton = findViewById(R.id.btn_record);
        reportButton = findViewById(R.id.btn_report);
        // The window is kept awake permanently, so "dimming" in this class means lowering window
        // brightness, never letting the screen sleep.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler = new VideoActivity.CaptureHandler(this);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        // The Realm instance is opened and closed within this method, and the User object is only
        // touched before realm.close().
        final Realm realm = Realm.getDefaultInstance();
        final User user = realm.where(User.class).findFirst();

        if (user != null) {
            if (!user.getTermsAccepted()) {
                startActivity(new Intent(VideoActivity.this, TermsAndConditionsActivity.class));
            }
            user.refreshIfStale(this);
            // This flag is written by checkPurchases after querying the billing client.
            boolean isSubscribed = App.getInstance().preferences.getBoolean(getString(R.string.is_subscribed), false);
            if (!isSubscribed && !user.getLicense()) {
                showPayDialog();
            }
        }
        realm.close();
        if (App.getInstance().getStoredUserId() == null) {
            Toast.makeText(
                    App.getInstance(),
                    "Error not logged in",
                    Toast.LENGTH_SHORT
            ).show();
            finish();
            return;
        }
        // When GPS is off at launch, asks non-cancelably whether to open the location settings
        // screen. "No" only closes the dialog.
        LocationManager lm = LocationTracker.getInstance(this).getLocationManager();
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setMessage(R.string.gps_disabled_message)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);

                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
            final android.support.v7.app.AlertDialog alert = builder.create();
            alert.show();
        }
        bindButtons();
    }

    /**
     * Opens the first back-facing camera by index and falls back to Camera.open(). It throws if a
     * camera is already held or none can be opened, so callers check camera == null first. It then
     * lets CameraHelper pick the preview size and a frame rate. The rate is requested in
     * thousandths: desiredFps 30 is passed as 30000, and the result is stored in previewFps. The
     * recording hint is set before the parameters are applied.
     */
    private void startCamera(int desiredWidth, int desiredHeight, int desiredFps) {
        if (camera != null) {
            throw new RuntimeException("camera already initialized");
        }

        Camera.CameraInfo info = new Camera.CameraInfo();

        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                camera = Camera.open(i);
                break;
            }
        }
        if (camera == null) {
            Log.d(LOG, "No front-facing camera found; opening default");
            camera = Camera.open();    // opens first back-facing camera
        }
        if (camera == null) {
            throw new RuntimeException("Unable to open camera");
        }

        Camera.Parameters parms = camera.getParameters();

        CameraHelper.setPreviewSize(parms, desiredWidth, desiredHeight);
        previewFps = CameraHelper.chooseFps(parms, desiredFps * 1000);
        parms.setRecordingHint(true);
        camera.setParameters(parms);

        Camera.Size cameraPreviewSize = parms.getPreviewSize();
        String previewFacts = cameraPreviewSize.width + "x" + cameraPreviewSize.height +
                " @" + (previewFps / 1000.0f) + "fps";
        Log.i(LOG, "Camera config: " + previewFacts);
    }

    /**
     * Runs on the UI thread via CaptureHandler after the encoder reports the file written, and
     * throws if no save was under way. It converts the frozen speed history into Telemetry rows
     * and starts the upload service for this clip. After dismissing the processing dialog, it
     * shows the accident dialog for manual reports. For automatic detections, it checks whether
     * speed dropped after the impact: without a drop the Accident is archived and a
     * false-detection dialog is shown; with a drop an alert sound plays before the accident
     * dialog.
     */
    private void onFileSaved(int totalFrames) {
        Log.d(LOG, "fileSaveComplete " + totalFrames);
        if (!saving) {
            throw new RuntimeException("WEIRD: got fileSaveComplete when not in progress");
        }
        saving = false;
        try {
            // The snapshot is taken after drawFrame stopped sampling (saving was set in capture),
            // so it ends at the capture moment.
            SpeedTracker[] speeds = speedSampler.snapshot();
            for (int i = 0; i < speeds.length; i++) {
                Log.d("Speed " + i, "" + speeds[i].getSpeed());
            }
            // frames counts every slot, empty ones included, so slot i always maps to i/30 seconds
            // into the clip.
            int frames = 0;
            double last = 0;
            final Realm realm = Realm.getDefaultInstance();
            final RealmList<Telemetry> speedList = new RealmList<>();
            for (int i = 0, speedsLength = speeds.length; i < speedsLength; i++) {
                final SpeedTracker s = speeds[i];
                // The whole clip's length in slots, used as the provisional end time of each new
                // sample.
                int combinedFrames = speedsLength;
                if (s != null) {
                    // Only store a sample when the speed changed (the first one is always stored)
                    if (last != s.getSpeed() || frames == 0) {
                        Telemetry speedm = new Telemetry();
                        speedm.setDeviceId(UUID.randomUUID().toString());
                        speedm.setSessionId(videoUuid);
                        Log.e("speed", "" + s.getSpeed());
                        // The speed is kept in the provider field as text of width 7 with three
                        // decimals. For example, 12.5 becomes " 12.500".
                        speedm.setProvider(String.format("%7.3f", s.getSpeed()));
                        // recordedAt is this sample's offset in the clip. For slot 2, 2 / 30.0 =
                        // 0.0667 gives "00:00:00.067".
                        speedm.setRecordedAt(String.format("00:00:%06.3f", frames / 30.0));
                        // The note starts as the end of the whole clip: with 900 slots, 900 / 30.0
                        // gives "00:00:30.000". When a later sample is added, the previous entry's
                        // note is replaced by that sample's start, so every entry ends up holding
                        // its own end time.
                        speedm.setNote(String.format("00:00:%06.3f", combinedFrames / 30.0));
                        if (speedList.size() > 0) {
                            speedList.last().setNote(speedm.getRecordedAt());
                        }
                        last = s.getSpeed();
                        speedList.add(speedm);
                    }
                }
                frames++;
            }
            Log.d(LOG, "Speeds Finished");
            // All telemetry rows of the clip are written in one transaction.
            realm.executeTransaction(new Realm.Transaction() {
                @Override public void execute(Realm transactionRealm) {
                    transactionRealm.copyToRealm(speedList);
                }
            });
            realm.close();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, SendPendingVideosService.class);
        // The clip's uuid is passed to the upload service under the "single" extra.
        intent.putExtra("single", videoUuid);
        startService(intent);

        updateRecordingUi();

        double mph = 0;
        try {
            Location loc = LocationTracker.getInstance(this).getLastLocation();
            // Location speed is in metres per second; 2.2369 converts it to mph, so 10 m/s gives
            // 22.369 mph. If no location is available, the exception leaves mph at 0, which counts
            // as a speed drop below.
            mph = loc.getSpeed() * 2.2369f;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (processingDialog != null) {
            processingDialog.dismiss();
            processingDialog = null;
        }

        // manualRecord is true when the report button started this incident, so manual reports
        // skip the speed test.
        if (manualRecord) {
            showCrashDialog();
            return;
        }

        // The speed did not drop after the detected impact, so treat it as a false detection
        if (!(mph < (lastSpeed / 2)) && !((mph < 5) && lastSpeed < 5)) {
            final Realm realm = Realm.getDefaultInstance();
            final Accident accident = realm.where(Accident.class).equalTo("uuid", videoUuid).findFirst();
            if (accident != null) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override public void execute(Realm transactionRealm) {
                        accident.realmSetArchived(true);
                        transactionRealm.copyToRealmOrUpdate(accident);
                    }
                });
            }
            realm.close();
            // Cleared before the false-detection dialog, so a new impact can be detected while it
            // is on screen. Its report button still leads to the accident dialog.
            dialogShowing = false;
            final FalseDetectionDialog falseDetectionDialog = new FalseDetectionDialog();
            falseDetectionDialog.setReportListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    falseDetectionDialog.dismiss();
                    showCrashDialog();
                }
            });
            falseDetectionDialog.show(getSupportFragmentManager(), "false_detection_dialog");
            dimScreen();
        } else {
            // An audible alert plays before the accident dialog. The player releases itself when
            // playback ends.
            MediaPlayer mp = MediaPlayer.create(VideoActivity.this, R.raw.audio_alert);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    mp.release(); // Release the reference after media has been played
                }
            });
            mp.start();
            showCrashDialog();
        }

    }

    /**
     * Any touch on the root layout restores full brightness and, while recording, restarts the dim
     * countdown; the touch is consumed. The record button toggles recording, and the report button
     * takes the manual-incident path.
     */
    private void bindButtons() {
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                keepScreenOn();
                if (recording) {
                    dimScreen();
                }
                return true;
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                toggleRecording(false);
            }
        });
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                toggleRecording(true);
            }
        });
    }

    /**
     * Needs eglCore and cameraTexture from surfaceCreated. If the camera is already open, it
     * attaches the camera to the texture and starts the preview first. It then builds the encoder
     * at the fixed capture size with previewFps / 1000 (30000 gives 30) and the handler as its
     * callback. Finally it wraps the encoder's input surface in a WindowSurface on the same
     * EglCore, so one texture can be drawn to both outputs. IOExceptions are rethrown unchecked.
     */
    private void createEncoder() {
        if (camera != null) {
            Log.d(LOG, "starting camera preview");
            try {
                camera.setPreviewTexture(cameraTexture);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
            camera.startPreview();
        }

        try {
            videoEncoder = new VideoEncoder(
                    CAMERA_WIDTH, CAMERA_HEIGHT, BIT_RATE, previewFps / 1000, 30, handler
            );
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        encoderWindowSurface =
                new WindowSurface(eglCore, videoEncoder.getInputSurface(), true);
    }

    /**
     * The handler was created on the UI thread in onCreate, so this hands every frame to drawFrame
     * on that thread, where the EGL context is made current.
     */
    @Override public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        handler.sendEmptyMessage(CaptureHandler.MSG_FRAME_AVAILABLE);
    }

    /**
     * Draws one camera frame to the screen and, while no save is under way, to the encoder as
     * well. It returns early after onStop has released the GL objects.
     */
    private void drawFrame() {
        if (eglCore == null) {
            Log.d(LOG, "Skipping drawFrame after shutdown");
            return;
        }
        // The screen surface must be current before updateTexImage, because the camera texture
        // belongs to this EGL context.
        windowSurface.makeCurrent();

        cameraTexture.updateTexImage();
        cameraTexture.getTransformMatrix(transformMatrix);

        SurfaceView sv = findViewById(R.id.continuousCapture_surfaceView);
        // The screen draw uses the view's own size, while the encoder draw below uses the fixed
        // 1280x720.
        GLES20.glViewport(0, 0, sv.getWidth(), sv.getHeight());
        textureDrawer.draw(textureId, transformMatrix);

        windowSurface.swapBuffers();

        // While a save is under way, no frames reach the encoder and no speed samples are added,
        // so the speed history stays aligned with the saved clip.
        if (!saving) {
            if (speedSampler != null) {
                try {
                    speedSampler.add(new SpeedTracker(this));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            encoderWindowSurface.makeCurrent();
            GLES20.glViewport(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
            textureDrawer.draw(textureId, transformMatrix);
            // Pending encoder output is drained before the next frame is submitted with
            // swapBuffers.
            videoEncoder.drain();

            // Encoded frames are stamped with the camera's capture timestamp rather than the time
            // of drawing.
            encoderWindowSurface.setPresentationTime(cameraTexture.getTimestamp());
            encoderWindowSurface.swapBuffers();
        }
    }

    /**
     * Builds the GL pipeline in dependency order: an EglCore with the recordable flag (needed for
     * the encoder surface), the screen surface made current so GL calls have a context, an
     * external texture with the SurfaceTexture the camera writes into, and finally the encoder.
     */
    @Override public void surfaceCreated(SurfaceHolder sh) {
        Log.d(LOG, "surfaceCreated holder=" + sh);

        eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);

        windowSurface = new WindowSurface(eglCore, sh.getSurface(), false);
        windowSurface.makeCurrent();

        textureDrawer = new TextureDrawer(new SurfaceSource(SurfaceSource.SourceType.TEXTURE_EXT));
        textureId = textureDrawer.createTexture();

        cameraTexture = new SurfaceTexture(textureId);
        cameraTexture.setOnFrameAvailableListener(this);

        createEncoder();
    }

    @Override public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
        Log.d(LOG, "surfaceChanged fmt=" + format + " size=" + width + "x" + height +
                " holder=" + sh);
    }

    /**
     * Only logs; the GL objects are released in onStop.
     */
    @Override public void surfaceDestroyed(SurfaceHolder sh) {
        Log.d(LOG, "surfaceDestroyed holder=" + sh);
    }

    /**
     * Nulls the field, so the next onStart passes the camera == null check and startCamera can
     * reopen it.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            Log.d(LOG, "releaseCamera -- done");
        }
    }

    /**
     * Runs once per incident, guarded by dialogShowing. It brightens the screen and shows the
     * processing dialog. For the location it tries the tracker, then the last known GPS fix, then
     * the last known network fix; the two fallbacks need the fine-location permission. It creates
     * a fresh uuid and an mp4 path for it, stores an unresolved Accident with that path and
     * location, and schedules MSG_CAPTURE 10 000 ms later, so the capture runs ten seconds after
     * detection.
     */
    private void onIncidentDetected() {
        if (!dialogShowing) {
            keepScreenOn();
            dialogShowing = true;
            processingDialog = new ProcessingDialog();
            processingDialog.show(getSupportFragmentManager(), "processing_dialog");
            Location loc = LocationTracker.getInstance(this).getLastLocation();
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (loc == null) {
                    loc = LocationTracker.getInstance(this).getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (loc == null) {
                    loc = LocationTracker.getInstance(this).getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }

            videoUuid = UUID.randomUUID().toString();
            // The mkdir result is not checked, so a directory that cannot be created only shows up
            // when the file is written.
            File recDir = new File(Environment.getExternalStorageDirectory(), "/4Sight/");
            if (!recDir.exists() || !recDir.isDirectory()) {
                //noinspection ResultOfMethodCallIgnored
                recDir.mkdir();
            }
            videoFile = new File(recDir.getAbsolutePath() + "/" + videoUuid + ".mp4");
            final Location finalLoc = loc;
            final Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override public void execute(Realm transactionRealm) {
                    Accident accident = new Accident();
                    accident.setUuid(videoUuid);
                    accident.setResolved(false);
                    accident.setReportUrl(videoFile.getAbsolutePath());
                    // Without any fix, the Accident is stored with no coordinates.
                    if (finalLoc != null) {
                        accident.setLongitude(finalLoc.getLongitude());
                        accident.setLatitude(finalLoc.getLatitude());
                    }
                    // The start time is the detection time, not the capture time.
                    accident.setStartTime(Calendar.getInstance().getTime());
                    transactionRealm.copyToRealm(accident);
                }
            });
            realm.close();

            Bundle data = new Bundle();
            data.putString("video_uuid", videoUuid);
            Message msg = new Message();
            msg.setData(data);
            msg.what = CaptureHandler.MSG_CAPTURE;
            handler.sendMessageDelayed(msg, 10000);
            UserEvent.logEvent(null, UserEvent.EventType.ACCIDENT_DETECTED, this);

        }
    }

    /**
     * The view is made unclickable so repeated taps don't start the screen twice, and this
     * activity finishes.
     */
    public void onAccountClick(View v) {
        v.setClickable(false);
        Intent acc = new Intent(VideoActivity.this,SettingsActivity.class);
        startActivity(acc);
        finish();
    }

    /**
     * Opens the tutorial and passes this class as redirect_class, then finishes this activity.
     */
    public void onHelpClick(View v) {
        v.setClickable(false);
        Intent intent = new Intent(VideoActivity.this,TutorialActivity.class);
        intent.putExtra("redirect_class", VideoActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Returns early while there is no location fix. Reaching 5 mph arms recording automatically.
     * While recording, each accelerometer axis is converted to g as an absolute value and compared
     * with its threshold; any single axis over its limit counts as an impact. Example at
     * sensitivity 0: a Y reading of 20 m/s² is 20 / 9.80665 = 2.04 g, which is at least 2, so
     * onIncidentDetected runs. Z at rest reads about 1 g, below 2.4.
     */
    @Override public void onSensorChanged(SensorEvent event) {
        if (LocationTracker.getInstance(this).getLastLocation() == null)
            return;
        float mph = LocationTracker.getInstance(this).getLastLocation().getSpeed() * 2.2369f;
        if (!recording && mph >= 5) {
            recording = true;
            updateRecordingUi();
            dimScreen();
        }

        if (recording && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            View cl = findViewById(R.id.content_layout);
            // Skips the check if the content layout is not in the current view tree.
            if (cl == null) {
                return;
            }

            cl.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, android.R.color.transparent));
            float currentX = event.values[0] / SensorManager.GRAVITY_EARTH;
            float currentY = event.values[1] / SensorManager.GRAVITY_EARTH;
            float currentZ = event.values[2] / SensorManager.GRAVITY_EARTH;

            // sqrt(v * v) is the magnitude of v, so a hit in either direction counts.
            double valueX = Math.sqrt(currentX * currentX);
            double valueY = Math.sqrt(currentY * currentY);
            double valueZ = Math.sqrt(currentZ * currentZ);

            if (valueX >= thresholdX || valueY >= thresholdY || valueZ >= thresholdZ) {
                try {
                    // Saves the speed at impact for the comparison in onFileSaved and marks the
                    // incident as automatic. Later threshold hits are ignored by the dialogShowing
                    // guard in onIncidentDetected.
                    lastSpeed = mph;
                    manualRecord = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
        
                onIncidentDetected();
            }
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * Back is swallowed, so this screen is only left through its own buttons.
     */
    @Override public void onBackPressed() {
        // Ignore
    }

    /**
     * Restores everything onStop released. It requests camera permission, or opens the camera and
     * rebuilds the encoder if the GL context still exists. It refreshes the subscription flag,
     * clears dialogShowing and reposts a capture that was still queued at stop. It registers the
     * accelerometer at the fastest rate, starts an empty 900-slot speed buffer, cancels the
     * notification and wake-up alarm from showRecordingNotification, fetches announcements when
     * due, recomputes thresholds and starts the upload service.
     */
    @Override protected void onStart() {
        super.onStart();

        Log.e("onResume", "Resume");
        if (App.getInstance().getStoredUserId() == null) {
            finish();
        }

        if (!PermissionHelper.isCameraPermissionGranted(this)) {
            PermissionHelper.requestCameraPermission(this);
        } else {
            if (camera == null) {
                startCamera(CAMERA_WIDTH, CAMERA_HEIGHT, CAMERA_FPS);
            }
            if (eglCore != null) {
                createEncoder();
            }
        }
        checkPurchases();
        dialogShowing = false;
        if (capturePending) {
            capturePending = false;
            // A capture cut off by onStop runs again 10 s after the screen returns.
            handler.sendEmptyMessageDelayed(CaptureHandler.MSG_CAPTURE, 10000);
        }
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        speedSampler = new RingBuffer(900);
        if (recording) {
            dimScreen();
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // Id 0 is the notification posted by showRecordingNotification.
            manager.cancel(0);
        }

        Intent alIntent = new Intent (getApplicationContext(), VideoActivity.class);
        alIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        alIntent.setAction(Intent.ACTION_MAIN);
        // This is built from the same intent and request code 0 as in showRecordingNotification,
        // so the cancel below removes that pending 5 s alarm.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, alIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(contentIntent);
        }
        // Announcements are fetched when no timestamp is stored yet, or when the stored one is
        // more than 3 h old: 60 * 60 * 1000 * 3 = 10 800 000 ms.
        if (!App.getInstance().preferences.contains(getString(R.string.currentTime))) {
            App.getInstance().preferences.edit().putLong(getString(R.string.currentTime), System.currentTimeMillis()).apply();
            Announcement.fetchAnnouncements(this, null);
        } else {
            if (App.getInstance().preferences.contains(getString(R.string.currentTime))) {
                long time = App.getInstance().preferences.getLong(getString(R.string.currentTime), 0);
                long timeThreeHoursLess = System.currentTimeMillis() - (60 * 60 * 1000 * 3);
                if (time < timeThreeHoursLess) {
                    Announcement.fetchAnnouncements(this, null);
                }
            }
        }
        // Each sensitivity step adds 0.2 g to every axis, so higher levels need harder impacts.
        // Level 3 adds 0.6, giving X 10.6, Y 2.6 and Z 3.0 g.
        int sensitivityLevel = App.getInstance().preferences.getInt(getString(R.string.gForce_Speed_Setting), 0);
        double increment = sensitivityLevel * 0.2;
        thresholdX = 10d + increment;
        thresholdY = 2d + increment;
        thresholdZ = 2.4d + increment;
        startService(new Intent(this, SendPendingVideosService.class));
        // Paired with the unregisterReceiver at the end of onStop.
        registerReceiver(providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    /**
     * Releases in reverse dependency order: the camera, then encoder, texture, screen surface and
     * drawer, with eglCore last because the others were made on it. Dropping speedSampler stops
     * sampling. The accelerometer is unregistered, and a stop while recording posts the
     * return-to-app notification.
     */
    @Override protected void onStop() {
        super.onStop();
        releaseCamera();
        if (videoEncoder != null) {
            videoEncoder.release();
            videoEncoder = null;
        }
        if (cameraTexture != null) {
            cameraTexture.release();
            cameraTexture = null;
        }
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        if (textureDrawer != null) {
            textureDrawer.release(false);
            textureDrawer = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
        if (speedSampler != null) {
            speedSampler = null;
        }
        sensorManager.unregisterListener(this);
        // The encoder goes below, so a capture still due waits until the screen starts again.
        capturePending = handler.hasMessages(CaptureHandler.MSG_CAPTURE);
        handler.removeMessages(CaptureHandler.MSG_CAPTURE);
        stoppedWhileRecording = recording;
        showRecordingNotification();
        Log.d(LOG, "onPause() done");
        unregisterReceiver(providerReceiver);
    }

    /**
     * Stops call-state callbacks. A failure is logged, not thrown, so super.onDestroy still runs.
     */
    @Override protected void onDestroy() {
        Log.d("VideoActivity", "onDestroy");

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            Log.e("4Sight.onStop", e.toString());
        }
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // s collects the one message to toast if the request was denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String s = null;
        switch (requestCode) {
            case CAMERA_REQUEST_CODE: {
                if (PermissionHelper.isCameraPermissionGranted(this)) {
                    startCamera(CAMERA_WIDTH, CAMERA_HEIGHT, CAMERA_FPS);
                    // The surface came first, so createEncoder ran without a camera to preview.
                    if (cameraTexture != null) {
                        try {
                            camera.setPreviewTexture(cameraTexture);
                        } catch (IOException ioe) {
                            throw new RuntimeException(ioe);
                        }
                        camera.startPreview();
                    }
                } else {
                    s = "Camera permission is needed to run this application";
                }
                break;
            }
            case LOCATION_REQUEST_CODE: {
                if (PermissionHelper.isLocationPermissionGranted(this)) {
                    // The recording request is replayed by clicking the button that asked: this
                    // one for the record button, report button below.
                    recordButton.performClick();
                } else {
                    s = "Location permission is needed to start recording";
                }
                break;
            }
            case FORCE_LOCATION_REQUEST_CODE: {
                if (PermissionHelper.isLocationPermissionGranted(this)) {
                    reportButton.performClick();
                } else {
                    s = "Location permission is needed to start recording";
                }
                break;
            }
        }

        if (s != null) {
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static so it holds the activity only through a weak reference. It is the single UI-thread
     * entry for frame, capture and save-complete events.
     */
    private static class CaptureHandler extends Handler implements VideoEncoder.Callback {
        public static final int MSG_FRAME_AVAILABLE = 1;
        public static final int MSG_FILE_SAVE_COMPLETE = 2;

        public static final int MSG_CAPTURE = 4;

        // Weak reference to the Activity; only access this from the UI thread.
        private WeakReference<VideoActivity> activityRef;

        public CaptureHandler(VideoActivity activity) {
            activityRef = new WeakReference<VideoActivity>(activity);
        }

        /**
         * The encoder calls this, possibly off the UI thread, and the total frame count travels in
         * arg1 to onFileSaved.
         */
        @Override public void notifySaved(int totalFrames) {
            sendMessage(obtainMessage(MSG_FILE_SAVE_COMPLETE, totalFrames, 0, null));
        }

        // runs on UI thread
        @Override
        public void handleMessage(Message msg) {
            VideoActivity activity = activityRef.get();

            // Messages that arrive after the activity has been collected are dropped.
            if (activity == null) {
                Log.d(LOG, "Got message for dead activity");
                return;
            }

            switch (msg.what) {
                case MSG_FRAME_AVAILABLE: {
                    activity.drawFrame();
                    break;
                }
                case MSG_FILE_SAVE_COMPLETE: {
                    activity.onFileSaved(msg.arg1);
                    break;
                }
                case MSG_CAPTURE: {
                    activity.capture();
                    break;
                }
                default:
                    // Only the three codes above are ever sent, so any other code throws.
                    throw new RuntimeException("Unknown message " + msg.what);
            }
        }
    }

    /**
     * True when the report button started the incident. It decides whether onFileSaved runs the
     * speed test.
     */
    private boolean manualRecord;

    /**
     * rec is true for the report button and false for the record button; callers here pass only
     * true or false. The method does nothing without a matching User row. Unlicensed users get the
     * pay dialog. Otherwise, unless a dialog is already showing, it needs GPS on and fine-location
     * permission. If permission is missing it asks, with a rationale dialog when Android suggests
     * one, using the request code of the calling button.
     */
    void toggleRecording(final Boolean rec) {
        manualRecord = rec;
        final Realm realm = Realm.getDefaultInstance();
        User user = realm.where(User.class).equalTo("id", App.getInstance().getStoredUserId()).findFirst();
        boolean isSubscribed = App.getInstance().preferences.getBoolean(getString(R.string.is_subscribed), false);
        if (user != null) {
            if (!isSubscribed && !user.getLicense()) {
                showPayDialog();
            } else if (!dialogShowing) {
                final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (!PermissionHelper.isLocationPermissionGranted(this)) {
                        awaitingPermission = true;
                        if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                            builder.setTitle("Location Permission Required");
                            builder.setMessage("Location permission needed for recording to locate this device in case of a serious crash. Please allow in App Settings to begin recording.");
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    int requestCode = rec ? FORCE_LOCATION_REQUEST_CODE : LOCATION_REQUEST_CODE;
                                    android.support.v4.app.ActivityCompat.requestPermissions(VideoActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                                }
                            });
                            builder.show();
                        } else {
                            int requestCode = rec ? FORCE_LOCATION_REQUEST_CODE : LOCATION_REQUEST_CODE;
                            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, requestCode);
                        }
                    } else {
                        // Report while already recording triggers an incident without changing the
                        // recording state.
                        if (recording && rec) {
                            UserEvent.logEvent(null, UserEvent.EventType.MANUALLY_RECORDED, this);
                            onIncidentDetected();
                        } else {
                            // Otherwise recording flips. A report pressed while idle first starts
                            // recording, then raises the incident at once.
                            recording = !recording;
                            if (recording) {
                                UserEvent.logEvent(null, UserEvent.EventType.STARTED_RECORDING, VideoActivity.this);
                                dimScreen();
                            } else {
                                UserEvent.logEvent(null, UserEvent.EventType.STOPPED_RECORDING, VideoActivity.this);
                                keepScreenOn();
                            }
                            updateRecordingUi();
                            if (rec) {
                                UserEvent.logEvent(null, UserEvent.EventType.MANUALLY_RECORDED, VideoActivity.this);
                                onIncidentDetected();
                            }
                        }
                    }
                } else {
                    new android.support.v7.app.AlertDialog.Builder(VideoActivity.this)
                            .setTitle("Location required")
                            .setMessage("So we can inform emergency services of your location if required \n\nYour location is never sent to our servers unless an incident is detected")
                            .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .show();

                }
            }
        }
        realm.close();
    }

    /**
     * Recording hides the account, demo and prompt views, shows the blinking dot and switches to
     * the stop icon. Idle reverses each of these.
     */
    private void updateRecordingUi() {
        if (recording) {
            accountIcon.setVisibility(View.GONE);
            demoIcon.setVisibility(View.GONE);
            recordText.setVisibility(View.GONE);
            recordingDot.setAnimation(AnimationUtils.loadAnimation(this, R.anim.infinit_fade_in_out));
            recordingDot.setVisibility(View.VISIBLE);
            recordButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.ic_stop_record));
        } else {
            accountIcon.setVisibility(View.VISIBLE);
            demoIcon.setVisibility(View.VISIBLE);
            recordText.setVisibility(View.VISIBLE);
            recordText.setText(getResources().getString(R.string.record_txt));
            recordingDot.clearAnimation();
            recordingDot.setVisibility(View.GONE);
            recordButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.ic_record));
        }
    }

    /**
     * Sets saving before handing videoFile to the encoder, which stops drawFrame from feeding it.
     * The encoder's notifySaved later clears the flag through onFileSaved. A second capture while
     * saving is ignored.
     */
    public void capture() {
        Log.d(LOG, "capture");
        if (saving) {
            Log.w(LOG, "HEY: file save is already in progress");
            return;
        }

        saving = true;
        videoEncoder.startRecording(videoFile);
    }

    /**
     * Posts only when the screen stopped while recording and the user did not go to the report
     * screen. It shows a max-priority full-screen notification with id 0 that reopens this
     * activity, and sets a wake-up alarm 5 000 ms later that fires the same PendingIntent. onStart
     * cancels both.
     */
    private void showRecordingNotification() {
        if (stoppedWhileRecording && !leftForReport) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            Context context = getApplicationContext();
            Intent notificationIntent = new Intent(context, VideoActivity.class);

            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.setAction(Intent.ACTION_MAIN);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setSmallIcon(R.drawable.ic_stat_notification)
                    .setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimary))
                    .setContentTitle("Alert!")
                    .setContentIntent(contentIntent)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setFullScreenIntent(contentIntent, true)
                    .setContentText("4Sight is no longer recording. Please re-enter the app to resume.");
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = mBuilder.build();
            n.flags = 67109136;
            if (nm != null) {
                nm.notify(0, n);
            }
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 5, contentIntent);
            }
        }
    }

    /**
     * Shows a non-cancelable accident dialog. Cancel re-enables detection and the buttons, forgets
     * the incident id and restarts dimming. Report links a new Inspection to the stored Accident
     * and opens the report screen.
     */
    private void showCrashDialog() {
        AccidentDialog dialog = new AccidentDialog();
        dialog.setListener(new AccidentDialog.AccidentListener() {
            @Override public void onCancel() {
                dialogShowing = false;
                recordButton.setClickable(true);
                reportButton.setClickable(true);
                videoUuid = null;
                dimScreen();
            }

            @Override public void onReport() {
                // Creates a new Inspection with video and redirects to the ReportAccidentActivity
                leftForReport = true;
                final Realm realm = Realm.getDefaultInstance();
                // A second uuid identifies the report; it becomes the Inspection title and the
                // Accident label.
                final String accidentUuid = UUID.randomUUID().toString();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override public void execute(Realm transactionRealm) {
                        Accident accident = transactionRealm.where(Accident.class).equalTo("uuid", videoUuid).findFirst();
                        User u = transactionRealm.where(User.class)
                                .equalTo("id", App.getInstance().getStoredUserId())
                                .findFirst();
                        Inspection inspection = new Inspection();
                        inspection.putTitle(accidentUuid);
                        inspection.setNotes(videoUuid);
                        inspection.setOwner(accident);
                        if (u.getVehicleRegistration() != null) {
                            inspection.setLocation(u.getVehicleRegistration());
                        }
                        transactionRealm.copyToRealm(inspection);
                        // The Inspection is looked up by its title so the Accident points at the
                        // copy stored in this same transaction.
                        accident.setType(transactionRealm.where(Inspection.class).equalTo("title", accidentUuid).findFirst());
                        accident.setLabel(accidentUuid);
                        transactionRealm.copyToRealmOrUpdate(accident);
                    }
                });
                realm.close();

                Intent intent = new Intent(VideoActivity.this, ReportAccidentActivity.class);
                // The report screen gets both ids: the video's and the report's.
                intent.putExtra("VIDEO_UUID", videoUuid);
                intent.putExtra("ACCIDENT_UUID", accidentUuid);
                startActivity(intent);
                finish();
            }
        });
        // The user must pick cancel or report; back or outside taps don't dismiss it.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "crash_dialog");
    }

    /**
     * Pay starts the purchase flow and rechecks purchases on any result, success or not; a
     * confirmed subscription dismisses this dialog. Details opens the subscription screen. Every
     * display logs NOT_LICENSED.
     */
    private void showPayDialog() {
        payDialog = new PaymentDialog();
        payDialog.setPayListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                BillingManager.getInstance().start(VideoActivity.this, new PurchaseListener() {
                    @Override public void onPurchaseResult(boolean success) {
                        checkPurchases();
                    }
                });

            }
        });
        payDialog.setDetailsListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(VideoActivity.this, SubscriptionActivity.class));
            }
        });

        UserEvent.logEvent(null, UserEvent.EventType.NOT_LICENSED, VideoActivity.this);
        payDialog.show(getSupportFragmentManager(), "pay_dialog");
    }

    private void keepScreenOn() {
        // The null token removes every pending dim runnable, so an earlier dimScreen cannot darken
        // the screen after this.
        dimHandler.removeCallbacksAndMessages(null);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = 1F;
        getWindow().setAttributes(params);
    }

    private void dimScreen() {
        // Brightness drops to 7% 15 000 ms later. Each call queues another runnable; only
        // keepScreenOn clears them.
        dimHandler.postDelayed(new Runnable() {
            @Override public void run() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.screenBrightness = 0.07f;
                getWindow().setAttributes(params);
            }
        }, 15000);
    }


    /**
     * Builds a fresh billing client on each call. Once setup reports response code 0, it queries
     * subscriptions: a purchase whose SKU equals the configured product id sets the subscribed
     * flag and closes the pay dialog, and an empty list clears the flag. The connection is then
     * ended. Purchases with other SKUs leave the stored flag unchanged.
     */
    private void checkPurchases() {
        com.android.billingclient.api.BillingClient mBillingClient = com.android.billingclient.api.BillingClient.newBuilder(this)
                .setListener(new com.android.billingclient.api.PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                        Log.d("Purchases Updated", "");
                    }
                })
                .build();
        final com.android.billingclient.api.BillingClient finalMBillingClient = mBillingClient;
        mBillingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                Log.d("TAG", "Setup finished. Response code: " + billingResponseCode);

                if (billingResponseCode == 0) {
                    Purchase.PurchasesResult purchasesResult = finalMBillingClient.queryPurchases("subs");
                    List<Purchase> purchases = purchasesResult.getPurchasesList();
                    for (Purchase purchase:purchases) {
                        if (purchase.getSku().equals(RequestHeaders.subscriptionProductId)) {
                            App.getInstance()
                                    .preferences
                                    .edit()
                                    .putBoolean(getString(R.string.is_subscribed), true)
                                    .apply();
                            if (payDialog != null) {
                                payDialog.dismiss();
                            }
                        }
                    }
                    // Only an empty purchase list resets the flag to false.
                    if (purchasesResult.getPurchasesList().size() == 0) {
                        App.getInstance()
                                .preferences
                                .edit()
                                .putBoolean(getString(R.string.is_subscribed), false)
                                .apply();
                    }
                    finalMBillingClient.endConnection();

                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

}
