/*
 * Downloads a URL into a local file over a network reported by a ConnectivityManager callback.
 * init must be called first: it requests an internet-capable network, and the callback keeps the
 * latest available one in a static field. download reads that field and returns false until a
 * network has been reported; otherwise it opens the connection on that network and streams the
 * response body into the file through writeToFile.
 */
package com.sysalin.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {

	static public final String TAG = "HttpDownloader";

	/**
	 * Set by onAvailable and cleared by onLost only when the lost network is the stored one; a
	 * later onAvailable replaces it.
	 */
	private static Network mInternetCapableNetwork = null;
	private static ConnectivityManager mConnectivityManager = null;

	public static void init(Context context) {
		Log.i(TAG, "init() invoked: " + context.toString());

		// Only the first call registers the request; later calls, even with a different Context,
		// reuse it.
		if (mConnectivityManager != null) {
			return;
		}

		mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		mConnectivityManager.requestNetwork(
			new NetworkRequest.Builder()
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.build(),
			new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					Log.i(TAG, "NetworkCallback.onAvailable(): " + network.toString());
					mInternetCapableNetwork = network;
				}

				@Override
				public void onLost(Network network) {
					Log.i(TAG, "NetworkCallback.onLost(): " + network.toString());
					// Comparing first means that losing some other network does not clear the
					// current one.
					if (network.equals(mInternetCapableNetwork)) {
						mInternetCapableNetwork = null;
					}
				}
			}
		);
	}

	public static boolean download(String urlstr,String local){
		HttpURLConnection urlConnection;
		// Returns false immediately if init was never called or no network has been reported yet.
		Network network = getInternetCapableNetwork();
		if (network == null) {
			Log.i(TAG, "No network available");
			return false;
		}

		URL url;
        try {
			url = new URL(urlstr);
			// Opening through the Network object routes this connection over that network,
			// whatever the process default is.
			urlConnection = (HttpURLConnection) network.openConnection(url);
        } catch(MalformedURLException e) {
            Log.i(TAG,"MalformedURLException");
            return false;
        } catch(IOException e) {
            Log.i(TAG,"IOException");
            return false;
        }
		// 4000 ms connect and read timeouts; a stall longer than 4 s raises IOException, and the
		// method returns false.
		urlConnection.setConnectTimeout(4000);
		urlConnection.setReadTimeout(4000);
		try {
            urlConnection.connect();

			// If an IOException occurs mid-stream, the file may already hold part of the body
			// while false is returned.
			writeToFile(urlConnection.getInputStream(),local);
			return true;
        } catch(IOException e) {
            Log.i(TAG, "IOException");
            return false;
        }
		finally {
			// Runs on both the success and failure paths after the connection was opened.
			urlConnection.disconnect();
		}
	}

	private static Network getInternetCapableNetwork() {
		return mInternetCapableNetwork;
	}

	private static void writeToFile(InputStream is,String local) throws IOException{
		File f = new File(local);
		f.setWritable(true);
		// Uses a 1000-byte buffer. A 2500-byte body is read as 1000, 1000 and 500 bytes, then read
		// returns -1 and the loop ends with totalLen = 2500. FileOutputStream without append
		// overwrites any existing file.
		byte[] b = new byte[1000];
		int len;
		int totalLen=0;
		try(FileOutputStream fos = new FileOutputStream(f)){
			while((len = is.read(b))>0){
				fos.write(b,0,len);
				totalLen+=len;
			}
		}
 		Log.i(TAG,"totalLen = "+totalLen);
 	}
}
