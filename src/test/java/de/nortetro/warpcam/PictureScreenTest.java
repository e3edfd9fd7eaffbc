/*
 * Tests the picture screen reached by taking a photo: rotating, saving into a WarpCam folder on
 * external storage, autosave, sharing and attaching a temporary JPEG, and the tracker hits these
 * send. A content provider under the media authority records the path of each media scan so the
 * save test can wait for it. Each test starts with storage mounted, the camera screen launched
 * with its dialog dismissed, and the tracker hits drained.
 */
package de.nortetro.warpcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PictureScreenTest {
	/** The device's media provider, as far as the media scanner uses it: it notes each scan. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static and cleared in setUp; access is synchronized because the scan can arrive off the
		 * test's thread.
		 */
		static final List<String> s_scanned = new ArrayList<String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			synchronized (s_scanned) {
				// arg holds the scanned file's path, compared in the save test with the saved
				// file's canonical path.
				s_scanned.add(arg);
			}
			return new Bundle();
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private WarpCamActivity m_camera;
	private File m_folder;

	@Before
	public void setUp() {
		TestSupport.addCameras(false);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		MediaProvider.s_scanned.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		m_camera = TestSupport.launch().get();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		m_folder = new File(Environment.getExternalStorageDirectory(), "WarpCam");
		TestSupport.trackerHits();
	}

	private de.nortetro.warpcam.free.PictureDisplayActivity takePhoto() throws Exception {
		return TestSupport.takePhoto(m_camera).get();
	}

	/**
	 * listFiles gives null while the folder does not exist, so this then returns an empty array.
	 */
	private File[] saved() {
		File[] files = m_folder.listFiles();
		return files != null ? files : new File[0];
	}

	private static Bitmap decode(File file) {
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	@Test
	public void rotateTurnsPictureAndOffersSavingAgain() throws Exception {
		PictureDisplayActivity shown = takePhoto();
		shown.findViewById(R.id.save_button).performClick();
		// Saving disables the save button; rotating enables it again so the turned picture can be
		// saved too.
		assertFalse(shown.findViewById(R.id.save_button).isEnabled());

		shown.findViewById(R.id.rotate_button).performClick();
		assertTrue(shown.findViewById(R.id.save_button).isEnabled());
		Object view = shown.findViewById(R.id.picture_view);
		assertEquals(90, (int) (Integer) TestSupport.field(view, "m_targetDegree"));
		shown.findViewById(R.id.save_button).performClick();
		File[] files = saved();
		assertEquals(2, files.length);
		// listFiles gives no fixed order, so the turned file is found by its width of 60: it is 80
		// high, the other 80 wide.
		int turned = decode(files[0]).getWidth() == 60 ? 0 : 1;
		assertEquals(80, decode(files[turned]).getHeight());
		assertEquals(80, decode(files[1 - turned]).getWidth());
	}

	@Test
	public void saveWritesJpegAndScansItUnlessStorageIsMissing() throws Exception {
		PictureDisplayActivity shown = takePhoto();
		shown.findViewById(R.id.save_button).performClick();
		File[] files = saved();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".jpg"));
		assertEquals(80, decode(files[0]).getWidth());
		assertEquals(shown.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
		// The scan is waited for up to 100 times 50 ms.
		for (int i = 0; i < 100 && MediaProvider.s_scanned.isEmpty(); i++)
			Thread.sleep(50);
		assertEquals(files[0].getCanonicalPath(), MediaProvider.s_scanned.get(0));

		// With storage unmounted, saving writes nothing, shows sd_not_mounted and leaves the
		// button enabled.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shown.findViewById(R.id.rotate_button).performClick();
		shown.findViewById(R.id.save_button).performClick();
		assertEquals(shown.getString(R.string.sd_not_mounted), ShadowToast.getTextOfLatestToast());
		assertEquals(1, saved().length);
		assertTrue(shown.findViewById(R.id.save_button).isEnabled());
	}

	@Test
	public void autosaveSavesOnceWhenPictureScreenOpens() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(m_camera).edit()
				.putBoolean("AUTOSAVE", true).commit();
		// Autosave writes one file when the screen opens and disables the save button.
		PictureDisplayActivity shown = takePhoto();
		assertEquals(1, saved().length);
		assertFalse(shown.findViewById(R.id.save_button).isEnabled());
	}

	@Test
	public void shareSendsTemporaryJpegThatBackDeletes() throws Exception {
		PictureDisplayActivity shown = takePhoto();
		// Sharing writes warpcam.jpg and starts a chooser around a send intent with its file URI;
		// back then finishes and deletes the file.
		shown.findViewById(R.id.share_button).performClick();
		File temporary = new File(m_folder, "warpcam.jpg");
		assertTrue(temporary.exists());
		Intent chooser = shadowOf(shown).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.parse("file://" + temporary.getAbsolutePath()),
				send.getParcelableExtra(Intent.EXTRA_STREAM));

		shown.onBackPressed();
		assertTrue(shown.isFinishing());
		assertFalse(temporary.exists());
	}

	@Test
	public void contactButtonAttachesTemporaryJpeg() throws Exception {
		PictureDisplayActivity shown = takePhoto();
		// Attaching starts ATTACH_DATA with the same file and the JPEG type.
		shown.findViewById(R.id.contact_button).performClick();
		Intent attach = shadowOf(shown).getNextStartedActivity();
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		assertEquals("image/jpeg", attach.getType());
		assertEquals("file://" + new File(m_folder, "warpcam.jpg").getAbsolutePath(),
				attach.getDataString());
	}

	@Test
	public void trackerReceivesPhotoAndPictureScreenEvents() throws Exception {
		PictureDisplayActivity shown = takePhoto();
		shown.findViewById(R.id.save_button).performClick();
		shown.findViewById(R.id.share_button).performClick();
		shown.findViewById(R.id.contact_button).performClick();
		String ua = de.nortetro.warpcam.free.WarpCamApp.ANALYTICS_ID;
		String bitmap = ua + " event Debug/BitmapCreateAttempt/null/0";
		// Each action's hit is followed by a BitmapCreateAttempt hit, and the photo's pattern and
		// color hits come before the page hit.
		assertArrayEquals(new String[] { ua + " event Photos/Patterns/Zoom/1",
				ua + " event Photos/Colors/Normal/1", ua + " page /PictureDisplay",
				ua + " event Actions/Save/manualSave/0", bitmap,
				ua + " event Actions/Share/default/0", bitmap,
				ua + " event Actions/Contact Photo/default/0", bitmap },
				TestSupport.trackerHits().toArray());
	}
}
