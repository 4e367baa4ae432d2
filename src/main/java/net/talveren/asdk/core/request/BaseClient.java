/*
 * Sends one HTTP request through Apache HttpClient and turns the response body into a value of the
 * subclass's type. http wraps the whole exchange in a Runnable that builds a fresh client, gets
 * the request from createMethod and copies the headers onto it. It then executes the request and
 * hands the response to onResponse, which reads the entity as a string and passes it to
 * convertResponseBody. The Runnable runs on the calling thread or on a new one, and the client's
 * connection manager is shut down after every exchange.
 */
package net.talveren.asdk.core.request;

import java.io.IOException;
import java.util.Map;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * HTTPリクエストクライアントの基底クラス。
 * @param <T> レスポンスの変換後の型
 */
public abstract class BaseClient<T> {
	private static final String TAG = "BaseClient";

	/**
	 * HTTPリクエストを送る。
	 * @param url URL。
	 * @param methodType 0:GET、1:POST、2:PUT、3:DELETE。
	 * @param headers HTTPリクエストヘッダ。値がnullのものは送らない。
	 * @param sync trueなら呼び出し元スレッドで、falseなら新しいスレッドで送る。
	 * @param body POST、PUT時のリクエストボディ。
	 */
	public void http(
			final String url,
			final int methodType,
			final Map<String, String> headers,
			final boolean sync,
			final String body) {
		// Each call makes its own client inside the Runnable, so no connection state is shared
		// between requests or threads.
		final Runnable request = new Runnable() {
			@Override
			public void run() {
				final HttpClient client = new DefaultHttpClient();
				try {
					final HttpRequestBase method = createMethod(url, methodType, body);
					// headers must not be null, since its entry set is read directly.
					for (final Map.Entry<String, String> header : headers.entrySet()) {
						if (header.getValue() != null) {
							method.addHeader(header.getKey(), header.getValue());
						}
					}
					onResponse(client.execute(method));
				} catch (IOException e) {
					// An IOException from building the body, executing the request or reading the
					// entity is only logged here and is not rethrown to the caller.
					Log.e(TAG, "HTTP request failed: " + url, e);
				} finally {
					// The connection is released only after onResponse has read the entity.
					client.getConnectionManager().shutdown();
				}
			}
		};
		if (sync) {
			request.run();
		} else {
			new Thread(request).start();
		}
	}

	/**
	 * メソッド種別からリクエストを作る。
	 */
	private static HttpRequestBase createMethod(final String url, final int methodType, final String body)
			throws IOException {
		if (methodType == 1 || methodType == 2) {
			final HttpEntityEnclosingRequestBase method = (methodType == 1) ? new HttpPost(url) : new HttpPut(url);
			if (body != null) {
				method.setEntity(new StringEntity(body, "UTF-8"));
			}
			return method;
		}
		if (methodType == 3) {
			return new HttpDelete(url);
		}
		// Any other code falls through to GET, so 0 and out-of-range values such as 7 or -1 all
		// send GET.
		return new HttpGet(url);
	}

	/**
	 * レスポンスボディを変換する。
	 * @param body レスポンスボディ
	 * @return 変換結果
	 */
	protected abstract T convertResponseBody(String body);

	/**
	 * レスポンス受信時にコールされる。ボディを文字列として読み、convertResponseBodyの結果を返す。
	 * @param response レスポンス
	 * @return 変換結果
	 */
	protected T onResponse(final HttpResponse response) throws IOException {
		return convertResponseBody(EntityUtils.toString(response.getEntity()));
	}
}
