/*
 * Sends HTTP GET and POST requests with HttpURLConnection and packs the outcome into HttpResult,
 * either synchronously or on an AsyncTask whose result is handed to an HttpCallback. The text path
 * runs getAsync or postAsync into queryAsync, which runs query in the background and delivers its
 * result on the UI thread. query uses encodePostParam to build the query string or form body. The
 * raw-bytes path runs queryAsyncStream into queryStream, which posts a byte array and collects the
 * response as bytes. The shared static Encode sets the charset for parameters and request bodies,
 * and a static initializer turns off keep-alive on old platform versions.
 */
package syronor.inappbillingvar3.pac.http;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * HTTP通信ツール
 * 補助ツール群
 *
 */
public class HttpUtil {
	/** 文字コード */
	public static String Encode = "UTF-8";

	/**
	 * Posts input as the raw request body and reads a 2xx or 304 response fully into memory;
	 * result becomes true only in that case. Any exception is printed and swallowed, and
	 * statusCode and header are never set here.
	 */
	public static HttpResult queryStream(String url, byte[] input) {
		HttpURLConnection httpClient = null;
		// Created before the try so that its contents, possibly empty, can still be copied into
		// the result after a failure.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos;
		HttpResult result = new HttpResult();

		try {
			URL u = new URL(url);
			httpClient = (HttpURLConnection) u.openConnection();
			httpClient.setRequestMethod("POST");
			// Both the connect and the read wait up to 20 seconds, twice the limit used by query.
			httpClient.setConnectTimeout(20 * 1000);
			httpClient.setReadTimeout(20 * 1000);
			// Redirects are not followed, so any 3xx other than 304 leaves result false.
			httpClient.setInstanceFollowRedirects(false);
			httpClient.setDoInput(true);
			httpClient.setDoOutput(true);

			// A null input sends no body; the request still goes out as a POST with output
			// enabled.
			if (input != null) {
				dos = new DataOutputStream(httpClient.getOutputStream());
				dos.write(input);
			}

			httpClient.connect();

			int responseCode = httpClient.getResponseCode();
			if ((200 <= responseCode && responseCode < 300)
					|| responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				InputStream inputStream = httpClient.getInputStream();
				BufferedInputStream bufferedInputStream = new BufferedInputStream(
						inputStream, 1024 * 10);
				// Copies in 10 KB chunks until read returns -1 at the end of the stream.
				byte[] buffer = new byte[1024 * 10];
				int size;
				while (true) {
					size = bufferedInputStream.read(buffer);
					if (-1 == size) {
						break;
					}
					os.write(buffer, 0, size);
				}
				bufferedInputStream.close();
				result.result = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				httpClient.disconnect();
			}
		}
		// os is never null, so these fields are filled on every return and isByteArrayResult is
		// always true; after a failure they hold only the bytes read so far, usually none. The
		// String uses the platform default charset.
		if (os != null) {
			result.isByteArrayResult = true;

			result.body = new String(os.toByteArray());
			result.byteArrayBody = os.toByteArray();
		}
		return result;
	}

