/*
 * Tests NoSignRequest.httpRequest against a TestServer path that answers "hello" as text/plain.
 * The checks are that headers reach the server, null-valued ones are left out, method codes 0 to 3
 * become GET, POST, PUT and DELETE, and the listener gets the status and body. The request helper
 * blocks on a latch until the listener has run.
 */
package net.talveren.asdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoSignRequestTest {
	private TestServer mServer;
	private String mUrl;

	@Before
	public void setUp() throws IOException {
		mServer = new TestServer();
		mUrl = mServer.serve("/hello", "text/plain", "hello".getBytes("UTF-8"));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * headersを付けてmethodTypeで送り、リスナが受けたステータスとボディを返す。
	 */
	private String[] request(final int methodType, final Map<String, String> headers) throws Exception {
		// Written on the callback's thread and read after await; countDown happens-before await
		// returns, so both values are visible here.
		final String[] got = new String[2];
		final CountDownLatch done = new CountDownLatch(1);
		NoSignRequest.httpRequest(mUrl, methodType, headers, new NoSignRequest.OnHttpResponseListener() {
			@Override
			public void onResponse(final HttpResponse response) {
				try {
					got[0] = String.valueOf(response.getStatusLine().getStatusCode());
					got[1] = EntityUtils.toString(response.getEntity());
				} catch (IOException e) {
					got[1] = e.toString();
				}
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return got;
	}

	@Test
	public void sendsHeadersAndHandsOnResponse() throws Exception {
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Test", "abc");
		final String[] got = request(0, headers);
		assertEquals("abc", mServer.mSeen.getFirst("X-Test"));
		assertEquals("200", got[0]);
		assertEquals("hello", got[1]);
	}

	@Test
	public void leavesOutNullHeader() throws Exception {
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("cookie", null);
		request(0, headers);
		// The server's Headers normalizes names, so checking "Cookie" also covers the lower-case
		// key put above.
		assertFalse(mServer.mSeen.containsKey("Cookie"));
	}

	@Test
	public void sendsMethodOfType() throws Exception {
		final String[] methods = {"GET", "POST", "PUT", "DELETE"};
		for (int i = 0; i < methods.length; i++) {
			request(i, new HashMap<String, String>());
			// mMethod holds only the latest request's method, which the handler sets before
			// sending the reply, so it is current once request returns.
			assertEquals(methods[i], mServer.mMethod);
		}
	}
}
