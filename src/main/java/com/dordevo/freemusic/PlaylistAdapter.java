/*
 * Feeds a ListView with rows built from a list of PlaylistItem objects, each row showing the
 * playlist name and description with edit and remove buttons. Callers register click listeners
 * through the setters, and getView attaches them to the views of each newly inflated row. It also
 * tags each clickable view with that row's PlaylistItem, so a shared listener can read the clicked
 * item back with getTag. The public playlists list and hideActions flag are read on each bind, so
 * changes to them appear once the list is redrawn.
 */
package com.dordevo.freemusic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaylistAdapter extends BaseAdapter implements OnClickListener
{
	private LayoutInflater inflater;
	private Context context;
	
	/**
	 * May be null; then getCount returns 0 and getView returns null without inflating anything.
	 */
	public ArrayList<PlaylistItem> playlists;

	/**
	 * The three listeners are copied onto views only when a row is first inflated, so a listener
	 * set later reaches only rows built after that.
	 */
	private OnClickListener rowClickListener = null;
	private OnClickListener editClickListener = null;
	private OnClickListener removeClickListener = null;
	
	/**
	 * When true, getView sets the edit and remove buttons of each row it binds to GONE.
	 */
	public boolean hideActions;
	
	@Override
	public Object getItem(int position) {
		return getPlaylist(position);
	}
	
	public void setRowClickListener(OnClickListener listener) { rowClickListener = listener; }
	public void setRemoveClickListener(OnClickListener listener) { removeClickListener = listener; }
	public void setEditClickListener(OnClickListener listener) { editClickListener = listener; }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View vi = null;
		PlaylistViewHolder playlistViewHolder = null;
		
		if (playlists != null) 
		{
			if (convertView == null) 
			{
				playlistViewHolder = new PlaylistViewHolder();
				
				vi = inflater.inflate(R.layout.lyt_playlist, null);
				
				playlistViewHolder.position = position;
				// The holder captures the item for this position once; since every position has
				// its own view type (see getViewTypeCount), a recycled view is handed back only
				// for the same position, so the captured item still matches.
				playlistViewHolder.playlist = playlists.get(position);
				
				playlistViewHolder.rowLayout = (LinearLayout) vi.findViewById(R.id.lytRow);
				playlistViewHolder.rowLayout.setOnClickListener(rowClickListener);
				
				playlistViewHolder.editButton = (ImageButton) vi.findViewById(R.id.btnEdit);
				playlistViewHolder.editButton.setOnClickListener(editClickListener);
				
				playlistViewHolder.removeButton = (ImageButton) vi.findViewById(R.id.btnRemove);
				playlistViewHolder.removeButton.setOnClickListener(removeClickListener);
				
				playlistViewHolder.titleView = (TextView) vi.findViewById(R.id.txtTitle);
				playlistViewHolder.detailsView = (TextView) vi.findViewById(R.id.txtDetails);
				
				// Tagging each clickable view with its item lets one listener serve all rows and
				// still know which playlist was clicked.
				playlistViewHolder.rowLayout.setTag(playlistViewHolder.playlist);
				playlistViewHolder.editButton.setTag(playlistViewHolder.playlist);
				playlistViewHolder.removeButton.setTag(playlistViewHolder.playlist);
				
				// Storing the holder on the root view lets the recycled branch below skip the
				// findViewById lookups.
				vi.setTag(playlistViewHolder);
			}
			else
			{
				playlistViewHolder = (PlaylistViewHolder) convertView.getTag();
				vi = convertView;
			}
			
			if (playlistViewHolder != null)
			{
				// set tags
				playlistViewHolder.rowLayout.setTag(playlistViewHolder.playlist);
				playlistViewHolder.editButton.setTag(playlistViewHolder.playlist);
				playlistViewHolder.removeButton.setTag(playlistViewHolder.playlist);
				
				// hide edit and remove
				if (hideActions)
				{
					playlistViewHolder.editButton.setVisibility(View.GONE);
					playlistViewHolder.removeButton.setVisibility(View.GONE);
				}
				
				// title
				playlistViewHolder.titleView.setText(playlistViewHolder.playlist.name);
				
				// details
				playlistViewHolder.detailsView.setText(playlistViewHolder.playlist.description);
			}
		}
		
		return vi;
	}
	
	public PlaylistItem getPlaylist(int position) {
		// Returns null only when the list itself is null; a position outside the list throws from
		// ArrayList.get.
		return (playlists == null) ? null : playlists.get(position);
    }

    public int getCount() {
        return (playlists == null) ? 0 : playlists.size();
    }
    
    public PlaylistAdapter(Context context, ArrayList<PlaylistItem> playlists)
    {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.playlists = playlists;
    }

    @Override
    public long getItemId(int position) { return position; }
    
    /**
     * Each position is reported as its own view type, e.g. three playlists give types 0, 1 and 2.
     */
    @Override
    public int getItemViewType(int position) { return position; }

    /**
     * Must cover every type returned above, so it equals the item count; an empty or null list
     * still reports 1, since a count below one is not accepted.
     */
    @Override
    public int getViewTypeCount() { return (playlists != null && playlists.size() > 0) ? getCount() : 1; }

    // helper cache class for views in row
    static class PlaylistViewHolder
    {
    	int position;
    	/**
    	 * The item bound when the row was inflated; later binds read it from here instead of from
    	 * playlists.
    	 */
    	PlaylistItem playlist;
    	
    	TextView titleView;
        TextView detailsView;
    	ImageButton editButton;
    	ImageButton removeButton;
    	LinearLayout rowLayout;
    }
    
    
    @Override
	public void onClick(View v) {
    	
	}
}