	/**
	 * 端末の接続状況をチェックする
	 * 補助ツール群
	 *
	 * @param context 呼び出し元Activityのコンテキスト
	 * @return boolean
	 */
	public static boolean reachable(Context context) {
		// Returns false when there is no active network, since getActiveNetworkInfo then gives
		// null; otherwise reports whether that network is connected. Reading this needs the
		// ACCESS_NETWORK_STATE permission.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			return ni.isConnected();
		} else {
			return false;
		}
	}

	static {
		// Runs once when the class loads and, on API level 8 and earlier, turns off HTTP
		// connection reuse for the whole process because it sets a system property.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * 非同期通信の結果を受け取るコールバック
	 *
	 */
	public static abstract class HttpCallback {
		/**
		 * queryAsync and queryAsyncStream call this from onPostExecute, so it runs on the UI
		 * thread with the finished HttpResult.
		 */
		public abstract void callback(HttpResult result);
	}

	/**
	 * 通信結果を格納するクラス
	 * 補助ツール群
	 *
	 */
	public static class HttpResult {
		/**
		 * 通信結果<br />
		 * true : 通信に成功しレスポンスを受け取った<br />
		 * false : 通信に失敗した またはエラーレスポンスを受け取った
		 *
		 */
		public boolean result = false;

		/**
		 * HTTPステータスコード
		 *
		 */
		public int statusCode;

		/**
		 * 取得したHTTPヘッダ達<br />
		 * 各ヘッダの先頭の値のみを保持する
		 */
		public HashMap<String, String> header;

		/**
		 * 文字列形式でのリザルトデータ
		 */
		public String body;
		/**
		 * Raw response bytes; only queryStream fills this, together with body.
		 */
		public byte[] byteArrayBody;
		/**
		 * バイト配列での返信か否か
		 */
		public boolean isByteArrayResult = false;
	}

	/**
	 * リクエストパラメータを文字列にエンコードする。<br />
	 * この関数は主にGET/POST
	 * 両方で使用出来る文字列エンコード結果を作成するために使用します。<br />
	 * エンコード結果の先頭には?は含まれていません。
	 *
	 * @param param
	 *            エンコードするデータのkey-valueペアのHashMapクラス
	 * @return
	 */
	public static String encodePostParam(HashMap<String, String> param) {
		StringBuilder q = new StringBuilder();
		// The flag puts & only between pairs, never before the first or after the last.
		boolean first = true;

		// Each pair is URL-encoded with Encode, e.g. {a="x y"} gives "a=x+y" because URLEncoder
		// writes a space as +. Pair order follows HashMap iteration, and an empty map gives an
		// empty string.
		for (Map.Entry<String, String> entry : param.entrySet()) {
			if (first) {
				first = false;
			} else {
				q.append("&");
			}
			try {
				q.append(URLEncoder.encode(entry.getKey(), Encode));
				q.append("=");
				q.append(URLEncoder.encode(entry.getValue(), Encode));
			} catch (UnsupportedEncodingException e) {
			}
		}
		return q.toString();
	}

	/**
	 * URLに対してGETリクエストを送信する<br />
	 * リクエストデータは非同期処理結果を{@link HttpCallback#callback(HttpResult)}で<br />
	 * コールバックすることで受け取れる。<br />
	 * ヘッダデータ、及びHTTPステータスコードも同時に受け取ることが出来る。<br />
	 * 指定のURLに対するGETの詳細は{@link HttpUtil#queryAsync(Activity, HttpCallback, String, String, HashMap, HashMap, String)}<br />
	 * と同様である。
	 *
	 * @param activity
	 *            HTTPリクエストをかけるメインスレッド
	 * @param callback
	 *            非同期処理終了時に呼ばれる
	 * @param url
	 *            リクエストを送信するURL
	 * @param header
	 *            リクエストヘッダの追加データ
	 * @param params
	 *            リクエストを送るパラメータ
	 */
	public static void getAsync(final Activity activity,
			final HttpCallback callback, final String url,
			final HashMap<String, String> header, final HashMap<String, String> params) {
		// The parameters go into the URL as a query string and no body is sent.
		queryAsync(activity, callback, url, "GET", header, params, null);
	}

	/**
	 * URLに対してPOSTリクエストを送信する<br />
	 * リクエストデータは非同期処理結果を{@link HttpCallback#callback(HttpResult)}で<br />
	 * コールバックすることで受け取れる。<br />
	 * ヘッダデータ、及びHTTPステータスコードも同時に受け取ることが出来る。<br />
	 *
	 * @param activity
	 *            HTTPリクエストをかけるメインスレッド
	 * @param callback
	 *            非同期処理終了時に呼ばれる
	 * @param url
	 *            リクエストを送信するURL
	 * @param header
	 *            リクエストヘッダの追加データ
	 * @param data
	 *            POSTしたいデータ
	 */
	public static void postAsync(final Activity activity,
			final HttpCallback callback, final String url,
			final HashMap<String, String> header, final String data) {
		// The string is sent unchanged as the body, converted to bytes with Encode.
		queryAsync(activity, callback, url, "POST", header, null, data);
	}

	/**
	 * URLに対してPOSTリクエストを送信する<br />
	 * リクエストデータは非同期処理結果を{@link HttpCallback#callback(HttpResult)}で<br />
	 * コールバックすることで受け取れる。<br />
	 * ヘッダデータ、及びHTTPステータスコードも同時に受け取ることが出来る。<br />
	 * 指定のURLに対するPOSTの詳細は{@link HttpUtil#queryAsync(Activity, HttpCallback, String, String, HashMap, HashMap, String)}<br />
	 * と同様である。
	 *
	 * @param activity
	 *            HTTPリクエストをかけるメインスレッド
	 * @param callback
	 *            非同期処理終了時に呼ばれる
	 * @param url
	 *            リクエストを送信するURL
	 * @param header
	 *            リクエストヘッダの追加データ
	 * @param params
	 *            リクエストを送るパラメータ
	 */
	public static void postAsync(final Activity activity,
			final HttpCallback callback, final String url,
			final HashMap<String, String> header, final HashMap<String, String> params) {
		// The parameters are form-encoded into the body by query.
		queryAsync(activity, callback, url, "POST", header, params, null);
	}

	/**
	 * URLに対してリクエストを送信する<br />
	 * リクエストデータは非同期処理結果を{@link HttpCallback#callback(HttpResult)}で<br />
	 * コールバックすることで受け取れる。<br />
	 * ヘッダデータ、及びHTTPステータスコードも同時に受け取ることが出来る。<br />
	 * GETのときはentityがURLに付け加えられる。<br />
	 * POSTのときはentityがあればそれを、なければbodyを送信する。<br />
	 *
	 * @param activity
	 *            HTTPリクエストをかける親Activity<br />
	 *            指定された場合はそのUIスレッドで非同期処理を開始する
	 * @param callback
	 *            非同期処理終了時に呼ばれる
	 * @param url
	 *            リクエストを送信するURL
	 * @param method
	 *            GETまたはPOST
	 * @param header
	 *            リクエストヘッダの追加データ
	 * @param entity
	 *            リクエストを送るパラメータ
	 * @param body
	 *            生の文字列
	 */
	public static void queryAsync(final Activity activity,
			final HttpCallback callback, final String url, final String method,
			final HashMap<String, String> header, final HashMap<String, String> entity, final String body) {
		// A new task is built on every call, since an AsyncTask instance can be executed only
		// once.
		final AsyncTask<Void, Void, HttpResult> task = new AsyncTask<Void, Void, HttpResult>() {
			@Override
			protected HttpResult doInBackground(Void... arg0) {
				// Runs on a worker thread; query turns I/O errors into a failed result itself, but
				// an unsupported method throws from here.
				return query(method, url, header, entity, body);
			}

			@Override
			protected void onPostExecute(HttpResult result) {
				// Runs on the UI thread once doInBackground returns; callback is dereferenced, so
				// it must not be null.
				callback.callback(result);
				super.onPostExecute(result);
			}
		};

		// With an activity, execute is posted to its UI thread, where AsyncTask expects it to be
		// called; without one, execute runs on the calling thread.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					task.execute();
				}
			});
		} else {
			task.execute();
		}
	}

	/**
	 * URLに対してリクエストを送信する<br />
	 *
	 * このメソッドはPOST又はGETしか実装しておらず<br />
	 * GETのときはentityがURLに付け加えられる。<br />
	 * timeoutは10秒
	 *
	 * @param method
	 *            GETまたはPOST
	 * @param sUrl
	 *            リクエストを送信するURL
	 * @param header
	 *            リクエストヘッダの追加データ
	 * @param entity
	 *            リクエストを送るパラメータ
	 * @param body
	 *            POST時に送る生の文字列
	 */
	public static HttpResult query(String method, String sUrl,
			HashMap<String, String> header, HashMap<String, String> entity, String body) {
		HttpResult result = new HttpResult();

		// Checked before the try, so any other method reaches the caller as
		// IllegalArgumentException instead of a failed result.
		if (!method.equals("GET") && !method.equals("POST")) {
			throw new IllegalArgumentException("Not implemented Method");
		}

		HttpURLConnection con = null;
		try {
			URL url;

			if (method.equals("GET") && entity != null) {
				sUrl += "?" + encodePostParam(entity);
			}
			url = new URL(sUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod(method);
			con.setReadTimeout(10000);
			con.setConnectTimeout(10000);
			con.setInstanceFollowRedirects(false);
			// Output is enabled only for POST, where a body may be written.
			con.setDoOutput(method.equals("POST"));
			con.setDoInput(true);

			if (header != null) {
				// Each entry becomes a request property; these must be set before the output
				// stream is opened or the connection made.
				for (String headerName : header.keySet()) {
					con.setRequestProperty(headerName, header.get(headerName));
				}
			}

			if (method.equals("POST")) {
				byte[] bycnt = null;

				// entity takes precedence over body; if both are null, the POST is sent without a
				// body.
				if (entity != null) {
					bycnt = encodePostParam(entity).getBytes(Encode);
				} else if (body != null) {
					bycnt = body.getBytes(Encode);
				}

				if (bycnt != null) {
					DataOutputStream wr = new DataOutputStream(
							con.getOutputStream());
					wr.write(bycnt);
					wr.close();
				}
			}

			/*
			 * 通信準備終了
			 */
			con.connect();
			/*
			 * 通信開始
			 */

			result.statusCode = con.getResponseCode();

			// Any status below 400, including 3xx since redirects are not followed, is read as
			// success. A 4xx or 5xx skips this block and returns with statusCode set, result
			// false, and header and body null.
			if (result.statusCode < 400) {
				Map<String, List<String>> headers;
				Iterator<String> headerIt;

				StringBuilder buf = new StringBuilder();

				String sReturn;

				InputStream objStream = con.getInputStream();
				// The response is decoded with the platform default charset, not with Encode.
				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader);

				char[] chars = new char[1024];
				int size;
				while ((size = objBuf.read(chars)) != -1) {
					buf.append(chars, 0, size);
				}
				sReturn = buf.toString();

				objStream.close();

				headers = con.getHeaderFields();
				headerIt = headers.keySet().iterator();

				result.header = new HashMap<String, String>();
				while (headerIt.hasNext()) {
					String headerKey = headerIt.next();
					// HttpURLConnection can list the status line under a null key, which HashMap
					// accepts as a key.
					result.header.put(headerKey, headers.get(headerKey).get(0));
				}

				result.body = sReturn;
				result.result = true;

				return result;

			}
		} catch (SSLException ex) {
			// Failures before a status is read return a fresh HttpResult with result false and
			// statusCode 0.
			return new HttpResult();
		} catch (IOException ex) {
			return new HttpResult();
		} catch (Exception ex) {
			return new HttpResult();
		} finally {
			// Runs on every exit, including the early return of a successful result.
			if (con != null) {
				con.disconnect();
			}
		}
		// Reached only when the status is 400 or more.
		return result;
	}
	
    /**
     * Uses the same thread handling as queryAsync but runs queryStream, and takes its arguments in
     * a different order.
     */
    public static void queryAsyncStream(final String url, final byte[] input,
            final HttpCallback callback, final Activity activity) {
        AsyncTask<Void, Void, HttpResult> task = new AsyncTask<Void, Void, HttpResult>() {
            @Override
            protected HttpResult doInBackground(Void... params) {
                return queryStream(url, input);
            }

            @Override
            protected void onPostExecute(HttpResult result) {
                callback.callback(result);
            }
        };
        // As in queryAsync, execute is posted to the activity's UI thread when one is given.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    task.execute();
                }
            });
        } else {
            task.execute();
        }
    }
}
