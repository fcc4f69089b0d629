/*
 * Fetches a URL's body as text over an internet-capable network tracked by this class's own
 * callback. Its static fields and init hide the parent's, so this init must be called separately,
 * because HttpDownloader.init does not set this class's network. download returns the body with
 * every line ended by "\r\n", or "" on any failure, so an empty body and an error look the same to
 * the caller.
 */
package com.sysalin.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class QtHttpsDownloader extends HttpDownloader{

	static public final String TAG = "QtHttpsDownloader";

	/**
	 * These hide the parent's private fields of the same names, so the two classes keep
	 * independent network state.
	 */
	static private Network mInternetCapableNetwork = null;
	static private ConnectivityManager mConnectivityManager = null;

	static public void init(Context context) {
		Log.d(TAG, "init() invoked: " + context.toString());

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
					Log.d(TAG, "NetworkCallback.onAvailable(): " + network.toString());
					mInternetCapableNetwork = network;
				}

				@Override
				public void onLost(Network network) {
					Log.d(TAG, "NetworkCallback.onLost(): " + network.toString());
					if (network.equals(mInternetCapableNetwork)) {
						mInternetCapableNetwork = null;
					}
				}
			}
		);
	}

	/**
	 * timeout applies to both connect and read; a negative value leaves the connection's defaults
	 * in place.
	 */
	static public String download(String urlstr,int timeout){
		HttpURLConnection urlConnection;
		Network network = getInternetCapableNetwork();
		if (network == null) {
			Log.d(TAG, "No network available");
			return "";
		}
		URL url;
        try {
			url = new URL(urlstr);
			urlConnection = (HttpURLConnection) network.openConnection(url);
        } catch( MalformedURLException e) {
            Log.d(TAG,"MalformedURLException");
            return "";
        } catch( IOException e) {
            Log.d(TAG,"IOException");
            return "";
        }
        try {
			String line;
			// Caches are disabled so each call fetches the resource again.
			urlConnection.setUseCaches(false);
			if (timeout >= 0) {
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);
			}

            urlConnection.connect();

            // Without an explicit charset, InputStreamReader uses the platform default, which is
            // UTF-8 on Android.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

			StringBuilder stringBuilder = new StringBuilder();
			while( (line = reader.readLine()) != null) {
				// readLine strips line terminators and each line gets "\r\n" back, so a body
				// "a\nb" returns "a\r\nb\r\n", including a trailing terminator the original
				// lacked.
				stringBuilder.append(line+"\r\n");
			}

			return stringBuilder.toString();
        } catch( MalformedURLException e) {
            Log.d(TAG, "MalformedURLException");
            return "";
        } catch( IOException e) {
            Log.d(TAG, "IOException");
            return "";
        }
		finally {
			urlConnection.disconnect();
		}
	}

	/**
	 * Returns this class's field, not the parent's, so only this class's init affects it.
	 */
	static private Network getInternetCapableNetwork() {
		return mInternetCapableNetwork;
	}

}
