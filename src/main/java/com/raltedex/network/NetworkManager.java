package com.raltedex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltedex.utils.Comm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络通讯类: posts a request to the server and reads its answer.
 */
public class NetworkManager {
	private Context context;

	public NetworkManager(Context context) {
		this.context = context;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * POSTs the request JSON to url and returns the answer's body. i_type and r_type are the
	 * request's and the answer's encoding; 0, the only one in use, is plain UTF-8 JSON. With
	 * cached the answer is also kept, and given back when the server can't be reached.
	 */
	public String SendAndWaitResponse(String url, String request, int i_type, int r_type,
			boolean cached) throws IOException {
		File cacheFile = new File(context.getCacheDir(), Comm.md5(url + request));
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write(request.getBytes("UTF-8"));
			os.close();
			if (conn.getResponseCode() >= 400) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			byte[] body = readAll(conn.getInputStream());
			conn.disconnect();
			if (cached) {
				FileOutputStream fos = new FileOutputStream(cacheFile);
				fos.write(body);
				fos.close();
			}
			return new String(body, "UTF-8");
		} catch (IOException e) {
			if (cached && cacheFile.canRead()) {
				return new String(readAll(new FileInputStream(cacheFile)), "UTF-8");
			}
			throw e;
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		is.close();
		return out.toByteArray();
	}
}
