/*
 * Tracks the device's physical rotation and reports it to subclasses through onRotationChanged.
 * Subclasses must call the two-argument onCreate, which reads the display rotation, builds an
 * OrientationEventListener and seeds the rotation from the EXTRA_ACTIVITY_ROTATION intent extra.
 * The listener runs between onResume and onPause. Each sensor reading is offset by the display
 * rotation and snapped to a quarter turn with hysteresis. It is then either accepted outright
 * (allow360) or filtered to rotations the display orientation permits. m_lastRotation360 keeps
 * every snapped rotation and m_lastRotation only accepted ones, both as Surface.ROTATION_*
 * constants.
 */
package de.nortetro.warpcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

public class RotatingActivity extends Activity {
    protected int m_displayRotation;

    public static final String EXTRA_ACTIVITY_ROTATION = "ACTIVITY_ROTATION";

    private int m_lastRotation = 0;
    private int m_lastRotation360 = 0;
    private OrientationEventListener m_orientationListener;

    protected void onCreate(Bundle savedInstanceState, final boolean allow360) {
        super.onCreate(savedInstanceState);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        m_displayRotation = display.getOrientation();

        m_orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN) {
                    // Sensor degrees shifted by the display's own rotation and wrapped; a reading
                    // of 300 with the display at ROTATION_90 gives (300 + 90) % 360 = 30.
                    int rotation =
                        (orientation + getRotationInDegrees(m_displayRotation)) % 360;

                    // A Surface.ROTATION_* constant, or -1 while the reading stays near the last
                    // accepted rotation.
                    int snappedRotation = getHysteresisRotation(getRotationInDegrees(m_lastRotation), rotation);

                    if (snappedRotation >= 0) {
                        m_lastRotation360 = snappedRotation;

                        if (allow360) {
                            m_lastRotation = snappedRotation;
                        }
                        // without allow360, only rotations fitting the display orientation are accepted
                        else if (snappedRotation == Surface.ROTATION_0) {
                            m_lastRotation = snappedRotation;
                        } else if (snappedRotation == Surface.ROTATION_90 &&
                                      (m_displayRotation == Surface.ROTATION_0 || m_displayRotation == Surface.ROTATION_90)) {
                            m_lastRotation = snappedRotation;
                        } else if (snappedRotation == Surface.ROTATION_270 &&
                                      m_displayRotation == Surface.ROTATION_270) {
                            m_lastRotation = snappedRotation;
                        }

                        // The callback fires only when the snapped value was accepted; a filtered
                        // value such as ROTATION_180 without allow360 updates only
                        // m_lastRotation360.
                        if (m_lastRotation == snappedRotation) {
                            onRotationChanged(m_lastRotation);
                        }
                    }
                }
            }

            private int getHysteresisRotation(int oldRotationInDegrees, int newRotationInDegrees) {
                // The 60-degree gate, checked against the last accepted rotation, is wider than
                // the 45-degree snap, so a reading must pass 15 degrees beyond the midpoint to
                // switch. From ROTATION_0, a reading of 50 differs by 50 and returns -1. A reading
                // of 70 differs by 70 and lies within 45 of 90, so it gives ROTATION_90.
                if(getDiff(oldRotationInDegrees, newRotationInDegrees) > 60) {
                    if(getDiff(0, newRotationInDegrees) > 45) {
                        if (getDiff(90, newRotationInDegrees) <= 45) {
                            return Surface.ROTATION_90;
                        } else if (getDiff(180, newRotationInDegrees) <= 45) {
                            return Surface.ROTATION_180;
                        } else if (getDiff(270, newRotationInDegrees) <= 45) {
                            return Surface.ROTATION_270;
                        } else {
                            return Surface.ROTATION_0;
                        }
                    } else {
                        return Surface.ROTATION_0;
                    }
                } else {
                    return -1;
                }
            }

            // Shortest angular distance, 0 to 180; a = 350 and b = 10 give min(340, 20) = 20.
            private int getDiff(int a, int b) {
                a = a % 360;
                b = b % 360;
                if(a > b) {
                    return Math.min(a-b, 360 - a + b);
                } else {
                    return Math.min(b-a, 360 - b + a);
                }
            }
        };

        Intent intent = getIntent();
        if (intent != null) {
            // Both fields start from the extra, default 0, so hysteresis measures from that
            // rotation rather than from the first sensor reading.
            m_lastRotation = intent.getIntExtra(EXTRA_ACTIVITY_ROTATION, 0);
            m_lastRotation360 = m_lastRotation;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_orientationListener.disable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_orientationListener.enable();
    }

    protected void onRotationChanged(int rotation) {
        return;
    }

    public int getCurrentRotation() {
        return m_lastRotation;
    }

    /**
     * With true this may return a rotation the filtered path rejected, such as ROTATION_180.
     */
    public int getCurrentRotation(boolean allow360) {
        return allow360 ? m_lastRotation360 : m_lastRotation;
    }

    /**
     * Unrecognised values fall back to 0, the same as ROTATION_0.
     */
    public static int getRotationInDegrees(int rotation) {
        switch (rotation) {
        case Surface.ROTATION_0:    return 0;
        case Surface.ROTATION_90:   return 90;
        case Surface.ROTATION_180:  return 180;
        case Surface.ROTATION_270:  return 270;
        }
        return 0;
    }
}
