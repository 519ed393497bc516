/*
 * Uploads a file or directory to an HTTP endpoint on an AsyncTask and reports each stage to the
 * registered StateListener objects. doFileUpload starts an UploadExecutor: onPreExecute calls
 * notifyUploadStart, the background step zips the input through FileUtils and posts it as a
 * multipart form, and onPostExecute reads the JSON reply and calls notifyUploadComplete or
 * notifyUploadFail. Temp files queued through addToDelFiles, including each zip, are deleted after
 * a non-canceled upload finishes. The isCanceled and isTimeOut flags are shared between the
 * background request and the main-thread result handling.
 */
package com.baidu.music.plugin.debug.dm;

import android.os.AsyncTask;
import android.util.Log;

import com.baidu.music.plugin.debug.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpFileUploader {

	private static final String FILE_INPUT_NAME = "fileField";

	private static final String TAG = "HTTP";

	/**
	 * The connect timeout is 30 s (30 * 1000 ms) and the socket read timeout is 60 s.
	 */
	private static final int REQUEST_TIMEOUT = 30 * 1000;
	private static final int SO_TIMEOUT = 60 * 1000;

	private HttpClient httpClient; // 客户端

	private List<StateListener> uploadStateListeners = new ArrayList<StateListener>(); // 上传状态监听器

	private boolean isTimeOut = false;

	private volatile boolean isCanceled = false;

	private List<String> toDeleteTempFiles = new ArrayList<String>();

	/**
	 * Eagerly created singleton shared by all callers.
	 */
	private static HttpFileUploader httpFileUpload = new HttpFileUploader();

	public static HttpFileUploader getInstance() {
		return httpFileUpload ;
	}

	/**
	 * Each call starts a new UploadExecutor. keyValue must be non-null whenever the zip is
	 * produced, because each of its entries is added to the form.
	 */
	public void doFileUpload(String uploadUrl, String fileName, String fileType, Map<String, String> keyValue) { 
		new UploadExecutor().execute(uploadUrl, fileName, fileType, keyValue);
	}

	private HttpResponse sendPostToUpload(String serverUrl, String filePath,
			String fileType, Map<String, String> keyValue) {
		HttpResponse result = null;
		// The cancel flag is reset per request. A stopUpload after this point skips the request if
		// it lands before the check below, and it always suppresses result handling in
		// onPostExecute.
		isCanceled = false;

		File file = null;
		try {
			// If zipping throws, file stays null and no request is sent, so null is returned and
			// onPostExecute reports a failure.
			file = FileUtils.saveZipFileToSDCard(filePath); // 压缩
			addToDelFiles(file.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (!isCanceled) {
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					REQUEST_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
			// 客户端
			httpClient = new DefaultHttpClient(httpParams);

			// 设置客户端的协议版本为HTTP/1.1
			httpClient.getParams().setParameter(
					CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

			// POST的URL
			HttpPost httppost = new HttpPost(serverUrl);

			if (file != null) {
				// 等待文件生成
				while (!file.exists()) {
					// Spins, logging on each pass, until the zip exists on disk.
					Log.v(TAG, "wait");
				}

				// 这里我们将要POST的数据放入对应的Entity中，最后放到httppost请求中

				MultipartEntity mpEntity = new MultipartEntity();
				// 文件的POST数据
				ContentBody cbFile = new FileBody(file);
				// The form holds the zip under fileField, each keyValue entry as a text part, and
				// fileType under "tag", for example "pic" or "app_log".
				mpEntity.addPart(FILE_INPUT_NAME, cbFile);

				Iterator<Map.Entry<String, String>> iterator = keyValue.entrySet()
						.iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					String key = entry.getKey();
					String val = entry.getValue();

					try {
						mpEntity.addPart(key, new StringBody(val));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				try {
					mpEntity.addPart("tag", new StringBody(fileType));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// 将混合的Entity放入请求中
				httppost.setEntity(mpEntity);

				Log.v(TAG, "executing request " + httppost.getRequestLine());

				try {
					isTimeOut = false;
					result = httpClient.execute(httppost);
					if (result.getEntity() != null) {
						// Buffers the body in memory so onPostExecute can still read it after the
						// connection manager is shut down in finally.
						result.setEntity(new BufferedHttpEntity(result.getEntity())); // 关闭前读完返回内容
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					// Only connect and read timeouts set isTimeOut, which turns a null result into
					// the timeout message. Other exceptions just leave result null.
					isTimeOut = true;
					Log.e(TAG, "链接超时");
				} catch (SocketTimeoutException e) {
					isTimeOut = true;
					Log.e(TAG, "等待返回超时");
				} catch (IllegalStateException e) {
					Log.e(TAG, "状态出错");
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// 关闭客户端连接管理器，以释放资源
					httpClient.getConnectionManager().shutdown();
				}

			}
		}

		return result;
	}

	public void registUploadStateListener(StateListener stateListener) {
		uploadStateListeners.add(stateListener);
	}

	public void unregistUploadStateListener() {
		uploadStateListeners.clear();
	}

	public void notifyUploadComplete() { // 通知上传完成
		for (StateListener sl : uploadStateListeners) {
			sl.onCompleted();
		}
	}

	public void notifyUploadFail(String errInfo) { // 通知上传失败
		for (StateListener sl : uploadStateListeners) {
			sl.onFailed(errInfo);
		}
	}

	public void notifyUploadStart() { // 通知上传开始
		for (StateListener sl : uploadStateListeners) {
			sl.onStart();
		}
	}

	/**
	 * Synchronized together with delTempFiles, so adds and deletions don't interleave.
	 */
	public synchronized void addToDelFiles(String filePath) {
		toDeleteTempFiles.add(filePath);
	}

	/**
	 * Deletes each listed path that still exists, then empties the list. If FileUtils.del throws,
	 * the loop stops and the list keeps every path for the next call.
	 */
	public synchronized void delTempFiles() throws IOException {
		for (String filePath : toDeleteTempFiles) {
			if (new File(filePath).exists()) {
				FileUtils.del(filePath);
				Log.v(TAG, "delete temp file filePath " + filePath);
			}
		}
		
		toDeleteTempFiles.clear();
	}

	/**
	 * Listeners get the cancel message at once. The flag then makes onPostExecute skip its
	 * notifications and temp file cleanup, so queued files wait for a later finished upload.
	 */
	public void stopUpload() {
		notifyUploadFail("已取消上传");
		isCanceled = true;
		Log.v(TAG, "stop upload");
	}

	public interface OnContinueListener {
		public void onContinue();

		public void onCancel();
	}

	private class UploadExecutor extends
			AsyncTask<Object, Integer, HttpResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			notifyUploadStart();
		}

		@Override
		protected HttpResponse doInBackground(Object... params) {
			HttpResponse result = null;
			// Arguments are positional, as given to doFileUpload: URL, path, tag, field map.
			if (params != null && params.length >= 4) {
				Log.v(TAG, params[0] + ":" + params[1]);
				result = sendPostToUpload((String) params[0],
						(String) params[1], (String) params[2],
						(Map<String, String>) params[3]);
			}

			return result;
		}

		@Override
		protected void onPostExecute(HttpResponse result) {
			super.onPostExecute(result);

			if (!isCanceled) {
				if (result == null) {
					Log.v(TAG, "response is null");
					if (isTimeOut) {
						notifyUploadFail("上传超时，请稍候重试");
					} else {
						notifyUploadFail(null);
					}
				} else {
					Log.v(TAG, "" + result.getStatusLine());
					// Success needs HTTP 200 and a JSON body whose upload_bcs is 0. For example,
					// {"upload_bcs":1,"error":"x"} leads to notifyUploadFail("x"). A non-200
					// status, a missing body, unparsable JSON or a missing key all lead to
					// notifyUploadFail(null).
					if (result.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
						HttpEntity resEntity = result.getEntity();
						if (resEntity != null) {
							try {
								String info = EntityUtils.toString(resEntity,
										"utf-8");
								Log.v(TAG, info);

								JSONObject jsonObject = new JSONObject(info);
								int res = jsonObject.getInt("upload_bcs");

								if (res == 0) {
									notifyUploadComplete();
								} else {
									String errInfo = jsonObject
											.getString("error");
									notifyUploadFail(errInfo);
								}
							} catch (ParseException e) {
								notifyUploadFail(null);
							} catch (IOException e) {
								notifyUploadFail(null);
							} catch (JSONException e) {
								notifyUploadFail(null);
							}
						} else {
							notifyUploadFail(null);
						}
					} else {
						notifyUploadFail(null);
					}

				}

				try {
					// Runs after every non-canceled result, whether it succeeded or failed.
					delTempFiles();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
