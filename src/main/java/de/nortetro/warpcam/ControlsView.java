/*
 * Inflates the camera controls layout, wires its buttons and zoom seek bar to itself, and forwards
 * each action to WarpCamActivity: shutter, pattern and color stepping, effects, flash, camera
 * switch, settings and zoom. Rotation changes turn the button holders and cross-fade the portrait
 * and landscape pattern selectors and the optional ad. setRotation starts m_fadeOut, and when that
 * animation ends, onAnimationEnd calls showRotatedControls, which re-places the views for
 * m_lastRotation and fades them in. Flash handling keeps an ordered list of supported modes built
 * by setSupportedFlashModes, and each click on the flash button moves to the next mode.
 */
package de.nortetro.warpcam;

import android.hardware.Camera;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.LinkedList;
import java.util.List;

public class ControlsView extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		Animation.AnimationListener {
	private WarpCamActivity m_activity;
	private Button m_cameraButton;
	private SeekBar m_zoomBar;
	private RotatingLayout m_zoomBarLayout;
	private RotatingLayout m_camBtnLayout;
	private RotatingLayout m_settingsBtnLayout;
	private RotatingLayout m_flashBtnLayout;
	private RotatingLayout m_switchBtnLayout;
	private RotatingLayout m_effectsBtnLayout;
	private View m_patternLandscape;
	private View m_patternPortrait;
	private View m_progressFrame;
	private Button m_flashButton;
	/**
	 * Stays null until setSupportedFlashModes runs, so that call must come before setFlashMode or
	 * any flash click.
	 */
	private List<String> m_flashModes;
	/**
	 * Holds 0, 1 or 3. Starting at 0 makes the constructor show the landscape pattern selector.
	 */
	private int m_lastRotation = 0;
	/**
	 * Index into m_flashModes of the mode currently applied.
	 */
	private int m_lastFlashIndex;
	private RelativeLayout.LayoutParams m_portraitParams;
	private RelativeLayout.LayoutParams m_landscapeParams;
	private Animation m_fadeIn;
	private Animation m_fadeOut;
	/**
	 * The ad view is set once through setAdView. At rotation 0 it is added directly to this
	 * layout; at the other rotations it sits inside m_rotatedAd.
	 */
	private View m_ad;
	private ViewGroup m_rotatedAd;
	private RelativeLayout.LayoutParams m_fillLayoutParams;
	
