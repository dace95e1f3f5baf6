/*
 * Drives the photo upload screen end to end. Each of the four image slots is filled by tapping it,
 * answering the camera intent by writing a small file to the output path it names, then answering
 * the crop intent with a bitmap or with none. The tests then submit and wait for a toast, and read
 * the stored photo back over HTTP from the server path for device 860001. A content provider is
 * registered for the media store authority before each test; it answers call() with a file URI for
 * the given path, and the camera flow relies on that answer.
 */
package com.fw.gps.xinmai.ysd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.fw.gps.xinmai.ysd.activity.PhotoUpload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import stub.TrackingServer;

public class PhotoUploadTest extends AppTest {
	/**
	 * Resource ids of the four image views, in the order the tests fill them; the first test reads
	 * SLOTS[0]'s upload back as uploaded(1), so server file numbers count from 1.
	 */
	static final int[] SLOTS = { R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4 };

	/** The device's media scanner, which the camera intent asks for the photo's file. */
	@Before
	public void mediaScanner() {
		// Only call() does any work: it wraps the path argument as a file URI under EXTRA_STREAM.
		// The query, insert, update and delete methods return null or 0.
		ContentProvider scanner = new ContentProvider() {
			public Bundle call(String method, String path, Bundle extras) {
				Bundle out = new Bundle();
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
				return out;
			}

			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return null;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		// attachInfo gives the provider the application context and authority and runs onCreate,
		// which returns true. registerProviderInternal then routes content resolver calls for
		// MediaStore.AUTHORITY to this instance.
		scanner.attachInfo(RuntimeEnvironment.getApplication(), info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, scanner);
	}

	/** Taps the slot, takes the photo with the camera and crops it. */
	static void takePhoto(PhotoUpload screen, int slot) throws Exception {
		// The default crop result carries a blank 300x300 ARGB bitmap under the data extra, so the
		// uploaded picture differs from the text bytes written for the camera file.
		takePhoto(screen, slot, new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
	}

	/**
	 * The slot tap must start an image capture intent whose EXTRA_OUTPUT URI names the file to
	 * write. That file gets the text "photo <slot id>" so a later check can tell the camera file
	 * from the cropped picture. The camera result is OK with no data, after which the screen must
	 * start the crop action, whose result is the given intent. getNextStartedActivity takes
	 * intents off the queue, so each one is read right after the step that starts it.
	 */
	static void takePhoto(PhotoUpload screen, int slot, Intent cropped) throws Exception {
		click(screen, slot);
		Intent camera = shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(photo);
		out.write(("photo " + slot).getBytes());
		out.close();
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, cropped);
	}

	/** The photo the server keeps for the slot of device 860001, null when it has none. */
	static byte[] uploaded(int slot) throws Exception {
		// HttpURLConnection throws FileNotFoundException for a 404, which is read as no photo;
		// other IO errors reach the caller.
		try (InputStream in = new URL("http://localhost/images/860001_" + slot + ".jpg").openStream()) {
			return in.readAllBytes();
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Test
	public void photosAreUploadedToTheServerAndShownAgain() throws Exception {
		login(1, "demo", "123456");
		PhotoUpload screen = start(PhotoUpload.class);
		for (int i = 0; i < 3; i++) {
			takePhoto(screen, SLOTS[i]);
		}
		// With three slots filled the submit is refused with photo_empty; after the fourth photo
		// the same submit succeeds.
		click(screen, R.id.btnSubmit);
		waitForToast(R.string.photo_empty);
		takePhoto(screen, SLOTS[3]);
		click(screen, R.id.btnSubmit);
		waitForToast(R.string.upload_success);
		// the slot holds the cropped picture, not the camera's photo
		assertFalse(Arrays.equals(("photo " + SLOTS[0]).getBytes(), uploaded(1)));

		// a retaken photo is uploaded again
		TrackingServer.reset();
		// Clearing the shown toasts means the waitForToast below can only pass on a new
		// upload_success, not on the one already shown.
		ShadowToast.reset();
		takePhoto(screen, SLOTS[0]);
		click(screen, R.id.btnSubmit);
		waitForToast(R.string.upload_success);
		assertNotNull(uploaded(1));

		// A fresh screen shows its placeholder first. The wait passes only once iv1 gets another
		// drawable, which is the uploaded photo loaded back.
		PhotoUpload again = start(PhotoUpload.class);
		ImageView first = (ImageView) again.findViewById(R.id.iv1);
		Drawable placeholder = first.getDrawable();
		// The placeholder is captured before waiting, so the lambda compares against the first
		// drawable the new screen showed.
		waitFor(() -> first.getDrawable() != placeholder);
		assertNotSame(placeholder, first.getDrawable());
	}

	@Test
	public void aFailedUploadIsReported() throws Exception {
		login(1, "demo", "123456");
		PhotoUpload screen = start(PhotoUpload.class);
		for (int slot : SLOTS) {
			takePhoto(screen, slot);
		}
		// Pointing the session at another address makes the submit fail, so the screen must report
		// upload_failed even with all four slots filled.
		session().setServerAddress("127.0.0.2");
		click(screen, R.id.btnSubmit);
		waitForToast(R.string.upload_failed);
	}

	@Test
	public void aCropWithoutAPictureOrADeviceWithoutSerialUploadsNothing() throws Exception {
		login(1, "demo", "123456");
		// Device 999 is the one selected for both submits below.
		session().setSelectedDeviceId(999);
		PhotoUpload screen = start(PhotoUpload.class);
		// A crop result whose data extra is null leaves the first slot empty, so the submit still
		// reports photo_empty although the other three are filled.
		takePhoto(screen, SLOTS[0], new Intent().putExtra("data", (Bitmap) null));
		for (int i = 1; i < 4; i++) {
			takePhoto(screen, SLOTS[i]);
		}
		click(screen, R.id.btnSubmit);
		waitForToast(R.string.photo_empty);
		// the device detail gave no serial number
		takePhoto(screen, SLOTS[0]);
		// Now all four slots hold pictures, so the failure here comes from the device rather than
		// from the photos.
		click(screen, R.id.btnSubmit);
		waitForToast(R.string.upload_failed);
	}
}
