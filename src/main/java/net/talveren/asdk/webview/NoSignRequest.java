/*
 * Sends an HTTP request through a BaseClient subclass and passes the raw HttpResponse to a
 * listener supplied by the caller. httpRequest builds a new client for each call, sets the
 * listener on it and only then calls http. The listener has to be set first because the client's
 * onResponse reads it when the response arrives. No body parsing is done; callers read the
 * response themselves.
 */
package net.talveren.asdk.webview;

import java.util.Map;

import net.talveren.asdk.core.request.BaseClient;

import org.apache.http.HttpResponse;

/**
 * 署名なしHTTPリクエストクラス。
 */
public final class NoSignRequest {

	/**
	 * HTTPリクエストを送る。
	 * @param url URL。
	 * @param methodType HTTP Method Type。
	 * @param headers HTTPリクエストヘッダ。
	 * @param listener リクエスト後にコールされるレスポンスリスナ。
	 */
	public static void httpRequest(
			final String url,
			final int methodType,
			final Map<String, String> headers,
			final OnHttpResponseListener listener) {
		
		// A new client per call keeps the listeners of separate requests apart.
		final NoSignRequestClient requestClient = new NoSignRequestClient();
		// リクエスト時にコールするレスポンスを指定
		requestClient.setOnResponseListener(listener);
		// HTTPリクエスト
		requestClient.http(url, methodType, headers, false, null);
	}

	/**
	 * リクエストクライアント。
	 */
	private static class NoSignRequestClient extends BaseClient<HttpResponse> {

		/** レスポンスリスナ。 */
		private OnHttpResponseListener mListener = null;

		private void setOnResponseListener(final OnHttpResponseListener listener) {
			mListener = listener;
		}


		@Override
		protected HttpResponse convertResponseBody(final String body) {
			// Returns null because callers get the unparsed response through onResponse instead.
			return null;
		}

		/**
		 * BaseClientのonResponseメソッド。
		 */
		@Override
		protected HttpResponse onResponse(final HttpResponse response) {
			// リスナへ返す
			if (mListener != null) {
				// Without a listener the response is not passed on but is still returned to
				// BaseClient.
				mListener.onResponse(response);
			}
			return response;
		}
		
	}
	
	
	/**
	 * レスポンスを返送するインターフェース。
	 */
	public interface OnHttpResponseListener {
		/**
		 * HTTPリクエスト後、レスポンスをコールバック。
		 * @param response レスポンス内容
		 */
		void onResponse(HttpResponse response);
	}
}