	public ControlsView(WarpCamActivity activity) {
		super(activity);
		m_activity = activity;

		LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.inflate(R.layout.controls, this);

		m_cameraButton = (Button) findViewById(R.id.camera_button);
		m_cameraButton.setOnClickListener(this);

		Button button = (Button) findViewById(R.id.settings_button);
		button.setOnClickListener(this);

		// The flash listener set here is replaced or removed later by setSupportedFlashModes,
		// depending on how many modes the camera offers.
		button = (Button) findViewById(R.id.flash_button);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.switch_button);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.effects_button);
		button.setOnClickListener(this);
		
		button = (Button) findViewById(R.id.pattern_next1);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.pattern_prev1);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.pattern_next2);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.pattern_prev2);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.color_next1);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.color_prev1);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.color_next2);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.color_prev2);
		button.setOnClickListener(this);

		m_zoomBar = (SeekBar) findViewById(R.id.zoom_bar);
		m_zoomBar.setOnSeekBarChangeListener(this);
		
		m_zoomBarLayout = (RotatingLayout) findViewById(R.id.zoom_bar_rotate);
		m_camBtnLayout = (RotatingLayout) findViewById(R.id.cam_btn_rotate);
		m_settingsBtnLayout = (RotatingLayout) findViewById(R.id.settings_btn_rotate);
		m_flashBtnLayout = (RotatingLayout) findViewById(R.id.flash_btn_rotate);
		m_switchBtnLayout = (RotatingLayout) findViewById(R.id.switch_btn_rotate);
		m_effectsBtnLayout = (RotatingLayout) findViewById(R.id.effects_btn_rotate);

		m_flashButton = (Button) findViewById(R.id.flash_button);
		
		m_patternLandscape = findViewById(R.id.pattern_landscape);
		// Both pattern selectors start hidden. showRotatedControls at the end of the constructor
		// reveals the one that matches m_lastRotation.
		m_patternLandscape.setVisibility(View.INVISIBLE);
		m_patternPortrait = findViewById(R.id.pattern_portrait);
		m_patternPortrait.setVisibility(View.INVISIBLE);

		m_progressFrame = findViewById(R.id.progress_frame);
		m_progressFrame.setVisibility(View.INVISIBLE);
		// Setting a listener makes the frame clickable, so while it is visible it takes taps
		// itself. onClick has no branch for it, so those taps do nothing.
		m_progressFrame.setOnClickListener(this);

		m_fadeIn = AnimationUtils.loadAnimation(m_activity, android.R.anim.fade_in);
		m_fadeOut = AnimationUtils.loadAnimation(m_activity, android.R.anim.fade_out);
		// Only the fade-out has a listener. Its end is what triggers the re-layout for the new
		// rotation.
		m_fadeOut.setAnimationListener(this);
		m_fadeIn.setDuration(250);
		m_fadeOut.setDuration(250);
		
		m_rotatedAd = new RotatedLayout(m_activity);
		// The fill params stretch the ad across its rotated wrapper. The portrait params pin the
		// wrapper to the left edge at full height. The landscape params place the bare ad at the
		// bottom centre.
		m_fillLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		m_portraitParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT);
		m_portraitParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		m_landscapeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		m_landscapeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		m_landscapeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		showRotatedControls();
	}
	
	/**
	 * Accepts 0, 1 or 3, and any other value throws. Repeating the current value does nothing. At
	 * 0 every holder turns to 0°. At 1 or 3 the zoom bar turns to 180°, and the buttons turn to
	 * 90° for 1 or 270° for 3. The selector that was shown for the old orientation fades out.
	 */
	public void setRotation(int rotation) {
		if (rotation != m_lastRotation) {
			if (rotation == 0) {
				m_zoomBarLayout.setDegree(0, true);
				m_camBtnLayout.setDegree(0, true);
				m_settingsBtnLayout.setDegree(0, true);
				m_flashBtnLayout.setDegree(0, true);
				m_switchBtnLayout.setDegree(0, true);
				m_effectsBtnLayout.setDegree(0, true);
				m_patternPortrait.setAnimation(m_fadeOut);
				// Going to 0, the ad is still inside the rotated wrapper, so the wrapper fades.
				// For the other rotations the bare ad fades.
				if (m_ad != null)
					m_rotatedAd.setAnimation(m_fadeOut);
				m_fadeOut.start();
			} else if (rotation == 1 || rotation == 3) {
				m_zoomBarLayout.setDegree(180, true);
				if (rotation == 1) {
					m_camBtnLayout.setDegree(90, true);
					m_settingsBtnLayout.setDegree(90, true);
					m_flashBtnLayout.setDegree(90, true);
					m_switchBtnLayout.setDegree(90, true);
					m_effectsBtnLayout.setDegree(90, true);
				} else {
					m_camBtnLayout.setDegree(270, true);
					m_settingsBtnLayout.setDegree(270, true);
					m_flashBtnLayout.setDegree(270, true);
					m_switchBtnLayout.setDegree(270, true);
					m_effectsBtnLayout.setDegree(270, true);
				}
				m_patternLandscape.setAnimation(m_fadeOut);
				if (m_ad != null)
					m_ad.setAnimation(m_fadeOut);
				m_fadeOut.start();
			} else {
				throw new IllegalArgumentException("Other values not allowed for rotation! Received: " + rotation);
			}
			// Stored right after the fade-out starts. The animation-end callback reads this field
			// later, so it acts on the new rotation.
			m_lastRotation = rotation;
		}
	}
	
	public void showProgress() {
		m_progressFrame.setVisibility(View.VISIBLE);
	}
	
	public void disableProgress() {
		m_progressFrame.setVisibility(View.INVISIBLE);
	}

	public void onAnimationEnd(Animation animation) {
		showRotatedControls();
	}

	/**
	 * The ad is detached from both of its possible parents first, so it has no parent when it is
	 * added again. addView throws if the child already has a parent.
	 */
	private void showRotatedControls () {
		if (m_ad != null) {
			m_ad.setAnimation(null);
			m_rotatedAd.setAnimation(null);
			removeView(m_ad);
			m_rotatedAd.removeAllViews();
			removeView(m_rotatedAd);
		}
		if (m_lastRotation == 0) {
			m_patternPortrait.setVisibility(INVISIBLE);
			m_patternLandscape.setVisibility(VISIBLE);
			m_patternLandscape.setAnimation(m_fadeIn);
			if (m_ad != null) {
				addView(m_ad, m_landscapeParams);
				m_ad.setAnimation(m_fadeIn);
			}
			m_fadeIn.start();
		} else {
			m_patternLandscape.setVisibility(INVISIBLE);
			m_patternPortrait.setVisibility(VISIBLE);
			m_patternPortrait.setAnimation(m_fadeIn);
			if (m_ad != null) {
				m_rotatedAd.addView(m_ad, m_fillLayoutParams);
				addView(m_rotatedAd, m_portraitParams);
				m_rotatedAd.setAnimation(m_fadeIn);
			}
			m_fadeIn.start();
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

	public void setZoomBarVisibility(int visibility) {
		m_zoomBar.setVisibility(visibility);
	}

	public void setCameraButtonEnabled(boolean enabled) {
		if (enabled) {
			m_cameraButton.setBackgroundResource(R.drawable.cam_btn);
		} else {
			m_cameraButton.setBackgroundResource(R.drawable.cam_btn_disabled);
		}
	}

	public void setSwitchButtonVisible(boolean visible) {
		if (visible)
			m_switchBtnLayout.setVisibility(View.VISIBLE);
		else
			m_switchBtnLayout.setVisibility(View.GONE);
	}

	/**
	 * Keeps only auto, on, off and torch, in that fixed order, whatever the order in modes. A null
	 * modes gives an empty list. Example: modes [off, torch, red-eye] with mode torch gives the
	 * list [off, torch] at index 1, and the button is shown. The button appears only when two or
	 * more modes remain.
	 */
	public void setSupportedFlashModes(List<String> modes, String mode) {
		m_flashModes = new LinkedList<String>();
		if (modes != null) {
			if (modes.contains(Camera.Parameters.FLASH_MODE_AUTO))
				m_flashModes.add(Camera.Parameters.FLASH_MODE_AUTO);
			if (modes.contains(Camera.Parameters.FLASH_MODE_ON))
				m_flashModes.add(Camera.Parameters.FLASH_MODE_ON);
			if (modes.contains(Camera.Parameters.FLASH_MODE_OFF))
				m_flashModes.add(Camera.Parameters.FLASH_MODE_OFF);
			if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH))
				m_flashModes.add(Camera.Parameters.FLASH_MODE_TORCH);
		}
		
		if (m_flashModes.size() > 0) {
			m_lastFlashIndex = m_flashModes.indexOf(mode);
			if (m_lastFlashIndex < 0)
				m_lastFlashIndex = 0;
			// Applies the chosen mode to the activity and updates the button icon.
			setFlashMode(m_flashModes.get(m_lastFlashIndex));
		}
		
		if (m_flashModes.size() > 1) {
			m_flashButton.setOnClickListener(this);
			m_flashBtnLayout.setVisibility(View.VISIBLE);
		} else {
			m_flashButton.setOnClickListener(null);
			m_flashBtnLayout.setVisibility(View.GONE);
		}
	}
	
	private void changeFlashMode() {
		// Wraps around. With [auto, on, off], index 2 steps to 0.
		m_lastFlashIndex = (m_lastFlashIndex + 1) % m_flashModes.size();
		setFlashMode(m_flashModes.get(m_lastFlashIndex));
	}
	
	/**
	 * A mode not in the list maps to index 0, the first supported mode. With an empty list the
	 * activity is not told, but the icon still follows the passed mode. A mode outside the four
	 * known ones leaves the icon unchanged.
	 */
	public void setFlashMode(String mode) {
		m_lastFlashIndex = m_flashModes.indexOf(mode);
		if (m_lastFlashIndex < 0)
			m_lastFlashIndex = 0;
		if (m_flashModes.size() > 0) {
			mode = m_flashModes.get(m_lastFlashIndex);
			m_activity.setFlashMode(mode);
		}
		if (mode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
			m_flashButton.setBackgroundResource(R.drawable.flash_auto_btn) ;
		} else if (mode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
			m_flashButton.setBackgroundResource(R.drawable.flash_torch_btn);
		} else if (mode.equals(Camera.Parameters.FLASH_MODE_ON)) {
			m_flashButton.setBackgroundResource(R.drawable.flash_on_btn);
		} else if (mode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
			m_flashButton.setBackgroundResource(R.drawable.flash_off_btn);
		}
	}

	/**
	 * Dispatches by view id. Each pattern and color direction has two button ids, and both lead to
	 * the same activity call.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.camera_button) {
			m_activity.takePicture();
		} else if (v.getId() == R.id.pattern_prev1 || v.getId() == R.id.pattern_prev2) {
			m_activity.previousPattern();
		} else if (v.getId() == R.id.pattern_next1 || v.getId() == R.id.pattern_next2) {
			m_activity.nextPattern();
		} else if (v.getId() == R.id.color_prev1 || v.getId() == R.id.color_prev2) {
			m_activity.previousColor();
		} else if (v.getId() == R.id.color_next1 || v.getId() == R.id.color_next2) {
			m_activity.nextColor();
		} else if (v.getId() == R.id.effects_button) {
			m_activity.startEffectPickActivity();
		} else if (v.getId() == R.id.flash_button) {
			changeFlashMode();
		} else if (v.getId() == R.id.switch_button) {
			m_activity.switchCamera();
		} else if (v.getId() == R.id.settings_button) {
			m_activity.startSettings();
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Every progress change is passed on as a zoom level, whether or not it came from the
		// user.
		m_activity.setZoom(progress);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * A second call throws IllegalStateException. The first call places the ad right away for the
	 * current rotation.
	 */
	public void setAdView(View ad) {
		if (m_ad != null)
			throw new IllegalStateException("Ad only allowed to be set once!");
		
		m_ad = ad;
		showRotatedControls();
	}
}
