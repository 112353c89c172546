/*
 * Plain data holder for one playlist's index, identifiers, name and description.
 */
package com.dordevo.freemusic;

public class PlaylistItem 
{
	public int index;
	public String tracksId;
	public String description;
	public String name;
	public String id;
}
