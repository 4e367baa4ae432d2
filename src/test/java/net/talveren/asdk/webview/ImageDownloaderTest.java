/*
 * Robolectric tests that serve bytes from a local TestServer and check ImageDownloader end to end.
 * They cover the WebView cookie reaching the server, the file landing under Download in external
 * storage, the MediaStore row, a numbered suffix for a taken name, the saved format following the
 * declared Content-Type, the failure message for a missing Content-Type, and refusal of null or
 * empty URLs. The listener in download records the outcome in fields and releases a latch the test
 * waits on.
 */
package net.talveren.asdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {
	private TestServer mServer;
	private ContentResolver mResolver;
	/**
	 * Set by the listener callbacks and read only after the latch wait in download; JUnit makes a
	 * new instance for each test, so these start as false and null.
	 */
	private boolean mSuccess;
	private String mFailure;

	@Before
	public void setUp() throws IOException {
		mServer = new TestServer();
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** 左が赤、右が青の2x1ピクセルのPNG */
	private static byte[] png() {
		// Pure red and pure blue in a lossless PNG decode back to exactly Color.RED and
		// Color.BLUE, which the cookie test compares pixel by pixel.
		final Bitmap bmp = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		bmp.setPixel(0, 0, Color.RED);
		bmp.setPixel(1, 0, Color.BLUE);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * startDownloadを呼び、始まったならリスナを待つ。
	 */
	private boolean download(final String url) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		final boolean started = new ImageDownloader(mResolver, new ImageDownloader.OnDownloadResultListener() {
			@Override
			public void onFailure(final String message) {
				mFailure = message;
				done.countDown();
			}

			@Override
			public void onSuccess() {
				mSuccess = true;
				done.countDown();
			}
		}).startDownload(url);
		// A refused URL never calls the listener, so the wait is skipped; a started download must
		// report within 10 seconds or the test fails.
		if (started) {
			assertTrue(done.await(10, TimeUnit.SECONDS));
		}
		return started;
	}

	private static File saved(final String name) {
		return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
	}

	/** 保存されたファイルの先頭2バイト */
	private static int magic(final String name) throws IOException {
		final InputStream is = new FileInputStream(saved(name));
		// Reads the two bytes big-endian, so a JPEG starting FF D8 gives 0xFFD8 and a PNG starting
		// 89 50 gives 0x8950.
		final int magic = (is.read() << 8) | is.read();
		is.close();
		return magic;
	}

	private ContentValues inserted(final int index) {
		return Shadows.shadowOf(mResolver).getInsertStatements().get(index).getContentValues();
	}

	@Test
	public void savesImageWithCookieAndRegistersIt() throws Exception {
		final String url = mServer.serve("/photo.png", "image/png", png());
		CookieManager.getInstance().setCookie(url, "sid=abc");
		assertTrue(download(url));
		assertTrue(mSuccess);
		assertEquals("sid=abc", mServer.mSeen.getFirst("Cookie"));
		final Bitmap bmp = BitmapFactory.decodeFile(saved("photo.png").getPath());
		assertEquals(Color.RED, bmp.getPixel(0, 0));
		assertEquals(Color.BLUE, bmp.getPixel(1, 0));
		assertEquals("photo.png", inserted(0).getAsString(MediaStore.Images.Media.DISPLAY_NAME));
		assertEquals("image/png", inserted(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
	}

	@Test
	public void numbersTakenName() throws Exception {
		final String url = mServer.serve("/photo.png", "image/png", png());
		download(url);
		download(url);
		assertEquals("photo-1.png", inserted(1).getAsString(MediaStore.Images.Media.DISPLAY_NAME));
		assertTrue(saved("photo-1.png").exists());
	}

	@Test
	public void savesPngOnlyForPngType() throws Exception {
		// PNG bytes declared as image/jpeg are expected on disk as JPEG, so the saved format
		// follows the header rather than the content; a parameter after the type still counts as
		// PNG and is dropped from the stored MIME type.
		assertTrue(download(mServer.serve("/a.jpg", "image/jpeg", png())));
		assertEquals(0xFFD8, magic("a.jpg"));
		assertTrue(download(mServer.serve("/b.png", "image/png; charset=UTF-8", png())));
		assertEquals(0x8950, magic("b.png"));
		assertEquals("image/png", inserted(1).getAsString(MediaStore.Images.Media.MIME_TYPE));
	}

	@Test
	public void failsWithoutContentType() throws Exception {
		download(mServer.serve("/c.png", null, png()));
		assertFalse(mSuccess);
		assertEquals("Content-Type not found in http responce.", mFailure);
	}

	@Test
	public void refusesNullOrEmptyUrl() throws Exception {
		assertFalse(download(null));
		assertFalse(download(""));
	}
}
