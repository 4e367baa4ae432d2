/*
 * Downloads an image from a URL with the WebView's cookies, decodes it to a Bitmap, writes it
 * under the external storage Download directory and registers it in the MediaStore. startDownload
 * stores the URL and hands off to NoSignRequest, and the response callback runs
 * getImageFromHttpResponse and then saveImage, which calls createFile and getFormat. Fields carry
 * state between these steps: mUrl is read by createFile, mMimeType is set while decoding and read
 * by getFormat, and mRealFilename is set by createFile and becomes the gallery title. Each failing
 * step reports through onFailure, and onSuccess fires only after the file is written.
 */
package net.talveren.asdk.webview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * 画像ファイル保存クラス
 */
public final class ImageDownloader {
	/** 同一ファイル名が存在するとき、連番を用いて新しいファイル名を作る場合の、最大試行回数 */
	static final int MAX_RETRY_COUNT = 100;
	
	/** 保存する画像のURL */
	private String mUrl = "";
	
	/** コンストラクタで渡された保存結果リスナ */
	private OnDownloadResultListener mListener = null;
	
	/** ContentResolver */
	private ContentResolver mResolver = null;
	
	/** 実保存ファイル名 */
	private String mRealFilename = "";
	
	/** Content-Type */
	protected String mMimeType = "";
	
	/**
	 * コンストラクタ
	 * @param resolver 保存後にgallery更新をするために使用する。
	 * @param listener 保存結果リスナ。
	 */
	ImageDownloader(ContentResolver resolver, OnDownloadResultListener listener) {
		// Either argument may be null: a null resolver skips the gallery insert, and every
		// listener call is guarded by a null check.
		mResolver = resolver;
		mListener = listener;
	}

	/**
	 * 指定URLより画像を保存する。
	 * リスナが指定されている場合、下記の２つメソッド、
	 * OnDownloadResultListener#onSuccess()、OnDownloadResultListener#onFailure(String message)
	 * がコールバックされる。 
	 * @param url 画像のURL
	 * @return true。URL検証時、URLが存在する場合に戻る。（戻り値による、保存の成功失敗は不明） 
	 */
	public boolean startDownload(String url) {
		// A null or empty URL returns false at once, with no request and no listener callback.
		if (url == null || url.length() == 0) {
			return false;
		}

		// Cleared here so that a name from an earlier download is not kept; createFile sets it
		// again.
		mRealFilename = "";		// initialize
		mUrl = url;

		// cookieセット
		final Map<String, String> headerParams = new HashMap<String, String>();
		// Sends the WebView's cookies for this URL as the request's "cookie" header.
		final String cookie = CookieManager.getInstance().getCookie(url);
		headerParams.put("cookie", cookie);

		// 画像取得リクエスト
		downloadRequest(url, headerParams);
		// True only means the request was issued; whether the save worked is known only through
		// the listener.
		return true;
	}


	/**
	 * 画像取得HttpRequest。ファイル保存までの処理を行う。結果はリスナーのonSuccess()、onFailure(message)へ返す。
	 * @param uri リクエストURI
	 * @param headerParams HTTPヘッダ
	 */
	private void downloadRequest(final String uri, final Map<String, String> headerParams) {
		NoSignRequest.httpRequest(uri,
				0,
				headerParams,
				new NoSignRequest.OnHttpResponseListener() {
					@Override
					public void onResponse(HttpResponse response) {
						// ImageRequestの戻り値をBitmapに格納
						final Bitmap bmp = getImageFromHttpResponse(response);
						
						// Bitmapから画像ファイル作成
						boolean result = false;
						// A null bitmap was already reported by getImageFromHttpResponse, so
						// saving is skipped.
						if (bmp != null) {
							result = saveImage(bmp);
						}
						
						// 成功時のみリスナーへ通知
						if (result && mListener != null) {
							mListener.onSuccess();
						}
					}
				});
	}
    
	/**
	 * HttpResponseで帰ってきた画像ファイルをBitmapオブジェクトに格納する
	 * @param response
	 * @return Bitmapオブジェクト 取得失敗時はnullを返す。
	 */
	private Bitmap getImageFromHttpResponse(final HttpResponse response) {
		Bitmap bmp = null;
		try {
			final Header header = response.getFirstHeader("Content-Type");
			if (header != null)
			{
				// Stored in a field because getFormat reads it later.
				mMimeType = header.getValue();
				// mMimeType末尾にある"; charset=Shift_JIS"などの文字列を削除する
				final int sepPos = mMimeType.indexOf(';');
				if (sepPos != -1) {
					mMimeType = mMimeType.substring(0, sepPos);
				}
				
				// The stream is decoded directly, and an undecodable body gives a null bitmap,
				// which is reported as a decode failure.
				final InputStream is = response.getEntity().getContent();
				if (is != null) {
					bmp = BitmapFactory.decodeStream(is);
					is.close();
					if (bmp == null && mListener != null) {
						mListener.onFailure("Can't decode image file.");
					}
					
				} else if (mListener != null) {
					mListener.onFailure("Can't get image file.");
				}
				
			} else if (mListener != null) {
				mListener.onFailure("Content-Type not found in http responce.");
			}

		} catch (IllegalStateException e) {
			if (mListener != null ) {
				mListener.onFailure(e.toString());
			}

		} catch (IOException e) {
			if (mListener != null ) {
				mListener.onFailure(e.toString());
			}
		}

		return bmp;
	}

