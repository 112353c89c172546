/*
 * Feeds ExploreItem rows to a list view, showing each item's title in upper case over an image
 * view that cross-fades through the item's bitmaps. getView inflates a row once per position,
 * caches its views in a ViewHolder kept as the view's tag, and starts the fade chain only at
 * inflation. startImageAnimation calls itself from each animation's end callback, so one chain per
 * row keeps stepping through the bitmaps.
 */
package com.dordevo.freemusic;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List Adapter For Explore List Items
 * @category	Adapter
 * 
 */
public class ExploreAdapter extends BaseAdapter {

	// Properties
	private LayoutInflater inflater;
	private Context context;
	public ArrayList<ExploreItem> items;
	public ArrayList<AsyncTask> tasks;

	public ExploreAdapter(Context context, ArrayList<ExploreItem> items) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.items = items;
		this.tasks = new ArrayList<AsyncTask>();
	}

	@Override
	public int getCount() {
		// A null list counts as empty rather than failing.
		return (items == null) ? 0 : items.size();
	}

	public ExploreItem getItemAt(int position) {
		return (items == null) ? null : items.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Together with getItemViewType returning the position, each position gets its own view
		// type, so a recycled convertView only comes back for the same position and the holder's
		// cached item still matches it. With no items it reports 1, because a type count must be
		// at least one.
		return (items != null && items.size() > 0) ? getCount() : 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	static class ViewHolder {
		int position;
		ImageView image;
		TextView title;
		RelativeLayout row;
		ExploreItem item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are looked up and the animation is started only on first inflation; the recycled
		// branch reuses the tag and does not restart anything.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.lyt_explore, null);
			holder.position = position;
			holder.item = items.get(position);
			holder.image = (ImageView) convertView.findViewById(R.id.switcher);
			holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
			holder.row = (RelativeLayout) convertView.findViewById(R.id.lytRow);
			convertView.setTag(holder);
			startImageAnimation(holder.image, holder.item.images, 0, true, 1000);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (null != holder) {
			// Stores the item on the row view so it can be read back from that view.
			holder.row.setTag(holder.item);
			holder.title.setText(holder.item.title.toUpperCase());
		}
		return convertView;
	}

	/**
	 * Shows images[imageIndex], fades it in over duration ms, holds it for a random 1000–2000 ms,
	 * then fades it out over duration ms; a duration of zero or less picks a random 3000–4000 ms.
	 * Example: duration 1000 and delay 1500 fade in from 0 to 1000 ms and fade out from 2500 to
	 * 3500 ms. A null or empty list does nothing.
	 */
	private void startImageAnimation(final ImageView imageView, final ArrayList<Bitmap> images, final int imageIndex, final boolean forever, int duration) {
		if (images != null && images.size() > 0) {
			int delay = 0;
			if (duration <= 0) {
				duration = Utils.randomInt(3000, 4000);
				delay = Utils.randomInt(1000, 2000);
			} else {
				delay = Utils.randomInt(1000, 2000);
			}
			// Prepare For Next Image Transition
			imageView.setVisibility(View.INVISIBLE);
			imageView.setImageBitmap(images.get(imageIndex));
			// Animation for transitioning current image in 
			Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			fadeIn.setDuration(duration);
			// Animation for transitioning current image out
			Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setInterpolator(new AccelerateInterpolator());
			// The offset counts from the set's start, so the fade-out begins after the fade-in
			// plus the hold.
			fadeOut.setStartOffset(duration + delay);
			fadeOut.setDuration(duration);
			// Transition Animation holder
			AnimationSet animation = new AnimationSet(false);
			animation.addAnimation(fadeIn);
			animation.addAnimation(fadeOut);
			// Start Transition Animation
			animation.setRepeatCount(1);
			imageView.setAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Moves to the next bitmap while one remains; after the last, forever restarts
					// at index 0, otherwise the chain stops. Later steps pass duration 0, so they
					// use random timings.
					if (images.size() - 1 > imageIndex) {
						startImageAnimation(imageView, images, imageIndex + 1,
								forever, 0);
					} else {
						if (forever == true) {
							startImageAnimation(imageView, images, 0, forever, 0);
						}
					}
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
		}
	}

}
