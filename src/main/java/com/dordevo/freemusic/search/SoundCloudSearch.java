/*
 * Searches an online track catalogue over HTTP and turns the JSON array it returns into Track
 * objects for the player. The request URL and each stream URL come from Utils.decodeKey strings
 * whose {q} placeholder is replaced, first by the encoded query and then by each result's id.
 * Every network or parsing failure inside searchTracks is swallowed, so callers get an empty or
 * partly filled list instead of an exception.
 */
package com.dordevo.freemusic.search;

import android.annotation.SuppressLint;
import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

import com.dordevo.freemusic.Utils;

public class SoundCloudSearch implements SearchProvider  {

	public SoundCloudSearch(Context con) {
	}

	@Override
	@SuppressLint("DefaultLocale")
	public ArrayList<Track> search(String... params) {
		// Only the first argument is used as the query; calling with none throws
		// ArrayIndexOutOfBoundsException, which no try block here catches.
		return searchTracks(params[0]);
	}

	public static ArrayList<Track> searchTracks(String query) {
		ArrayList<Track> tracks = new ArrayList<Track>();
		try {
			HttpClient httpClient = new DefaultHttpClient();
			// URL-encoded as UTF-8, so spaces become '+' and reserved characters such as '&' stay
			// in the query.
			query = URLEncoder.encode(query, "UTF-8");
			String reqUrl = Utils.decodeKey("aHR0c5HM6Ly9hcGkuc291bmRjbG91ZC5jb20vdHJhY2tzP3E9e3F9JmNsaWVudF9pZD0ydDlsb05RSDkwa3pKY3NGQ09EZGlneGZwMzI1YXE0eiZvYXV0aF90b2tlbj0yLTI3NDEyMS04NTY1OC15OUtRWXlaNnFHOW9UMnV2UHEmbGltaXQ49MTAw").replace("{q}",
					query);

			HttpGet searchGet = new HttpGet(Utils.apiUrl(reqUrl));
			Utils.addBrowserHeaders(searchGet);

			BasicHttpParams params = new BasicHttpParams();
			// Connect and read timeouts are each 60000 ms, so a stalled request can block the
			// calling thread for up to a minute per phase.
			HttpConnectionParams.setConnectionTimeout(params, 60000);
			HttpConnectionParams.setSoTimeout(params, 60000);
			searchGet.setParams(params);
			// Turns off Expect: 100-continue, so the GET is sent without waiting for an interim
			// reply from the server.
			searchGet.getParams().setBooleanParameter("http.protocol.expect-continue", false);

			HttpResponse response = httpClient.execute(searchGet);

			if (response != null) {
				String feed = Utils.readStream(response.getEntity().getContent()).toString();
				// Runs only after the whole body has been read into a string, since the content
				// stream depends on the open connection.
				httpClient.getConnectionManager().shutdown();
				if (feed != null) {
					try {
						JSONArray json = new JSONArray(feed);
						if (json != null) {
							for (int j = 0; j < json.length(); j++) {
								JSONObject result = json.getJSONObject(j);

								if (result != null) {
									Track track = new Track();
									// index is the position in the response array, which
									// PlayerService treats as the position in its playlist, so the
									// list must be passed on in this order.
									track.index = j;
									track.id = Utils.getJsonString(result, "id");
									track.streamUrl = Utils.decodeKey("aHR0c8HM6Ly9hcGkuc291bmRjbG91ZC5jb20vdHJhY2tzL3txfS9zdHJlYW0/Y2xpZW50X2lkPTJ0OWxvTlFIOTBrekpjc0ZDT0RkaWd4ZnAzMjVhcTR6Jm9hdXRoX3Rva2VuPTItMjc0MTIxLTg1NjU4LXk5S1FZeVo2cUc5b1QydXZnQcQ==")
											.replace("{q}", Utils.getJsonString(result, "id"));
									track.title = Utils.getJsonString(result, "title");
									// For example genre rock with format mp3 gives ROCK  (MP3),
									// with two spaces before the parenthesis.
									track.genre = Utils.getJsonString(result, "genre").toUpperCase() + "  (" + Utils.getJsonString(result, "original_format").toUpperCase()
											+ ")";
									track.artworkUrl = Utils.getJsonString(result, "artwork_url");
									track.duration = Utils.getJsonString(result, "duration");
									tracks.add(track);
								}
							}
						}
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception ex) {
		}
		return tracks;
	}
}
