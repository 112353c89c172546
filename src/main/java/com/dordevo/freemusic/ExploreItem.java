/*
 * Data holder for one row: a title, a key, and the bitmaps ExploreAdapter fades through.
 */
package com.dordevo.freemusic;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Explore Item Class
 * 
 */
public class ExploreItem {
	
	public String title;
	public String key;
	public ArrayList<Bitmap> images;
	
}
