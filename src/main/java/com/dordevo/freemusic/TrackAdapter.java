/*
 * Feeds a ListView with rows for Track objects, showing title, genre, formatted duration, artwork
 * and favorite, add-to-playlist and remove buttons. Each row view is built once per position, its
 * buttons and row layout tagged with the Track for the registered click listeners, then refreshed
 * on every bind from the track's flags and the adapter's visibility settings. Artwork that exists
 * only as a URL is fetched by an ArtworkLoader AsyncTask, which stores the image base64-encoded on
 * the track and calls notifyDataSetChanged so the next bind decodes it into the row.
 * cancelPendingTasks asks every loader started so far to stop.
 */
package com.dordevo.freemusic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevo.freemusic.search.Track;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class TrackAdapter extends BaseAdapter implements OnClickListener
{
	private LayoutInflater inflater;
	private Context context;
	
	/**
	 * May be null; then getCount returns 0 and getView returns null for every position.
	 */
	public ArrayList<Track> tracks;

	/**
	 * Copied onto a row's views only when that row is first inflated, so they should be set before
	 * the list is shown.
	 */
	private OnClickListener favoriteClickListener 		= null;
	private OnClickListener addPlaylistClickListener 	= null;
	private OnClickListener removeClickListener 		= null;
	private OnClickListener rowClickListener 			= null;
	
	/**
	 * Every artwork loader started by getView is recorded here so that cancelPendingTasks can
	 * reach it.
	 */
	public ArrayList<AsyncTask> pendingTasks;
	
	/**
	 * Visibility rules differ by flag: the favorite and add-playlist buttons are hidden when their
	 * flag is true, while the remove button is hidden unless showRemoveButton is true.
	 */
	public boolean hideFavoriteButton;
	public boolean hideAddPlaylistButton;
	public boolean showRemoveButton;
	
	/**
	 * Loaded once in the constructor; getView compares each stored id with a newly inflated row's
	 * track id to decide whether to mark it as a favorite.
	 */
	public ArrayList<Track> favoriteTracks;
	
	@Override
	public Object getItem(int position) {
		return getTrack(position);
	}
	
	public void setAddPlaylistClickListener(OnClickListener listener) { addPlaylistClickListener = listener; }
	public void setFavoriteClickListener(OnClickListener listener) { favoriteClickListener = listener; }
	public void setRemoveClickListener(OnClickListener listener) { removeClickListener = listener; }
	public void setRowClickListener(OnClickListener listener) { rowClickListener = listener; }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View vi = null;
		TrackViewHolder trackViewHolder = null;
		
		if (tracks != null) 
		{
			if (convertView == null) 
			{
				trackViewHolder = new TrackViewHolder();
				
				vi = inflater.inflate(R.layout.lyt_trackrow, null);
				
				trackViewHolder.position = position;
				// The track for this position is captured once; because each position has its own
				// view type, a recycled view is only reused for that same position.
				trackViewHolder.track = tracks.get(position);
				
				// favorite button
				trackViewHolder.favoriteButton = (ImageButton) vi.findViewById(R.id.btn_favorite);
				trackViewHolder.favoriteButton.setOnClickListener(favoriteClickListener);
				
				// Marks the track as favorite if its id is stored. The flag is only ever set
				// here, never cleared.
				for (int i=0; i<favoriteTracks.size(); i++)
					if (favoriteTracks.get(i).id.equals(trackViewHolder.track.id))
						trackViewHolder.track.favorite = true;
				
				// add playlist button
				trackViewHolder.addPlaylistButton = (ImageButton) vi.findViewById(R.id.btnAddPlaylist);
				trackViewHolder.addPlaylistButton.setOnClickListener(addPlaylistClickListener);
				
				// remove button
				trackViewHolder.removeButton = (ImageButton) vi.findViewById(R.id.btnRemove);
				trackViewHolder.removeButton.setOnClickListener(removeClickListener);
				
				// textviews
				trackViewHolder.titleView = (TextView) vi.findViewById(R.id.txtTrackTitle);
				trackViewHolder.detailsView = (TextView) vi.findViewById(R.id.txtDetails);
				trackViewHolder.durationView = (TextView) vi.findViewById(R.id.txtDuration);
				trackViewHolder.rowLayout = (LinearLayout) vi.findViewById(R.id.rwSearch);
				trackViewHolder.artworkView = (ImageView) vi.findViewById(R.id.imgArtwork);
				
				// set row click
				trackViewHolder.rowLayout.setOnClickListener(rowClickListener);
				
				// set tags
				trackViewHolder.favoriteButton.setTag(trackViewHolder.track);
				trackViewHolder.addPlaylistButton.setTag(trackViewHolder.track);
				trackViewHolder.removeButton.setTag(trackViewHolder.track);
				trackViewHolder.rowLayout.setTag(trackViewHolder.track);
				
				// Storing the holder on the root view lets the recycled branch skip all the
				// findViewById lookups.
				vi.setTag(trackViewHolder);
			}
			else
			{
				trackViewHolder = (TrackViewHolder) convertView.getTag();
				vi = convertView;
			}
			
			if (trackViewHolder != null)
			{
				// set tags
				trackViewHolder.favoriteButton.setTag(trackViewHolder.track);
				trackViewHolder.addPlaylistButton.setTag(trackViewHolder.track);
				trackViewHolder.removeButton.setTag(trackViewHolder.track);
				trackViewHolder.rowLayout.setTag(trackViewHolder.track);
				
				// title
				trackViewHolder.titleView.setText(trackViewHolder.track.title);
				
				// details
				trackViewHolder.detailsView.setText(trackViewHolder.track.genre);
				
				// duration
				trackViewHolder.durationView.setText(Utils.formatDuration(Long.parseLong(trackViewHolder.track.duration)));
				
				// set favorite button
				if (hideFavoriteButton) trackViewHolder.favoriteButton.setVisibility(View.GONE);
				
				// set add playlist button
				if (hideAddPlaylistButton) trackViewHolder.addPlaylistButton.setVisibility(View.GONE);
				
				// favorite image
				if (!trackViewHolder.track.favorite) trackViewHolder.favoriteButton.setImageResource(R.drawable.icon_favorite);
				else trackViewHolder.favoriteButton.setImageResource(R.drawable.icon_favoritecheck);
				
				// remove button
				if (!showRemoveButton) trackViewHolder.removeButton.setVisibility(View.GONE);
				
				// selected
				if (trackViewHolder.track.selected) trackViewHolder.rowLayout.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.shap_menudown));
				else trackViewHolder.rowLayout.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.slec_searchlist));
				
				// artwork
				if (!"".equals(trackViewHolder.track.artwork))
				{
					// Artwork is kept on the track as a base64 string and decoded on every bind
					// where that string is not empty, including after a loader has stored a
					// downloaded image.
					Bitmap artwork = Utils.decodeBase64Image(trackViewHolder.track.artwork);
					trackViewHolder.artworkView.setImageBitmap(artwork);
				}
				
				// A download starts only when there is a URL, no stored image and no earlier
				// request for this track; the artworkRequested flag keeps repeated binds of the
				// same row from starting a second task.
				if (!trackViewHolder.track.artworkUrl.equals("") && trackViewHolder.track.artwork == null && !trackViewHolder.track.artworkRequested)
				{
					// download the image
					ImageView artwork = (ImageView) vi.findViewById(R.id.imgArtwork);
					// The loader is given the row position rather than the Track, and on success
					// it writes the image into whichever track sits at that position in tracks.
					AsyncTask artworkLoader = new ArtworkLoader(artwork, position).execute(trackViewHolder.track.artworkUrl);
					pendingTasks.add(artworkLoader);
					
					// Set before the download completes, so a redraw during the download will not
					// start another task for this track.
					trackViewHolder.track.artworkRequested = true;
					
					// A placeholder icon is shown until the download finishes and
					// notifyDataSetChanged triggers a bind that decodes the stored image.
					trackViewHolder.artworkView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_file));
				}
			}
		}
		
		return vi;
	}
	
	public Track getTrack(int position) {
		// Returns null only when the list is null; an out-of-range position throws from
		// ArrayList.get.
		return (tracks == null) ? null : tracks.get(position);
    }

    public int getCount() {
        return (tracks == null) ? 0 : tracks.size();
    }
    
    public TrackAdapter(Context context, ArrayList<Track> trackList)
    {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pendingTasks = new ArrayList<AsyncTask>();
        favoriteTracks = TrackStorage.getTracks("FAV_TRACKS");
        
        this.context = context;
        this.tracks = trackList;
    }

    @Override
    public long getItemId(int position) { return position; }
    
    /**
     * One view type per position keeps the captured track in each holder matching the position it
     * is shown at.
     */
    @Override
    public int getItemViewType(int position) { return position; }

    /**
     * Must cover every type returned above, so it equals the item count, e.g. five tracks report
     * 5; an empty or null list still reports 1.
     */
    @Override
    public int getViewTypeCount() { return (tracks != null && tracks.size() > 0) ? getCount() : 1; }

    // helper cache class for views in row
    static class TrackViewHolder
    {
    	int position;
    	Track track;
    	ImageButton favoriteButton;
    	ImageButton addPlaylistButton;
    	ImageButton removeButton;
        TextView titleView;
        TextView detailsView;
        TextView durationView;
        ImageView artworkView;
        LinearLayout rowLayout;
    }
    
    
    @Override
	public void onClick(View v) {
    	
	}
    
    /**
     * Calls cancel(true) on each recorded loader, which may interrupt a running download; loaders
     * also check isCancelled before downloading and before storing the result.
     */
    public void cancelPendingTasks()
    {
    	if (pendingTasks != null)
    		for (int i=0; i<pendingTasks.size(); i++)
    			pendingTasks.get(i).cancel(true);
	}
    
    /**
     * Downloads one image off the UI thread and passes the result to applyBitmap on the UI thread
     * through onPostExecute.
     */
    private class ArtworkLoader extends AsyncTask<String, Integer, Bitmap> 
    {  
    	ImageView artwork;
        /**
         * Index into tracks used when the download completes; it is not re-checked against the
         * track originally requested.
         */
        int position;
        
        public ArtworkLoader(ImageView artwork, int position) {
			this.artwork = artwork;
			this.position = position;
		}
    	
        @Override  
        protected Bitmap doInBackground(String... urls) 
        {
            // Yields null when the task was cancelled before starting or the download failed, and
            // applyBitmap then does nothing.
            return downloadBitmap(urls);  
        }  
        
        protected void onPostExecute(Bitmap result) {
            
        	applyBitmap(result);
        }
        
        // downloadBitmap first checks whether the task has been canceled. If not,  
        // it downloads the image file using the URL passed in the parameters array and  
        // decodes the InputStream into a Bitmap using the decodeStream method  
        // of BitmapFactory. Returns null on failure or cancellation.  
        protected Bitmap downloadBitmap(String... param) {  

            String url = param[0];
            Bitmap bmp = null;
            if (!isCancelled()) 
            {
                try 
                {
                    InputStream is = new URL(url).openStream();
                    // decodeStream returns null for data it cannot decode as an image, which
                    // applyBitmap ignores.
                    bmp = BitmapFactory.decodeStream(is);                   
                    is.close();
                }
                catch (Exception e) { e.printStackTrace(); }
            }
            
            return bmp;
        }  
        
        
        // Once the image is downloaded, stores it encoded on the track and refreshes the list  
        protected void applyBitmap(Bitmap result) 
        {
            // A task cancelled after its download finished stores nothing.
            if (!isCancelled()) 
            {
                if (result != null) 
                {
        			try
        			{
	                    // The list may have shrunk since the task started; for example, position 5
	                    // with only 3 tracks left is skipped.
	                    if (tracks != null && tracks.size() > position)
	                    {
	                    	tracks.get(position).artwork = Utils.encodeBitmapToBase64(result);
	                    	// Redraws the list so getView decodes the stored string into that
	                    	// row's image view.
	                    	notifyDataSetChanged();
	                    }
        			}
        			catch (Exception e)
        			{}
                }
            }
        }
    }

}
