/*
 * Persists tracks and playlists as JSON array strings in the app's private SharedPreferences, one
 * array per key. A caller-chosen key holds a flat track list handled by addTrack, removeTrack and
 * getTracks; the "PLAYLISTS" key holds playlist records whose TRACKS_ID field names a second key
 * holding that playlist's tracks. Every change reads the whole array, filters or extends it, and
 * writes it back with a synchronous commit through the shared editor. init must run before any
 * other method, since all of them use the static prefs and editor, and JSON errors are caught
 * rather than thrown.
 */
package com.dordevo.freemusic;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordevo.freemusic.search.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offline Storage Class
 * @category	Storage
 * 
 */
public class TrackStorage {
	
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor editor;
	
	public static void init(Context context) {
		// The preferences file is named after the package, and the single editor created here is
		// reused by every write.
		prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	// Add Track to Offline Storage
	public static void addTrack(String key, Track track) {
		try {
			String storageData = prefs.getString(key, "");
			JSONArray jsonArr = null;
			// An unset key reads as "" and starts a fresh array.
			if(storageData.equals("")) {
				jsonArr = new JSONArray();
			} else {
				jsonArr = new JSONArray(storageData);
				if(jsonArr != null) { 
				   for (int i=0; i<jsonArr.length(); i++) {
					   JSONObject jsonObj = jsonArr.getJSONObject(i);
						if(jsonObj != null) {
							// A track whose ID is already stored is not added again, so repeated
							// calls keep one copy.
							if(jsonObj.getString("ID").equals(track.id)) return;
						}
				   } 
				} 
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ID", track.id);
			jsonObject.put("URL", track.streamUrl);
			jsonObject.put("TRACK_NAME", track.title);
			jsonObject.put("TRACK_DETAILS", track.genre);
			jsonObject.put("TRACK_DURATION", track.duration);
			// Artwork is written only when present; getTracks later reads a missing ARTWORK as "".
			if(track.artwork != null) {
				jsonObject.put("ARTWORK", track.artwork);
			}
			// New entries go at the end of the array; getTracks reverses the list so they come
			// back first.
			jsonArr.put(jsonObject);
			editor.putString(key, jsonArr.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// Remove Track from Offline Storage
	public static void removeTrack(String key, Track track) {
		try {
			String storageData = prefs.getString(key, "");
			// Every entry with a matching ID is dropped and the filtered array is written back
			// even if nothing matched; an unset key is left alone.
			if(!storageData.equals("")) {
				JSONArray jsonArr = new JSONArray(storageData);
				JSONArray newArr = new JSONArray();
				if(jsonArr != null) { 
				   for (int i=0; i<jsonArr.length(); i++) {
					   JSONObject jsonObj = jsonArr.getJSONObject(i);
					   if(jsonObj != null) {
						   if(jsonObj.getString("ID") != null) {
							   if(!jsonObj.getString("ID").equals(track.id)) {
								   newArr.put(jsonArr.getJSONObject(i));
							   }
						   }
					   }
				   } 
				}
				editor.putString(key, newArr.toString());
				editor.commit();
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void createPlaylist(String playlistName) {
		try {
			String storageData = prefs.getString("PLAYLISTS", "");
			JSONArray jsonArr = null;
			if(storageData.equals("")) {
				jsonArr = new JSONArray();
			} else {
				jsonArr = new JSONArray(storageData);
			}
			JSONObject jsonObject = new JSONObject();
			// The playlist gets two random UUIDs: one as its own ID and one, prefixed with
			// "LIST-", as the key of its track array.
			String id = UUID.randomUUID().toString();
			String tracks_id = "LIST-" + UUID.randomUUID().toString();
			jsonObject.put("ID", id);
			jsonObject.put("NAME", playlistName);
			jsonObject.put("TRACKS_ID", tracks_id);
			jsonArr.put(jsonObject);
			editor.putString("PLAYLISTS", jsonArr.toString());
			editor.commit();
			// Storing an empty array under the new key matters: addTrackToPlaylist only writes
			// when the key already holds data, so without it the playlist could never gain tracks.
			storageData = prefs.getString(tracks_id, "");
			if(storageData.equals("")) {
				jsonArr = new JSONArray();
			} else {
				jsonArr = new JSONArray(storageData);
			}
			editor.putString(tracks_id, jsonArr.toString());
			editor.commit();
		} catch (JSONException e) {
		}
	}
	
	// Get Tracks from Offline Storage
	public static ArrayList<Track> getTracks(String key) {
		ArrayList<Track> returnArray = new ArrayList<Track>();
		try {
			String storageData = prefs.getString(key, "");
			if(!storageData.equals("")) {
				JSONArray jsonArr = new JSONArray(storageData);
				if(jsonArr != null) { 
				   for (int i=0; i<jsonArr.length(); i++) {
					   Track track = new Track();
					   track.index = i;
					   track.id = Utils.getJsonString(jsonArr.getJSONObject(i), "ID");
					   track.streamUrl = Utils.getJsonString(jsonArr.getJSONObject(i), "URL");
					   track.title = Utils.getJsonString(jsonArr.getJSONObject(i), "TRACK_NAME");
					   track.genre = Utils.getJsonString(jsonArr.getJSONObject(i), "TRACK_DETAILS");
					   track.duration = Utils.getJsonString(jsonArr.getJSONObject(i), "TRACK_DURATION");
					   track.artwork = Utils.getJsonString(jsonArr.getJSONObject(i), "ARTWORK");
					   returnArray.add(track);
				   } 
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// index was set from the stored position before this reversal, so stored [A, B, C] returns
		// C (index 2), B (1), A (0), newest first.
		Collections.reverse(returnArray);
		return returnArray;
	}
	
	// Get playlists
	public static ArrayList<PlaylistItem> getPlaylists() {
		ArrayList<PlaylistItem> returnArray = new ArrayList<PlaylistItem>();
		try {
			String storageData = prefs.getString("PLAYLISTS", "");
			if(!storageData.equals("")) {
				JSONArray jsonArr = new JSONArray(storageData);
				if(jsonArr != null) { 
				   for (int i=0; i<jsonArr.length(); i++) {
					   PlaylistItem playlist = new PlaylistItem();
					   // index is the stored position, and tracksId the key of the playlist's track
					   // list.
					   playlist.index = i;
					   playlist.id = jsonArr.getJSONObject(i).getString("ID");
					   playlist.name = jsonArr.getJSONObject(i).getString("NAME");
					   playlist.tracksId = jsonArr.getJSONObject(i).getString("TRACKS_ID");
					   // The description reflects the track array size, e.g. three entries give "3
					   // Tracks" and "[]" gives "Empty Playlist"; if the tracks key is unset it is
					   // not assigned here.
					   String tracksData = prefs.getString(playlist.tracksId, "");
					   if(!tracksData.equals("")) {
						   JSONArray jsonTracksArr = new JSONArray(tracksData);
						   if(jsonTracksArr != null) {
							   if(jsonTracksArr.length() > 0) {
								   playlist.description = Integer.toString(jsonTracksArr.length()) + " Tracks";
							   } else {
								   playlist.description = "Empty Playlist";
							   }
						   }
					   }
					   returnArray.add(playlist);
				   } 
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reversed so the most recently created playlist comes first, while index keeps its stored
		// position.
		Collections.reverse(returnArray);
		return returnArray;
	}
	
	// Rename Playlist
	public static void renamePlaylist(PlaylistItem playlist, String newname) {
		try {
			String storageData = prefs.getString("PLAYLISTS", "");
			if(!storageData.equals("")) {
				JSONArray jsonArr = new JSONArray(storageData);
				if(jsonArr != null) { 
				   for (int i=0; i<jsonArr.length(); i++) {
					   JSONObject jsonObj = jsonArr.getJSONObject(i);
						if(jsonObj != null) {
							if(jsonObj.getString("ID") != null) {
								// Matched by ID, not by name, so playlists with duplicate names
								// are handled separately.
								if(jsonObj.getString("ID").equals(playlist.id)) {
									jsonObj.put("NAME", newname);
								}
							}
						}
				   }
				   // The whole array is written back whether or not any ID matched.
				   editor.putString("PLAYLISTS", jsonArr.toString());
					editor.commit();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// Delete playlist
	public static void deletePlaylist(PlaylistItem playlist) {
		try {
			String storageData = prefs.getString("PLAYLISTS", "");
			if(!storageData.equals("")) {
				JSONArray jsonArr = new JSONArray(storageData);
				JSONArray newArr = new JSONArray();
				if(jsonArr != null) { 
				   for (int i=0; i<jsonArr.length(); i++) {
					   JSONObject jsonObj = jsonArr.getJSONObject(i);
						if(jsonObj != null) {
							if(jsonObj.getString("ID") != null) {
								if(!jsonObj.getString("ID").equals(playlist.id)) {
									newArr.put(jsonArr.getJSONObject(i));
								}
							}
						}
				   }
				   // Removes the playlist record and its track key in one commit, so the track
				   // list does not outlive the playlist; the key is removed even if no record
				   // matched.
				   editor.putString("PLAYLISTS", newArr.toString());
					editor.remove(playlist.tracksId);
					editor.commit();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// Add track to playlist
	public static void addTrackToPlaylist(PlaylistItem playlist, Track track) {
		try {
			String storageData = prefs.getString(playlist.tracksId, "");
			// Writes only if the playlist's key already holds data, as createPlaylist ensures;
			// otherwise the call does nothing.
			if(!storageData.equals("")) {
				JSONArray jsonArr = new JSONArray(storageData);
				JSONObject jsonObject = new JSONObject();
				// Each entry gets a fresh random ID instead of the track's ID, so the same track
				// can be added more than once and each copy is removed on its own by that entry
				// ID, which getPlaylistTracks reads back into track.id.
				jsonObject.put("ID", UUID.randomUUID().toString());
				jsonObject.put("URL", track.streamUrl);
				jsonObject.put("TRACK_NAME", track.title);
				jsonObject.put("TRACK_DETAILS", track.genre);
				jsonObject.put("TRACK_DURATION", track.duration);
				jsonObject.put("ARTWORK", track.artwork);
				jsonArr.put(jsonObject);
				editor.putString(playlist.tracksId, jsonArr.toString());
				editor.commit();
			}
		} catch (JSONException e) { }
	}
	
	// Remove track from playlist
	public static void removeTrackFromPlaylist(PlaylistItem playlist, Track track) {
		try {
			String storageData = prefs.getString(playlist.tracksId, "");
			if(!storageData.equals("")) {
				JSONArray jsonArr = new JSONArray(storageData);
				JSONArray newArr = new JSONArray();
				if(jsonArr != null) { 
				   for (int i=0; i<jsonArr.length(); i++) {
					   JSONObject jsonObj = jsonArr.getJSONObject(i);
						if(jsonObj != null) {
							if(jsonObj.getString("ID") != null) {
								// Matches the entry ID assigned by addTrackToPlaylist, so the
								// Track passed in needs its id as returned by getPlaylistTracks.
								if(!jsonObj.getString("ID").equals(track.id)) {
									newArr.put(jsonArr.getJSONObject(i));
								}
							}
						}
				   }
				   editor.putString(playlist.tracksId, newArr.toString());
					editor.commit();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// Get Tracks from Playlist
	public static ArrayList<Track> getPlaylistTracks(PlaylistItem playlist) {
		ArrayList<Track> returnArray = new ArrayList<Track>();
		try {
			String storageData = prefs.getString(playlist.tracksId, "");
			if(!storageData.equals("")) {
				JSONArray jsonArr = new JSONArray(storageData);
				if(jsonArr != null) { 
				   for (int i=0; i<jsonArr.length(); i++) {
					   Track track = new Track();
					   track.index = i;
					   track.id = Utils.getJsonString(jsonArr.getJSONObject(i), "ID");
					   track.streamUrl = Utils.getJsonString(jsonArr.getJSONObject(i), "URL");
					   track.title = Utils.getJsonString(jsonArr.getJSONObject(i), "TRACK_NAME");
					   track.genre = Utils.getJsonString(jsonArr.getJSONObject(i), "TRACK_DETAILS");
					   track.duration = Utils.getJsonString(jsonArr.getJSONObject(i), "TRACK_DURATION");
					   track.artwork = Utils.getJsonString(jsonArr.getJSONObject(i), "ARTWORK");
					   returnArray.add(track);
				   } 
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Unlike getTracks, the list is not reversed, so tracks come back in the order they were
		// added.
		return returnArray;
	}
	
}
