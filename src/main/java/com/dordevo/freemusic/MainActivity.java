/*
 * Hosts the whole music UI on one screen: an explore tab of genre tiles that load a chart of
 * tracks, a search tab that runs a text query, and a library tab of recent tracks, favorites and
 * playlists kept in TrackStorage, with views swapped by visibility rather than by separate
 * activities. A tap on a track row passes that row's list and the chosen track to playTrack, which
 * copies the list on a worker thread and gives it to the bound PlayerService. A 100 ms timer reads
 * the service's public state and redraws the large and slim player bars, while broadcast receivers
 * react to status messages from the player and downloader services. Searches and chart loads run
 * in AsyncTasks that fill shared lists on a worker thread and then rebuild adapters on the UI
 * thread. Services are started and bound and receivers created in onCreate, the receivers are
 * registered in onResume, and all of them are released in onDestroy.
 */
package com.dordevo.freemusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevo.freemusic.Services.DownloadService;
import com.dordevo.freemusic.Services.PlayerService;
import com.dordevo.freemusic.search.SoundCloudSearch;
import com.dordevo.freemusic.search.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity{

    /**
     * Static reference to the activity, assigned in onCreate.
     */
    private static MainActivity instance = null;

    /**
     * Decoded once in onCreate from the icon_file drawable, so it stays null until onCreate has
     * reached that step.
     */
    public static Bitmap defaultArtwork = null;			//Default image for track artworks

    private LinearLayout mainLayout;

    private LinearLayout exploreTab;					//Explore tab button
    private LinearLayout searchTab;						//Search tab button
    private LinearLayout libraryTab;                    //Library tab button

    private LinearLayout genresLayout;				//Genres Layout
    private GridView genresGrid;					//Genres list
    private LinearLayout genreResultsLayout;		//Genre results layout
    private ListView genreResultsList;				//Genre results list
    private TextView genreResultTitle;				//Genre search title
    private ImageView genreResultBackButton;        //Go back button in genre results

    private LinearLayout exploreLayout;
    private LinearLayout searchLayout;	            //Search layout of main panel
    private EditText searchInput;					//Search input
    private ImageView searchButton;				    //Search button of main panel
    private ListView searchList;					//Search results list

    private LinearLayout favoritesLayout;           //Favorites & PlaylistGroup layout of main panel

    private LinearLayout recentsLayout;             //Recent tracks layout
    private LinearLayout starPanel;					//Favorites layout
    private LinearLayout playlistGroupLayout;		//Playlist group layout
    private TextView favoritesCountText;			//Favorites count

    private TextView playlistCountText;             //Playlist count

    private LinearLayout favoritesButton;			//Favorites button of main panel
    private LinearLayout playlistGroupButton;		//PlayList group button of main panel
    private ListView recentsList;                   //Recent tracks list
    private ImageView favoritesBackButton;			//Go back button in Favorites tab
    private ListView favoritesList;				    //Favorite tracks list of main panel
    private LinearLayout playlistListLayout;
    private ImageView playlistBackButton;           //Go back button in Playlist tab
    private ImageView addPlaylistButton;            //Add playlist button in PlayList tab
    private ListView playlistsList;                 //Playlists list
    private LinearLayout playlistItemsLayout;       //Layout of items in playlist
    private ImageView playlistItemsBackButton;      //Go back button in items of playlist
    private TextView playlistNameText;				//Playlist name text view in details
    private ListView playlistItemsList;             //Items in playlist list


    private LinearLayout largePlayerLayout;
    private ImageView minimizeButton;                //Minimize button at top of large player player
    private ImageView largeArtwork;					//Track artwork image
    private TextView trackNameText;					//Track name text view
    private TextView descriptionText;				//Track description text view
    private SeekBar seekBar;						//Seek bar
    private ImageView repeatButton;					//Repeat button
    private ImageView previousButton;				//Previous button
    private ImageView playButton;					//Play button
    private ImageView nextButton;					//Next button
    private ImageView playModeButton;				//PlayMode button
    private ImageView favoriteButton;				//Favorite button

    private LinearLayout slimPlayerLayout;
    private ImageView slimArtwork;
    private TextView slimTrackName;
    private TextView slimDescription;

    /**
     * Each load assigns a fresh list before filling it, so an adapter built earlier keeps its own
     * list; a null chartTracks after a load means it failed, which onChartLoaded checks.
     */
    private ArrayList<Track> chartTracks = null;	//Genre chart results
    private ArrayList<Track> searchTracks = null;	//Search results

    /**
     * Kept as fields so the favorite listener can ask them to redraw and so showSearchResults and
     * showChartResults can call cancelPendingTasks on the old adapter before replacing it.
     */
    private TrackAdapter searchAdapter;				//Search results adapter
    private TrackAdapter chartAdapter;				//Genre chart results adapter
    public ExploreAdapter genreAdapter;

    /**
     * Opened by playTrack and dismissed by the player receiver when the service reports "playing";
     * the user can also cancel it.
     */
    public ProgressDialog streamingDialog;
    /**
     * Stays null until onServiceConnected runs, some time after bindService; each use of it in
     * this class checks for null first.
     */
    private PlayerService playerService; 			//Player service
    private PlayerServiceBroadcasReciever playerReceiver = null; 	//Player service broadcast reciever
    /**
     * Keeps registration paired with unregistration: onResume registers only when the flag is
     * false, and onDestroy unregisters only when it is true, so repeated resumes never register
     * the receiver twice.
     */
    private boolean playerReceiverRegistered = false;				//Player broadcast reciever registered for messages

    private DownloadService downloadService; 		//Background downloader service
    private DownloadServiceBroadcasReciever downloadReceiver = null;//Downloader service broadcast reciever
    private boolean downloadReceiverRegistered = false;				//Downloader service broadcast

    /**
     * Shared by SearchTask and ChartLoadTask; each onPreExecute overwrites it with a new dialog,
     * and each completion callback dismisses whichever dialog it holds at that moment.
     */
    private ProgressDialog loadingDialog = null;	//Search and chart progress dialog

    /**
     * Created and scheduled in startPlayerService and cancelled in onDestroy; it runs on its own
     * thread, so the task posts every UI change back with runOnUiThread.
     */
    private Timer pollTimer;                        //Player update poll timer
    private PlayerPollTask pollTask;				//Player update poll task

    /**
     * Ensures the slim player is revealed automatically only once; after that the slim tap and the
     * minimize button decide which bar is visible.
     */
    private boolean slimShown = false;              //Slim player shown as first view
    public boolean seeking = false;				    //User is dragging the seek bar, so the poll task must not move it

    /* Controlling player service*/
    ServiceConnection playerConnection = new ServiceConnection(){
        public void onServiceConnected(ComponentName name, IBinder binder) {
            playerService = ((PlayerService.LocalBinder)binder).getService();
        }
        // The reference set in onServiceConnected is left unchanged here.
        public void onServiceDisconnected(ComponentName name){
        }
    };

    /* Controlling background downloader service*/
    ServiceConnection downloadConnection = new ServiceConnection(){
        public void onServiceConnected(ComponentName name, IBinder binder) {
            downloadService = ((DownloadService.LocalBinder)binder).getService();
        }
        public void onServiceDisconnected(ComponentName name){
        }
    };

    /**
     *
     *  Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Inflating the layout has to come before every findViewById below; without it each lookup
        // returns null.
        setContentView(R.layout.lyt_mainpage);

        instance = this;

         /* Get UI resources*/
        mainLayout = (LinearLayout) findViewById(R.id.lytMain);

        exploreTab = (LinearLayout) findViewById(R.id.tabExplore);
        searchTab = (LinearLayout) findViewById(R.id.tabSearch);
        libraryTab = (LinearLayout) findViewById(R.id.tabLibrary);

        exploreLayout = (LinearLayout) findViewById(R.id.LayoutExplore);

        genresLayout = (LinearLayout) findViewById(R.id.lytGenres);
        genresGrid     = (GridView) findViewById(R.id.ListGenres);

        genreResultsLayout = (LinearLayout) findViewById(R.id.lytGenreResults);
        genreResultsList = (ListView) findViewById(R.id.ListGenreResults);
        genreResultTitle = (TextView) findViewById(R.id.txtGenreResult);
        genreResultBackButton = (ImageView) findViewById(R.id.btnGenreResultBack);

        searchLayout = (LinearLayout) findViewById(R.id.LayoutSearch);
        searchInput   	 = (EditText) findViewById(R.id.TextSearch);
        searchButton      = (ImageView) findViewById(R.id.ButtonSearch);
        searchList     = (ListView) findViewById(R.id.ListSearch);

        favoritesLayout = (LinearLayout) findViewById(R.id.LayoutFavorites);

        recentsLayout = (LinearLayout) findViewById(R.id.LayoutRecents);
        starPanel = (LinearLayout) findViewById(R.id.LayoutStar);
        playlistGroupLayout = (LinearLayout) findViewById(R.id.LayoutPlaylistGroup);
        favoritesCountText = (TextView) findViewById(R.id.txtFavoritesCount);
        playlistCountText = (TextView) findViewById(R.id.txtPlayListCount);

        favoritesButton  = (LinearLayout) findViewById(R.id.btnLoadFavorites);
        playlistGroupButton  = (LinearLayout) findViewById(R.id.btnLoadPlaylistGroup);
        recentsList      = (ListView) findViewById(R.id.ListRecents);

        favoritesBackButton = (ImageView) findViewById(R.id.btnFavoritesBack);
        favoritesList = (ListView) findViewById(R.id.ListFavorites);

        playlistListLayout = (LinearLayout) findViewById(R.id.lytPlaylistList);
        playlistBackButton = (ImageView) findViewById(R.id.btnPlaylistBack);
        addPlaylistButton = (ImageView) findViewById(R.id.btnAddPlaylist);
        playlistsList  = (ListView) findViewById(R.id.ListPlaylists);

        playlistItemsLayout = (LinearLayout) findViewById(R.id.lytPlaylistItems);
        playlistItemsBackButton = (ImageView) findViewById(R.id.btnPlaylistItemsBack);
        playlistNameText   = (TextView) findViewById(R.id.txtPlaylistName);
        playlistItemsList  = (ListView) findViewById(R.id.ListPlaylistItems);

        largePlayerLayout = (LinearLayout) findViewById(R.id.LargePlayerLayout);
        minimizeButton = (ImageView) findViewById(R.id.btnMinimizePlayer);
        largeArtwork = (ImageView) findViewById(R.id.imgArtwork);
        trackNameText = (TextView) findViewById(R.id.TextTrackName);
        descriptionText = (TextView) findViewById(R.id.TextDescription);
        seekBar = (SeekBar) findViewById(R.id.SeekTrack);
        repeatButton = (ImageView) findViewById(R.id.ButtonRepeatMode);
        previousButton = (ImageView) findViewById(R.id.ButtonPrew);
        playButton = (ImageView) findViewById(R.id.ButtonPlay);
        nextButton = (ImageView) findViewById(R.id.ButtonNext);
        playModeButton = (ImageView) findViewById(R.id.ButtonPlayMode);
        favoriteButton = (ImageView) findViewById(R.id.btnSetFavorite);

        slimPlayerLayout = (LinearLayout) findViewById(R.id.SlimPlayerLayout);
        slimArtwork = (ImageView) findViewById(R.id.imgSlimArtwork);
        slimTrackName = (TextView) findViewById(R.id.TextSlimTrackName);
        slimDescription = (TextView) findViewById(R.id.TextSlimDescription);

        // Starts on the genre grid of the explore tab with both player bars hidden; PlayerPollTask
        // later shows the slim bar once playback begins.
        exploreLayout.setVisibility(View.VISIBLE);
        genresLayout.setVisibility(View.VISIBLE);
        genreResultsLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.GONE);
        favoritesLayout.setVisibility(View.GONE);
        largePlayerLayout.setVisibility(View.GONE);
        slimPlayerLayout.setVisibility(View.GONE);

        //Load storage
        TrackStorage.init(this);
        // Storage and the shared context are set up before the services start and listeners are
        // attached, since the library refreshes read TrackStorage as soon as a tab is tapped.
        AppContext.setContext(MainActivity.this);

        //Load genres
        loadGenres();

        //Start player & downloader service
        startPlayerService();
        // Both start methods also create the broadcast receiver objects; onResume, which runs
        // after onCreate, registers them, so they are non-null by then.
        startDownloadService();

        //Prepare listeners
        setupTabListeners();

        // The poll task sets the icon_file drawable by resource id itself; this bitmap is a static
        // copy for other readers.
        defaultArtwork = BitmapFactory.decodeResource(getResources(), R.drawable.icon_file);

        Utils.initFlurry(this);
        Utils.logFlurryEvent("MainWindow");

        Utils.initFacebook(this);
    }

    /** Called when the activity is resuming */
    @Override
    protected void onResume(){
        super.onResume();

        // onResume can run many times over the activity's life, so the flag keeps each receiver
        // registered once.
        if(!playerReceiverRegistered){
            registerAppReceiver(playerReceiver, new IntentFilter("COM.FREEMUSIC.PLAYERSERVICE" ));
            playerReceiverRegistered = true;
        }

        if(!downloadReceiverRegistered){
            registerAppReceiver(downloadReceiver, new IntentFilter("COM.FREEMUSIC.DOWNLOADSERVICE" ));
            downloadReceiverRegistered = true;
        }
    }

    /** Register a receiver that only takes broadcasts from this application */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
        // From API 33 (TIRAMISU) the flag form is used so only broadcasts from within this app
        // reach the receiver; earlier versions have no such flag and use the two-argument
        // overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        // Back is consumed by the innermost open view first, in this order: large player to slim
        // bar, genre results to genre grid, favorites to recents, playlist items to playlist list,
        // playlist list to recents; only when none match does the default handling run.
        if(largePlayerLayout.getVisibility() == View.VISIBLE){
            largePlayerLayout.setVisibility(View.GONE);
            slimPlayerLayout.setVisibility(View.VISIBLE);
        }
        else if(exploreLayout.getVisibility() == View.VISIBLE && genreResultsLayout.getVisibility() == View.VISIBLE){
            genresLayout.setVisibility(View.VISIBLE);
            genreResultsLayout.setVisibility(View.GONE);
        }
        else if(favoritesLayout.getVisibility() == View.VISIBLE && starPanel.getVisibility() == View.VISIBLE){
            recentsLayout.setVisibility(View.VISIBLE);
            starPanel.setVisibility(View.GONE);
            playlistGroupLayout.setVisibility(View.GONE);
        }
        else if(favoritesLayout.getVisibility() == View.VISIBLE && playlistGroupLayout.getVisibility() == View.VISIBLE){

            // Inside the playlist group the items view steps back to the list of playlists before
            // leaving the group.
            if(playlistItemsLayout.getVisibility() == View.VISIBLE){
                playlistItemsLayout.setVisibility(View.GONE);
                playlistListLayout.setVisibility(View.VISIBLE);
            }
            else{
                recentsLayout.setVisibility(View.VISIBLE);
                starPanel.setVisibility(View.GONE);
                playlistGroupLayout.setVisibility(View.GONE);
            }
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Stops future poll runs so the timer thread posts no more UI updates once the activity is
        // destroyed.
        pollTimer.cancel();
        if(playerReceiverRegistered){
            unregisterReceiver(playerReceiver);
            playerReceiverRegistered = false;
        }
        // Unbinding here pairs with bindService in startPlayerService; the service was also
        // started with startService, so it keeps running after the activity goes away.
        if(playerConnection != null)
            unbindService(playerConnection);

        // The same paired-flag rule as the player receiver applies to the downloader receiver.
        if(downloadReceiverRegistered){
            unregisterReceiver(downloadReceiver);
            downloadReceiverRegistered = false;
        }
        if(downloadConnection != null)
            unbindService(downloadConnection);
    }

    /**
     * Builds the fixed list of genre tiles shown on the explore grid; each item's key is what
     * ChartLoadTask puts into the chart request and its title is the label shown in the grid and
     * results header.
     */
    private void loadGenres(){

        final ArrayList<ExploreItem> genres = new ArrayList<ExploreItem>();

        /* Add item to items list*/
        ExploreItem item;

        // Each block repeats one pattern: a new ExploreItem, its key and title, and a single
        // thumbnail decoded from a drawable, all decoded on the UI thread during onCreate.
        item = new ExploreItem();
        item.key = "alternativerock";
        item.title = "Alternative";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_alternative1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "ambient";
        item.title = "Ambient";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_ambient1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "classical";
        item.title = "Classical";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_classic1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "country";
        item.title = "Country";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_country1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "danceedm";
        item.title = "Dance";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_dance));
        genres.add(item);

        item = new ExploreItem();
        item.key = "dancehall";
        item.title = "Dance Hall";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_dancehall1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "deephouse";
        item.title = "Deep House";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_deephouse1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "disco";
        item.title = "Disco";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_disco1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "drumbass";
        item.title = "Drum & Bass";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_drummnbass1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "dubstep";
        item.title = "Dubstep";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_dubstep1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "electronic";
        item.title = "Electronic";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_electronic1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "folksingersongwriter";
        item.title = "Folk";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_folk1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "hiphoprap";
        item.title = "HipHop";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_hiphop1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "house";
        item.title = "House";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_house1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "indie";
        item.title = "Indie";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_indie1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "jazzblues";
        item.title = "Jazz";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_jazz1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "latin";
        item.title = "Latin";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_latin1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "metal";
        item.title = "Metal";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_metal1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "piano";
        item.title = "Piano";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_piano1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "pop";
        item.title = "Pop";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_pop1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "rbsoul";
        item.title = "R&B";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_rnb1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "reggae";
        item.title = "Reggae";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_reggae1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "reggaeton";
        item.title = "Reggaeton";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_reggaeton1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "rock";
        item.title = "Rock";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_rock1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "soundtrack";
        item.title = "Soundtrack";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_soundtrack1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "techno";
        item.title = "Techno";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_techno1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "trance";
        item.title = "Trance";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_trance1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "trap";
        item.title = "Trap";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_trap1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "tripHop";
        item.title = "Triphop";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_triphop1));
        genres.add(item);

        item = new ExploreItem();
        item.key = "world";
        item.title = "World";
        item.images = new ArrayList<Bitmap>();
        item.images.add(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_world1));
        genres.add(item);

        /* Create an adapter for the items list */
        genreAdapter = new ExploreAdapter(MainActivity.this, genres);
        // The grid shows items in list order, so a grid position indexes straight into genres in
        // the click handler.
        genresGrid.setAdapter(genreAdapter);

        /* Set listener for select item */
        genresGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){

                // The tile's position picks the item from the same final list the adapter was
                // built with.
                ExploreItem item = genres.get(position);
                // The header is set before the load starts; on a failed load the results layout
                // stays hidden, so the header is not seen.
                genreResultTitle.setText(item.title.toUpperCase());

                // The key goes to the constructor and also as the execute argument; fetchChart
                // reads the constructor's copy in the genre field.
                ChartLoadTask task = new ChartLoadTask(item.key);
                // From Honeycomb on, plain execute runs tasks one after another, so the thread
                // pool executor lets a chart load run alongside a search; older versions only have
                // execute.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.key);
                else
                    task.execute(item.key);
            }
        });
    }

    /* Show chart results*/
    private void showChartResults(){
        // A null list means the last chart load failed, and the previous adapter is left as it
        // was.
        if(chartTracks != null){
            if(chartAdapter != null) chartAdapter.cancelPendingTasks();
            // A new adapter is built for every successful load, over the list fetchChart just
            // filled.
            chartAdapter = new TrackAdapter(MainActivity.this, chartTracks);
            genreResultsList.setClickable(true);
            genreResultsList.setAdapter(chartAdapter);
            chartAdapter.setRowClickListener(new OnClickListener(){
                public void onClick(View v){
                    // The row's tag carries the Track it shows; playTrack uses it to find the
                    // matching entry by id.
                    final Track track = (Track)v.getTag();
                    // chartTracks is read when the row is clicked. fetchChart puts a new list in its
                    // place.
                    playTrack(chartTracks, track);
                }
            });

            // The favorite and add-to-playlist handlers are shared with the search and recents
            // lists, so behaviour is the same everywhere.
            chartAdapter.setFavoriteClickListener(favoriteClickListener);
            chartAdapter.setAddPlaylistClickListener(playlistMenuListener);
        }
    }

    /*Start search*/
    private void startSearch(){
        // The text is passed as an argument, but runSearch reads and trims searchInput itself
        // rather than using it.
        SearchTask searchTask = new SearchTask();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchInput.getText().toString());
        else
            searchTask.execute(searchInput.getText().toString());
    }

    /*Show search results*/
    private void showSearchResults(){
        // After runSearch, searchTracks holds a list, empty when nothing was found or the search
        // threw before adding results.
        if(searchTracks != null){
            if(searchAdapter != null) searchAdapter.cancelPendingTasks();
            // The list handed to the adapter is also the list that row clicks pass to playTrack as
            // the play queue.
            searchAdapter = new TrackAdapter(MainActivity.this, searchTracks);
            searchList.setClickable(true);
            searchList.setAdapter(searchAdapter);
            searchAdapter.setRowClickListener(new OnClickListener(){
                public void onClick(View v){
                    final Track track = (Track)v.getTag();
                    playTrack(searchTracks, track);
                }
            });

            searchAdapter.setFavoriteClickListener(favoriteClickListener);
            searchAdapter.setAddPlaylistClickListener(playlistMenuListener);
        }
    }

    /** Show recent tracks*/
    private void refreshRecents(){

        // Rebuilt from storage on every call, so edits made elsewhere show after the next refresh;
        // recents are written to LAST_TRACKS by playTrack.
        final ArrayList<Track> recents = TrackStorage.getTracks("LAST_TRACKS");
        TrackAdapter tracksAdapter = new TrackAdapter(this, recents);
        // Recents rows show a remove button; favorites and add-to-playlist buttons stay visible
        // here.
        tracksAdapter.showRemoveButton = true;
        recentsList.setAdapter(tracksAdapter);

        tracksAdapter.setRowClickListener(new OnClickListener(){
            public void onClick(View v){
                final Track track = (Track)v.getTag();
                playTrack(recents, track);
            }
        });

        tracksAdapter.setFavoriteClickListener(favoriteClickListener);
        tracksAdapter.setAddPlaylistClickListener(playlistMenuListener);
        // Removal waits for the Yes button; No does nothing and the dialog closes.
        tracksAdapter.setRemoveClickListener(new OnClickListener(){
            public void onClick(View v){

                final Track track = (Track)v.getTag();

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Removes from storage, then rebuilds the list so the deleted row
                                // disappears.
                                TrackStorage.removeTrack("LAST_TRACKS", track);
                                refreshRecents();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Are you sure to delete this track ?")
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });
    }

    /**
     * On favorite track clicked
     */
    View.OnClickListener favoriteClickListener = new OnClickListener(){
        public void onClick(View v){

            final Track track = (Track)v.getTag();
            // A row with no Track tag does nothing.
            if(track != null){
                if(!track.favorite){
                    track.favorite = true;
                    TrackStorage.addTrack("FAV_TRACKS", track);

                    // The new state is also written to the player's current track, when it is this
                    // track, so the large player's star follows on the next poll.
                    if(playerService != null)
                        if(playerService.currentTrack != null && track.id.equals(playerService.currentTrack.id))
                            playerService.currentTrack.favorite = true;
                }
                else{
                    track.favorite = false;
                    TrackStorage.removeTrack("FAV_TRACKS", track);

                    if(playerService != null)
                        if(playerService.currentTrack != null && track.id.equals(playerService.currentTrack.id))
                            playerService.currentTrack.favorite = false;
                }

                // Search and chart rows keep their own Track objects, so they only need a redraw;
                // recents and favorites are rebuilt from storage.
                if(searchAdapter != null) searchAdapter.notifyDataSetChanged();
                if(chartAdapter != null) chartAdapter.notifyDataSetChanged();

                refreshRecents();
                refreshFavorites();
            }
        }
    };

    /** Refresh favorites*/
    private void refreshFavorites(){

        final ArrayList<Track> favorites = TrackStorage.getTracks("FAV_TRACKS");
        TrackAdapter tracksAdapter = new TrackAdapter(this, favorites);
        tracksAdapter.showRemoveButton = true;
        tracksAdapter.hideFavoriteButton = true;
        favoritesList.setAdapter(tracksAdapter);

        // Shows the stored count, for example three favorites gives "Favorites (3)".
        favoritesCountText.setText("Favorites (" + Integer.toString(favorites.size()) + ")");

        tracksAdapter.setRowClickListener(new OnClickListener(){
            public void onClick(View v){
                final Track track = (Track)v.getTag();
                playTrack(favorites, track);
            }
        });

        tracksAdapter.setAddPlaylistClickListener(playlistMenuListener);
        // Deleting here changes only the stored list; no in-memory favorite flag is touched.
        tracksAdapter.setRemoveClickListener(new OnClickListener(){
            public void onClick(View v){

                final Track track = (Track)v.getTag();

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                TrackStorage.removeTrack("FAV_TRACKS", track);
                                refreshFavorites();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Are you sure to delete this track ?")
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });
    }

    /**  Start music player service*/
    private void startPlayerService(){

        /* Start player service */
        startService(new Intent(this, PlayerService.class));

        /* Bind player service*/
        bindService(new Intent(this, PlayerService.class), playerConnection, Context.BIND_AUTO_CREATE);

        /* Create player broadcast reciever*/
        playerReceiver = new PlayerServiceBroadcasReciever();

        // The service is started before binding so it keeps running on its own, and the receiver
        // is created here for onResume to register.
        pollTask = new PlayerPollTask();
        pollTimer = new Timer();

        // First run at once, then every 100 ms, about ten UI refreshes per second.
        pollTimer.schedule(pollTask, 0, 100);

        /* Set listener for play button */
        playButton.setOnClickListener(new OnClickListener(){
            // Does nothing until the service is bound and a track is loaded; otherwise it toggles
            // between play and pause based on mediaPlayer.isPlaying.
            public void onClick(View v){
                if(playerService != null){
                    if(playerService.currentTrack != null){
                        if(!playerService.mediaPlayer.isPlaying())
                            playerService.play();
                        else{
                            playerService.pause();
                        }
                    }
                }
            }
        });


        /* Set listener for seek bar */
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // Progress changes are not applied while dragging; the seek happens once on release.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
            }

            // Setting seeking stops the poll task from overwriting the bar while the user drags;
            // it is set only when something is playing.
            public void onStartTrackingTouch(SeekBar seekBar){
                try{
                    if(playerService != null){
                        if(playerService.mediaPlayer.isPlaying()){
                            seeking = true;
                        }
                    }
                }catch(Exception ex){}
            }

            public void onStopTrackingTouch(SeekBar seekBar){
                try{
                    if(playerService != null){
                        if(playerService.mediaPlayer.isPlaying()){
                            // The bar works in percent of duration: a 240000 ms track with the
                            // thumb at 50 seeks to 120000 ms.
                            int seekTo = (playerService.mediaPlayer.getDuration() * seekBar.getProgress()) / 100;
                            playerService.mediaPlayer.seekTo(seekTo);
                        }
                    }
                }catch(Exception ex){}
                // Cleared after the try so a failed seek still lets polling move the bar again.
                seeking = false;
            }
        });

        /* Set listener for previos button */
        previousButton.setOnClickListener(new OnClickListener(){
            // Previous and next choose the track in the service, which uses its own playlist and
            // play mode.
            public void onClick(View v){
                if(playerService != null){
                    playerService.playPrevious();
                }
            }
        });

        /* Set listener for next button */
        nextButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                if(playerService != null){
                    playerService.playNext();
                }
            }
        });

        /* Set listener for repeat button */
        repeatButton.setOnClickListener(new OnClickListener(){
            // Toggles repeat between ON and OFF on the service and saves a REPEATING value in the
            // app-named preferences.
            public void onClick(View v){
                if(playerService != null){
                    SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                    if(playerService.repeatMode == PlayerService.RepeatMode.ON){
                        editor.putInt("REPEATING", 1);
                        playerService.setRepeatMode(PlayerService.RepeatMode.OFF);
                    }
                    else if(playerService.repeatMode == PlayerService.RepeatMode.OFF){
                        editor.putInt("REPEATING", 0);
                        playerService.setRepeatMode(PlayerService.RepeatMode.ON);
                    }
                    // commit writes synchronously, so the value is on disk when the click handler
                    // returns.
                    editor.commit();
                }
            }
        });

        /* Set listener for play mode button */
        playModeButton.setOnClickListener(new OnClickListener(){
            // Cycles FORWARD to SHUFFLE to SINGLE and back to FORWARD, storing 1, 2 or 0 as the
            // new mode's PLAY_MODE.
            public void onClick(View v){
                if(playerService != null){
                    SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                    switch(playerService.playMode){
                        case FORWARD:
                            playerService.setPlayMode(PlayerService.PlayMode.SHUFFLE);
                            editor.putInt("PLAY_MODE", 1);
                            break;
                        case SHUFFLE:
                            playerService.setPlayMode(PlayerService.PlayMode.SINGLE);
                            editor.putInt("PLAY_MODE", 2);
                            break;
                        case SINGLE:
                            playerService.setPlayMode(PlayerService.PlayMode.FORWARD);
                            editor.putInt("PLAY_MODE", 0);
                            break;
                    }
                    editor.commit();
                }
            }
        });

        /* Set listener for favorite button */
        favoriteButton.setOnClickListener(new OnClickListener(){
            // Toggles the favorite state of the track now loaded in the player and updates the
            // FAV_TRACKS store; the poll task then redraws the star.
            public void onClick(View v){
                if(playerService != null){
                    if(playerService.currentTrack != null){
                        if(!playerService.currentTrack.favorite){
                            playerService.currentTrack.favorite = true;
                            TrackStorage.addTrack("FAV_TRACKS", playerService.currentTrack);
                            // Both library lists are rebuilt because recents rows show stars too.
                            refreshFavorites();
                            refreshRecents();
                        }
                        else if(playerService.currentTrack.favorite){
                            playerService.currentTrack.favorite = false;
                            TrackStorage.removeTrack("FAV_TRACKS", playerService.currentTrack);
                            refreshFavorites();
                            refreshRecents();
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts playback of a track from a given list: the player UI is cleared and opened at once,
     * and the slow service calls run on a separate thread.
     */
    private void playTrack(final ArrayList<Track> list, final Track track){
        // Old progress, artwork and text are wiped so the previous track's details do not show
        // while the new one loads.
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        largeArtwork.setImageBitmap(null);
        slimArtwork.setImageBitmap(null);
        trackNameText.setText("");
        descriptionText.setText("");
        slimTrackName.setText("");
        slimDescription.setText("");

        // The dialog stays up until the player receiver gets "playing" or the user cancels it; it
        // is not closed when the thread fails.
        streamingDialog = ProgressDialog.show(MainActivity.this, "Streaming", "Please wait...", false);
        streamingDialog.setCancelable(true);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        // The large player opens straight away, hiding the slim bar.
        largePlayerLayout.setVisibility(View.VISIBLE);
        slimPlayerLayout.setVisibility(View.GONE);

        // The service calls run on a new thread rather than the UI thread; exceptions there are
        // swallowed, so a failure leaves only the open dialog.
        final Thread playThread = new Thread(new Runnable(){
            public void run(){
                try{
                    if(playerService != null){

                        // The service gets its own Track objects, indexed by position, so later
                        // changes to the source list do not change the queue.
                        ArrayList<Track> tracks = copyTracks(list);
                        Track playItem = null;
                        // The match is by id; if the same id appears twice the loop keeps going,
                        // so the last match is the one played.
                        for(int i = 0; i < tracks.size(); i++){
                            if(tracks.get(i).id.equals(track.id)){
                                playItem = tracks.get(i);
                            }
                        }

                        // When the tapped track is not in the list, or the service is not bound
                        // yet, nothing plays and nothing is saved.
                        if(playItem != null){
                            playerService.setPlaylist(tracks);
                            // After playTrack returns, the caller's original Track object, not the
                            // copy, is added to LAST_TRACKS.
                            playerService.playTrack(playItem);

                            /* Add track to recent list */
                            TrackStorage.addTrack("LAST_TRACKS", track);
                        }

                    }
                }catch(Exception ex){}
            }
        });
        playThread.start();
    }

    /**
     * Makes a new Track for each entry and copies its fields across by assignment; index is
     * renumbered to the position, so a list of three gets 0, 1 and 2.
     */
    private ArrayList<Track> copyTracks(ArrayList<Track> list){
        ArrayList<Track> newList = new ArrayList<Track>();

        for(int i = 0; i < list.size(); i++){
            Track item = new Track();
            item.index = i;
            item.id = list.get(i).id;
            item.streamUrl = list.get(i).streamUrl;
            item.title = list.get(i).title;
            item.genre = list.get(i).genre;
            item.duration = list.get(i).duration;
            item.artworkUrl = list.get(i).artworkUrl;
            item.artwork = list.get(i).artwork;
            item.favorite = list.get(i).favorite;
            newList.add(item);
        }

        return newList;
    }

    /** Start download service*/
    private void startDownloadService(){

        /* Start download service */
        startService(new Intent(this, DownloadService.class));

        /* Bind download service*/
        bindService(new Intent(this, DownloadService.class), downloadConnection, Context.BIND_AUTO_CREATE);

        /* Create download broadcast reciever*/
        downloadReceiver = new DownloadServiceBroadcasReciever();
    }

    /**
     * Mirrors the service's state onto both player bars; each run posts one Runnable to the UI
     * thread, since views must not be touched from the timer thread.
     */
    private class PlayerPollTask extends TimerTask {
        public void run(){
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {

                    try{
                        // Skipped entirely while the user drags the seek bar, so the thumb is not
                        // pulled back.
                        if(playerService != null && seeking == false){
                            if(playerService.mediaPlayer.isPlaying()){

                                // The first time playback is seen with both bars hidden, the slim
                                // bar appears; slimShown keeps this from reopening it after the
                                // user hides it.
                                if(slimShown == false && slimPlayerLayout.getVisibility() == View.GONE && largePlayerLayout.getVisibility() == View.GONE){
                                    slimPlayerLayout.setVisibility(View.VISIBLE);
                                    largePlayerLayout.setVisibility(View.GONE);
                                    slimShown = true;
                                }

                                // Artwork is a base64 string decoded on each run; an empty string
                                // falls back to the icon_file drawable.
                                String artwork = playerService.currentTrack.artwork;
                                if(!"".equals(artwork)){
                                    largeArtwork.setImageBitmap(Utils.decodeBase64Image(playerService.currentTrack.artwork));
                                    slimArtwork.setImageBitmap(Utils.decodeBase64Image(playerService.currentTrack.artwork));
                                }
                                else{
                                    largeArtwork.setImageResource(R.drawable.icon_file);
                                    slimArtwork.setImageResource(R.drawable.icon_file);
                                }

                                trackNameText.setText(playerService.currentTrack.title);
                                descriptionText.setText(playerService.currentTrack.genre);

                                slimTrackName.setText(playerService.currentTrack.title);
                                slimDescription.setText(playerService.currentTrack.genre);

                                // While playing, the play button shows the pause image.
                                playButton.setImageResource(R.drawable.play_pause);

                                // Progress is position as a percent of duration, for example 30000
                                // of 120000 ms gives 25; a duration of zero or less is skipped to
                                // avoid dividing by zero.
                                if(playerService.mediaPlayer.getDuration() > 0){
                                    int progress = (playerService.mediaPlayer.getCurrentPosition() * 100) / playerService.mediaPlayer.getDuration();
                                    seekBar.setProgress(progress);
                                }
                                // The star follows currentTrack.favorite, which the favorite
                                // listeners update in memory.
                                if(playerService.currentTrack != null){
                                    if(!playerService.currentTrack.favorite)
                                        favoriteButton.setImageResource(R.drawable.icon_favorite);
                                    else
                                        favoriteButton.setImageResource(R.drawable.icon_favoritecheck);
                                }
                            }
                            else{
                                // When not playing, only the button image changes; track text,
                                // artwork and progress keep their last values.
                                playButton.setImageResource(R.drawable.play_play);
                            }

                            // The repeat and play-mode icons update whether or not audio is
                            // playing, so a tap on those buttons shows within about 100 ms.
                            if(playerService.repeatMode == PlayerService.RepeatMode.OFF)
                                repeatButton.setImageResource(R.drawable.play_repeatoff);
                            else
                                repeatButton.setImageResource(R.drawable.play_repeaton);

                            switch(playerService.playMode){
                                case FORWARD:
                                    playModeButton.setImageResource(R.drawable.play_playforward);
                                    break;
                                case SHUFFLE:
                                    playModeButton.setImageResource(R.drawable.play_playshuffle);
                                    break;
                                case SINGLE:
                                    playModeButton.setImageResource(R.drawable.play_playsingle);
                                    break;
                            }

                        }
                    }catch(IllegalStateException iex){

                    }catch(Exception ex){
                    }

                }
            });
        }
    }

    /** Scan a downloaded file into the media library */
    public boolean scanMediaFile(Context context, String file){
        boolean scanned = true;
        try{
            MediaScannerConnection.scanFile(context,
                    new String[] { file }, null,
                    new MediaScannerConnection.MediaScannerConnectionClient() {
                        public void onMediaScannerConnected() {
                        }
                        public void onScanCompleted(String path, Uri uri) {
                            // Runs once for the single path passed in, off the UI thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    refreshRecents();
                                }
                            });
                        }
                    });
        }
        catch(Exception ex){
            scanned = false;
        }
        return scanned;
    }

    /**  Broadcast reciever which receives messages from player service*/
    public class PlayerServiceBroadcasReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            // The service reports its state in the "status" extra; unknown values and "pause" or
            // "end" change nothing here.
            String status = intent.getStringExtra("status");
            /* Check track started */
            if("playing".equals(status)){
                // The first "playing" message closes the dialog opened by playTrack; a null check
                // covers the case where playTrack never ran.
                if(streamingDialog != null){
                    streamingDialog.dismiss();
                }
            }
            /* Check track paused */
            else if("pause".equals(status)){
            }
            /* Check track ended */
            else if("end".equals(status)){
            }
            /* Check track download status */
            else if("download_update".equals(status)){
                if(playerService != null){
                    // Buffering uses the same 0 to 100 scale as the progress the poll task sets.
                    seekBar.setSecondaryProgress(playerService.bufferPercent);
                }
            }
        }
    }

    /**  Tab
     **/
    private void setupTabListeners(){

        // A tab tap marks it selected, unmarks the other two, and shows only its own top-level
        // layout.
        exploreTab.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                exploreTab.setBackgroundResource(R.drawable.shap_tabselected);
                searchTab.setBackgroundResource(R.drawable.shap_tabunselected);
                libraryTab.setBackgroundResource(R.drawable.shap_tabunselected);

                exploreLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                favoritesLayout.setVisibility(View.GONE);
            }
        });

        searchTab.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                exploreTab.setBackgroundResource(R.drawable.shap_tabunselected);
                searchTab.setBackgroundResource(R.drawable.shap_tabselected);
                libraryTab.setBackgroundResource(R.drawable.shap_tabunselected);

                exploreLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                favoritesLayout.setVisibility(View.GONE);
            }
        });

        libraryTab.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                exploreTab.setBackgroundResource(R.drawable.shap_tabunselected);
                searchTab.setBackgroundResource(R.drawable.shap_tabunselected);
                libraryTab.setBackgroundResource(R.drawable.shap_tabselected);

                // Opening the library reloads recents, favorites and playlists from storage, so
                // changes made from other tabs are shown.
                refreshRecents();
                refreshFavorites();
                refreshPlaylists();

                exploreLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                favoritesLayout.setVisibility(View.VISIBLE);

                // An open playlist's items are closed back to the playlist list on every visit to
                // the library tab.
                if(playlistItemsLayout.getVisibility() == View.VISIBLE){
                    playlistItemsLayout.setVisibility(View.GONE);
                    playlistListLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        genreResultBackButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                genresLayout.setVisibility(View.VISIBLE);
                genreResultsLayout.setVisibility(View.GONE);
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's search action starts a search without the empty-text check the
                // button does; other actions are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try{
                        startSearch();
                    }catch(Exception e){}
                    handled = true;
                }
                return handled;
            }
        });

        searchButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                // Only zero length is refused here; whitespace passes and runSearch trims it.
                if(searchInput.getText().length() == 0){
                    AlertDialog ad = new AlertDialog.Builder(MainActivity.this).create();
                    ad.setMessage("Please enter an search query");
                    ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                            dialog.dismiss();
                        }
                    });
                    ad.show();
                }
                else{
                    startSearch();
                }
            }
        });

        // Favorites are reloaded before the panel opens, hiding recents and playlists.
        favoritesButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                refreshFavorites();
                recentsLayout.setVisibility(View.GONE);
                starPanel.setVisibility(View.VISIBLE);
                playlistGroupLayout.setVisibility(View.GONE);
            }
        });

        // Opening the playlist group always starts on the list of playlists, not on one playlist's
        // items.
        playlistGroupButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                recentsLayout.setVisibility(View.GONE);
                starPanel.setVisibility(View.GONE);
                playlistGroupLayout.setVisibility(View.VISIBLE);

                playlistListLayout.setVisibility(View.VISIBLE);
                playlistItemsLayout.setVisibility(View.GONE);

                refreshPlaylists();
            }
        });

        favoritesBackButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                recentsLayout.setVisibility(View.VISIBLE);
                starPanel.setVisibility(View.GONE);
                playlistGroupLayout.setVisibility(View.GONE);
            }
        });

        playlistBackButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                recentsLayout.setVisibility(View.VISIBLE);
                starPanel.setVisibility(View.GONE);
                playlistGroupLayout.setVisibility(View.GONE);
            }
        });

        // Goes from one playlist's tracks back to the list of playlists within the playlist group.
        playlistItemsBackButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                recentsLayout.setVisibility(View.GONE);
                starPanel.setVisibility(View.GONE);
                playlistGroupLayout.setVisibility(View.VISIBLE);

                playlistListLayout.setVisibility(View.VISIBLE);
                playlistItemsLayout.setVisibility(View.GONE);
            }
        });

        addPlaylistButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                showNewPlaylistDialog();
            }
        });

        // Tapping the slim bar expands the large player; minimize does the reverse.
        slimPlayerLayout.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                largePlayerLayout.setVisibility(View.VISIBLE);
                slimPlayerLayout.setVisibility(View.GONE);
            }
        });

        minimizeButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                largePlayerLayout.setVisibility(View.GONE);
                slimPlayerLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /*  Search task
    */
    private class SearchTask extends AsyncTask<String, Integer, String>{

        @Override
        protected String doInBackground(String... params){
            return runSearch(params);
        }

        @Override
        protected void onPostExecute(String result){
            onSearchLoaded(result);
        }

        @Override
        protected void onPreExecute(){
            // Runs on the UI thread before the background work: shows a dialog that cannot be
            // cancelled and hides the keyboard.
            loadingDialog = ProgressDialog.show(MainActivity.this, "Searching", "Please wait while searching...", true);
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            super.onPreExecute();
        }

        /* Run search task */
        protected String runSearch(String... key){
            /* Get input text */
            String search = searchInput.getText().toString();
            // Leading and trailing spaces are removed before the query goes to the search class.
            if(search != null) search = search.trim();

            // A new list each search, so the adapter shown earlier keeps its own list untouched
            // until showSearchResults replaces it.
            searchTracks = new ArrayList<Track>();

            /* Create search object & execute*/
            try{
                // Any exception from the search is swallowed, leaving searchTracks with whatever
                // was added before it.
                SoundCloudSearch scSearch = new SoundCloudSearch(MainActivity.this);
                ArrayList<Track> tracks = scSearch.search(search);

                // Each result's index equals its position: 0, 1, 2 and so on.
                for(int i = 0; i < tracks.size(); i++){
                    Track track = tracks.get(i);
                    track.index = i;
                    searchTracks.add(track);
                }
            }
            catch(Exception ex){}

            return null;
        }

        /* Called after finished task */
        protected void onSearchLoaded(String result){
            //Close progress dialog
            if(loadingDialog != null)
                loadingDialog.dismiss();

            //Show toast
            if(searchTracks == null){
                Toast.makeText(MainActivity.this, "Unknown network error", Toast.LENGTH_LONG).show();
            }
            else{
                Utils.showToast(MainActivity.this, Integer.toString(searchTracks.size()) + " item found");
                showSearchResults();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Loads the chart of one genre on a worker thread and then shows it in the explore tab's
     * results list.
     */
    private class ChartLoadTask extends AsyncTask<String, Integer, String>{
        /**
         * The genre key from the tapped tile, substituted into the chart request.
         */
        String genre;

        @Override
        protected String doInBackground(String... params){
            return fetchChart(params);
        }

        @Override
        protected void onPostExecute(String result){
            onChartLoaded(result);
        }

        public ChartLoadTask(String key){
            genre = key;
        }

        @Override
        protected void onPreExecute(){
            loadingDialog = ProgressDialog.show(MainActivity.this, "Loading", "Please wait while loading...", true);
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            super.onPreExecute();
        }

        /* Load genre chart */
        protected String fetchChart(String... params){
            // Like searchTracks, a new list each load; it is set to null when the load fails.
            chartTracks = new ArrayList<Track>();

            try{
                // Utils.decodeKey yields a request template; each {q} marker in it is replaced
                // with the genre key, such as "rock".
                String api = Utils.decodeKey("aHR0c8HM6Ly9hcGktdjIuc291bmRjbG91ZC5jb20vY2hhcnRzP2tpbmQ9dG9wJmdlbnJlPXNvdW5kY2xvdWQlM0FnZW5yZXMlM0F7cX0mY2xpZW50X2lkPTJ0OWxvTlFIOTBrekpjc0ZDT0RkaWd4ZnAzMjVhcTR6Jm9hdXRoX3Rva2VuPTItMjc0MTIxLTg1NjU4LXk5S1FZeVo2cUc5b1QydXZQcSZsaW1pdD0xMDAmbGlua2VkX3BhcnRpdGlvbml6uZz0x");
                String url = api.replace("{q}", genre);
                String response = Utils.downloadText(Utils.apiUrl(url));

                // An empty response (a failed request) or a parse error leaves no chart, which
                // onChartLoaded reports as a network error.
                if(response != ""){
                    JSONObject json = new JSONObject(response);
                    if(json != null){
                        // getJSONArray and getJSONObject throw when a key is missing, and the
                        // catch below then sets chartTracks to null, so one malformed entry drops
                        // the whole chart.
                        JSONArray tracksArray = json.getJSONArray("collection");
                        if(tracksArray != null){
                            for(int i = 0; i < tracksArray.length(); i++){

                                JSONObject item = tracksArray.getJSONObject(i).getJSONObject("track");

                                if(item != null){
                                    Track track = new Track();

                                    // Index follows the entry's place in the collection, 0 for the
                                    // first.
                                    track.index = i;
                                    track.id = Utils.getJsonString(item, "id");
                                    // The stream address comes from a second decoded template with
                                    // {q} replaced by the track id.
                                    track.streamUrl = Utils.decodeKey("aHR0c8HM6Ly9hcGkuc291bmRjbG91ZC5jb20vdHJhY2tzL3txfS9zdHJlYW0/Y2xpZW50X2lkPTJ0OWxvTlFIOTBrekpjc0ZDT0RkaWd4ZnAzMjVhcTR6Jm9hdXRoX3Rva2VuPTItMjc0MTIxLTg1NjU4LXk5S1FZeVo2cUc5b1QydXZnQcQ==").replace("{q}", Utils.getJsonString(item, "id"));
                                    track.title = Utils.getJsonString(item, "title");
                                    // The genre is uppercased for display in the rows and player.
                                    track.genre = Utils.getJsonString(item, "genre").toUpperCase();
                                    track.duration = Utils.getJsonString(item, "duration");
                                    track.artworkUrl = Utils.getJsonString(item, "artwork_url");

                                    chartTracks.add(track);
                                }
                            }
                        }
                    }
                }
                else chartTracks = null;
            }
            catch(Exception ex){
                // Any exception in the download or parse discards the partial list.
                chartTracks = null;
            }

            return null;
        }

        /* Called after finished task */
        protected void onChartLoaded(String result){
            //Close progress dialog
            if(loadingDialog != null)
                loadingDialog.dismiss();

            //Show toast
            if(chartTracks == null){
                Toast.makeText(MainActivity.this, "Unknown network error", Toast.LENGTH_LONG).show();
                genresLayout.setVisibility(View.VISIBLE);
                genreResultsLayout.setVisibility(View.GONE);
            }
            else{
                showChartResults();
                genresLayout.setVisibility(View.GONE);
                genreResultsLayout.setVisibility(View.VISIBLE);
            }

            super.onPostExecute(result);
        }
    }

    /** When track added to a playlist */
    View.OnClickListener playlistMenuListener = new OnClickListener(){
        public void onClick(View v){

            //Get current track
            final Track track = (Track)v.getTag();

            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
            final View alertView = inflater.inflate(R.layout.dialog_selectplaylist, null);

            AlertDialog.Builder alertbox = new AlertDialog.Builder(MainActivity.this);
            alertbox.setView(alertView);

            TextView trackTitleText = (TextView) alertView.findViewById(R.id.txtTrackTitle);
            TextView detailsText = (TextView) alertView.findViewById(R.id.txtDetails);
            TextView durationText = (TextView) alertView.findViewById(R.id.txtDuration);
            final ListView playlistPopupList = (ListView) alertView.findViewById(R.id.lstPlaylistPopup);
            ImageView artworkImage = (ImageView) alertView.findViewById(R.id.imgArtwork);
            LinearLayout createPlaylistButton = (LinearLayout) alertView.findViewById(R.id.btnCreateNewPlaylist);

            trackTitleText.setText(track.title);
            detailsText.setText(track.genre);
            // track.duration must be a numeric string, since Long.parseLong throws
            // NumberFormatException otherwise.
            durationText.setText(Utils.formatDuration(Long.parseLong(track.duration)));
            // Without artwork the image view keeps whatever the dialog layout gives it.
            if(track.artwork != null)
                artworkImage.setImageBitmap(Utils.decodeBase64Image(track.artwork));

            //Show playlists in popup
            ArrayList<PlaylistItem> playlists = TrackStorage.getPlaylists();
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(MainActivity.this, playlists);
            // hideActions is set on the popup adapter, where rows only pick a playlist.
            playlistAdapter.hideActions = true;
            playlistPopupList.setAdapter(playlistAdapter);

            alertbox.setCancelable(true);
            final AlertDialog dialog = alertbox.create();
            dialog.show();

            // Adds the track, refreshes the library's playlist list and count, then closes the
            // popup.
            playlistAdapter.setRowClickListener(new OnClickListener(){
                public void onClick(View v){
                    PlaylistItem playlist = (PlaylistItem)v.getTag();
                    TrackStorage.addTrackToPlaylist(playlist, track);
                    refreshPlaylists();
                    dialog.cancel();
                }
            });

            // Opens the new-playlist dialog on top of the popup; when that dialog is dismissed the
            // popup list is rebuilt so a newly created playlist can be picked.
            createPlaylistButton.setOnClickListener(new OnClickListener(){
                public void onClick(View v){
                    AlertDialog ad = showNewPlaylistDialog();

                    // OK and Cancel both dismiss the dialog, as does cancelling it, so this runs
                    // on every exit.
                    ad.setOnDismissListener(new DialogInterface.OnDismissListener(){
                        @Override
                        public void onDismiss(DialogInterface dismissedDialog){
                            ArrayList<PlaylistItem> playlists = TrackStorage.getPlaylists();
                            PlaylistAdapter playlistAdapter = new PlaylistAdapter(MainActivity.this, playlists);
                            playlistAdapter.hideActions = true;
                            playlistPopupList.setAdapter(playlistAdapter);

                            playlistAdapter.setRowClickListener(new OnClickListener(){
                                public void onClick(View v){
                                    PlaylistItem playlist = (PlaylistItem)v.getTag();
                                    TrackStorage.addTrackToPlaylist(playlist, track);
                                    refreshPlaylists();
                                    dialog.cancel();
                                }
                            });
                        }
                    });
                }
            });
        }
    };

    /** Refresh playlists*/
    private void refreshPlaylists(){

        /* Refresh playlist*/
        final ArrayList<PlaylistItem> playlists = TrackStorage.getPlaylists();
        PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, playlists);
        playlistsList.setAdapter(playlistAdapter);

        /* Update playlists count*/
        playlistCountText.setText("Playlists (" + Integer.toString(playlists.size()) + ")");

        /* Open playlist items on row click */
        playlistAdapter.setRowClickListener(new OnClickListener(){

            @Override
            public void onClick(View v){
                // Opening a playlist hides the list, shows its items view and loads its tracks.
                final PlaylistItem playlist = (PlaylistItem)v.getTag();
                playlistListLayout.setVisibility(View.GONE);
                playlistItemsLayout.setVisibility(View.VISIBLE);
                playlistNameText.setText(playlist.name);
                refreshPlaylistItems(playlist);
            }
        });

        /* Edit playlist name*/
        playlistAdapter.setEditClickListener(new OnClickListener(){
            public void onClick(View v){

                final PlaylistItem playlist = (PlaylistItem)v.getTag();

                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                final View alertView = inflater.inflate(R.layout.dialog_input, null);

                AlertDialog.Builder alertbox = new AlertDialog.Builder(MainActivity.this);
                alertbox.setView(alertView);

                TextView titleTextView = (TextView) alertView.findViewById(R.id.txtInputTitle);
                final EditText nameInput = (EditText) alertView.findViewById(R.id.txtInput);

                titleTextView.setText("Edit Playlist");
                nameInput.setText(playlist.name);

                // The rename dialog cannot be cancelled by back or an outside tap; only OK or
                // Cancel close it.
                alertbox.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int i) {
                        // The text is passed as typed, with no trimming or empty check here.
                        TrackStorage.renamePlaylist(playlist, nameInput.getText().toString());
                        refreshPlaylists();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int i) {
                        dlg.cancel();
                    }
                });

                AlertDialog ad = alertbox.create();
                ad.show();
            }
        });

        /* Delete playlist*/
        playlistAdapter.setRemoveClickListener(new OnClickListener(){
            public void onClick(View v){

                final PlaylistItem playlist = (PlaylistItem)v.getTag();

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Deletion waits for Yes; the list is rebuilt afterwards.
                                TrackStorage.deletePlaylist(playlist);
                                refreshPlaylists();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Are you sure to delete this allTracks ?")
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });

    }

    /**
     * Shows a dialog asking for a playlist name and returns it already shown, so callers can
     * attach a dismiss listener.
     */
    private AlertDialog showNewPlaylistDialog(){
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        final View alertView = inflater.inflate(R.layout.dialog_input, null);

        AlertDialog.Builder alertbox = new AlertDialog.Builder(MainActivity.this);
        alertbox.setView(alertView);

        TextView titleTextView = (TextView) alertView.findViewById(R.id.txtInputTitle);
        final EditText nameInput = (EditText) alertView.findViewById(R.id.txtInput);

        titleTextView.setText("New Playlist");

        alertbox.setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int i) {
                // Creates the playlist with the text as typed, then refreshes the library list.
                TrackStorage.createPlaylist(nameInput.getText().toString());
                refreshPlaylists();
                dlg.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int i) {
                dlg.dismiss();
            }
        });

        AlertDialog ad = alertbox.create();
        ad.show();
        return ad;
    }

    /**
     * Loads one playlist's tracks into the items list; rows play with this playlist as the queue,
     * and remove buttons take a track out of it.
     */
    private void refreshPlaylistItems(final PlaylistItem playlist){
        /* Load playlist tracks*/
        final ArrayList<Track> items = TrackStorage.getPlaylistTracks(playlist);
        TrackAdapter tracksAdapter = new TrackAdapter(this, items);
        tracksAdapter.showRemoveButton = true;
        // Favorite and add-to-playlist buttons are hidden for playlist rows.
        tracksAdapter.hideFavoriteButton = true;
        tracksAdapter.hideAddPlaylistButton = true;

        playlistItemsList.setAdapter(tracksAdapter);

        tracksAdapter.setRowClickListener(new OnClickListener(){
            public void onClick(View v){
                final Track track = (Track)v.getTag();
                playTrack(items, track);
            }
        });

        tracksAdapter.setAddPlaylistClickListener(playlistMenuListener);
        tracksAdapter.setRemoveClickListener(new OnClickListener(){
            public void onClick(View v){

                final Track track = (Track)v.getTag();

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                TrackStorage.removeTrackFromPlaylist(playlist, track);
                                // Both views are refreshed: the items for the row removed and the
                                // playlist list.
                                refreshPlaylistItems(playlist);
                                refreshPlaylists();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Are you sure to delete this track ?")
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });
    }

    /**  Broadcast reciever which receives messages from downloader service*/
    public class DownloadServiceBroadcasReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String status = intent.getStringExtra("status");
            if("started".equals(status)){
                /* Notify user*/
                Utils.showToast(MainActivity.this, intent.getStringExtra("file") + " is added to download queue.");
            }
            else if("completed".equals(status)){
                /* Notify user*/
                Utils.showToast(MainActivity.this, intent.getStringExtra("file") + " - Download completed !");
                // A finished download is scanned into the media library only when the "path" extra
                // is present and the file exists there.
                String path = intent.getStringExtra("path");
                if(path != null){
                    File file = new File(path);
                    if(file.exists()){
                        scanMediaFile(MainActivity.this, file.getAbsolutePath());
                    }
                }
            }
            else if("error".equals(status)){
                Utils.showToast(MainActivity.this, intent.getStringExtra("file") + " is not completed, please try it again.");
            }
        }
    }
}
