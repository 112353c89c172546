package com.dordevo.freemusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class NotificationHelper 
{
	private NotificationManager notificationManager;
	private Context context;
	/**
	 * Starts at 0 and grows by one per download notification. The player always uses the fixed
	 * NOTIFICATION_ID.
	 */
	private int nextNotificationId;
	
	public static int NOTIFICATION_ID = 698221235;
	
	public void cancelNotification(int id)
	{
		notificationManager.cancel(id);
	}
	
	public void showPlayingNotification(String trackName)
	{
		// Removes the previous player notification so the new one is posted fresh.
		cancelNotification(NOTIFICATION_ID);
		
		// set up the notification
        final int icon = R.mipmap.ic_launcher;
        CharSequence tickerText = null;  // ticker-text
        long when = System.currentTimeMillis();  // notification time
        
        Notification notification = new Notification(icon, tickerText, when);
        // The user can neither swipe it away nor clear it. It stays until cancelNotification is
        // called with its ID.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        
        // use a layout for the custom notification view
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notf_player);
        
        contentView.setImageViewResource(R.id.aIcon, R.mipmap.ic_launcher);
        contentView.setTextViewText(R.id.txtAppName, context.getString(R.string.app_name) + " [Playing]");
        contentView.setTextViewText(R.id.txtTrackName, trackName);
        
        notification.contentView = contentView;
        
        // perform action when the notification is clicked.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 0 with no flags returns any existing matching PendingIntent, and extras
        // don't count when matching.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        
        notification.contentIntent = contentIntent;
        
        // finally display the notification, always under the fixed ID
        notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	/**
	 * Does nothing if the notification or its custom view is null. progress is out of 100.
	 */
	public void updateDownloadNotification(Notification notification, String trackName, String progressText, int progress) 
	{
		// tickerText must still hold the ID set by createDownloadNotification, or parseInt throws.
		if (notification != null && notification.contentView != null) // update the content view
	    {
			// set appname
			notification.contentView.setTextViewText(R.id.txtAppName, context.getString(R.string.app_name) + " [Downloading]");
			
			// set the track name
	        notification.contentView.setTextViewText(R.id.txtTrackName, trackName);
	        
	        // set the progress text
	        notification.contentView.setTextViewText(R.id.txtProgress, progressText);
	        
	        // set the progress
	        notification.contentView.setProgressBar(R.id.progressBar, 100, progress, false);
	
	        // alert; the notification ID is kept in the ticker text
	        notificationManager.notify(Integer.parseInt(notification.tickerText.toString()), notification);
	    }
	}
	
	public Notification createDownloadNotification(String trackName, String progressText, int progress)
	{
		// Each call takes the next ID, e.g. 0 on the first call and 1 on the second. The returned
		// notification carries it in tickerText.
		int notificationId = nextNotificationId;
		
		// cancel any previous notification with this ID
		cancelNotification(notificationId);
		
		// set up the notification
        final int icon = R.mipmap.ic_launcher;
        CharSequence tickerText = null;  // ticker-text
        long when = System.currentTimeMillis();  // notification time
        
        Notification notification = new Notification(icon, tickerText, when);
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // Must stay a decimal integer string, because updateDownloadNotification parses it back.
        notification.tickerText = Integer.toString(notificationId);
        
        // use a layout for the custom notification view
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notf_download);
        
        contentView.setImageViewResource(R.id.imgAppIcon, R.mipmap.ic_launcher);
        contentView.setTextViewText(R.id.txtAppName, context.getString(R.string.app_name));
        contentView.setTextViewText(R.id.txtTrackName, trackName);
        contentView.setTextViewText(R.id.txtProgress, progressText);
        // The maximum is 100, so progress is a percentage.
        contentView.setProgressBar(R.id.progressBar, 100, progress, false);
        
        notification.contentView = contentView;
        
        // perform action when the notification is clicked.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Same value as notificationId, because the counter is incremented only after notify.
        notificationIntent.putExtra("ID", nextNotificationId);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        
        notification.contentIntent = contentIntent;
        
        // finally display the notification
        notificationManager.notify(notificationId, notification);
        
        nextNotificationId++;
        
        return notification;	
	}
	
	public NotificationHelper(Context context)
	{
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
