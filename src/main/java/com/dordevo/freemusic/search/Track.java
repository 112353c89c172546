package com.dordevo.freemusic.search;

/**
 * Plain data holder. The search and chart results fill it, TrackStorage stores and reads it back,
 * and TrackAdapter and PlayerService show and play it.
 */
public class Track 
{
	public int index;
	public String id;
	public String streamUrl;
	public String title;
	public String genre;
	public String duration;
	/**
	 * "" for tracks read back from storage, which never set it.
	 */
	public String artworkUrl = "";
	/**
	 * Base64 image; null until downloaded.
	 */
	public String artwork;
	public boolean artworkRequested;
	public boolean favorite;
	public boolean selected;
}
