/*
 * Runs both request paths under Robolectric against a live URL and prints what happened instead of
 * asserting. With a url property it first sends a plain GET through NoSignRequest and prints the
 * status and Content-Type. It then hands the same URL to ImageDownloader and, on success, prints
 * the name, path, MIME type and size that the download recorded.
 */
package net.talveren.asdk.webview;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * 使用例。-Durl=で渡した画像のURLへリクエストし、画像を保存して結果を表示する。
 * mvn -q test -Dtest=ImageDownloaderExample -Durl=http://127.0.0.1:8000/cat.png
 */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderExample {
	@Test
	public void run() throws InterruptedException {
		// Without -Durl the GET is skipped, but the download still runs with an empty URL, which
		// the tests expect startDownload to refuse.
		final String url = System.getProperty("url", "");
		if (url.length() > 0) {
			final CountDownLatch responded = new CountDownLatch(1);
			NoSignRequest.httpRequest(url, 0, new HashMap<String, String>(), new NoSignRequest.OnHttpResponseListener() {
				@Override
				public void onResponse(final HttpResponse response) {
					final Header type = response.getFirstHeader("Content-Type");
					System.out.println("status: " + response.getStatusLine().getStatusCode()
							+ ", Content-Type: " + (type == null ? "none" : type.getValue()));
					responded.countDown();
				}
			});
			// await returns false on timeout, so a callback that never arrives is reported after
			// 30 seconds instead of blocking forever.
			if (!responded.await(30, TimeUnit.SECONDS)) {
				System.out.println("no response");
			}
		}

		final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		final CountDownLatch done = new CountDownLatch(1);
		final boolean started = new ImageDownloader(resolver, new ImageDownloader.OnDownloadResultListener() {
			@Override
			public void onFailure(final String message) {
				System.out.println("failed: " + message);
				done.countDown();
			}

			@Override
			public void onSuccess() {
				// Index 0 is the first insert recorded by the shadow resolver, the row registered
				// for the saved image.
				final ContentValues values = Shadows.shadowOf(resolver).getInsertStatements().get(0).getContentValues();
				final String path = values.getAsString(MediaStore.Images.Media.DATA);
				System.out.println("saved: " + values.getAsString(MediaStore.Images.Media.DISPLAY_NAME)
						+ " at " + path + ", " + values.getAsString(MediaStore.Images.Media.MIME_TYPE)
						+ ", " + new File(path).length() + " bytes");
				done.countDown();
			}
		}).startDownload(url);
		if (!started) {
			System.out.println("startDownload returned false");
		} else if (!done.await(30, TimeUnit.SECONDS)) {
			System.out.println("no result");
		}
	}
}
