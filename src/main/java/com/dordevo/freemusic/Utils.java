/*
 * Static helpers shared across the app: duration formatting, toasts, Base64 conversion of bitmaps,
 * key decoding, lenient JSON reads, text downloads over HTTP, random ranges and analytics setup.
 * The network path runs through downloadText, which adds browser-like headers via
 * addBrowserHeaders, sets timeouts and reads the body with readStream. Several helpers catch
 * exceptions and return "" instead of throwing, so callers see an empty string for any failure.
 */
package com.dordevo.freemusic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * Helper & Common Utility Class
 * @category	Helper
 * 
 */
public class Utils {
	
	// Format Milliseconds to Time
	public static String formatDuration(long milliseconds) {
		SimpleDateFormat formatDuration = new SimpleDateFormat("mm:ss");
		// Formatting in UTC keeps the local offset out of the result; for example 125000 ms gives
		// "02:05".
		formatDuration.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatDuration.format(new Date(milliseconds));
	}

	// Show a Toast Message
	public static void showToast(Context context, String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	// Decode a Base64 image, falling back to the default artwork
	public static Bitmap decodeBase64Image(String image){
		Bitmap decodedByte;
		if(image == null) {
			// A null string yields MainActivity's default artwork; otherwise BitmapFactory returns
			// null if the bytes are not a decodable image.
			decodedByte = MainActivity.defaultArtwork;
		} else {
			byte[] b = Base64.decode(image, Base64.DEFAULT);
			decodedByte = BitmapFactory.decodeByteArray(b, 0, b.length);
		}
		return decodedByte;
	}
	
	public static String encodeBitmapToBase64(Bitmap image) {
		String encoded = "";
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // PNG is lossless, so the quality value 100 does not change the output.
	    image.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    byte[] imageBytes = baos.toByteArray();
	    encoded = Base64.encodeToString(imageBytes, Base64.DEFAULT);
	    return encoded;
	} 
	
	// Helper - Decode 
	public static String decodeKey(String s) {
		String s2 = "";
		try {
			// Drops the character at index 5, then the character sixth from the end of what
			// remains, and Base64-decodes the rest into a String; any failure, such as a string
			// too short for the cuts, returns "".
			String s1 = s.substring(0, 5) + s.substring(6, s.length());
			s1 = s1.substring(0, (s1.length() - 6)) + s1.substring((s1.length() - 5), s1.length());
			s2 = new String(Base64.decode(s1, Base64.DEFAULT));
		} catch (Exception e) {
			s2 = "";
		}
		return s2;
	}
	
	// Helper - GetString from JsonObject
	public static String getJsonString(JSONObject obj, String key) {
		String str = "";
		try {
			if(obj != null) {
				// org.json's getString throws on a missing key, and that, like a null object,
				// yields "" instead of an exception.
				if(obj.getString(key) != null) {
					str = obj.getString(key);
				}
			}
		} catch (Exception e) {
			str = "";
		}
		return str;
	}
	
	// Helper - Download Text
	public static String downloadText(String url) {
		String returnText = "";
		try {
	    	HttpResponse response = null;
	        HttpClient client = new DefaultHttpClient();
	        HttpGet httpget = new HttpGet(url);
	        Utils.addBrowserHeaders(httpget);
	        
	        BasicHttpParams httpParameters = new BasicHttpParams();
            //Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 60000; 
            // Both the connect timeout and the read timeout are 60 seconds.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            //Set the default socket timeout (SO_TIMEOUT) 
            int timeoutSocket = 60000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            //Request parameters and other parameters can be set in HttpGet
            httpget.setParams(httpParameters);
            // Turns off the Expect: 100-continue handshake for this request.
            httpget.getParams().setBooleanParameter("http.protocol.expect-continue", false);  
	        
	        response = client.execute(httpget);
	        if (response != null){	        	
	        	// If readStream fails it returns null, and the resulting exception is caught below
	        	// so the method returns "".
	        	StringBuilder result = Utils.readStream(response.getEntity().getContent());
	        	returnText = result.toString();
	        } 
	        client.getConnectionManager().shutdown();
		} catch (Exception e) {
			returnText = "";
		}
		return returnText;
	}

	// Helper - Point a request at the "api.base" system property (scheme and host, e.g.
	// http://127.0.0.1:8080), keeping its path and query; unset, the URL is returned as given.
	public static String apiUrl(String url) {
		String base = System.getProperty("api.base");
		if (base == null) return url;
		return base + url.substring(url.indexOf('/', url.indexOf("://") + 3));
	}

	// Helper - Read Stream
	public static StringBuilder readStream(InputStream inputStream) {
        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            bufferedReader = 
            new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are re-joined with "\n", so any text ends with a newline and CRLF endings
                // become LF; an IOException replaces the result with null.
                stringBuilder.append(line + "\n");
            }
            bufferedReader.close();
        } catch (IOException ioex){
            stringBuilder = null;
        }
        return stringBuilder;
    }
	
	// Helper - Get Random Integer between Range Values
	public static int randomInt(int min, int max) {
		// Both ends are inclusive: randomInt(1000, 2000) calls nextInt(1001) and returns 1000 to
		// 2000, so max must not be below min.
		return new Random().nextInt((max - min) + 1) + min;
	}
	
	// Helper - Add Headers to HttpGet
	public static void addBrowserHeaders(HttpGet get) {
		get.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.37 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.3");
		get.addHeader("X-Requested-With", "XMLHttpRequest");
		get.addHeader("Accept", "application/json, text/javascript, */*; q=0.02");
		get.addHeader("Accept-Language", "en-US,en;q=0.6");
		get.addHeader("Cache-Control", "no-transform");
	}

	// Initialize Flurry
	public static void initFlurry(Context context) {
		// Builds the agent with verbose logging and uncaught-exception capture, passing a key
		// obtained through decodeKey.
		new FlurryAgent.Builder()
	    .withLogEnabled(true)
	    .withCaptureUncaughtExceptions(true)
	    .withContinueSessionMillis(10L)
	    .withLogLevel(Log.VERBOSE)
	    .build(context, Utils.decodeKey("Rlg4S8zNITURNNFdEVlo3Qkg20Nko="));
	}

	// Initialize Facebook
	public static void initFacebook(Context context) {
		// The SDK is initialized before app-event logging is activated.
		FacebookSdk.sdkInitialize(context);
		AppEventsLogger.activateApp(context);
	}
	
	public static void logFlurryEvent(String eventName) {
		FlurryAgent.logEvent(eventName);
	}

}
