package de.nortetro.warpcam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity to display a taken picture, rotate it and save / share it
 *
 */
public class PictureDisplayActivity extends RotatingActivity implements View.OnClickListener {
	private static final String TAG = "PictureDisplayActivity";

	// used to save
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(PictureDisplayActivity.PICTURE_NAME_FORMAT);

    private static final String PICTURE_TMP_FILE_NAME = "warpcam.jpg";
	private static final String PICTURE_NAME_FORMAT = "yyyyMMdd_HHmmss";
	private static final String PICTURE_DIR = "WarpCam";
	private static final String AUTOSAVE_KEY = "AUTOSAVE";

    // JPEG quality used when saving
	private static final int JPEG_QUALITY = 95;
	
	public static final String EXTRA_IMAGE_ROTATION = "IMAGE_ROTATION";


	
	private PictureView m_bitmapView;
    private Bitmap		m_bitmap;
    
    private View 		m_saveButton;
    private View 		m_rotateButton;
    private View 		m_shareButton;
    private View 		m_contactButton;
    private RotatingLayout m_saveLayout;
    private RotatingLayout m_rotateLayout;
    private RotatingLayout m_shareLayout;
    private RotatingLayout m_contactLayout;
	
	private boolean     m_isCreated; 
	
	private int 		m_pictureRotation;

	private boolean		m_adSet;
    
    private File        m_tmpFileUsed = null;

    // intentionally empty, creation is done in onCreate(Bundle, Class)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    }
    
    /*
     * {@inheritDoc}
     */
	protected void onCreate(Bundle savedInstanceState, Class<?> warpCamActivityClass) {
		super.onCreate(savedInstanceState, true);
        
        m_bitmap = WarpCamActivity.retrieveBitmap();
        
        if(m_bitmap == null) {
            // if there is no bitmap start the camera activity
            Log.i(TAG, "Bitmap was null, finishing Activity!");
            
            // Without a bitmap, the camera activity is started instead and m_isCreated stays
            // false, so later rotation callbacks never touch the views, which remain unset.
            Intent cameraIntent = new Intent(this, warpCamActivityClass);
            cameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(cameraIntent);
            finish();
        } else {
    		// get rotation of picture
            m_pictureRotation = getIntent().getIntExtra(EXTRA_IMAGE_ROTATION, 0);

            setContentView(R.layout.picture_controls);
            
            // fetch views
            m_bitmapView = (PictureView) findViewById(R.id.picture_view);
            m_bitmapView.updateBitmap(m_bitmap);
            
    		// setup OnClickListeners
    		m_rotateLayout = (RotatingLayout) findViewById(R.id.rotate_btn_layout);
            m_rotateButton = findViewById(R.id.rotate_button);
            m_rotateButton.setOnClickListener(this);
    		
            m_saveLayout = (RotatingLayout) findViewById(R.id.save_btn_layout);
            m_saveButton = findViewById(R.id.save_button);
            m_saveButton.setOnClickListener(this);
            
            m_shareLayout = (RotatingLayout) findViewById(R.id.share_btn_layout);
            m_shareButton = findViewById(R.id.share_button);
            m_shareButton.setOnClickListener(this);
            
            m_contactLayout = (RotatingLayout) findViewById(R.id.contact_btn_layout);
            m_contactButton = findViewById(R.id.contact_button);
            m_contactButton.setOnClickListener(this);
    		
    		// The first layout snaps to the current device rotation; only later changes animate.
    		rotateViews(getCurrentRotation(), false);
    		
			// save the picture if autosave is enabled
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			// Autosave runs only after the buttons are wired, because save() disables
			// m_saveButton.
			if(pref.getBoolean(AUTOSAVE_KEY, false)) {
				save();
                Analytics.trackPhotoSave(true);
			}
			
			Analytics.trackActivity("PictureDisplay");
			
            // This is set last so onRotationChanged cannot reach rotateViews before every layout
            // field is assigned.
            m_isCreated = true;
        }
    }

    /**
     * Deletes the temporary file that was used for sharing the image (if existing)
     */
    private void deleteTempFile() {
        if(m_tmpFileUsed != null) {
            Log.i(TAG, "Trying to delete temporary file...");
            
            try {
                m_tmpFileUsed.delete();
            } catch (Exception e) {
                Log.w(TAG, "Could not delete temporary file!", e);
            }
            
            m_tmpFileUsed = null;
        }
    }
    
	@Override
	public void onBackPressed() {
        finish();
        
        m_bitmap.recycle();
        m_bitmap = null;
        
        deleteTempFile();
	}
	
    @Override
    public void onRotationChanged(int rotation) {
        if(m_isCreated)
            rotateViews(rotation, true);
    }
    
