/*
 * Local HTTP server for tests: serve maps a path to a fixed 200 reply and records the method and
 * headers of the latest request in volatile fields that test threads read.
 */
package net.talveren.asdk.webview;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * テスト用の127.0.0.1上のHTTPサーバ。
 */
final class TestServer {
	private final HttpServer mServer;

	/** 最後に受けたリクエストのヘッダ */
	volatile Headers mSeen = null;

	/** 最後に受けたリクエストのメソッド */
	volatile String mMethod = null;

	TestServer() throws IOException {
		// Port 0 lets the system pick a free port, and serve reads the chosen one back to build
		// the URL.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.start();
	}

	/**
	 * pathでbodyを返すようにし、そのURLを返す。typeがnullならContent-Typeを付けない。
	 */
	String serve(final String path, final String type, final byte[] body) {
		// HttpServer allows one context per path, so each path can be served only once per server.
		mServer.createContext(path, new HttpHandler() {
			@Override
			public void handle(final HttpExchange exchange) throws IOException {
				mSeen = exchange.getRequestHeaders();
				mMethod = exchange.getRequestMethod();
				if (type != null) {
					exchange.getResponseHeaders().set("Content-Type", type);
				}
				exchange.sendResponseHeaders(200, body.length);
				final OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	void stop() {
		mServer.stop(0);
	}
}
