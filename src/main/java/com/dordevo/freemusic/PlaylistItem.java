package com.dordevo.freemusic;

/**
 * Plain data holder. PlaylistAdapter reads name and description directly.
 */
public class PlaylistItem 
{
	public int playlistId;
	public String imageUrl;
	public String description;
	public String name;
	public String createdAt;
}
