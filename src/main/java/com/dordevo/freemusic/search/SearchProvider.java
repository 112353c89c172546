package com.dordevo.freemusic.search;

import java.util.ArrayList;

/**
 * Music search provider.
 * 
 * Each implemented class should search for a track corresponding to query param
 * string and return the {@link ArrayList} with parsed track info
 */
public interface SearchProvider {
	/**
	 * Implementations read the query from params. SoundCloudSearch uses only params[0].
	 */
	ArrayList<Track> search(String... params);
}