	/**
	 * 任意のBitmap画像をクライアントのデフォルト場所に保存する。<br>
	 * Content-Typeが"image/png"ならPNGで保存、それ以外なら全てJPEGで保存する。
	 * @param bmp 画像
	 * @return 成功時はtrue、失敗した場合はfalse
	 */
	private boolean saveImage(final Bitmap bmp) {
		boolean result = false;
		OutputStream outputStream = null;
		File savedFile = null;
		
		try {
			savedFile = createFile();
			// A null file means createFile has already reported the failure, so result stays
			// false.
			if (savedFile != null) {
				// ファイル保存
				outputStream = new FileOutputStream(savedFile);
				// Quality 100 is used for JPEG; Android ignores the quality value for lossless
				// PNG.
				result = bmp.compress(getFormat(), 100, outputStream);
				if (!result && mListener != null) {
					mListener.onFailure("Can't save image file.");
				}
			}

		} catch (FileNotFoundException e) {
			if (mListener != null) {
				mListener.onFailure(e.toString());
			}

		} finally {
			// Closing in finally releases the file whether compress succeeded, failed or threw.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Throwable t) {
					if (mListener != null) {
						mListener.onFailure(t.toString());
					}
				}
			}
		}
		
		// A file left empty or partial by a failed save is removed.
		if (!result && savedFile != null) {
			savedFile.delete();
		}
		
		// galleryに追加
		if (result && mResolver != null) {
			final ContentValues values = new ContentValues(7);
			values.put(MediaStore.Images.Media.TITLE, mRealFilename);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, mRealFilename);
			values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
			// The stored MIME type follows the format actually written, so a body served as
			// "image/gif" is recorded as "image/jpeg".
			values.put(MediaStore.Images.Media.MIME_TYPE, (getFormat() == Bitmap.CompressFormat.PNG) ? "image/png" : "image/jpeg");
			values.put(MediaStore.Images.ImageColumns.DATA, savedFile.getPath());
			mResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		
		return result;
	}
	
	/**
	 * 画像ファイル作成。 同一ファイル名が存在する場合は連番を含むファイル名で作成する
	 * @return 作成したfileオブジェクト
	 */
	private File createFile() {
		// The name is derived from the URL alone, since no Content-Disposition or MIME type is
		// passed.
		String filename = URLUtil.guessFileName(mUrl, null, null);
		
		// 保存先ディレクトリをセット
		String dirPath = Environment.getExternalStorageDirectory().toString() + "/Download";

		final File dir = new File(dirPath);
		// If the directory cannot be created, the failure shows up as an IOException from
		// createNewFile below.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		// 画像ファイル作成
		File newFile = null;
		boolean result = true;
		try {
			mRealFilename = filename;
			newFile = new File(dirPath, filename);
			// createNewFile returns false when a file of that name already exists, which triggers
			// numbering.
			result = newFile.createNewFile();
			if (!result) {
				// 同一ファイルが存在する場合は連番を付与して新しいファイル名を生成する。
				String strTemp = filename;
				String strExt = "";
				// For example, "photo.jpg" splits into "photo" and ".jpg" and is retried as
				// "photo-1.jpg", "photo-2.jpg" and so on; a name without a dot becomes "photo-1".
				final int extPos = filename.lastIndexOf(".");
				if (extPos != -1) {
					strTemp = filename.substring(0, extPos);
					strExt = "." + filename.substring(extPos+1);
				}
				for (int i=1; !result; i++) {
					// Numbers 1 to 99 are tried, and the loop stops when i reaches
					// MAX_RETRY_COUNT.
					if (i >= MAX_RETRY_COUNT) {
						break;
					}
					mRealFilename = strTemp + "-" + i + strExt;
					newFile = new File(newFile.getParent(), mRealFilename);
					result = newFile.createNewFile();
				}
			}
			
		} catch (IOException ex) {
			// ファイルの作成(createNewFile()コール)時のみ発生しうる例外を処理
			if (mListener != null) {
				mListener.onFailure(ex.toString());
			}
			// After an exception the name is cleared and null is returned, so saveImage writes
			// nothing.
			mRealFilename = "";
			newFile = null;
		}
		
		// 全て失敗したとき
		if (!result) {
			if (mListener != null) {
				mListener.onFailure("Can't create file.");
			}
			mRealFilename = "";
			newFile = null;
		}
		
		return newFile;
	}

	/**
	 * Bitmapの圧縮形式を決めて返す。<br>
	 * Content-Typeが"image/png"ならPNG形式、それ以外は JPEG形式にする。
	 * @return 圧縮フォーマット
	 */
	private Bitmap.CompressFormat getFormat() {
		// Only an exact match gives PNG; every other Content-Type gives JPEG.
		if (mMimeType.equals("image/png")) {
			return Bitmap.CompressFormat.PNG;
		}
		return Bitmap.CompressFormat.JPEG;
	}


	/**
	 * 保存結果をリスナに渡すためのインタフェース。
	 */
	public interface OnDownloadResultListener {
		/**
		 * 画像保存失敗時
		 */
		void onFailure(String message);

		/**
		 * 画像保存成功時
		 */
		void onSuccess();
	}
}