	/**
	 * Rotates the ui according to the phone's physical orientation
	 * 
	 * @param rotation
	 * @param animate
	 */
	private void rotateViews(int rotation, boolean animate) {
		int rotationInDegrees = getRotationInDegrees(rotation);
		
		int imageRotationInDegrees = getRotationInDegrees(m_pictureRotation);
		// The picture is turned by its own rotation minus the device rotation, so it stays put
		// while the buttons turn with the phone.
		m_bitmapView.setDegree(imageRotationInDegrees-rotationInDegrees, animate);
		
        m_rotateLayout.setDegree(rotationInDegrees, animate);
		m_saveLayout.setDegree(rotationInDegrees, animate);
        m_shareLayout.setDegree(rotationInDegrees, animate);
        m_contactLayout.setDegree(rotationInDegrees, animate);
	}
    
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.save_button) {
			Analytics.trackPhotoSave(false);
			
			save();
		}
		else if(v.getId() == R.id.rotate_button) {
			rotateRight();
			
			// After a rotation the picture differs from any earlier save, so saving is offered
			// again.
			m_saveButton.setEnabled(true);
		} else if (v.getId() == R.id.share_button) {
		    Analytics.trackShare();
		    
		    // Sharing writes to the fixed temporary file, overwriting any previous share, and does
		    // not add it to the media library.
		    Uri saved = saveFile(true);
		    
		    if(saved != null) {
		        Intent share = new Intent(Intent.ACTION_SEND);
		        share.putExtra(Intent.EXTRA_STREAM, saved);
		        share.setType("image/jpeg");
		         startActivity(Intent.createChooser(share, getText(R.string.share_title)));
		    }
		} else if (v.getId() == R.id.contact_button) {
            Analytics.trackContactPhoto();
            
            Uri saved = saveFile(true);
            
            if(saved != null) {
                Intent pick = new Intent();
                pick.setAction(Intent.ACTION_ATTACH_DATA);
                pick.setDataAndType(saved, "image/jpeg");
                pick.putExtra("mimeType", "image/jpeg");
                startActivity(pick);
            }
		}
    }

	
	private void save() {
		// The button stays disabled after a successful save to prevent duplicate copies, and is
		// re-enabled only if saving returned null.
		m_saveButton.setEnabled(false);
	    if(saveFile(false) == null) {
	    	// saving failed (but user gets informed about this)
			m_saveButton.setEnabled(true);
		} else {
			// notify user about successful operation
	        Toast.makeText(this, R.string.photo_saved, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Rotates the bitmap 90° clockwise
	 */
	private void rotateRight() {
        // The rotation cycles 0 → 1 → 2 → 3 → 0; any other value restarts at 0.
        switch (m_pictureRotation) {

        case 0:
            m_pictureRotation = 1;
            break;
        case 1:
            m_pictureRotation = 2;
            break;
        case 2:
            m_pictureRotation = 3;
            break;
        case 3:
            m_pictureRotation = 0;
            break;

        default:
            m_pictureRotation = 0;
            break;
        }

        // rotate UI
        onRotationChanged(getCurrentRotation());
	}

	/**
	 * Prepares the bitmap to be saved (applies all the adjustments)
	 * 
	 * @return
	 */
	private Bitmap prepareForSave() {
		// final flip of image data with defined rotation
		Matrix m = new Matrix();
		int w = m_bitmap.getWidth();
		int h = m_bitmap.getHeight();
		
		Bitmap tmp; 
		switch(m_pictureRotation) {
		case 3:
		case 1:
			// Quarter turns swap the output dimensions. The center is moved to the origin,
			// rotated, then moved to the center of the swapped canvas. For example, with w=4000
			// and h=3000, center (2000,1500) ends up at (1500,2000) of a 3000x4000 bitmap.
			tmp = allocateBitmapSafe(h, w);
			m.postTranslate(-w/2, -h/2);
			m.postRotate(getRotationInDegrees(m_pictureRotation));
			m.postTranslate(h/2, w/2);
			break;
		default:
			// Zero and half turns keep the size and rotate about the center.
			tmp = allocateBitmapSafe(w, h);
			m.postRotate(getRotationInDegrees(m_pictureRotation), w/2, h/2);
		}

		Canvas c = new Canvas(tmp);

		// don't scale even if input file has different dpi than output file
		c.setDensity(0);

        // Use the real size we got
		int canvasWidth = c.getWidth();
		int canvasHeight = c.getHeight();
		
		Paint p = new Paint();
		p.setFilterBitmap(true);
		
		c.drawBitmap(m_bitmap, m, p);
		
		// apply watermark if not pro version
		if(!WarpCamApp.isPro()) {
		    BitmapFactory.Options opts = new BitmapFactory.Options();
		    // The watermark is decoded at its pixel size, independent of the screen density.
		    opts.inScaled = false;
		    Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark, opts);
		    // The watermark is placed 5 px in from the bottom-right corner of the output, using
		    // its post-rotation size.
		    c.drawBitmap(watermark, canvasWidth-watermark.getWidth() - 5, canvasHeight-watermark.getHeight() - 5, null);
		    watermark.recycle();
		}
		
		return tmp;
	}

    /**
     * Allocate a new bitmap, tries to do it safely.
     * 
     * @param width width of the bitmap
     * @param height height of the bitmap
     * @return the new bitmap
     */
	private Bitmap allocateBitmapSafe(int width, int height) {
	    Bitmap tmp;
        Analytics.trackBitmapCreateAttempt();
        try {
            // ARGB_8888 takes 4 bytes per pixel. The fallback RGB_565 takes 2, halving memory but
            // dropping alpha. If the fallback also fails, the OutOfMemoryError reaches the caller.
            tmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            // second try using less memory
            Analytics.trackBitmapCreateFail();
            tmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }
        return tmp;
    }

    /**
	 * Saves the currently displayed image to a file.
	 * 
	 * @return the uri of the file if saving was successful, null otherwise.
	 */
	private Uri saveFile(boolean temporary) {	
		// When storage is not mounted, nothing is rendered or written; the user is told and null
		// is returned.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, R.string.sd_not_mounted, Toast.LENGTH_SHORT).show();
		} else {
		    Uri resultUri = null;
		    
			// Be sure we don't use too much memory
			System.gc();
		                    
			// final flip of image data with defined rotation
			Bitmap tmp = prepareForSave();
			
			OutputStream out = null;
			try {
                File warpCamDir = new File(Environment.getExternalStorageDirectory(), PictureDisplayActivity.PICTURE_DIR);
				
				warpCamDir.mkdirs();
				
				File f;
				
				if(temporary) {
                    f = new File(warpCamDir, PICTURE_TMP_FILE_NAME);
                    // This is remembered so deleteTempFile can remove it when leaving with back.
                    m_tmpFileUsed  = f;
				} else {
	                // Names have one-second resolution. A clash within the same second appends "
	                // (1)", " (2)", and so on until the name is unused.
	                String name = DATE_FORMAT.format(new Date());
	                f = new File(warpCamDir, name + ".jpg");
	                
	                int i = 0;
	                while(f.exists()) {
	                    i++;
	                    f = new File(warpCamDir, name + " (" + i + ").jpg");
	                }
				}
				
				out = new FileOutputStream(f);
				tmp.compress(Bitmap.CompressFormat.JPEG, PictureDisplayActivity.JPEG_QUALITY, out);
				// The stream is closed before scanning so the scanner reads a complete file.
				out.close();

				if(!temporary) {
                    // Only permanent saves are registered with the media library.
                    scanFile(f.getAbsolutePath());
				}

                resultUri = Uri.parse("file://" + f.getAbsolutePath());
			} catch (IOException e) {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				e.printStackTrace();
				Toast.makeText(this, R.string.error_saving_file, Toast.LENGTH_SHORT).show();
			} finally {
			    // free the memory explicitly
			    tmp.recycle();
				tmp = null;
			}
			
			return resultUri;
		}
		
		return null;
	}
	
	/**
     * Puts the generated ad into the view if the activity didn't finish already.
     * <p>
     * This method can only be called once, it throws if you try to add it twice. 
     * 
     * @param adContainer the ad view
     */
	public void setAdView(View adContainer) {
        // A second successful call throws. If the activity is finishing or the controls layout is
        // absent, m_adSet stays false and a later call may still add the ad.
        if(m_adSet) {
            throw new IllegalStateException("Only allowed to set ad once!");
        } else {
        	if(!isFinishing()) {
		        RelativeLayout rootRelative = (RelativeLayout) findViewById(R.id.controls);
		        if (rootRelative != null) {
		            // ad was created and there is a view to put it in
		            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		            rootRelative.addView(adContainer, params);
		            
		            m_adSet = true;
		        }
	        }
        }
    }
	
    private void scanFile(String filePath) {
        MediaScannerClient client = new MediaScannerClient(filePath);
        MediaScannerConnection conn = new MediaScannerConnection(this, client);
        // The connection must be assigned before connect(), because the callbacks use it.
        client.m_connection = conn;
        conn.connect();
    }

    /**
     * Client that lets the media scanner scan a single file and disconnects afterwards.
     * 
     */
    static class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private final String        m_path;
        private MediaScannerConnection m_connection;

        MediaScannerClient(String path) {
            this.m_path = path;
        }

        public void onMediaScannerConnected() {
            m_connection.scanFile(m_path, "image/jpeg");
        }

        public void onScanCompleted(String path, Uri uri) {
            // Each client scans exactly one file and then releases its connection.
            m_connection.disconnect();
        }
    }
	
}
