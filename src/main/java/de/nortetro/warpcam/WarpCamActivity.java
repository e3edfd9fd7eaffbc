/*
 * Shows a live camera preview in which native code warps and recolours each frame, and turns a
 * still shot into a warped bitmap for a display activity. The two-argument onCreate builds the
 * layout, restores effects from preferences and calls startPreview. startPreview opens and
 * configures the camera through ensureCamera, then setCameraCallbacks picks a preview size, queues
 * a frame buffer and creates the native warp handle. onPreviewFrame converts each buffer into a
 * bitmap for PictureView and hands the buffer back to the camera. takePicture leads to
 * onPictureTaken, which decodes and warps the JPEG on a worker thread and passes the result
 * through the static m_sharedBitmap that retrieveBitmap hands out once.
 */
package de.nortetro.warpcam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.List;

/**
 * Main activity that displays the camera image.
 * 
 */
public class WarpCamActivity extends RotatingActivity implements PreviewCallback,
    SurfaceHolder.Callback, PictureCallback {

  private static final String TAG = "WarpCamActivity";

  /**
   * Pixel-count cap (width times height): choosePreviewSize skips any preview size above it.
   */
  private static final int MAX_PREVIEW_PIXELS = 400000;

  /**
   * Pixel-count cap for picture sizes; it is also the scaling base in score and the threshold for
   * downsampling when a shot is decoded.
   */
  private static final int MAX_PIC_PIXELS = 1080000;

  private static final String PREFS_COLOR_STATE = "LAST_COLOR";

  private static final String PREFS_PATTERN_STATE = "LAST_PATTERN";

  private static final String PREFS_FLASH_STATE = "FLASH_STATE";

  private static final String PREFS_LAST_VERSION = "LAST_VERSION";

  /**
   * Rotation preferences are stored as strings; ensureCamera parses them with Integer.parseInt and
   * falls back to 0 on bad input.
   */
  private static final String PREFS_FRONT_CAMERA_ROTATION = "FRONT_CAMERA_ROTATION";

  /**
   * Mirroring is read only for the front camera and defaults to true; the back camera is never
   * mirrored.
   */
  private static final String PREFS_FRONT_CAMERA_MIRROR = "FRONT_CAMERA_MIRROR";

  private static final String PREFS_BACK_CAMERA_ROTATION = "BACK_CAMERA_ROTATION";

  /**
   * When the flag for the open camera is true, setCameraCallbacks keeps the camera's own preview
   * size. It defaults to true for the front camera and false for the back camera.
   */
  private static final String PREFS_DISTORTION_BUGFIX_FRONT = "DISTORTION_BUGFIX_FRONT";

  private static final String PREFS_DISTORTION_BUGFIX_BACK = "DISTORTION_BUGFIX_BACK";

  /**
   * When true, choosePreviewSize accepts only preview sizes of at least 200000 pixels; otherwise
   * only smaller ones.
   */
  private static final String HIGH_RES_KEY = "HIGH_RES";

  /**
   * Desired width/height ratio times 1000; 1333 is 4:3, since 4 * 1000 / 3 = 1333 in integer math.
   */
  private static final int DESIRED_PIXEL_RATIO = 1333;

  /**
   * Milliseconds between two frame-rate log lines in onPreviewFrame.
   */
  private static final long FPS_INTERVAL = 5000;

  /**
   * Int extra holding an index into Effect.getColors(), returned by the effect picker.
   */
  static final String EXTRA_COLOR_EFFECT = "COLOR_EFFECT";

  /**
   * Int extra holding an index into Effect.getPatterns(), returned by the effect picker.
   */
  static final String EXTRA_PATTERN_EFFECT = "PATTERN_EFFECT";

  private static final int PICK_EFFECT_REQUEST = 0;

  public static byte[] bytes = new byte[2048 * 1024];

  /**
   * Native warp handle; 0 means none exists. reinitNative creates it, releaseWarpHandle frees it,
   * and onPreviewFrame refuses to run while it is 0.
   */
  private long m_warpHandle;

  /**
   * Set in surfaceChanged and cleared in surfaceDestroyed; while it is null, startPreview
   * configures the camera but does not start the preview.
   */
  private SurfaceHolder m_surfaceHolder;

  /**
   * True only between a successful camera startPreview and stopPreview, closeCamera or
   * takePicture. takePicture shoots only while it is true, and resume restarts the camera only
   * while it is false.
   */
  private boolean m_isPreviewing;

  private ControlsView m_controlsView;

  private PictureView m_pictureView;

  /**
   * After ensureEffectsNotNull has run, this and the colour effect are never null; saveState, the
   * toasts and the native calls all dereference them.
   */
  private Effect m_currentPatternEffect;

  private Effect m_currentColorEffect;

  /**
   * Set when the pattern changes and cleared by the next preview frame, which then rebuilds the
   * native handle. Colour changes need no rebuild because the colour index is passed with every
   * frame.
   */
  private boolean m_patternChanged;

  private SharedPreferences m_defaultPreferences;

  private Toast m_toast;

  /**
   * Progress dialog shown while a shot is processed; resume dismisses it.
   */
  private ProgressDialog m_dialog;

  private boolean m_isFrontFacing;

  /**
   * Set by onBackPressed so that the pro dialog opened from it finishes the activity when
   * declined.
   */
  private boolean m_isFinishing;

  private EffectManager m_effectManager;

  private Camera m_camera;

  /**
   * Cached parameters of the open camera. closeCamera sets this to null, so the next ensureCamera
   * reads and configures them again.
   */
  private Parameters m_cameraParameters;

  /**
   * Rotation in degrees taken from preferences for the open camera. It is passed to native init
   * and to picture warping, and it flips the ratio used in score when it is 90 or 270.
   */
  private int m_rotation;

  /**
   * Rotation captured in takePicture, at the moment of the shot, and sent to the display activity.
   */
  private int m_pictureRotation;

  private boolean m_mirrored;

  /**
   * May be null, in which case setFlashMode leaves the camera setting unchanged; it is saved in
   * saveState.
   */
  private String m_flashMode;

  /**
   * Activity started with the warped picture; it is supplied by the caller of the two-argument
   * onCreate.
   */
  private Class<?> m_pictureDisplayActivity;

  private long m_lastFpsCount;

  private int m_frameCounter;

  /**
   * Preview size read back from the camera after configuration, so it matches the frames actually
   * delivered.
   */
  private int m_previewWidth;

  private int m_previewHeight;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Intentionally empty; initialization happens in onCreate(Bundle, Class)
  }

  /**
   * Real initialisation entry point for subclasses. The layout stacks the camera SurfaceView, an
   * opaque black PictureView that hides the raw preview and shows only warped bitmaps, and the
   * controls on top.
   */
  protected void onCreate(Bundle savedInstanceState, Class<?> pictureDisplayActivity) {
    super.onCreate(savedInstanceState, false);
    m_pictureDisplayActivity = pictureDisplayActivity;
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    FrameLayout layout = new FrameLayout(this);
    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT));
    SurfaceView surfaceView = new SurfaceView(this);
    SurfaceHolder holder = surfaceView.getHolder();
    holder.addCallback(this);
    // Push buffers are needed for the camera preview surface on older Android versions.
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    layout.addView(surfaceView);
    m_pictureView = new PictureView(this, null, null);
    m_pictureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT));
    m_pictureView.setBackgroundColor(Color.BLACK);
    layout.addView(m_pictureView);
    m_controlsView = new ControlsView(this);
    layout.addView(m_controlsView);
    // The camera-switch button appears only when there is more than one camera to cycle through.
    if (CameraWrapper.getNumberOfCameras() > 1) {
      m_controlsView.setSwitchButtonVisible(true);
    } else {
      m_controlsView.setSwitchButtonVisible(false);
    }
    setContentView(layout);
    // Read old selected effect
    m_defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    String patternName = m_defaultPreferences.getString(PREFS_PATTERN_STATE, null);
    // The first launch defaults to the "Zoom" pattern; a missing colour stays null here and
    // ensureEffectsNotNull replaces it.
    if (patternName == null) {
      patternName = "Zoom";
    }
    String colorName = m_defaultPreferences.getString(PREFS_COLOR_STATE, null);
    m_effectManager = EffectManager.getEffectManager(m_defaultPreferences);
    m_currentPatternEffect = m_effectManager.getPatternEffect(patternName);
    m_currentColorEffect = m_effectManager.getColorEffect(colorName);
    // Any lookup that returned null, such as an unknown saved name, falls back to the no-effect
    // entries.
    ensureEffectsNotNull();

    m_flashMode = m_defaultPreferences.getString(PREFS_FLASH_STATE, null);
    try {
      startPreview();
    } catch (RuntimeException e) {
      Log.w(TAG, "Camera could not be opened", e);
      showCameraErrorDialog();
      Analytics.trackError("CameraError");
      // Returning here skips the effect refresh and the what's-new check while the error dialog is
      // showing.
      return;
    }
    // start is true, so only the camera button state is updated and no toast is shown on launch.
    effectChanged(true, false, false);
    Analytics.trackActivity("WarpCam");

    // Display "Whats New" dialog if app version changed
    int lastVersion = m_defaultPreferences.getInt(PREFS_LAST_VERSION, -1);
    int thisVersion = Utils.packageVersion(this);
    if (lastVersion != thisVersion) {
      // Version has changed, save it and display "Whats New" dialog
      SharedPreferences.Editor ed = m_defaultPreferences.edit();
      ed.putInt(PREFS_LAST_VERSION, thisVersion);
      ed.commit();
      displayWhatsNewDialog();
    }

  }

  public void setAdView(View ad) {
    m_controlsView.setAdView(ad);
  }

  @Override
  protected void onPause() {
    // Stopping the preview before releasing the camera frees it for other apps; closeCamera also
    // clears the cached parameters, so the next start reconfigures the camera.
    super.onPause();
    stopPreview();
    closeCamera();
    saveState();
  }

  /**
   * Index of the camera to open; switchCamera wraps it modulo the camera count, so with two
   * cameras it goes 0, 1, 0.
   */
  private int m_currentCameraId = 0;

  /**
   * The camera must be closed first, because ensureCamera opens one only when m_camera is null and
   * reads the new camera's parameters only when the cached ones were cleared.
   */
  public void switchCamera() {
    stopPreview();
    closeCamera();
    m_currentCameraId = (m_currentCameraId + 1) % CameraWrapper.getNumberOfCameras();
    try {
      startPreview();
    } catch (RuntimeException e) {
      Log.w(TAG, "Camera could not be opened", e);
      showCameraErrorDialog();
      Analytics.trackError("CameraErrorSwitch");
    }
  }

  private void saveState() {
    SharedPreferences.Editor ed = m_defaultPreferences.edit();
    ed.putString(PREFS_FLASH_STATE, m_flashMode);
    ed.putString(PREFS_PATTERN_STATE, m_currentPatternEffect.getEffectName());
    ed.putString(PREFS_COLOR_STATE, m_currentColorEffect.getEffectName());
    ed.commit();
  }

  private void ensureEffectsNotNull() {
    if (m_currentColorEffect == null) {
      m_currentColorEffect = Effect.getColorNoEffect();
    }
    if (m_currentPatternEffect == null) {
      m_currentPatternEffect = Effect.getPatternNoEffect();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!m_effectManager.containsPatternEffect(m_currentPatternEffect)) {
      m_currentPatternEffect = null;
    }
    if (!m_effectManager.containsColorEffect(m_currentColorEffect)) {
      m_currentColorEffect = null;
    }
    ensureEffectsNotNull();
    resume();
  }

  /**
   * Shared by onResume and m_pictureFailed: it closes the processing UI and reopens the camera
   * only if the preview is not already running.
   */
  private void resume() {
    if (m_dialog != null) {
      m_dialog.dismiss();
    }
    m_controlsView.disableProgress();
    if (!m_isPreviewing) {
      try {
        startPreview();
      } catch (RuntimeException e) {
        Log.w(TAG, "Camera could not be opened", e);
        showCameraErrorDialog();
        Analytics.trackError("CameraError");
      }
    }
  }

  @Override
  public void onRotationChanged(int rotation) {
    m_controlsView.setRotation(rotation);
  }

  @Override
  public boolean onTrackballEvent(MotionEvent event) {
    // Releasing the trackball takes a picture.
    boolean handled = false;
    if (event.getAction() == MotionEvent.ACTION_UP) {
      takePicture();
      handled = true;
    }
    return handled;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean success = false;
    if (keyCode == KeyEvent.KEYCODE_CAMERA) {
      takePicture();
      success = true;
    } else if (keyCode == KeyEvent.KEYCODE_MENU) {
      startSettings();
      success = true;
    } else {
      success = super.onKeyUp(keyCode, event);
    }
    return success;
  }

  public void startSettings() {
    Intent i = new Intent(this, SettingsActivity.class);
    startActivity(i);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Both extras must be present; they are indexes into the full effect lists and go to
    // setEffect.
    if (requestCode == PICK_EFFECT_REQUEST && resultCode == RESULT_OK) {
      if (data.hasExtra(EXTRA_COLOR_EFFECT) && data.hasExtra(EXTRA_PATTERN_EFFECT)) {
        int colorEffect = data.getIntExtra(EXTRA_COLOR_EFFECT, -1);
        int patternEffect = data.getIntExtra(EXTRA_PATTERN_EFFECT, -1);
        setEffect(patternEffect, colorEffect);
      }
    }
  }

  /**
   * Steps forward and wraps: with 5 patterns and current position 4, (4 + 1) % 5 = 0.
   * m_patternChanged makes the next preview frame rebuild the native warp.
   */
  public void nextPattern() {
    List<Effect> patterns = m_effectManager.availablePatternEffects();
    int currentPattern = m_effectManager.patternIndex(m_currentPatternEffect.getIndex());
    // Advance pattern
    m_currentPatternEffect = patterns.get((currentPattern + 1) % patterns.size());
    effectChanged(false, true, true);
    m_patternChanged = true;
  }

  /**
   * Adding twice the size keeps the dividend non-negative: with 5 patterns and position 0, (10 + 0
   * - 1) % 5 = 4, the last pattern.
   */
  public void previousPattern() {
    List<Effect> patterns = m_effectManager.availablePatternEffects();
    int currentPattern = m_effectManager.patternIndex(m_currentPatternEffect.getIndex());
    // Go back to previous pattern
    m_currentPatternEffect = patterns
        .get((patterns.size() * 2 + currentPattern - 1) % patterns.size());
    effectChanged(false, true, true);
    m_patternChanged = true;
  }

  /**
   * Colour stepping needs no native rebuild, because onPreviewFrame passes the colour index with
   * every frame.
   */
  public void nextColor() {
    List<Effect> colors = m_effectManager.availableColorEffects();
    int currentColor = m_effectManager.colorIndex(m_currentColorEffect.getIndex());
    // Advance color
    m_currentColorEffect = colors.get((currentColor + 1) % colors.size());
    effectChanged(false, false, true);
  }

  public void previousColor() {
    List<Effect> colors = m_effectManager.availableColorEffects();
    int currentColor = m_effectManager.colorIndex(m_currentColorEffect.getIndex());
    // Go back to previous color
    m_currentColorEffect = colors.get((colors.size() * 2 + currentColor - 1) % colors.size());
    effectChanged(false, false, true);
  }

  public void startEffectPickActivity() {
    Intent i = new Intent(this, EffectSelectActivity.class);
    i.putExtra(EffectSelectActivity.EXTRA_PATTERN_INDEX, m_currentPatternEffect.getIndex());
    i.putExtra(EffectSelectActivity.EXTRA_COLOR_INDEX, m_currentColorEffect.getIndex());
    startActivityForResult(i, PICK_EFFECT_REQUEST);
  }

  /**
   * The indexes refer to the full Effect lists rather than the available lists, and the toast
   * shows both names without highlighting either.
   */
  public void setEffect(int patternEffect, int colorEffect) {
    // Set selected color and pattern effects
    m_currentColorEffect = Effect.getColors().get(colorEffect);
    m_currentPatternEffect = Effect.getPatterns().get(patternEffect);
    effectChanged(false, true, false);
  }

  /**
   * Enables the camera button depending on pro effects and shows the current effects.
   */
  private synchronized void effectChanged(boolean start,
      boolean isPattern,
      boolean showNewEffect) {
    boolean proEffect = false;
    if (m_currentColorEffect.isPro() || m_currentPatternEffect.isPro()) {
      proEffect = true;
    }
    if (!WarpCamApp.isPro()) {
      if (proEffect) {
        m_controlsView.setCameraButtonEnabled(false);
      } else {
        m_controlsView.setCameraButtonEnabled(true);
      }
    }
    if (!start) {
      displayToast(isPattern, showNewEffect);
    }
  }

  /**
   * Shows "pattern / colour". With showNewEffect, the changed name is bold and green. For non-pro
   * users, pro effect names get a red span added after the green one. One toast is reused, so
   * quick changes update its text instead of queueing new toasts.
   */
  private synchronized void displayToast(boolean isPattern, boolean showNewEffect) {
    SpannableString colorStringEffect, patternStringEffect;
    colorStringEffect = new SpannableString(m_currentColorEffect.getEffectName());
    patternStringEffect = new SpannableString(m_currentPatternEffect.getEffectName());
    if (showNewEffect) {
      if (isPattern) {
        patternStringEffect.setSpan(new StyleSpan(Typeface.BOLD), 0, patternStringEffect.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        patternStringEffect.setSpan(new ForegroundColorSpan(Color.rgb(0, 180, 0)), 0,
            patternStringEffect.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else {
        colorStringEffect.setSpan(new StyleSpan(Typeface.BOLD), 0, colorStringEffect.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        colorStringEffect.setSpan(new ForegroundColorSpan(Color.rgb(0, 180, 0)), 0,
            colorStringEffect.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    if (!WarpCamApp.isPro()) {
      if (m_currentPatternEffect.isPro()) {
        patternStringEffect.setSpan(new ForegroundColorSpan(Color.rgb(200, 0, 0)), 0,
            patternStringEffect.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      if (m_currentColorEffect.isPro()) {
        colorStringEffect.setSpan(new ForegroundColorSpan(Color.rgb(200, 0, 0)), 0,
            colorStringEffect.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    SpannableStringBuilder builder = new SpannableStringBuilder();
    builder.append(patternStringEffect);
    builder.append(" / ");
    builder.append(colorStringEffect);
    if (m_toast != null) {
      m_toast.setText(builder);
    } else {
      m_toast = Toast.makeText(this, builder, Toast.LENGTH_SHORT);
    }
    m_toast.show();
  }

  private void displayProDialog(final boolean proEffect) {
    // Reading and clearing the flag here means only the dialog opened by the back key finishes the
    // activity when the user declines.
    final boolean finishing = m_isFinishing;
    m_isFinishing = false;
    // Positive opens the pro page, negative dismisses and finishes if this came from back, and
    // neutral, which exists only for pro effects, swaps the pro effects for no effect.
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          Analytics.trackProClick();
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(getString(R.string.pro_url)));
          startActivity(intent);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
          dialog.dismiss();
          if (finishing) {
            finish();
          }
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
          dialog.dismiss();
          disableProEffects();
        }
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.getpro_title);
    builder.setIcon(R.drawable.icon_pro);
    if (proEffect) {
      builder.setMessage(R.string.getpro_pro_effect_text);
    } else {
      builder.setMessage(R.string.getpro_text);
    }
    builder.setPositiveButton(R.string.getpro_yes, dialogListener);
    builder.setNegativeButton(R.string.getpro_no, dialogListener);
    if (proEffect) {
      builder.setNeutralButton(R.string.getpro_disable_effects, dialogListener);
    }
    builder.show();
  }

  /**
   * A replaced pattern sets m_patternChanged so the preview's native warp is rebuilt with the
   * no-effect pattern.
   */
  private void disableProEffects() {
    SettingsActivity.disableProEffects(this);
    if (m_currentColorEffect.isPro()) {
      m_currentColorEffect = Effect.getColorNoEffect();
    }
    if (m_currentPatternEffect.isPro()) {
      m_currentPatternEffect = Effect.getPatternNoEffect();
      m_patternChanged = true;
    }
    effectChanged(false, false, false);
  }

  private void displayWhatsNewDialog() {
    // Positive just closes the dialog; negative opens the help WebViewActivity.
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          dialog.dismiss();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
          Intent i = new Intent(WarpCamActivity.this, WebViewActivity.class);
          startActivity(i);
        }
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.whatsnew_title);
    builder.setMessage(R.string.whatsnew_text);
    builder.setPositiveButton(R.string.whatsnew_ok, dialogListener);
    builder.setNegativeButton(R.string.whatsnew_help, dialogListener);
    builder.show();
  }

  /**
   * Without an open camera this only tries to reopen it; for non-pro users with a pro effect it
   * shows the pro dialog and takes no picture. While the preview is stopped, as during a shot, it
   * takes none either.
   */
  public void takePicture() {
    if (m_camera == null) {
      try {
        startPreview();
      } catch (RuntimeException e) {
        showCameraErrorDialog();
        Analytics.trackError("CameraError");
      }
    } else if (!WarpCamApp.isPro()
        && (m_currentColorEffect.isPro() || m_currentPatternEffect.isPro())) {
      Analytics.trackPhoto(m_currentPatternEffect, m_currentColorEffect, true);
      displayProDialog(true);
    } else if (m_isPreviewing) {
      Analytics.trackPhoto(m_currentPatternEffect, m_currentColorEffect, false);
      m_controlsView.showProgress();
      // Removing the preview callback stops frames from reaching onPreviewFrame while the shot is
      // taken.
      m_camera.setPreviewCallback(null);
      m_pictureRotation = getCurrentRotation(true);
      m_camera.takePicture(null, null, this);
      // Marking the preview as stopped blocks further shots until resume restarts the camera.
      m_isPreviewing = false;
    }
  }

  @Override
  public void onBackPressed() {
    // Non-pro users get the pro dialog instead of leaving; m_isFinishing lets its "no" button
    // finish the activity.
    if (!WarpCamApp.isPro()) {
      m_isFinishing = true;
      displayProDialog(false);
    } else {
      finish();
    }
  }

  /**
   * Hands out the last warped picture once and clears the static reference, so a second call
   * returns null until the next shot.
   */
  public static Bitmap retrieveBitmap() {
    Bitmap bmp = m_sharedBitmap;
    m_sharedBitmap = null;
    return bmp;
  }

  private static Bitmap m_sharedBitmap = null;

  /**
   * Copied from the per-camera distortion preference in ensureCamera; when true,
   * setCameraCallbacks keeps the camera's preview size.
   */
  private boolean m_distortionFix;

  @Override
  public void onPreviewFrame(final byte[] data, Camera camera) {
    long time = System.currentTimeMillis();
    m_frameCounter++;
    if (time - m_lastFpsCount > FPS_INTERVAL) {
      long d = time - m_lastFpsCount;
      Log.v(TAG, "FPS: " + m_frameCounter * 1000.0 / d);
      m_lastFpsCount = time;
      m_frameCounter = 0;
    }
    if (m_warpHandle == 0) {
      throw new IllegalStateException("Wrong warp handle!");
    }
    if (m_patternChanged) {
      m_patternChanged = false;
      reinitNative();
    }
    Bitmap bmp = NativeWarpWrapper.readPreviewBitmap(data, m_warpHandle,
        m_currentColorEffect.getIndex());
    m_pictureView.updateBitmap(bmp);
    // setCameraCallbacks queues a single buffer, so handing it back here is what lets the next
    // frame be delivered.
    CameraWrapper.addCallbackBuffer(camera, data);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {

  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    releaseWarpHandle();
    stopPreview();
    m_surfaceHolder = null;
  }

  @Override
  public synchronized void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    if (holder.getSurface() == null) {
      Log.w(TAG, "SurfaceHolder's surface is null!");
      return;
    }
    m_surfaceHolder = holder;
    if (m_camera == null || isFinishing()) {
      return;
    }
    Log.w("TAG", "SurfaceChanged called!");
    if (holder.isCreating()) {
      try {
        setPreviewDisplay(m_surfaceHolder);
        m_camera.startPreview();
        m_isPreviewing = true;
      } catch (RuntimeException e) {
        showCameraErrorDialog();
        Analytics.trackError("CameraError");
      }
    } else {
      restartPreview();
    }
  }

  /**
   * Focus mode prefers auto, then fixed, then the first supported mode. Flash modes go to the
   * controls with the saved mode, a picture size is chosen, and the zoom bar is shown only if zoom
   * is supported.
   */
  private void initializeCameraParams() {
    m_cameraParameters = m_camera.getParameters();
    List<String> focusModes = m_cameraParameters.getSupportedFocusModes();
    if (focusModes != null) {
      // Set auto focus mode
      if (focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
        m_cameraParameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
      } else if (focusModes.contains(Parameters.FOCUS_MODE_FIXED)) {
        m_cameraParameters.setFocusMode(Parameters.FOCUS_MODE_FIXED);
      } else {
        m_cameraParameters.setFocusMode(focusModes.get(0));
      }
    }
    List<String> flashModes = m_cameraParameters.getSupportedFlashModes();
    m_controlsView.setSupportedFlashModes(flashModes, m_flashMode);

    List<Size> pictureSizes = m_cameraParameters.getSupportedPictureSizes();
    Size selectedSize = null;
    if (pictureSizes != null) {

      selectedSize = choosePictureSize(pictureSizes);
    }
    if (selectedSize != null) {
      m_cameraParameters.setPictureSize(selectedSize.width, selectedSize.height);
      Log.d(TAG, "Setting picture size to: (" + selectedSize.width + ", " + selectedSize.height
          + ")");
    }
    if (CameraWrapper.isZoomSupported(m_cameraParameters)) {
      // Make zoom bar visible if zooming is supported
      m_controlsView.setZoomBarVisibility(View.VISIBLE);
    }
  }

  /**
   * Only sizes up to MAX_PIC_PIXELS are scored. Example: 1024x768 has 786432 pixels and ratio
   * 1333, scoring 786432 * 500 / 1080000 - 0 = 364. Because maxScore starts at 0, the result is
   * null if no size scores above 0.
   */
  private Size choosePictureSize(List<Camera.Size> pictureSizes) {
    Size maxSize = null;
    int maxScore = 0;
    for (Size size : pictureSizes) {
      if (size.width * size.height <= MAX_PIC_PIXELS) {
        int score = score(size.width, size.height, MAX_PIC_PIXELS, DESIRED_PIXEL_RATIO);
        if (score > maxScore) {
          // Picture size scores better than previous max
          maxSize = size;
          maxScore = score;
        }
      }
    }
    return maxSize;
  }

  /**
   * Prefers the aspect ratio closest to the chosen picture size, then the larger pixel count. For
   * a 1024x768 picture, 640x480 (307200 px, score 0) wins with high-res, and 320x240 (76800 px)
   * wins without. It returns null if no size passes both filters.
   */
  private Size choosePreviewSize(List<Camera.Size> previewSizes,
      Size selectedPictureSize,
      boolean highRes) {
    Size maxSize = null;
    int maxScore = Integer.MIN_VALUE;
    int maxPics = 0;
    for (Size size : previewSizes) {
      int sizeRatio = size.width * 1000 / size.height;
      int picRatio = selectedPictureSize.width * 1000 / selectedPictureSize.height;
      int score = -Math.abs(sizeRatio - picRatio);
      int pics = size.width * size.height;
      if (pics > MAX_PREVIEW_PIXELS) {
        continue;
      }
      // Best matching aspect ratio, then maximize resolution
      if (score > maxScore || (score == maxScore && maxPics < pics)) {
        // High res needs at least 0.2 MP, otherwise less than 0.2 MP
        if ((pics >= 200000 && highRes) || (pics < 200000 && !highRes)) {
          // Preview size is better than previous max
          maxSize = size;
          maxScore = score;
          maxPics = pics;
        }
      }
    }
    return maxSize;
  }

  /**
   * Score is the pixel count scaled to 0..500 against max, minus the ratio distance in
   * thousandths. For 90 or 270 degrees the ratio is inverted, for example 1333 becomes 1000000 /
   * 1333 = 750.
   */
  private int score(int w, int h, int max, int desiredRatio) {
    int r = w * 1000 / h;
    if (m_rotation == 90 || m_rotation == 270) {
      r = 1000 * 1000 / r;
    }
    return w * h * 500 / max - Math.abs(desiredRatio - r);
  }

  /**
   * Opens and configures a camera only if none is open. The per-facing preferences are read before
   * initializeCameraParams, because its picture-size scoring depends on m_rotation.
   */
  private void ensureCamera() {
    if (m_camera == null) {
      m_camera = CameraWrapper.open(m_currentCameraId);
      m_isFrontFacing = CameraWrapper.isFrontFacing(m_currentCameraId);
      String rotKey;
      if (m_isFrontFacing) {
        rotKey = PREFS_FRONT_CAMERA_ROTATION;
        m_mirrored = m_defaultPreferences.getBoolean(PREFS_FRONT_CAMERA_MIRROR, true);
        m_distortionFix = m_defaultPreferences.getBoolean(PREFS_DISTORTION_BUGFIX_FRONT, true);
      } else {
        rotKey = PREFS_BACK_CAMERA_ROTATION;
        m_mirrored = false;
        m_distortionFix = m_defaultPreferences.getBoolean(PREFS_DISTORTION_BUGFIX_BACK, false);
      }
      try {
        m_rotation = Integer.parseInt(m_defaultPreferences.getString(rotKey, "0"));
      } catch (NumberFormatException e) {
        m_rotation = 0;
      }
      if (m_cameraParameters == null) {
        initializeCameraParams();
      }
      m_camera.setParameters(m_cameraParameters);
    }
  }

  /**
   * A null mode is only stored; a non-null mode is applied at once and needs an open camera with
   * cached parameters.
   */
  public void setFlashMode(String mode) {
    m_flashMode = mode;
    if (mode != null) {
      m_cameraParameters.setFlashMode(mode);
      m_camera.setParameters(m_cameraParameters);
    }
  }

  private void setCameraCallbacks() {
    boolean highRes = m_defaultPreferences.getBoolean(HIGH_RES_KEY, false);
    List<Size> previewSizes = m_cameraParameters.getSupportedPreviewSizes();
    Size preferredSize = null;
    if (previewSizes != null) {
      // The picture size is read back from the camera, so the preview matches the size the camera
      // actually accepted.
      Size pictureSize = m_camera.getParameters().getPictureSize();
      Log.d(TAG, "Picture size is: " + pictureSize.width + ", " + pictureSize.height);
      preferredSize = choosePreviewSize(previewSizes, pictureSize,
          highRes);
    }
    if (preferredSize != null && !m_distortionFix) {
      m_cameraParameters.setPreviewSize(preferredSize.width, preferredSize.height);
      Log.d(TAG,
          "Setting Preview size to: (" + preferredSize.width + ", " + preferredSize.height
              + ")");
      m_camera.setParameters(m_cameraParameters);
    }

    // Save the actual preview size
    {
      Size size = m_camera.getParameters().getPreviewSize();
      m_previewWidth = size.width;
      m_previewHeight = size.height;
      Log.d(TAG, "Preview size is: " + m_previewWidth + ", " + m_previewHeight);
    }

    // Init callback buffers
    int bytes = m_previewWidth * 2 * m_previewHeight;
    // Init native
    reinitNative();
    byte[] buffer = new byte[bytes];
    m_camera.setPreviewCallback(null);
    CameraWrapper.setPreviewCallback(m_camera, this);
    CameraWrapper.addCallbackBuffer(m_camera, buffer);
  }

  private void reinitNative() {
    // Any previous handle is freed first, so each rebuild leaves only one native warp alive.
    releaseWarpHandle();
    m_warpHandle = NativeWarpWrapper.init(m_currentPatternEffect.getIndex(), m_previewWidth,
        m_previewHeight, m_rotation, m_mirrored);
  }

  private void releaseWarpHandle() {
    // Releasing only a non-zero handle makes repeated calls harmless.
    if (m_warpHandle != 0) {
      NativeWarpWrapper.releaseWarp(m_warpHandle);
    }
    m_warpHandle = 0;
  }

  /**
   * Even without a surface the camera, buffers and native handle are prepared, and surfaceChanged
   * later starts the preview. On failure the camera is closed and a RuntimeException is thrown;
   * callers catch it and show the error dialog.
   */
  private synchronized void startPreview() {
    if (isFinishing()) {
      // Do not start preview if activity is to be finished
      return;
    }
    ensureCamera();
    if (m_isPreviewing) {
      stopPreview();
    }
    setCameraCallbacks();

    try {
      if (m_surfaceHolder == null) {
        // Surface not set => don't set display/start preview
        return;
      }
      m_camera.setPreviewDisplay(m_surfaceHolder);
      m_camera.startPreview();
    } catch (Throwable ex) {
      closeCamera();
      throw new RuntimeException("Calling startPreview failed!", ex);
    }
    m_isPreviewing = true;
  }

  /**
   * Fully closes and reopens the camera, so parameters, preview size and native handle are all
   * recomputed.
   */
  private synchronized void restartPreview() {
    stopPreview();
    closeCamera();
    try {
      startPreview();
    } catch (RuntimeException e) {
      Log.w(TAG, "Camera could not be opened", e);
      showCameraErrorDialog();
      Analytics.trackError("CameraError");
    }
  }

  private synchronized void stopPreview() {
    if (m_camera != null && m_isPreviewing) {
      m_camera.stopPreview();
    }
    // NativeWarpWrapper.reset runs even when no camera is open.
    NativeWarpWrapper.reset();
    m_isPreviewing = false;
  }

  /**
   * Wraps the display failure in a RuntimeException after closing the camera, matching
   * startPreview's contract.
   */
  private void setPreviewDisplay(SurfaceHolder holder) {
    try {
      m_camera.setPreviewDisplay(holder);

    } catch (Throwable ex) {
      closeCamera();
      throw new RuntimeException("Calling setPreviewDisplay failed!", ex);
    }
  }

  private synchronized void closeCamera() {
    if (m_camera != null) {
      // The callback is cleared before release so no frame arrives for a released camera.
      m_camera.setPreviewCallback(null);
      m_camera.release();
      m_camera = null;
      m_cameraParameters = null;
      m_isPreviewing = false;
    }
  }

  private void showCameraErrorDialog() {
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        finish();
      }
    };

    // The dialog cannot be cancelled, and its only button finishes the activity.
    new AlertDialog.Builder(this)
        .setCancelable(false)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.camera_error_title)
        .setMessage(R.string.camera_error_text)
        .setNeutralButton(android.R.string.ok, dialogListener)
        .show();
  }

  /** Tells the user that no picture could be made and restarts the preview, on the main thread. */
  private final Runnable m_pictureFailed = new Runnable() {
    @Override
    public void run() {
      Toast.makeText(WarpCamActivity.this, R.string.unexpected_error, Toast.LENGTH_LONG).show();
      resume();
    }
  };

  @Override
  public void onPictureTaken(final byte[] data, Camera camera) {
    m_pictureView.postInvalidate();
    m_controlsView.disableProgress();
    // The progress dialog is created here, on the camera callback's thread, and stays up until
    // resume dismisses it.
    m_dialog = new ProgressDialog(this);
    m_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    m_dialog.setCancelable(false);
    m_dialog.setMessage(getText(R.string.processing));
    m_dialog.setMax(100);
    m_dialog.show();

    // Polls the native progress every 200 ms and mirrors it into the dialog until it reaches 100.
    new Thread(new Runnable() {
      @Override
      public void run() {
        boolean finished = false;

        while (!finished) {
          int prog = NativeWarpWrapper.getImageProgress();
          if (prog >= 100) {
            finished = true;
          }
          m_dialog.setProgress(prog);
          try {
            Thread.sleep(200); // Poll progress in 200ms intervals
          } catch (InterruptedException e) {

          }
        }
      }
    }).start();
    // m_rotation and the picture size are read before the worker thread starts, so a later camera
    // switch cannot change the rotation used for this picture, nor a pause close the camera first.
    final int rotation = m_rotation;
    final Size size = m_camera.getParameters().getPictureSize();
    new Thread(new Runnable() {
      @Override
      public void run() {
        int tries = 0;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Large shots are downsampled: 2592x1944 = 5038848 px gives 5038848 / 1080000 + 1 = 5.
        int picsize = size.width * size.height;
        if (picsize > MAX_PIC_PIXELS) {
          opts.inSampleSize = picsize / MAX_PIC_PIXELS + 1;
        }
        // Only OutOfMemoryError repeats the loop; every other outcome reaches the break.
        while (true) {
          try {

            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            if (bmp == null) {
              runOnUiThread(m_pictureFailed);
            } else {
              Log.d(TAG, String.format("Decoded picture has size (%d, %d)", bmp.getWidth(),
                  bmp.getHeight()));
              bmp = NativeWarpWrapper.warpBitmap(m_currentPatternEffect.getIndex(),
                  m_currentColorEffect.getIndex(), rotation, m_mirrored, bmp);
              if (bmp == null) {
                runOnUiThread(m_pictureFailed);
              } else {
                // The static reference is set before the activity starts, so that activity can
                // fetch the picture with retrieveBitmap.
                m_sharedBitmap = bmp;
                Intent i = new Intent(WarpCamActivity.this, m_pictureDisplayActivity);
                i.putExtra(PictureDisplayActivity.EXTRA_IMAGE_ROTATION, m_pictureRotation);
                i.putExtra(EXTRA_ACTIVITY_ROTATION, m_pictureRotation);
                startActivity(i);
              }

            }
            break;
          } catch (OutOfMemoryError e) {
            // Retry with bigger inSampleSize if out of memory error occurs
            Log.d(TAG, "Out of memory, trying to load picture in a smaller size");
            if (opts.inSampleSize > 1) {
              // The sample size grows as 2, 4, 8, 16, or from 5 to 8, then 16; once it exceeds 16
              // the attempt is abandoned.
              opts.inSampleSize = opts.inSampleSize / 2 * 4;
            } else {
              opts.inSampleSize = 2;
            }
            tries++;
            Analytics.trackDecodeError(opts.inSampleSize, tries);
            if (opts.inSampleSize > 16) {
              // Image too large to decode?
              runOnUiThread(m_pictureFailed);
              Analytics.trackError("DecodeError");
              break;
            }
          }
        }

      }
    }).start();
  }

  /**
   * Progress is clamped to 0..100 and scaled to the camera's zoom steps, for example 50 with
   * maxZoom 30 gives 15.
   */
  public void setZoom(int progress) {
    if (m_camera != null && CameraWrapper.isZoomSupported(m_cameraParameters)) {
      int maxZoom = CameraWrapper.getMaxZoom(m_cameraParameters);
      if (progress < 0) {
        progress = 0;
      } else if (progress > 100) {
        progress = 100;
      }
      CameraWrapper.setZoom(m_cameraParameters, (progress * maxZoom) / 100);
      m_camera.setParameters(m_cameraParameters);
    }
  }

}
