/*
 * Runs the screen for one audio playlist: it shows the track list, transport buttons, seek bar and
 * time fields, and drives playback through a bound audio service using both direct calls and
 * action intents. The playlist is either built at once from resource arrays or obtained from a
 * playlist manager service that loads, expands and saves it in the background and reports back
 * through local broadcasts. A bound cache service handles downloads, and after each bind a
 * background task reconciles its entries with the files on disk and with what is playing. The
 * playlist field is swapped when those broadcasts arrive and is kept in step with the service's
 * playlist. onStart binds both services and registers the receivers, and onStop undoes each step.
 * Setting a track as ringtone, notification or alarm sound passes through the write-settings
 * screen and the storage permission prompt, with the request held in pending fields until the
 * answer arrives.
 */
package com.TorriDor.music;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the view click listener and both adapter callbacks because refreshList passes this
 * activity for all three PlaylistAdapter constructor arguments, so row taps arrive in onTrackClick
 * and row context menus in onCreateTrackContextMenu.
 */
public class Audio588441 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Position of this class's name in the activity_000_classes array, found by string matching in
     * onCreate; it stays -1 when no entry matches and is passed to AppLabels.getActivityTitle when
     * share text needs a fallback.
     */
    int activityIndex = -1;

    /**
     * Static, so a single checker serves every instance of this activity; isParentReachable
     * consults it.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Name of the file the playlist manager service loads from and saves to; the same name goes
     * into the load intent attached to download-and-play requests.
     */
    private static final String trackListFilename = "Audio588441_playlist.json";
    /**
     * 1440 minutes × 60 seconds × 1000 ms = 86,400,000 ms, passed as the maximum age when loading
     * the saved playlist in onCreate and onRestart.
     */
    private static final long cacheDuration = 1440 * 60 * 1000; // 24 hours

    /**
     * These three codes double as runtime permission request codes and as the values held in
     * pendingRequestCode; setSoundWithPermission and onRequestPermissionsResult map 1, 2 and 3 to
     * the ringtone, notification and alarm sound types.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen; one code serves all three sound types
     * because the actual type waits in pendingRequestCode.
     */
    private static final int SET_RINGTONE_ACTIVITY_REQUEST = 50;

    /**
     * Hold the requested sound kind and the track index across the asynchronous permission and
     * settings round trips; -1 in either means nothing is pending, and onActivityResult resumes
     * only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced in every onStart with the player type stored in the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the visible text instead of
     * queuing a second toast.
     */
    private Toast toast = null;

    /**
     * Starting tints for the controls; applyThemeColors overwrites them when a color is passed in
     * or the toolbar theme resolves, with activeColor used for the transport controls and texts
     * and inactiveColor for shuffle and repeat when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Background of the music controls, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Set when playerConnection connects and cleared in onDestroy; every use checks for null
     * because the reference is absent until the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from connection until unbind or disconnect; bindRequested stops onStart
     * from issuing a second bind while one is already in flight, and onStop resets both so the
     * next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Registered with the local broadcast manager in onStart and unregistered and nulled in
     * onStop; the null check in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Reference to the bound cache service and its bind flag, both set in cacheConnection; the
     * context-menu download and delete actions fall back to service intents when the reference is
     * null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInToolbar = true;

    /**
     * Visibility the blink runnable applies next to the current-time field; flipped on every run,
     * so the field alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    private AudioCacheController cacheSession;
    /**
     * Reconciliation task started after each cache bind; onStop cancels it and drops the reference
     * so it does not keep working against an unbound service.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Playlist shown in the list; built from resources in onCreate or replaced by the manager's
     * playlist when a load or expansion broadcast arrives, and it may become the very instance the
     * service holds once playerConnection adopts it.
     */
    private Playlist playlist;

    private LocalBroadcastManager localBroadcast;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created along with the activity on the main thread, so runnables posted here, such as track
     * info results and fallbacks, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Looked up lazily by the setters below; onStop nulls titleView and seekBar so they are found
     * again after a restart.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Exactly one of these two buttons is visible at a time, as chosen by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // For blinking the time field when paused
    private TextBlinker blinker = new TextBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Does nothing until currentTimeView has been looked up, so a blink started before the
            // view exists has no visible effect.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility( blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE );
                blinkVisible = ! blinkVisible;
            }
        }
    }
    );

    /**
     * Track index from the launching intent's AutoPlayTrack extra; it is played once and reset to
     * -1 by playerConnection or refreshList, whichever first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Text last passed to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether the service's title may replace it.
     */
    private String statusText;

    /**
     * True while the track info dialog is up; saved in the bundle so the dialog and its contents
     * come back after rotation.
     */
    boolean showingTrackInfo;

    /**
     * Contents of the track info dialog: filled by fillTrackInfo, written to the bundle in
     * onSaveInstanceState and read by onPrepareDialog; trackInfoScrollY is the description's
     * scroll offset restored when the dialog is shown again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated body of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * True when the playlist comes through the playlist manager service (load, expand, save)
     * rather than being built directly from the resource arrays; it controls saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When set, a bound service with a playlist starts track 0 if it is stopped, or paused on a
     * different playlist; onCreate clears it.
     */
    private boolean resumePending;
    /**
     * Set in onRetainCustomNonConfigurationInstance when a configuration change keeps state, and
     * cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Found in onCreate; several methods call getAdapter on recyclerView without a null check, so
     * the layout has to contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu is created or when the refresh action was
     * removed; both animation helpers check it.
     */
    private MenuItem refreshItem;

    /**
     * startProgressWhenReady records a refresh animation asked for before the menu existed, so
     * onCreateOptionsMenu can start it; needRefreshAction decides whether the refresh action stays
     * in the menu. Both survive recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Stores the text in statusText even when the view cannot be found, so later title checks and
     * the saved state still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type constant to its display name for the failure toasts in
     * startSetRingtone; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Looks the view up on first use and skips the update when the layout has no current-time
     * field; setTotalTime below follows the same pattern.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText( currentTime );
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Builds share text as the title followed by whichever of artist, album and year are present,
     * in parentheses and comma separated. Example: title "Song", artist "Band", no album, year
     * "1999" gives "Song (Band, 1999)". Without a title the URI is used alone. The result is
     * always passed through the listening_to format string, including for a null item.
     */
    private String describeTrack( AudioItem playlistItem )
    {
        String description = "";

        if (playlistItem != null)
        {
            String title = playlistItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = playlistItem.artist;
                String album = playlistItem.album;
                String year = playlistItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if( hasAlbum )
                            title += ", " + album;
                        if( hasYear )
                            title += ", " + year;
                    }
                    else if( hasAlbum )
                    {
                        title += album;
                        if( hasYear )
                            title += ", " + year;
                    }
                    else if( hasYear )
                        title += year;
                    title += ")";
                }
                description = title;
                // Remote items also get their URI after a single space; local items end with the
                // parenthesised details.
                if( playlistItem.isRemote() )
                {
                    if( description.length() > 0 )
                        description += " ";
                    description += playlistItem.uri;
                }
            }
            else
            {
                // A missing title falls back to the URI, and an item with neither leaves the
                // description empty.
                String uri = playlistItem.uri;
                if (uri != null && uri.length() > 0)
                    description = playlistItem.uri;
            }
        }

        return getString( R.string.listening_to, description );
    }

    /**
     * Saved to and restored from the bundle under the key LastBad7Html; onPrepareDialog fetches a
     * live stream's status again only when the stream URI differs from this value.
     */
    volatile String lastHtml;

    /**
     * Returns true only for a non-null value that differs from lastHtml: null gives false, and any
     * non-null value gives true while lastHtml is null. It never updates lastHtml itself.
     */
    private boolean isNewHtml(String newHtml)
    {
        boolean result = false;
        if( newHtml != null )
            if( ! newHtml.equals(lastHtml) )
                result = true;
        return result;
    }

    /**
     * Second step of setting a sound, reached once WRITE_SETTINGS is available. It records the
     * request first so the dialog callbacks and onRequestPermissionsResult can find it. Without
     * storage permission it either explains and then asks, or asks directly, and the answer
     * arrives in onRequestPermissionsResult. With permission already granted it maps the code to a
     * sound type, starts the change at once and clears the pending values.
     */
    private void setSoundWithPermission(int requestCode, int index)
    {
        int soundType;

        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the user
            // reads the reason before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored field rather than the parameter because
                                        // this runs later, from the dialog, after the method has
                                        // returned.
                                        ActivityCompat.requestPermissions(Audio588441.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio588441.this.pendingRequestCode);
                                        break;

                                    // The cancel button shares this listener, so a negative
                                    // answer, or any other button, drops the whole pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio588441.this.pendingRequestCode = -1;
                                        Audio588441.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissing with back or a tap outside also drops the pending
                                // request.
                                Audio588441.this.pendingRequestCode = -1;
                                Audio588441.this.pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
        {
            // A code outside the three known ones starts nothing, but the pending values are still
            // cleared below.
            switch (requestCode)
            {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(index, soundType);
                    break;

                case SET_NOTIFICATION_PERMISSION_REQUEST:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(index, soundType);
                    break;

                case SET_ALARM_PERMISSION_REQUEST:
                    soundType = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(index, soundType);
                    break;

            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons go to clickListener, which tells them apart by its which argument;
     * cancelListener covers dismissal without pressing a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener);
        // Cancel button shares the click listener
        builder.setNegativeButton( android.R.string.cancel, clickListener );
        builder.setOnCancelListener( cancelListener )
            .create()
            .show();
    }

    /**
     * The system result carries only the request code, so the track comes from pendingTrackIndex.
     * A denial or an empty result starts nothing. The pending values are cleared for every code,
     * including ones handed on to super.
     */
    @Override
    @SuppressWarnings("ResourceType")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        int soundType;

        switch (requestCode)
        {
            case SET_RINGTONE_PERMISSION_REQUEST:
                // An empty grantResults array is what the platform delivers when the request is
                // interrupted, so it is treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(pendingTrackIndex, soundType);
                }
                break;

            case SET_NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(pendingTrackIndex, soundType);
                }
                break;

            case SET_ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    soundType = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(pendingTrackIndex, soundType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio588441_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Lowercases the type name and appends the suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return ( "Audio" ).toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The text color becomes the active
     * control color, and a text color of -1 makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Returns the same class list that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The active color comes from the argument, or from the toolbar theme's text color when the
     * argument is -1. The inactive color starts equal to the active one and is replaced by the
     * theme's inactive variant when a toolbar theme exists. Play, pause, previous, next and the
     * title and time texts get the active color; shuffle and repeat get the inactive color until
     * their indicators are updated.
     */
    private void applyThemeColors(int activeColor)
    {
        int themeId;

        // When the theme id is 0 here, this.activeColor keeps whatever value it already had.
        if (activeColor == -1)
        {
            themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.activeColor = activeColor;
            }
        }
        else
            this.activeColor = activeColor;
        // Defaulting to the active color covers the case where no toolbar theme can be resolved
        // below.
        this.inactiveColor = this.activeColor;

        themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(this.activeColor);

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(this.activeColor);

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(this.activeColor);
    }

    /**
     * Sets up the views, works out activityIndex, restores saved state and obtains the playlist,
     * either synchronously from resources or by asking the playlist manager service, whose
     * broadcast later delivers it. Services are not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Audio588441_activity_title);

        // The controls layout is inflated into the stub; with NO_ID as inflated id the inflated
        // root keeps the id from its own layout, and a failed inflate hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View v = controlsStub.inflate();
            if (v == null)
                controlsStub.setVisibility(View.GONE);
        }
        // Each control is wired to onClick only when the layout contains it; a missing button is
        // silently left out.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // setHasFixedSize lets the RecyclerView skip relayout of itself when the adapter's
        // contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1)
        {
            // Entries are names relative to the package. For example, package
            // "com.TorriDor.music" with entry "Audio588441" gives
            // "com.TorriDor.music.Audio588441".
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String nameToMatch = this.getClass().getName();
            String packageName = getPackageName() + ".";

            activityIndex = -1;
            // Linear search that stops at the first match, so duplicate entries resolve to the
            // lowest index.
            for (int i = 0, n = activityClasses.length; i < n; ++ i)
            {
                String className = activityClasses[i];
                if (nameToMatch.equals(packageName + className))
                {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Set when the track info dialog was showing or still loading
        boolean trackInfoPending;
        // The keys read here have to match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item means track info was still being fetched, which also counts as
            // pending and changes the load age below.
            if (gettingTrackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shown again straight away so the title survives rotation before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent; a non-negative index is played once both the service
            // and the playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        resumePending = false;

        // If the manager is already loading or expanding, as after a rotation mid-request, no new
        // request is sent; the pending request's broadcast supplies the playlist later.
        if (! Audio588441_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this );
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // With no track info dialog showing or pending, the saved playlist file is
                // accepted up to cacheDuration old; otherwise 0 is passed as the maximum age.
                long expireTime = ( ! showingTrackInfo && ! trackInfoPending )
                    ? cacheDuration
                    : 0;
                    loadPlaylist(expireTime);
            }
            else
            {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays, so the list can be filled at once without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

                expander.path = "Audio588441/playlist_1027597_872899_588441";
                expander.state = Playlist.PlaylistExpander.PlaylistExpanderState.RESOURCES;

                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio588441_track_files),
                        resources.getStringArray(R.array.Audio588441_track_titles),
                        resources.getStringArray(R.array.Audio588441_track_descriptions),
                        resources.getStringArray(R.array.Audio588441_track_types) );
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

                // The stored shuffle and repeat modes go into the expander before build, so the
                // new playlist starts in the user's chosen modes.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.activityClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // After recreation these flags were restored from the bundle, so only a fresh start
            // computes them.
            if( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this );
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner for an expansion already running; if the menu does not exist yet,
            // startRefreshAnimation defers it.
            if ( Audio588441_PlaylistManager.isExpanding( this ) )
                startRefreshAnimation();
        }


        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Runs last so the controls inflated above already exist and receive their tint.
        applyThemeColors(-1); // Use theme color by default to get colors ready for controls
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio and cache services, registers the three local receivers and redraws the
     * playback area; onStop reverses each of these steps, so the two methods must stay paired.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        // bindRequested prevents a second bind while the first has not connected yet;
        // playerConnection sets serviceBound when it does.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.TorriDor.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.TorriDor.music.extra.PLAYER_TYPE", 0);
            bindService(
                    intent,
                    playerConnection,
                    BIND_AUTO_CREATE
            );
        }
        if (!cacheBound)
        {
            // Started as well as bound, so a running download outlives the unbind in onStop.
            startService(new Intent("com.example.music.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, which onStop
        // restores after unregistering, so a start-stop cycle registers each receiver exactly
        // once.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.TorriDor.music.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.TorriDor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.TorriDor.music.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.TorriDor.music.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.TorriDor.music.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if( ringtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.TorriDor.music.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.TorriDor.music.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null )
                localBroadcast.registerReceiver( ringtoneReceiver, intentFilter );
        }

        if( playlistReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.example.music.Audio588441.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.example.music.Audio588441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.example.music.Audio588441.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.example.music.Audio588441.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.example.music.Audio588441.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null )
                localBroadcast.registerReceiver( playlistReceiver, intentFilter );
        }

        // Called even before the bind completes; with no service it shows the idle no-track state,
        // and playerConnection calls it again once connected.
        refreshPlaybackUi();
    }

    /**
     * Only manager-based playlists are refreshed here: when the manager reports EXPANDED the
     * expansion is requested again, and when it reports SAVED the saved file is reloaded with the
     * usual maximum age; the ad is refreshed as well.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Audio588441_PlaylistManager.getStatus( this );
            if( status == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else if( status == PlaylistStatus.SAVED )
                loadPlaylist( cacheDuration );
        }
    }

    /**
     * Writes every key onCreate reads back; the lookup item is stored only while a lookup is
     * running.
     */
    @Override
    public void onSaveInstanceState( Bundle bundle )
    {
        super.onSaveInstanceState( bundle );

        // onCreate treats the presence of this parcelable as a pending track info dialog.
        if( gettingTrackInfoItem != null )
            bundle.putParcelable( "GettingTrackInfo", gettingTrackInfoItem );

        bundle.putString( "LastBad7Html", lastHtml );

        bundle.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is read only while the dialog is up; otherwise the key is absent and
        // onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString( "TrackInfoTitle", trackInfoTitle );
        bundle.putString( "TrackInfoAlbum", trackInfoAlbum );
        bundle.putString( "TrackInfoArtist", trackInfoArtist );
        bundle.putString( "TrackInfoYear", trackInfoYear );
        bundle.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        bundle.putString( "TrackInfoDescription", trackInfoDescription );

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady );
        bundle.putBoolean("NeedRefreshAction", needRefreshAction );
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable );

        bundle.putString("StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState( Bundle bundle )
    {
        super.onRestoreInstanceState( bundle );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is in progress before handing back whatever super retains.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list scroll position and current track every time the activity leaves the
     * foreground, so refreshList can scroll back later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Reverses onStart: saves a manager-based playlist, cancels the cache sync task, unbinds both
     * services, unregisters the receivers and stops the refresh spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so no second save of the same
        // file is started.
        if (playlistExpandable && ! Audio588441_PlaylistManager.isSavingOrExpanding( this ) )
            savePlaylist();

        // Cancelled before the cache unbind, since the task reads cacheService on a background
        // thread.
        if( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        if( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if( serviceBound )
        {
            // bindRequested is cleared together with serviceBound so the next onStart binds again.
            unbindService( playerConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if( audioServiceReceiver != null )
        {
            localBroadcast.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( ringtoneReceiver != null )
        {
            localBroadcast.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if( playlistReceiver != null )
        {
            localBroadcast.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Dropping seekBar also ends the progressUpdater loop, which reschedules itself only while
        // seekBar is non-null.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running track info lookup and forgets its item before the activity is torn down.
     */
    @Override
    protected void onDestroy()
    {
        if( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Items that leave processed false fall through to super, whose result becomes the return
     * value. Repeat choices count as handled only when a playlist exists; stop counts as handled
     * even without a service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // The stop action string comes from the service instance, so nothing is sent before
            // the bind.
            case R.id.stop:
                processed = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Prefers the service's now-playing text when the service is prepared, skipping it
            // when it equals the no_track string, and adds the URI for remote items. Without a
            // prepared service the local current track is described instead, and an empty result
            // falls back to the activity title.
            case R.id.share:
                {
                    processed = true;
                    String sendText = "";
                    if( audioService != null && audioService.isPrepared() )
                    {
                        String currentTitle = audioService.getNowPlayingText();
                        if( currentTitle != null && currentTitle.length() > 0 && ! currentTitle.equals( getString( R.string.no_track) ) )
                       sendText = getString( R.string.listening_to, currentTitle );
                        AudioItem playlistItem = audioService.getCurrentItem();
                        if( playlistItem != null && playlistItem.isRemote() )
                        {
                            if( sendText.length() > 0 )
                                sendText += " ";
                            sendText += playlistItem.uri;
                        }
                    }
                    else if( playlist != null && playlist.getCurrentIndex() != -1 )
                        sendText = describeTrack( playlist.getCurrentItem() );
                    if( sendText.length() == 0 )
                        sendText = getString( R.string.listening_to, AppLabels.getActivityTitle(this, activityIndex ) );
                    Intent intent = new Intent( android.content.Intent.ACTION_SEND );
                    intent.setType( "text/plain" );
                    intent.putExtra( android.content.Intent.EXTRA_TEXT, sendText );
                    startActivity(intent);
                }
                break;

            // Saves the scroll position first so refreshList can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                {
                    processed = true;
                    saveListPosition();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                processed = true;
                break;
        }

        if( ! processed )
        {
            if( super.onOptionsItemSelected(item) )
                return true;
            return false;
        }

        return true;
    }

    /**
     * The menu item id carries the track index and its group id selects the action, matching the
     * menu.add calls in onCreateTrackContextMenu. An id of -1 and unknown groups go to super;
     * every group that breaks out of the switch still returns true.
     */
    @Override
    @SuppressWarnings( "all" )
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        int itemId = item.getItemId();
        if( itemId != -1 )
        {
            switch (item.getGroupId())
            {
                case 1:
                    // Groups 1 to 3 first make sure WRITE_SETTINGS is granted; if not, the user is
                    // sent to the system screen and onActivityResult resumes with the stored code
                    // and index.
                    if( ringtoneEnabled )
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(SET_RINGTONE_PERMISSION_REQUEST, itemId);
                        else
                            requestWriteSettings(SET_RINGTONE_PERMISSION_REQUEST, itemId);
                        return true;
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(SET_NOTIFICATION_PERMISSION_REQUEST, itemId);
                        else
                            requestWriteSettings(SET_NOTIFICATION_PERMISSION_REQUEST, itemId);
                        return true;
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(SET_ALARM_PERMISSION_REQUEST, itemId);
                        else
                            requestWriteSettings(SET_ALARM_PERMISSION_REQUEST, itemId);
                        return true;
                    }
                    break;

                // Shares the described track; a missing playlist or item shows an error toast and
                // no chooser is started.
                case 4:
                    if (shareEnabled)
                    {
                        intent = null;
                        if( playlist != null )
                        {
                            AudioItem playlistItem = playlist.getItem( itemId );
                            if( playlistItem != null )
                            {
                                String sendText = describeTrack( playlistItem );
                                if( sendText.length() == 0 )
                                    sendText = getString( R.string.listening_to, AppLabels.getActivityTitle(this, activityIndex ) );
                                intent = new Intent( android.content.Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( android.content.Intent.EXTRA_TEXT, sendText );
                            }
                            else
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                        else
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // lookup for that item.
                case 6:
                    if( playlist != null )
                    {
                        AudioItem trackItem = playlist.getItem( itemId );
                        if( trackItem != null )
                        {
                            gettingTrackInfoItem = trackItem;
                            showDialog( DialogId.GETTING_TRACK_INFO );
                        }
                    }
                    break;

                // Download then play: a PLAY intent for the audio service, naming the track index,
                // playlist id and manager prefix and carrying a pending LOAD intent for this
                // playlist file, is wrapped in a PendingIntent and handed to the cache service for
                // autoplay. Live streams and non-cacheable items are skipped, and the case returns
                // true either way.
                case 11:
                    {
                        if( playlist != null )
                        {
                            Intent intentToStartAudioService = null;
                            AudioItem audioItem = playlist.getItem( itemId );
                            if( audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream() )
                            {
                                // Separate UniqueIds values keep the two PendingIntents distinct,
                                // since the platform would otherwise return an earlier
                                // PendingIntent with the same request code and matching intent
                                // along with its old extras.
                                int intentId = UniqueIds.next();
                                PendingIntent playIntentToStartAudio = null;
                                String playlistManagerPrefix;
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                playlistManagerPrefix = Audio588441_PlaylistManager.getActionPrefix();

                                intentToStartAudioService = new Intent( "com.TorriDor.music.audio.action.PLAY", null, this, AudioService.class );
                                intentToStartAudioService.putExtra( "com.TorriDor.music.extra.TRACK_INDEX", itemId );
                                intentToStartAudioService.putExtra( "com.TorriDor.music.extra.PLAYER_TYPE", 0 );
                                if( currentPlaylist != null )
                                {
                                    intentToStartAudioService.putExtra( "com.TorriDor.music.extra.PLAYLIST_ID", currentPlaylist.id );
                                }
                                intentToStartAudioService.putExtra( "com.TorriDor.music.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix );
                                if( title != null && ! title.isEmpty() )
                                {
                                    intentToStartAudioService.putExtra( "com.TorriDor.music.extra.TITLE", title );
                                }
                                // The load intent reads this activity's saved playlist file by
                                // name, so it refers to the file savePlaylist writes.
                                Intent loadIntent = Audio588441_PlaylistManager.createLoadIntent( this, trackListFilename );
                                intentToStartAudioService.putExtra( "com.TorriDor.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, UniqueIds.next(), loadIntent, 0 ) );
                                playIntentToStartAudio = PendingIntent.getService( this, intentId, intentToStartAudioService, 0 );
                                if( playIntentToStartAudio != null )
                                {
                                    // Uses the bound service directly when available; otherwise a
                                    // DOWNLOAD intent with the same URI and autoplay data starts
                                    // the cache service.
                                    if( cacheService != null )
                                        cacheService.download( audioItem.uri, false, true, playIntentToStartAudio );
                                    else
                                    {
                                        intent = new Intent( "com.example.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                        intent.putExtra( "com.example.music.extra.FROM_URI", audioItem.uri );
                                        intent.putExtra( "com.example.music.extra.AUTOPLAY", true );
                                        intent.putExtra( "com.example.music.extra.AUTOPLAY_INTENT", playIntentToStartAudio );
                                        startService( intent );
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                    Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            }
                        }
                    }
                    return true;

                // Download only, without autoplay; returns true only when the item is cacheable
                // and not a live stream.
                case 12:
                    {
                        if( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem( itemId );
                            if( audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream() )
                            {
                                if( cacheService != null )
                                {
                                    cacheService.requestDownload( audioItem.uri );
                                }
                                else
                                {
                                    intent = new Intent( "com.example.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( "com.example.music.extra.FROM_URI", audioItem.uri );
                                    intent.putExtra( "com.example.music.extra.AUTOPLAY", false );
                                    startService( intent );
                                }
                                return true;
                            }
                        }
                    }
                    break;

                // Needs the bound cache service for both the entry status and the current cache
                // filename. Only QUEUED or DOWNLOADING entries are cancelled, through a CANCEL
                // intent to the downloader stamped with the current time.
                case 13:
                    {
                        if( playlist != null && cacheService != null )
                        {
                            AudioItem audioItem = playlist.getItem( itemId );
                            if( audioItem != null )
                            {
                                String uri = audioItem.uri;
                                if( cacheService.currentCache != null && uri != null && uri.length() > 0 )
                                {
                                    CacheItem.CacheStatus status = cacheService.getItem( uri ).status;
                                    if( status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING )
                                    {
                                        Intent cancelIntent = new Intent( "com.example.music.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class );
                                        cancelIntent.putExtra( "com.example.music.extra.FROM_URI", uri );
                                        cancelIntent.putExtra( "com.example.music.extra.TIMESTAMP", System.currentTimeMillis() );
                                        cancelIntent.putExtra( "com.example.music.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName );
                                        cacheService.startService( cancelIntent );
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track; the retry count and autoresume are reset before the
                // action is sent.
                case 16:
                    if( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume( false );
                        intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService( intent );
                        return true;
                    }
                    break;

                case 17:
                    if( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume( false );
                        intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService( intent );
                        return true;
                    }
                    break;

                // Restart from the beginning: for the current track the player seeks to 0 and any
                // saved progress is reset; for another track only the saved progress is reset,
                // which needs the cache service. The list is then redrawn so the progress shown in
                // the rows updates.
                case 18:
                    if( audioService != null && playlist != null )
                    {
                        boolean handled = false;
                        if( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume( false );
                            audioService.seekTo( 0 );
                            if( cacheService != null )
                                cacheService.setProgress( playlist.getTrackUri( itemId ), 0 );
                            handled = true;
                        }
                        else
                        {
                            if( cacheService != null )
                            {
                                cacheService.setProgress( playlist.getTrackUri( itemId ), 0 );
                                handled = true;
                            }
                        }
                        if( handled )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the cached file, directly through the bound service or with a DELETE
                // intent otherwise; the case returns true either way.
                case 19:
                    {
                        if( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem( itemId );
                            if( audioItem != null )
                            {
                                if( cacheService != null )
                                {
                                    cacheService.deleteCached( audioItem.uri );
                                    return true;
                                }
                                else
                                {
                                    intent = new Intent( "com.example.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( "com.example.music.extra.FROM_URI", audioItem.uri );
                                    startService( intent );
                                }
                            }
                        }
                    }
                    return true;

                // Groups 14 and 15 both simply play the chosen track.
                case 14:
                case 15:
                    playTrack( itemId );
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Negative indexes, such as a row without a valid adapter position, are ignored.
     */
    @Override
    public final void onTrackClick( int index )
    {
        if( index < 0 )
            return;
        playTrack( index );
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds nothing for an invalid index. The track info entry appears only when the item exists,
     * and the ringtone entry only on devices with telephony; the item id of every entry is the
     * track index that onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu( ContextMenu menu, int index )
    {
        if( playlist != null && playlist.isValidIndex( index ) )
        {
            AudioItem playlistItem = playlist.getItem( index );
            if( playlistItem != null )
            {
                menu.setHeaderTitle( playlistItem.title );
                menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
            }
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );

            if( ringtoneEnabled && hasTelephony() )
                menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
            if( notificationEnabled )
                menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
            if( alarmEnabled )
                menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
            if( shareEnabled )
                menu.add( 4, index, 0, R.string.audio_context_menu_share );
        }
    }

    /**
     * The check marks follow the stored modes in preferences rather than the playlist object, so
     * they are correct even before a playlist has loaded.
     */
    @Override
    @SuppressWarnings("ResourceType")
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if( subMenu != null )
            {
                int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem( resId );
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if( subMenu != null )
            {
                int resId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(resId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * The refresh action exists only when needRefreshAction is set; a spinner requested before the
     * menu was built starts here.
     */
    @Override
    @SuppressWarnings( "all" )
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.audio_list_options_menu, menu );

        // With shareInToolbar the share item is always shown as a toolbar icon; otherwise it is
        // removed from the menu entirely.
        if( shareInToolbar )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem( R.id.share );

        if( needRefreshAction )
        {
            refreshItem = menu.findItem( R.id.refresh );
            if( startProgressWhenReady )
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request so onCreateOptionsMenu can honour it.
     */
    private void startRefreshAnimation()
    {
        if( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the action view if present and always clears any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if( refreshItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the track is not a live stream, showing a toast naming the failed condition; only then is
     * SetRingtoneService started with the item, playlist folder and sound type.
     */
    private void startSetRingtone(int index, int soundType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem playlistItem = playlist.isValidIndex(index)
                    ? playlist.getItem(index)
                    : null;
                if (playlistItem != null)
                {
                    if (!playlistItem.type.isLiveStream())
                    {
                        boolean canProceed = true;
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds still go ahead.
                        if (!hasTelephony())
                        {
                            if (soundType == RingtoneManager.TYPE_RINGTONE)
                            {
                                canProceed = false;
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (canProceed)
                        {
                            // The service reports back through the RINGTONE_SET and ERROR
                            // broadcasts that onStart registers.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.TorriDor.music.SetRingtoneService.AUDIO_ITEM", playlistItem);
                            intent.putExtra("com.TorriDor.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.TorriDor.music.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                    else
                        Toast.makeText(Audio588441.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(Audio588441.this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( soundType ) ), Toast.LENGTH_LONG).show();
    }


    /**
     * Pause is shown only when the player runs and is playing this activity's playlist; in every
     * other case play is shown, so a service playing another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean isRunning)
    {
        boolean isPlaying = isRunning && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * The track whose info is being fetched and the task fetching it; both are cleared when the
     * result is shown, when the progress dialog is cancelled and in onDestroy.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoLoader trackInfoTask;

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current track; commit writes synchronously so the values are on disk before the activity may
     * be killed.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // getPreferences is this activity's own preference file, separate from getPrefs;
            // refreshList reads listIndex back from it.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE; anything else opening the same
     * name shares these values.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.TorriDor.music.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF; Enum.valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode. The later branches apply only when no preferences
     * object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode = (preferences != null)
            ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * The mode is applied to the service and the local playlist separately, since they may be
     * different objects, then drawn and stored.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            switch (mode)
            {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored name under PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored name
     * makes Enum.valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode = (preferences != null)
        ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the local playlist and, separately, to the service's playlist. When
     * shuffling, the service reuses the local order whenever it fits, so both show the same order;
     * otherwise it shuffles on its own. Example: local order of 10 and service playlist of 10
     * items gives a copy, while a service playlist of 12 items gives its own shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        boolean generate = true;
        Playlist servicePlaylist = (audioService != null)
            ? audioService.getPlaylist()
            : null;
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse this playlist's shuffle order when it fits the service's playlist
                if (playlist != null
                    && playlist.shuffleOrder != null)
                {
                    // A service playlist with no items also takes the local order, since there is
                    // nothing it could mismatch.
                    if (servicePlaylist.items == null
                        || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())
                    {
                        generate = false;
                        // Copied into a new list so later changes to one order do not affect the
                        // other.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    }
                }
                if (generate)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint; any other mode
     * restores the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity, as judged
     * by isSamePlaylist.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the local playlist to the index, then hands the playlist to the service and sends a
     * play intent for that index. Nothing is sent when the adapter's playlist has no item at the
     * index or the service is not connected.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
            ? ( adapter.playlist != null ? adapter.playlist.getItem(index) : null )
            : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist( playlist );
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                intent.putExtra( "com.TorriDor.music.extra.TRACK_INDEX", index );
                startService(intent);
                // Clearing titleView makes refreshPlaybackUi take the title from the service again
                // on its next call.
                titleView = null;
                // After a disconnect the reference may still exist while the binding does not, so
                // the same intent is used to bind again.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService( intent, playerConnection, BIND_AUTO_CREATE );
                }
                else
                    refreshPlaybackUi();
            }
        }
    }

    /**
     * Transport controls: play, pause and stop act only through a connected service, while
     * previous and next move the local cursor when the service is not playing this playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    int index = 0;
                    if( playlist != null )
                        index = playlist.getCurrentIndex();
                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                        intent.putExtra( "com.TorriDor.music.extra.TRACK_INDEX", index );
                        intent.putExtra( "com.TorriDor.music.extra.PLAYER_TYPE", 0 );
                    startService( intent );
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
            }
            else if( id == R.id.stop )
            {
                if( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is not playing this playlist, previous and next move only the
                // local cursor and redraw the list.
                if (isPlaylistActive())
                {
                    Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes and shows a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service when it is playing this
     * playlist; otherwise resets everything to the idle state. Nothing happens when the layout has
     * no seek bar.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                String currentPosition;
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only when the view must be
                    // looked up again or the shown text is empty or the no_track string, so a
                    // title set by other means is not overwritten on every refresh.
                    if( titleView == null || statusText == null || statusText.equals(getString( R.string.no_track ) ))
                        setTrackTitle( audioService.getNowPlayingText() );
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentPosition = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentPosition = "0:00";
                    }
                    setCurrentTime(currentPosition);
                    int total = audioService.getDuration();
                    String totalTime = (total != -1)
                        ? TimeFormat.format(total)
                        : "0:00";
                    setTotalTime(totalTime);

                    // Starts the once-per-second position loop only while playing; it ends by
                    // itself when playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and the seek reaches the player only when it is
                        // playing this playlist; the time text still follows the thumb.
                        if (fromUser)
                            if (audioService != null)
                            {
                                if (isPlaylistActive())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormat.format( progress ) );
                            }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disabling the seek bar stops user seeks while nothing from this playlist is
                // playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime( "0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the seek bar and current time from the service once per second and posts itself
     * again while the player is still playing; it stops when the service or seekBar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if( seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The repost depends on the service still playing, so pausing or stopping ends
                    // the loop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The running flag stops a second post of the blink task while one is already scheduled.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Cancels the blink and makes the time field visible again, so it is not left hidden; nothing
     * happens until currentTimeView has been looked up.
     */
    private void stopBlinking()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.handler.removeCallbacks(blinker.task);
                blinker.running = false;
                currentTimeView.setVisibility(TextView.VISIBLE);
            }
        }
    }

    /**
     * On connect it stores the service, redraws, resumes blinking for a paused track, reconciles
     * the two playlists and starts any pending autoplay. Indicators are updated last so they are
     * right even when the playlist is not ready yet.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is the shared LocalBinder type, which exposes the service through its
            // service field.
            audioService = (AudioService) ((LocalBinder) service).service.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlaylistActive())
            {
                AudioService.State state = audioService.getState();
                if (state == AudioService.State.Paused)
                    startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's playlist.
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if( playlist.isSamePlaylist( currentPlaylist ) )
                {
                    // When the service already holds the same playlist, this activity adopts the
                    // service's instance, so the current index and player state are shared and the
                    // adapter shows them.
                    playlist = currentPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }

                // An explicit autoplay track takes precedence over resumePending, and either one
                // is consumed after a single use.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else if (resumePending)
                {
                    playTrack( 0 );
                    resumePending = false;
                }
            }
            // In case this is ready before playlist, which can happen when starting activity via a notification
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; playTrack checks it and binds again when needed.
            serviceBound = false;
        }
    };

    /**
     * On connect it switches the cache service to the shared cache file, merges this activity's
     * own cache file into it, and starts CacheSyncTask to reconcile entries with files and
     * playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((LocalBinder) service).service.get();
            cacheBound = true;

            // Switch the service over to the shared cache file
            if ("audio_cache.dat".length() > 0)
            {
                // A cache loaded under another file name is saved and unloaded before switching,
                // so its entries are not lost; an unnamed cache is switched with true as the
                // second argument.
                if (cacheService.currentCache != null)
                {
                    if (!"audio_cache.dat".equals(cacheService.currentFileName))
                    {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0)
                            cacheService.setCurrentFile("audio_cache.dat", true);
                        else
                        {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.unloadCache(cacheService.currentFileName);
                            cacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                }
                else
                    cacheService.setCurrentFile("audio_cache.dat", false);
            }

            // Merge this activity's old cache file into the shared one
            // Skipped once wasNotFound reports the file as merged, or when it is the file
            // currently loaded.
            if ("Audio588441_cache.dat".length() > 0
                    && !AudioCacheService.wasNotFound(cacheService, "Audio588441_cache.dat")
                    && !"Audio588441_cache.dat".equals(cacheService.currentFileName))
            {
                // The merge runs in AudioCacheLoader with MERGE_AND_DELETE set, and it is skipped
                // once wasNotFound reports the file or when that file is the one currently loaded.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.music.extra.FILENAME", "Audio588441_cache.dat");
                intent.putExtra("com.example.music.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // A fresh task starts after every bind because an AsyncTask can be executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio588441.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Clears the bind flag so the next onStart binds again.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * False without a cache service or a file name; otherwise it checks the path the service
     * resolves for the name.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the manager service to build the playlist again from the resource arrays and save it
     * afterwards; the result arrives as a PLAYLIST_EXPANDED broadcast, or as ERROR, and the
     * spinner starts right away.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.example.music.Audio588441.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio588441_PlaylistManager.class
        );

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
        playlistExpander.path = "Audio588441/playlist_1027597_872899_588441";
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        // The expander, with no tracks set, is registered as the manager's current playlist before
        // the service starts; the track arrays travel as resource ids in the intent.
        Audio588441_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );
        intent.putExtra( "com.example.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588441_track_files );
        intent.putExtra( "com.example.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588441_track_titles );
        intent.putExtra( "com.example.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588441_track_descriptions );
        intent.putExtra( "com.example.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588441_track_types );
        intent.putExtra( "com.example.music.PlaylistManager.extra.FILENAME", trackListFilename );
        // Expansion saves the file itself, which is why the PLAYLIST_EXPANDED branch of the
        // receiver does not call savePlaylist.
        intent.putExtra( "com.example.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );

        startRefreshAnimation();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads the
     * receiver to expand the playlist instead.
     */
    private void loadPlaylist( long expireTime )
    {
        Intent intent = new Intent( "com.example.music.Audio588441.PlaylistManager.action.LOAD",
                null,
                this,
                Audio588441_PlaylistManager.class
        );
        intent.putExtra( "com.example.music.PlaylistManager.extra.FILENAME", trackListFilename );
        intent.putExtra( "com.example.music.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTime );
        startService( intent );
    }

    /**
     * The playlist to save is passed through the manager's static current playlist, so it must be
     * set before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.example.music.Audio588441.PlaylistManager.action.SAVE",
                null, this, Audio588441_PlaylistManager.class);
        intent.putExtra( "com.example.music.PlaylistManager.extra.FILENAME", trackListFilename );
        // Registers this activity's playlist as the one the manager writes to trackListFilename.
        Audio588441_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * position, and then starts any pending autoplay once both the playlist and the service exist.
     */
    private void refreshList()
    {
        if( recyclerView == null )
            return;

        // Passes this activity as context and as both click and context-menu listeners.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition( listIndex );
        }

        if (playlist != null && audioService != null)
        {
            // autoPlayTrack is consumed here whether or not it played, so it fires at most once.
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist: a service paused on this
                // playlist keeps its place. Example: stopped service plays; paused on the same
                // playlist does not play.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                resumePending = false;
            }
            else
            {
                if (resumePending)
                {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playlistMatches)
                        playTrack(0);

                    resumePending = false;
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        // Compares this activity's playlist with the service's field by field. When they differ,
        // the new playlist is handed over only if it is the same playlist as the service's, and
        // then its current index is set to the track the service is playing, found by index, by
        // equality or by URI. The service's player state is copied before the handover.
        if( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null )
            {
                Playlist.checkConsistency();
                Playlist currentPlaylist = playlist;
                boolean identical = true;
                // Identical means the same instance or equal in every compared field, including
                // items and shuffle order; then the index search below is skipped.
                if( currentPlaylist != servicePlaylist )
                {
                    if( currentPlaylist instanceof Playlist )
                    {
                        if( ! ObjectUtils.equal( servicePlaylist.name, currentPlaylist.name )
                            || ! ObjectUtils.equal( servicePlaylist.id, currentPlaylist.id )
                            || ! ObjectUtils.equal( servicePlaylist.description, currentPlaylist.description )
                            || ! ObjectUtils.equal( servicePlaylist.folder, currentPlaylist.folder )
                            || ! ObjectUtils.equal( servicePlaylist.shuffleMode, currentPlaylist.shuffleMode )
                            || ! ObjectUtils.equal( servicePlaylist.attributes, currentPlaylist.attributes )
                            || ! ObjectUtils.equal( servicePlaylist.repeatMode, currentPlaylist.repeatMode )
                            || ! ObjectUtils.equal( servicePlaylist.metadata, currentPlaylist.metadata )
                            || ! ObjectUtils.equal( servicePlaylist.items, currentPlaylist.items )
                            || ! ObjectUtils.equal( servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder ) )
                            identical = false;
                    }
                    else
                        identical = false;
                }

                if( ! identical )
                {
                    // A different playlist is left alone and not given to the service at all.
                    if( ! servicePlaylist.isSamePlaylist( newPlaylist ) )
                        return;

                    int playlistTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item is the one the service is playing;
                    // otherwise the new playlist is searched by equality and then by URI. Example:
                    // service index 3 matching its current item gives index 3 in the new playlist.
                    if( playlistTrack == -1 || ! AudioItem.isSame( servicePlaylist.getItem( playlistTrack ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        playlistTrack = -1;
                        if( currentTrack != null )
                        {
                            if( newPlaylist.items != null && currentTrack != null )
                            {
                                int listPosition = 0;
                                for( int size = newPlaylist.items.size(); listPosition < size; ++listPosition )
                                {
                                    if( currentTrack.equals( newPlaylist.items.get( listPosition ) ) )
                                    {
                                        playlistTrack = listPosition;
                                        break;
                                    }
                                }
                            }
                            if( playlistTrack == -1 )
                            {
                                // Otherwise match by URI
                                String trackUri = currentTrack.uri;
                                if( newPlaylist.items != null && trackUri != null )
                                {
                                    int listPosition = 0;
                                    for( int size = newPlaylist.items.size(); listPosition < size; ++listPosition )
                                    {
                                        AudioItem listTrack = newPlaylist.items.get( listPosition );
                                        if( trackUri.equalsIgnoreCase( listTrack.uri ) )
                                        {
                                            playlistTrack = listPosition;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Leaves the new playlist's index untouched when no track was found, since -1
                    // is not a valid index.
                    if( newPlaylist.isValidIndex( playlistTrack ) )
                        newPlaylist.setCurrentIndex( playlistTrack );
                }
                // Copying the state keeps the list and buttons in step with what the player is
                // doing.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a playlist is reached straight away and simply receives the new
            // one.
            audioService.setPlaylist( newPlaylist );
            audioService.retryCount = 0;
        }
    }

    /**
     * Updates the playback area from the audio service's broadcasts; every broadcast is ignored
     * unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Stops broadcasts about another playlist from changing this screen's controls.
            if (!isPlaylistActive())
                return;

            if ("com.TorriDor.music.broadcast.STATE_CHANGED".equals(action))
            {
                String stateParameter = intent.getStringExtra("com.TorriDor.music.extra.STATE");
                // Enum.valueOf throws for a missing or unknown state name, so the service must
                // always send the STATE extra with a known name.
                AudioService.State state = AudioService.State.valueOf(stateParameter);
                switch (state)
                {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Preparing shows the pause button at once and resets the time, before the
                    // track has actually started.
                    case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle( audioService.getNowPlayingText() );
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if( seekBar != null )
                                seekBar.setProgress( 0 );
                            setCurrentTime( "0:00");
                        }
                        break;

                    case Paused:
                        {
                            updatePlayPauseButtons(false);
                            startBlinking();
                        }
                        break;

                    // Stopped resets the position, shows play and stops blinking, with the seek
                    // bar looked up again if onStop had dropped it.
                    case Stopped:
                        {
                            if( seekBar == null )
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if( seekBar != null )
                                seekBar.setProgress( 0 );
                            setCurrentTime( "0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A title other than the no_track string is blanked, while the
                            // no_track string stays on screen.
                            if( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
                                setTrackTitle( "" );
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the rows show the current track and
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.TorriDor.music.broadcast.POSITION_CHANGED".equals(action))
            {
                // Updates the position only when the seek bar has been found; the extra defaults
                // to 0.
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.TorriDor.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
            else if( "com.TorriDor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                // An empty text shows the no_track string; while the player is stopped, a new text
                // blanks a shown title instead of replacing it.
                String text = intent.getStringExtra("com.TorriDor.music.extra.NOW_PLAYING_TEXT");
                if( text == null || text.length() == 0 )
                    text = getString( R.string.no_track );
                else if( audioService != null && audioService.getState() == AudioService.State.Stopped )
                    if( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
                        text = "";
                setTrackTitle( text );
            }
            else if( "com.TorriDor.music.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ("com.TorriDor.music.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with the message; a null message is ignored.
                String message = intent.getStringExtra("com.TorriDor.music.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with the
     * player, off the main thread; it returns whether anything changed so the list is redrawn only
     * then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; the background code reads the activity's fields through it.
         */
        Audio588441 owner;

        @Override
        protected final void onPostExecute( Object result )
        {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if( adapter != null )
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {}

        @Override
        protected final Object doInBackground( Object[] objects )
        {
            // With no playlist or no cache service nothing is checked and the result is false.
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;

            if( currentPlaylist != null && owner.cacheService != null )
            {
                boolean sdCardMounted = false;
                String state = Environment.getExternalStorageState();
                // A read-only mount counts as mounted, because only file existence is checked.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                {
                    sdCardMounted = true;
                }

                // Queued downloads are requested only when the network policy allows downloads.
                boolean networkAllowed = NetworkPolicy.isDownloadAllowed();

                if( owner.audioService != null )
                {
                    boolean playingCurrentPlaylist = owner.playlist.isSamePlaylist( owner.audioService.getPlaylist() );
                    // When the service plays another playlist, an empty item is used so that no
                    // row counts as current.
                    AudioItem currentItem = playingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    for( int i = 0; i < size && ! this.isCancelled(); ++i )
                    {
                        AudioItem item = owner.playlist.getItem( i );
                        if( item != null )
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = false;
                            // Both URIs are normalized and compared ignoring case, so small
                            // formatting differences still match.
                            if( currentItem != null && item.uri != null && currentItem.uri != null )
                            {
                                String itemUri = AudioItem.normalizeUri( item.uri );
                                String currentItemUri = AudioItem.normalizeUri( currentItem.uri );
                                isCurrentItem = itemUri.equalsIgnoreCase( currentItemUri );
                            }

                            if( owner.cacheService.hasItem( uri ) )
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A deleted entry is marked not downloaded once its file is gone
                                // or storage is unavailable. While the file is still readable,
                                // the entry is left as it is.
                                if (cacheItem.deleted)
                                {
                                    if (!(sdCardMounted && owner.cacheFileExists(cacheItem.fileName)))
                                    {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry is marked downloaded when its file is
                                    // present, and otherwise falls back to NONE. Both outcomes
                                    // mark the list as changed.
                                    if (sdCardMounted && owner.cacheFileExists(cacheItem.fileName))
                                        owner.cacheService.setDownloaded(uri, true);
                                    else
                                        owner.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued entry is requested again when the network allows it,
                                // provided the item is cacheable and not a live stream.
                                if( networkAllowed && status == CacheItem.CacheStatus.QUEUED )
                                {
                                    if( item.isCacheable() && ! item.type.isLiveStream() )
                                        owner.cacheService.requestDownload( item.uri );
                                }
                                else
                                {
                                    // PLAYING or STREAMING on a row that is not the current track
                                    // of this playlist is left over from earlier playback and
                                    // becomes STOPPED.
                                    if( ( status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING )
                                        && ( ! playingCurrentPlaylist || ! isCurrentItem ) )
                                    {
                                        owner.cacheService.setStatus( uri, CacheItem.CacheStatus.STOPPED );
                                        changed = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped player leaves its status as it is.
                            if( playingCurrentPlaylist )
                            {
                                if( isCurrentItem )
                                {
                                    if( owner.audioService.isPlaying() )
                                    {
                                        if( owner.audioService.isStreaming() )
                                            owner.cacheService.setStatus( uri, CacheItem.CacheStatus.STREAMING );
                                        else
                                            owner.cacheService.setStatus( uri, CacheItem.CacheStatus.PLAYING );
                                        changed = true;
                                    }
                                    else if( owner.audioService.isPaused() )
                                    {
                                        owner.cacheService.setStatus( uri, CacheItem.CacheStatus.PAUSED );
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run, with the same rules as the branch
                    // above.
                    int size = owner.playlist.size();
                    for( int i = 0; i < size && ! this.isCancelled(); ++i )
                    {
                        AudioItem item = owner.playlist.getItem( i );
                        if( item != null )
                        {
                            String uri = item.uri;
                            if( owner.cacheService.hasItem( uri ) )
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.deleted)
                                {
                                    if (!(sdCardMounted && owner.cacheFileExists(cacheItem.fileName)))
                                    {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (sdCardMounted && owner.cacheFileExists(cacheItem.fileName))
                                        owner.cacheService.setDownloaded(uri, true);
                                    else
                                        owner.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }
    }

    /**
     * Handles the playlist manager's results: a load or expansion replaces the playlist and syncs
     * it to the service, a failed load triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if( "com.example.music.Audio588441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before the playlist is replaced: the service is reloaded only when it
                // exists and either has no playlist or holds the same playlist as this activity.
                boolean playerReloadNeeded = true;
                if( audioService == null
                    || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist( playlist ) )
                    playerReloadNeeded = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio588441_PlaylistManager.getCurrentPlaylist();

                if( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    // The stored modes override whatever the loaded file held, so the user's
                    // current choices win.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshList so the service and the list agree on the current
                    // track.
                    syncServicePlaylist( playlist );

                    refreshList();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // The loaded playlist is written back at once through the manager.
                    savePlaylist();

                    if( playerReloadNeeded )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if( audioService != null && isPlaylistActive() )
                    {
                        AudioService.State state = audioService.getState();
                        if( state == AudioService.State.Paused )
                            startBlinking();
                    }
                }
            }
            else if( "com.example.music.Audio588441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // A failed or expired load falls back to building the playlist again.
                expandPlaylist();
            }
            else if( "com.example.music.Audio588441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Handled like a load, except that the manager has already saved, and the spinner
                // stops at the end even when no playlist arrived.
                boolean playerReloadNeeded = true;
                if( audioService == null
                    || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist( playlist ) )
                    playerReloadNeeded = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio588441_PlaylistManager.getCurrentPlaylist();

                if( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    refreshList();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if( playerReloadNeeded )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }
                }

                // Stops the spinner whether or not a playlist arrived.
                stopRefreshAnimation();
            }
            else if( "com.example.music.Audio588441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action) )
            {
            }
            else if( "com.example.music.Audio588441.PlaylistManager.broadcast.ERROR".equals( action) )
            {
                String status = intent.getStringExtra( "com.example.music.PlaylistManager.extra.STATUS" );
                if( status != null )
                {
                    // Enum.valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
                    switch( playlistStatus )
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's two result actions; onReceive tells the
     * two apart.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if( "com.TorriDor.music.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if( "com.TorriDor.music.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Below Android M the write-settings permission is granted at install time, so this returns
     * true there.
     */
    @SuppressWarnings("MissingPermission")
    private boolean canWriteSettings()
    {
        boolean result = true;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            result = Settings.System.canWrite( this );
        return result;
    }

    /**
     * A missing telephony manager counts as having telephony, so only a phone type of NONE rules
     * out the ringtone entry.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package;
     * the answer returns to onActivityResult, while cancelling or declining clears the pending
     * values.
     */
    private void requestWriteSettings( int requestCode, int index )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String message = getString( R.string.write_settings_permission_request );
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the per-app settings page through the package URI and
                                // returns under SET_RINGTONE_ACTIVITY_REQUEST for every sound
                                // type.
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.TorriDor.music" ) );
                                startActivityForResult( intent, SET_RINGTONE_ACTIVITY_REQUEST );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * After the settings screen it retries the stored request only if the permission was granted,
     * which may still lead to the storage permission prompt; a refusal clears the pending values.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SET_RINGTONE_ACTIVITY_REQUEST)
        {
            if (canWriteSettings())
            {
                // Both pending values must be present, since cancelling the dialog resets them to
                // -1.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    interface DialogId
    {
        int TRACK_INFO = 2,
        GETTING_TRACK_INFO = 3;
    }

    /**
     * Creates the two dialogs once; onPrepareDialog fills them each time they are shown, and other
     * ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case DialogId.TRACK_INFO:
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
                builder.setTitle( R.string.track_info_dialog_title );
                dialog = builder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DialogId.GETTING_TRACK_INFO:
                // An indeterminate progress dialog shown while the track info is fetched.
                dialog = new ProgressDialog( this );
                ((ProgressDialog)dialog).setMessage( getString(R.string.getting_track_info) );
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling stops a running lookup and removes the dialog, so the
                                // next showDialog creates a fresh one; with no task nothing is
                                // cleared.
                                if( trackInfoTask != null )
                                {
                                    trackInfoTask.cancel( true );
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(DialogId.GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, including the restore after rotation. For TRACK_INFO it fills the
     * sections from the stored fields; for GETTING_TRACK_INFO it starts the lookup that suits the
     * item.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DialogId.TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section, with heading, divider and text, is shown only when
                    // its value is non-empty and hidden otherwise, so no empty headings appear.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility( View.GONE );
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if( albumHeading != null )
                            albumHeading.setVisibility( View.VISIBLE );
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if( albumHeading != null )
                            albumHeading.setVisibility( View.GONE );
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if( yearHeading != null )
                            yearHeading.setVisibility( View.VISIBLE );
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if( yearHeading != null )
                            yearHeading.setVisibility( View.GONE );
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if( descriptionHeading != null )
                            descriptionHeading.setVisibility( View.VISIBLE );
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is restored after layout because scrolling before the
                            // text is measured would be clamped at the top.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo( 0, trackInfoScrollY );
                                        }
                                    }
                                );
                        }
                    }
                    else
                    {
                        if( descriptionHeading != null )
                            descriptionHeading.setVisibility( View.GONE );
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DialogId.GETTING_TRACK_INFO:
                // With an item, the lookup depends on its kind: stream status for live streams,
                // embedded tags for assets, and a URL read for anything else.
                if( gettingTrackInfoItem != null )
                {
                    final AudioItem item = gettingTrackInfoItem;
                    if( item.type.isLiveStream() )
                    {
                        // A live stream's status is fetched again only when its URI differs from
                        // lastHtml; otherwise the dialog shows at once with empty status.
                        if( isNewHtml( item.uri ) )
                        {
                            gettingTrackInfoItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask( new Audio588441_StreamStatusListener( this, item ) );
                            trackInfoTask = streamTask;
                            streamTask.execute( item.uri );
                        }
                        else
                            showTrackInfo( item, ShoutcastStatus.empty() );
                    }
                    else
                    {
                        gettingTrackInfoItem = item;
                        TrackInfoListener listener = new Audio588441_TrackTagsListener( this, item );

                        // Assets are opened from the playlist folder; an asset that cannot be
                        // opened posts a fallback runnable for the item.
                        if( item.isAsset() )
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask( listener );
                            trackInfoTask = assetTask;

                            try
                            {
                                String trackUri = item.uri;
                                String localPlaylistDirectory = playlist.folder;
                                // Example: folder "music" and URI "a.mp3" gives "music/a.mp3"; an
                                // empty or null folder uses the URI alone.
                                String assetPath = ( localPlaylistDirectory != null && ! "".equals( localPlaylistDirectory ) )
                                    ? localPlaylistDirectory + "/" + trackUri
                                    : trackUri;
                                assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( assetPath ) } );
                            }
                            catch( IOException e )
                            {
                                // Clears the lookup state before posting the fallback, so a later
                                // request can start cleanly.
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if( handler != null )
                                    handler.post( new Audio588441_ItemInfoFallback( this, item ) );
                            }
                        }
                        else
                        {
                            // Neither a live stream nor an asset, so the tags are read from the
                            // item's URI.
                            UrlMetadataTask urlTask = new UrlMetadataTask( listener );
                            trackInfoTask = urlTask;
                            urlTask.execute( item.uri );
                        }
                    }
                }
                else
                {
                    // No track to look up, so close the progress dialog
                    if( handler != null )
                        handler.post( new Audio588441_TrackInfoFailure( this ) );
                }
                break;
        }
    }

    /**
     * With stream status, the title gains the current song after a blank line and the stream
     * status gains five lines; otherwise only the item title is kept. Artist, album and year are
     * always cleared, and the description comes from the item.
     */
    private void fillTrackInfo( AudioItem item, ShoutcastStatus status )
    {
        String shoutcastInfo;
        if( status != null && status != ShoutcastStatus.empty() )
        {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Tune" give "Radio", a blank line, then "Tune";
            // an empty song title leaves "Radio".
            trackInfoTitle = status.getSongTitle().length() > 0
                ? item.title + separator + separator + status.getSongTitle()
                : item.title;
            // A streamStatus other than 0 reads as online; the listener counts and bitrate fill
            // the format strings.
            shoutcastInfo = getString( status.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + separator
                + getString( R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners ) + separator
                + getString( R.string.metadata_peak_listeners, status.peakListeners ) + separator
                + getString( R.string.metadata_max_listeners, status.maxListeners ) + separator
                + getString( R.string.metadata_bitrate, status.bitrate );
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Cleared so nothing left over from a previous track shows, because onPrepareDialog hides
        // empty sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for a finished lookup: it clears the lookup state and then, on the handler,
     * swaps the progress dialog for the filled track info dialog with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus status)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        // Posting moves the dialog work onto the UI thread whichever thread delivered the result.
        if( handler != null )
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog( DialogId.GETTING_TRACK_INFO );
                        fillTrackInfo( item, status );
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog( DialogId.TRACK_INFO );
                        isNewHtml( item.uri );
                    }
                }
            );
    }

}
