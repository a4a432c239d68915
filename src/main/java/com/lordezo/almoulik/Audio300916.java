/*
 * Shows an audio playlist with player controls and connects it to two services: AudioService for
 * playback and AudioCacheService for downloaded copies. The playlist is built straight from
 * resource arrays, or it comes from Audio300916_PlaylistManager, which is asked by intent to load,
 * expand or save it and whose broadcasts are handled in PlaylistManagerReceiver. onStart binds
 * both services and registers three local receivers, and onStop saves, cancels the cache sync
 * task, unbinds and unregisters, so most uses of the service fields first check them for null.
 * Broadcasts from AudioService drive the seek bar, the title and the play/pause buttons. Row
 * context menus lead to playing, downloading, set-as-ringtone with permission steps, sharing, and
 * a track info dialog filled by background tasks; shuffle and repeat modes are stored in shared
 * preferences and win over the playlist's own values.
 */
package com.lordezo.almoulik;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the transport buttons and mode indicators, and its
 * own row click and row context menu listener; refreshPlaylistAdapter passes this instance for
 * both adapter roles.
 */
public class Audio300916
extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean loggingEnabled = true;
    /**
     * Static, so it is shared by all instances; isParentReachable is its only use here.
     */
    private static AndromoActivity.ParentNavigation activityHelper = new AndromoActivity.ParentNavigation();

    private int themeColor;
    /**
     * Position of this class name in the activity_000_classes array, found once in onCreate. It
     * stays -1 when the name is absent, and it is passed to ActivityTitles.get to build the
     * fallback share text.
     */
    int activityIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the last text given to setTrackTitleText, even when no title view was found. It is
     * compared with the no_track string to decide whether a title may be replaced or cleared, and
     * it is saved in the instance state.
     */
    private String statusText;
    /**
     * The pending "set as" request: sound kind 1 to 3 here, and the track position in
     * pendingTrackPosition. Both are -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Audio300916.PlaylistCacheSyncTask playlistSyncTask;
    private Toast toast = null;
    /**
     * Tint for the controls and for active mode indicators. applyThemeColors replaces it, first at
     * the end of onCreate.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Dimmer tint for inactive shuffle and repeat indicators. applyThemeColors derives it from the
     * toolbar theme.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * True only once onServiceConnected has run. serviceBindRequested is set before bindService so
     * that onStart and playTrack do not bind again while a connection is pending, and onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * Takes the return value of bindService, so it is already true while binding is in progress
     * and not only after onServiceConnected.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private View trackInfoView;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean timeViewToggle = false;
    /**
     * Used to move task callbacks and dialog changes onto the main thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * trackInfoTitle to trackInfoScrollY are the texts and scroll offset of the info dialog (id
     * 2). showTrackInfo sets them, onPrepareDialog shows them, and they survive recreation through
     * the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The track whose details are being fetched while the progress dialog (id 3) is up. It is
     * saved in the instance state, so after recreation onCreate treats the info request as still
     * active.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoLoadTask;
    /**
     * Read by isNewBadHtml. A live stream whose uri equals this value skips the network fetch and
     * gets an empty result.
     */
    volatile String lastBadHtml;
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra. Whichever of refreshPlaylistAdapter or
     * onServiceConnected first finds both a playlist and a service consumes it, and it is reset to
     * -1 afterwards.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    /**
     * True when the playlist is managed through Audio300916_PlaylistManager rather than built
     * directly. It controls the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainedInstance;
    /**
     * The refresh item is null until onCreateOptionsMenu runs. A refresh animation requested
     * before then is remembered in refreshAnimating and started once the item exists.
     * needRefreshAction decides whether the item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * May be replaced by the service's own Playlist object in onServiceConnected, after which
     * changes made here such as setCurrentIndex act on the service's instance directly.
     */
    private Playlist playlist;
    private AudioCacheApi playlistRefreshTask;
    /**
     * These views are looked up lazily. onStop and playTrack clear some of them so the next use
     * finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the info dialog is meant to be visible. Its OK and cancel handlers clear it, and
     * it is saved across recreation.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Builds share text of the form title (album, artist, year) followed by the uri when the item
     * allows sharing it. Parts that are null or empty are left out along with their commas, and
     * the result is passed through the listening_to format string.
     */
    private String getListeningToText(AudioItem listeningToItem) {
	String title = "";
	String album, artist, year;
	boolean hasAlbum;
	boolean hasArtist;
	boolean hasYear;
		if (listeningToItem != null) {
			String itemTitle = listeningToItem.title;
			// A track with a title uses title and metadata. A track without one falls back to its
			// uri alone, and a null item leaves the title empty.
			if (itemTitle != null && itemTitle.length() > 0) {
				title = itemTitle;
				album = listeningToItem.album;
				artist = listeningToItem.artist;
				year = listeningToItem.year;
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;
				// Example: album empty, artist "A", year "1999" gives "Song (A, 1999)". With only
				// year "1999" it gives "Song (1999)", and with no metadata there are no
				// parentheses.
				if(hasAlbum || hasArtist || hasYear) {
					title += " (";
					if(hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if(hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title = title + ")";
				}
				// The uri follows after one space. For a titled track the text before it is never
				// empty, so the space is always added there.
				if(listeningToItem.hasShareableUri()) {
					String uri = listeningToItem.uri;
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + uri;
				}
			} else {
				String uri = listeningToItem.uri;
				if(uri != null && uri.length() > 0) {
					title = listeningToItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Completes "set as" once the storage write permission is held. soundKind is 1 for
	 * ringtone, 2 for notification and 3 for alarm. It doubles as the permission request code, so
	 * onRequestPermissionsResult can tell the three apart. position is the track's index. Both
	 * stay in the pending fields until the outcome is known, and are reset to -1 on refusal,
	 * cancel or completion.
	 */
	private void requestPermissionAndSetAs(final int soundKind, final int position) {
		// Both values are stored before the permission check because the dialog listeners and
		// onRequestPermissionsResult run later and read them from the fields.
		pendingPermissionRequest = soundKind;
		pendingTrackPosition = position;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The system asks for a rationale after an earlier refusal. The explanation dialog
			// comes first, and the real request is made only if the user presses OK.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener onButton;
				DialogInterface.OnCancelListener cancel;
				onButton = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch(whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the stored sound kind (1 to 3), which
							// onRequestPermissionsResult maps back to the ringtone type.
							ActivityCompat.requestPermissions(Audio300916.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel (and any other button) drops the pending request, so a later
							// permission result cannot act on a stale track.
							pendingPermissionRequest = -1;
							pendingTrackPosition = -1;
							return;
						}
					}
				};
				cancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackPosition = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request),
						onButton, cancel);
			} else {
				// No rationale is needed, so the system prompt is shown at once. The result comes
				// back in onRequestPermissionsResult with soundKind as the request code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundKind);
			}
		} else {
			// Permission is already held, so the sound is set now and the pending state is
			// cleared. A soundKind outside 1 to 3 does nothing.
			switch(soundKind) {
			case 1: setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM); break;
			}
			pendingPermissionRequest = -1;
			pendingTrackPosition = -1;
		}
	}

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
	Intent initializeIntent = new Intent(
		"com.lordezo.almoulik.Audio300916.PlaylistManager.action.LOAD",
		null, this, Audio300916_PlaylistManager.class);
	initializeIntent.putExtra("com.lordezo.almoulik.PlaylistManager.extra.FILENAME",
		"Audio300916_playlist.json");
	initializeIntent.putExtra("com.lordezo.almoulik.PlaylistManager.extra.MAX_AGE_MILLISECS",
		maxAgeMillis);
	startService(initializeIntent);
    }

    /**
     * Fills the info dialog fields from the item and optional stream statistics. The artist, album
     * and year fields are emptied so that onPrepareDialog hides those sections.
     */
    private void showTrackInfo(AudioItem item, StreamInfo result) {
	String popupMessage = "";
	// StreamInfo.empty() is compared by reference, so only that shared instance (or null) counts
	// as having no statistics.
	if(result != null && result != StreamInfo.empty()){
	    popupMessage += getString(result.status != 0 ?
		    R.string.metadata_status_online : R.string.metadata_status_offline);
	    popupMessage += (System.getProperty("line.separator"));
	    popupMessage += getString(R.string.metadata_current_listeners,
		    result.currentListeners, result.listenerLimit);
	    popupMessage += (System.getProperty("line.separator"));
	    popupMessage += getString(R.string.metadata_peak_listeners,
		    result.peakListeners);
	    popupMessage += (System.getProperty("line.separator"));
	    popupMessage += getString(R.string.metadata_max_listeners,
		    result.maxListeners);
	    popupMessage += (System.getProperty("line.separator"));
	    popupMessage += getString(R.string.metadata_bitrate,
		    result.bitrate);
	    // Example: title "Radio" with current song "X - Y" becomes "Radio", a blank line, then "X
	    // - Y". An empty current song leaves the plain title.
	    trackInfoTitle = result.getCurrentSong().length() > 0 ?
		    item.title
		    + System.getProperty("line.separator")
		    + System.getProperty("line.separator")
		    + result.getCurrentSong() : item.title;
	} else {
	    trackInfoTitle = item.title;
	}
	// Stays an empty string when there are no statistics, which hides the statistics section of
	// the dialog.
	trackInfoShoutcast = popupMessage;
	trackInfoArtist = "";
	trackInfoAlbum = "";
	trackInfoYear = "";
	trackInfoDescription = item.description;
    }

    /**
     * Runs when a background info task finishes, possibly off the main thread. It clears the task
     * state at once and then, on the main thread, swaps the progress dialog (3) for the info
     * dialog (2), scrolled back to the top.
     */
    private void onTrackInfoResult(final AudioItem item, final StreamInfo result) {
	infoLoadTask = null;
	pendingInfoItem = null;
	if(mainHandler != null) {
	    mainHandler.post(new Runnable() {
	@Override
		public void run() {
		    removeDialog(3);
		    showTrackInfo(item, result);
		    trackInfoScrollY = 0;
		    showingTrackInfo = true;
		    showDialog(2);
		    isNewBadHtml(item.uri);
		    }
		});
	    }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode value) {
	ImageButton shuffleIndicator;
	shuffleIndicator = findViewById(R.id.indicator_shuffle);
	if (shuffleIndicator != null) {
		// SHUFFLE only changes the tint to the accent colour and keeps whatever drawable is
		// already set. Every other mode resets the shuffle icon with the dimmer tint.
		switch (value) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}
    }

    /**
     * Applies the shuffle mode everywhere it lives: the activity playlist, the service's playlist,
     * the indicator and the "PLAYLIST_MODE" preference. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String message) {
	if(playlist != null) {
	    playlist.shuffleMode = value;
	    // Turning shuffle on builds a new shuffle order for the local playlist first, so it can be
	    // handed to the service below.
	    if(value == Playlist.ShuffleMode.SHUFFLE) {
		playlist.shuffle();
	    }
	}
	Playlist servicePlaylist;
	servicePlaylist = null;
	if(audioService != null) {
	    servicePlaylist = audioService.getPlaylist();
	}
	if (servicePlaylist != null) {
		servicePlaylist.shuffleMode = value;
		if(value == Playlist.ShuffleMode.SHUFFLE) {
			boolean orderCopied = false;
			// The local order is copied when its length matches the service's track count, or when
			// the service has no tracks. Example: 5 local entries and 5 service tracks are copied;
			// 4 service tracks instead get their own shuffle.
			if (playlist != null && playlist.shuffleOrder != null
					&& (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0
						|| playlist.shuffleOrder.size() == servicePlaylist.tracks.size())) {
				// A copy rather than the same list, so later reshuffles of one playlist do not
				// change the other.
				servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
				orderCopied = true;
			}
			if (!orderCopied) {
				servicePlaylist.shuffle();
			}
		}
	}
	updateShuffleIndicator(value);
	SharedPreferences prefs;
	prefs = getPlayerPreferences();
	if(prefs != null) {
	    SharedPreferences.Editor edit;
	    edit = prefs.edit();
	    if(edit != null) {
		edit.putString("PLAYLIST_MODE", value.name());
		// commit writes synchronously, so the next read of the preference already sees the new
		// mode.
		edit.commit();
	    }
	}
	if(message != null && message.length() > 0) {
	    showToast(message);
	}
    }

    private void updateRepeatIndicator(Playlist.RepeatMode value) {
	ImageView repeatIndicator;
	repeatIndicator = findViewById(R.id.indicator_repeat);
	if (repeatIndicator != null) {
		// ONE_TRACK is the only mode with the repeat-one icon. OFF and unknown values show the
		// plain icon with the dimmer tint.
		switch (value) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}
    }

    /**
     * Repeat mode goes first to the service, then to the local playlist, the indicator and the
     * "REPEAT_MODE" preference. The toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String message) {
	if(audioService != null) {
	    audioService.setRepeatMode(value);
	}
	if(playlist != null) {
	    playlist.repeatMode = value;
	}
	updateRepeatIndicator(value);
	SharedPreferences prefs = getPlayerPreferences();
	if(prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if(editor != null) {
		editor.putString("REPEAT_MODE", value.name());
		editor.commit();
	    }
	}
	if(message != null && message.length() > 0) {
	    showToast(message);
	}
    }

    /**
     * The same click listener is attached to both OK and Cancel, and it tells them apart by
     * whichButton. Dismissing with back or outside the dialog goes to onCancel instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onPositive,
	    DialogInterface.OnCancelListener onCancel) {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, onPositive)
		.setNegativeButton(android.R.string.cancel, onPositive)
		.setOnCancelListener(onCancel).create().show();
    }

    private void updatePlayPauseButtons(boolean showPause) {
	// The pause button appears only when showPause is true and this screen's playlist is the one
	// loaded in the service; otherwise play is shown. Exactly one of the two is visible whenever
	// both views exist.
	boolean isPlaylistPlaying = showPause && isPlaylistPlaying();
	if(playButton == null) {
	    playButton = findViewById(R.id.play);
	}
	if(playButton != null) {
	    playButton.setVisibility(isPlaylistPlaying ? View.GONE : View.VISIBLE);
	}
	if(pauseButton == null) {
	    pauseButton = findViewById(R.id.pause);
	}
	if(pauseButton != null) {
	    pauseButton.setVisibility(isPlaylistPlaying ? View.VISIBLE : View.GONE);
	}
    }

    private boolean isNewBadHtml(String baseUrl) {
	// Any non-null uri counts as new while lastBadHtml is null. A null uri is never new, so such
	// streams take the empty-result path.
	return baseUrl != null &&
		    !baseUrl.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
	// Needs the cache service bound to map the cache name to a path, then checks that file on
	// disk. A missing service or an empty name gives false.
	return audioCacheService != null && fileName != null && fileName.length() > 0
		&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Used on API 23 and above when the app may not change system settings. The system
     * write-settings screen opens for this package with request code 50, and onActivityResult
     * continues the set-as flow if access was granted.
     */
    private void requestWriteSettingsAndSetAs(final int soundKind, final int position) {
	pendingPermissionRequest = soundKind;
	pendingTrackPosition = position;
	DialogInterface.OnClickListener moveOn;
	moveOn = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int whichButton) {
		switch(whichButton) {
		case DialogInterface.BUTTON_POSITIVE:
		    Intent writeSettings;
		    writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		    writeSettings.setData(Uri.parse("package:com.lordezo.almoulik"));
		    startActivityForResult(writeSettings, 50);
		    return;
		case DialogInterface.BUTTON_NEGATIVE:
		default:
		    pendingPermissionRequest = -1;
		    pendingTrackPosition = -1;
		    return;
		}
	    }
	};
	DialogInterface.OnCancelListener cancel;
	cancel = new DialogInterface.OnCancelListener() {
	    @Override
	    public void onCancel(DialogInterface dialog) {
		pendingPermissionRequest = -1;
		pendingTrackPosition = -1;
	    }
	};
	showPermissionDialog(getString(R.string.write_settings_permission_request),
		moveOn, cancel);
    }

    private void syncPlaylistWithService(Playlist newPlaylist) {
	if(audioService != null && newPlaylist != null) {
	    Playlist servicePlaylist = audioService.getPlaylist();
	    if(servicePlaylist != null) {
		Playlist.validateState();
		boolean playlistSame = true;
		// Distinct Playlist objects are compared field by field. The same object, or equal fields,
		// counts as unchanged and only the player state and service hand-off below apply.
		if(playlist != servicePlaylist) {
		    if(playlist != null) {
			if(!EqualityUtils.equal(servicePlaylist.name, playlist.name)
				|| !EqualityUtils.equal(servicePlaylist.id, playlist.id)
				|| !EqualityUtils.equal(servicePlaylist.description, playlist.description)
				|| !EqualityUtils.equal(servicePlaylist.folder, playlist.folder)
				|| !EqualityUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
				|| !EqualityUtils.equal(servicePlaylist.options, playlist.options)
				|| !EqualityUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
				|| !EqualityUtils.equal(servicePlaylist.startIndex, playlist.startIndex)
				|| !EqualityUtils.equal(servicePlaylist.tracks, playlist.tracks)
				|| !EqualityUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
			    playlistSame = false;
			}
		    } else {
			playlistSame = false;
		    }
		}
		if(!playlistSame) {
		    // The service is playing a different playlist, so it is left untouched and the method
		    // returns without calling setPlaylist.
		    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
			return;
		    }
		    // The service's own index is trusted only while it still points at the item the
		    // service reports as current.
		    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
		    if(serviceTrackIndex == -1 || !AudioItem.isSame(servicePlaylist.getTrack(serviceTrackIndex),
			    audioService.getCurrentItem())) {
			AudioItem serviceItem = audioService.getCurrentItem();
			serviceTrackIndex = -1;
			if(serviceItem != null) {
			    if(newPlaylist.tracks != null) {
				int size = newPlaylist.tracks.size();
				for(int n = 0; n < size; n++) {
				    if(serviceItem.equals(newPlaylist.tracks.get(n))) {
					serviceTrackIndex = n;
					break;
				    }
				}
			    }
			    if(serviceTrackIndex == -1) {
				String targetUri = serviceItem.uri;
				if(newPlaylist.tracks != null && targetUri != null) {
				    int size = newPlaylist.tracks.size();
				    for(int n = 0; n < size; n++) {
					if(targetUri.equalsIgnoreCase(newPlaylist.tracks.get(n).uri)) {
					    serviceTrackIndex = n;
					    break;
					}
				    }
				}
			    }
			}
		    }
		    // When no match was found (-1) or the index is out of range, newPlaylist keeps its own
		    // current index.
		    if(newPlaylist.isValidIndex(serviceTrackIndex)) {
			newPlaylist.setCurrentIndex(serviceTrackIndex);
		    }
		}
		// Copying the service state lets the list rows show whether the current track is playing
		// or paused.
		newPlaylist.playerState = audioService.getState();
	    }
	    // Reached also when the service has no playlist yet. The new playlist is handed over and
	    // the service's error counter restarts from zero.
	    audioService.setPlaylist(newPlaylist);
	    audioService.errorCount = 0;
	}
    }

    private void showToast(String message) {
	if(message != null && message.length() > 0) {
	    // A single Toast is reused, so a new message replaces the visible text instead of queuing
	    // another toast behind it.
	    if(toast == null) {
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    }
	    if(toast != null) {
		toast.setText(message);
		toast.show();
	    }
	}
    }

    private void applyThemeColors(int accent) {
	// 0xffffffff means no accent colour was supplied, so one that contrasts with the toolbar
	// theme's primary colour is derived. If the theme attribute cannot be resolved, the previous
	// accentColor is kept.
	if(accent == 0xffffffff) {
	    int toolbarThemeId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
	    if (toolbarThemeId != 0) {
		accent = ThemeUtils.getContrastingColor(
			ThemeUtils.getThemePrimaryColor(this, toolbarThemeId));
		accentColor = accent;
	    }
	} else {
	    accentColor = accent;
	}
	// Starts equal to the accent and is dimmed against the toolbar primary colour when a toolbar
	// theme exists. It tints only the shuffle and repeat indicators below.
	secondaryColor = accentColor;
	int toolbarThemeId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
	if(toolbarThemeId != 0) {
	    secondaryColor = ThemeUtils.getDimmedColor(
		    ThemeUtils.getThemePrimaryColor(this, toolbarThemeId), accentColor);
	}
	ImageView myView = findViewById(R.id.play);
	if(myView != null) {
	    myView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}
	myView = findViewById(R.id.pause);
	if(myView != null) {
	    myView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}
	TextView trackTitleView = findViewById(R.id.track_title);
	if (trackTitleView != null) {
		trackTitleView.setTextColor(accentColor);
	}
	TextView myTextView = findViewById(R.id.time_current);
	if(myTextView != null) {
	    myTextView.setTextColor(accentColor);
	}
	ImageView prevButton = findViewById(R.id.prev);
	if(prevButton != null) {
	    prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView nextButton = findViewById(R.id.next);
	if(nextButton != null) {
	    nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}
	myView = findViewById(R.id.indicator_shuffle);
	if(myView != null) {
	    myView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	}
	myView = findViewById(R.id.indicator_repeat);
	if(myView != null) {
	    myView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	}
	myTextView = findViewById(R.id.time_total);
	if(myTextView != null) {
	    myTextView.setTextColor(accentColor);
	}
    }

    private void setAsRingtoneOrSound(int position, int type) {
	// The checks run in order: storage mounted, a playlist, a valid position, not a live stream,
	// then telephony (for ringtones only). Each failure shows its own long toast instead of
	// starting the service.
	if(isExternalStorageMounted()) {
	    AudioItem itemToSet = null;
	    if(playlist != null) {
		if(playlist.isValidIndex(position)) {
		    itemToSet = playlist.getTrack(position);
		}
		if(itemToSet != null) {
		    if(itemToSet.type.isLiveStream()) {
			String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		    } else if(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
			// The track, the playlist folder and the RingtoneManager type go to
			// SetRingtoneService. Its result comes back as a broadcast that SetRingtoneReceiver is
			// registered for.
			Intent setIntent = new Intent(this, SetRingtoneService.class);
			setIntent.putExtra("com.lordezo.almoulik.SetRingtoneService.AUDIO_ITEM", itemToSet);
			setIntent.putExtra("com.lordezo.almoulik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			setIntent.putExtra("com.lordezo.almoulik.SetRingtoneService.RINGTONE_TYPE", type);
			startService(setIntent);
		    } else {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    }
		} else {
		    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	    } else {
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    }
	} else {
	    String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
	    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
    }

    private void setTotalTimeText(String text) {
	if(totalTimeView == null) {
	    totalTimeView = findViewById(R.id.time_total);
	}
	if(totalTimeView != null) {
	    totalTimeView.setText(text);
	}
    }

    private void playTrack(int positionToPlay) {
	if(playlist != null) {
	    // The selected index changes even when nothing can be started because the adapter item or
	    // the service is missing.
	    playlist.setCurrentIndex(positionToPlay);
	}
	PlaylistAdapter playlistAdapter;
	playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
	AudioItem itemToPlay;
	itemToPlay = playlistAdapter != null ?
		(AudioItem)playlistAdapter.getItem(positionToPlay) : null;
	// Playback needs both a real item from the adapter and a connected service. Otherwise the call
	// only moves the selection.
	if(itemToPlay != null && audioService != null) {
	    audioService.setPlaylist(playlist);
	    audioService.errorCount = 0;
	    // Playback started by the user resets the error count and turns off continued playback
	    // before the start intent with TRACK_INDEX is sent.
	    audioService.setContinuePlayback(false);
	    Intent startServiceIntent;
	    startServiceIntent = new Intent(audioService.getPlayAction(), null, this,
		    audioService.getClass());
	    startServiceIntent.putExtra("com.lordezo.almoulik.extra.TRACK_INDEX", positionToPlay);
	    startService(startServiceIntent);
	    // Forces setTrackTitleText and updatePlayerUi to look up the title view again and to
	    // replace the title with the service's now-playing text.
	    trackTitleView = null;
	    // When the service is not bound yet, the UI is refreshed from onServiceConnected once
	    // binding completes.
	    if(!serviceBound) {
		serviceBindRequested = true;
		bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    } else {
		updatePlayerUi();
	    }
	}
    }

    private void setCurrentTimeText(String text) {
	if(currentTimeView == null) {
	    currentTimeView = findViewById(R.id.time_current);
	}
	if(currentTimeView != null) {
	    currentTimeView.setText(text);
	}
    }

    private static String getEventAction() {
	// Always returns "audio_event".
	return "Audio".toLowerCase()
		+ "_event";
    }

    private String getSoundTypeName(int type) {
	int nameResId;
	switch(type) {
	case RingtoneManager.TYPE_ALARM:
	    nameResId = R.string.alarm_sound;
	    break;
	case RingtoneManager.TYPE_NOTIFICATION:
	    nameResId = R.string.notification_sound;
	    break;
	case RingtoneManager.TYPE_RINGTONE:
	    nameResId = R.string.ringtone;
	    break;
	default:
	    // Only the three RingtoneManager types are named; callers in this class pass nothing else.
	    throw new IllegalArgumentException("Invalid type: " + type);
	}
	return getString(nameResId);
    }

    private void setTrackTitleText(String text) {
	// Recorded before the view lookup, so statusText reflects the intended title even when the
	// layout has no title view.
	statusText = text;
	if(trackTitleView == null) {
	    trackTitleView = findViewById(R.id.track_title);
	}
	if(trackTitleView != null) {
	    trackTitleView.setText(text);
	}
    }

    private void requestPlaylistExpand() {
	Intent playlistRequestIntent;
	playlistRequestIntent = new Intent(
		"com.lordezo.almoulik.Audio300916.PlaylistManager.action.EXPAND",
		null, getApplicationContext(), Audio300916_PlaylistManager.class);
	// The manager receives a playlist with this screen's name, effective modes and owner class
	// through the static setCurrentPlaylist before the service starts. The intent itself carries
	// only resource array ids and the file name.
	Playlist.LocalPlaylistBuilder playlistBuilder = new Playlist.LocalPlaylistBuilder(this);
	playlistBuilder.name = "Audio300916/playlist_0";
	playlistBuilder.type = Playlist.UpdatePolicy.AUTOMATIC;
	playlistBuilder.shuffleMode = getEffectiveShuffleMode();
	playlistBuilder.repeatMode = getEffectiveRepeatMode();
	playlistBuilder.ownerClassName = getClass().getName();
	Audio300916_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
	playlistRequestIntent.putExtra("com.lordezo.almoulik.PlaylistManager.extra.FILES_RES_ID",
		R.array.Audio300916_track_files);
	playlistRequestIntent.putExtra("com.lordezo.almoulik.PlaylistManager.extra.TITLES_RES_ID",
		R.array.Audio300916_track_titles);
	playlistRequestIntent.putExtra("com.lordezo.almoulik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		R.array.Audio300916_track_descriptions);
	playlistRequestIntent.putExtra("com.lordezo.almoulik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		R.array.Audio300916_track_types);
	playlistRequestIntent.putExtra("com.lordezo.almoulik.PlaylistManager.extra.FILENAME",
		"Audio300916_playlist.json");
	// Requests that the expanded playlist be written to the JSON file, so a later LOAD can find
	// it.
	playlistRequestIntent.putExtra("com.lordezo.almoulik.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		true);
	startService(playlistRequestIntent);
	// The animation stops when PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING
	// arrives.
	startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
	if(recyclerView == null) {
	    return;
	}
	// The adapter is created once with this activity as both listeners. Later calls only give it
	// the current playlist.
	if(recyclerView.getAdapter() == null) {
	    recyclerView.setAdapter(new PlaylistAdapter(this,
		    this, this,
		    playlist));
	} else {
	    PlaylistAdapter playlistAdapter;
	    playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
	    if(playlistAdapter != null) {
		playlistAdapter.setPlaylist(playlist);
	    }
	}
	restoreListPosition();
	if(playlist != null && audioService != null) {
	    // Auto-play starts only when the service is stopped, or paused on a different playlist, so
	    // existing playback of this list is never interrupted. The request is cleared even when it
	    // is skipped.
	    if(autoPlayTrackIndex >= 0) {
		boolean differentPlaylist;
		differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
		if(audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
		    playTrack(autoPlayTrackIndex);
		}
		autoPlayTrackIndex = -1;
		autoPlayPending = false;
	    } else if(autoPlayPending) {
		boolean differentPlaylist;
		differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
		if(audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
		    playTrack(0);
		}
		autoPlayPending = false;
	    }
	}
    }

    private SharedPreferences getPlayerPreferences() {
	// This file holds the shuffle and repeat modes under a fixed name, separate from the
	// per-activity file used for the list position.
	return getSharedPreferences("com.lordezo.almoulik.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
	Playlist.RepeatMode repeatMode = readStoredRepeatMode();
	// readStoredRepeatMode yields OFF when nothing is stored, so the playlist, service and default
	// values are reached only when it returns null.
	if(repeatMode == null) {
	    if(playlist != null) {
		repeatMode = playlist.repeatMode;
	    } else if(audioService != null) {
		repeatMode = audioService.getRepeatMode();
	    } else {
		repeatMode = Playlist.RepeatMode.OFF;
	    }
	}
	return repeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
	Playlist.ShuffleMode shuffleMode = readStoredShuffleMode();
	if(shuffleMode == null) {
	    if(playlist != null) {
		shuffleMode = playlist.shuffleMode;
	    } else if(audioService != null) {
		shuffleMode = audioService.getShuffleMode();
	    } else {
		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    }
	}
	return shuffleMode;
    }

    private Playlist.RepeatMode readStoredRepeatMode() {
	Playlist.RepeatMode playlistRepeatMode = null;
	SharedPreferences prefs = getPlayerPreferences();
	if(prefs != null) {
	    // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
	    playlistRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
		"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}
	return playlistRepeatMode;
    }

    private Playlist.ShuffleMode readStoredShuffleMode() {
	Playlist.ShuffleMode playlistMode = null;
	SharedPreferences prefs = getPlayerPreferences();
	if(prefs != null) {
	    // Same pattern as the repeat mode: SEQUENTIAL when unset, and an exception for an unknown
	    // stored name.
	    playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(
		"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}
	return playlistMode;
    }

    private void restoreListPosition() {
	int listIndex = 0;
	SharedPreferences prefs;
	// getPreferences is private to this activity class. The "listIndex" key is written by
	// saveListPosition.
	prefs = getPreferences(MODE_PRIVATE);
	if(prefs != null) {
	    listIndex = prefs.getInt("listIndex", 0);
	    if(layoutManager != null) {
		layoutManager.scrollToPosition(listIndex);
	    }
	}
    }

    private void saveListPosition() {
	int listIndex = 0;
	if(layoutManager != null) {
	    // Example: a partly visible row at the top gives the next row's position. When no row is
	    // fully visible the result is -1, which is saved as 0.
	    listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    if(listIndex == -1) {
		listIndex = 0;
	    }
	    SharedPreferences prefs;
	    prefs = getPreferences(MODE_PRIVATE);
	    if(prefs != null) {
		SharedPreferences.Editor edit = prefs.edit();
		if(edit != null) {
		    edit.putInt("listIndex", listIndex);
		    if(playlist != null) {
			// The player state and current track are written into the same commit as the list
			// position.
			edit.putString("playerState", playlist.playerState.name());
			edit.putInt("currentTrack", playlist.getCurrentIndex());
		    }
		    edit.commit();
		}
	    }
	}
    }

    private void resetSeekBar() {
	if(seekBar == null) {
	    seekBar = findViewById(R.id.seekbar);
	}
	if(seekBar != null) {
	    seekBar.setProgress(0);
	}
	// Only the current time is reset here; the total time and the title keep their values.
	setCurrentTimeText("0:00");
    }

    private boolean isPlaylistPlaying() {
	// True when the service holds this screen's playlist, even if playback is paused or stopped.
	return audioService != null && playlist != null
		&& playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSystemSettings() {
	// Before API 23 there is no runtime check for writing system settings, so it is treated as
	// allowed.
	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
		Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
	TelephonyManager telephonyManager;
	telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	// A device without a TelephonyManager is treated as having telephony. Only a phone type of
	// NONE turns off the ringtone option.
	return telephonyManager == null || telephonyManager.getPhoneType() !=
		TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
	// The first blink is scheduled after intervalMillis, and the running flag stops a second call
	// from scheduling another run.
	if(blinkTask != null) {
	    RepeatingTimer timer = blinkTask;
	    if(!timer.running) {
		timer.handler.postDelayed(timer.runnable, timer.intervalMillis);
		timer.running = true;
	    }
	}
    }

    private static boolean isExternalStorageMounted() {
	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
	// Expanding the refresh action view starts the animation. Without the menu item the request is
	// only remembered for onCreateOptionsMenu.
	if(refreshMenuItem != null) {
	    MenuItemCompat.expandActionView(refreshMenuItem);
	    refreshAnimating = false;
	} else {
	    refreshAnimating = true;
	}
    }

    private void stopRefreshAnimation() {
	if(refreshMenuItem != null) {
	    MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	refreshAnimating = false;
    }

    private void updatePlayerUi() {
	// The seek bar is looked up again on every call, since onStop clears the cached reference.
	seekBar = findViewById(R.id.seekbar);
	if(seekBar != null) {
	    // This branch runs only when the service holds this screen's playlist. Otherwise the
	    // controls are reset to the "no track" state below.
	    if(audioService != null && isPlaylistPlaying()) {
		seekBar.setEnabled(true);
		if(audioService.hasCurrentTrack()) {
		    int position;
		    String time;
		    seekBar.setMax(audioService.getDuration());
		    // The now-playing text replaces the title only when the title view is not cached or no
		    // real title is shown yet. A title set by broadcasts is therefore kept.
		    if(trackTitleView == null
			    || (statusText == null
			    || statusText.equals(getString(R.string.no_track)))) {
			setTrackTitleText(audioService.getNowPlayingText());
		    }
		    position = audioService.getCurrentPosition();
		    time = "0:00";
		    // A position of -1 means the service has none, and the bar and label fall back to 0
		    // and "0:00".
		    if(position != -1) {
			seekBar.setProgress(position);
			time = TimeFormatter.format(position);
		    } else {
			seekBar.setProgress(0);
		    }
		    setCurrentTimeText(time);
		    time = "0:00";
		    int duration = audioService.getDuration();
		    if(duration != -1) {
			time = TimeFormatter.format(duration);
		    }
		    setTotalTimeText(time);
		    // progressUpdater then keeps moving the bar every second while playback continues.
		    if(audioService.isPlaying()) {
			seekBar.postDelayed(progressUpdater, 1000L);
		    }
		} else {
		    seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
@Override
		    public void onProgressChanged(SeekBar seekBar, int progress,
			    boolean fromUser) {
			// Calls to setProgress from code also reach this listener with fromUser false. Only
			// user drags seek, and only while the service plays this playlist.
			if(fromUser) {
			    if(audioService != null) {
				if(isPlaylistPlaying()) {
				    audioService.seekTo(progress);
				}
				setCurrentTimeText(TimeFormatter.format(progress));
			    }
			}
		    }

@Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
			// Nothing to do.
		    }

@Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
			// Nothing to do.
		    }
		});
		updatePlayPauseButtons(audioService.isPlaying());
	    } else {
		// Idle state: the bar is disabled, both times are zeroed, the title shows no_track,
		// blinking stops and the rows are redrawn.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitleText(getString(R.string.no_track));
		showStatusText();
		RecyclerView.Adapter playlistAdapter;
		playlistAdapter = recyclerView.getAdapter();
		if(playlistAdapter != null) {
		    playlistAdapter.notifyDataSetChanged();
		}
	    }
	}
    }

    private void savePlaylist() {
	Intent savePlaylistIntent;
	savePlaylistIntent = new Intent(
		"com.lordezo.almoulik.Audio300916.PlaylistManager.action.SAVE",
		null, this, Audio300916_PlaylistManager.class);
	savePlaylistIntent.putExtra("com.lordezo.almoulik.PlaylistManager.extra.FILENAME",
		"Audio300916_playlist.json");
	// The manager service reads the playlist from this static slot, so it is set before the SAVE
	// intent is sent.
	Audio300916_PlaylistManager.setCurrentPlaylist(playlist);
	startService(savePlaylistIntent);
    }

    private void updateModeIndicators() {
	updateShuffleIndicator(getEffectiveShuffleMode());
	updateRepeatIndicator(getEffectiveRepeatMode());
    }

    private void showStatusText() {
	// Stops the blink timer and makes the time visible again, since the timer may have left it
	// hidden mid-blink.
	if(blinkTask != null && currentTimeView != null) {
	    blinkTask.stop();
	    currentTimeView.setVisibility(View.VISIBLE);
	}
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
	    // Gets the service instance from the binder's serviceReference.
	    audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
	    serviceBound = true;
	    updatePlayerUi();
	    // A service already paused on this playlist shows the blinking time at once.
	    if(audioService != null && isPlaylistPlaying()
		    && audioService.getState() == AudioService.State.Paused) {
		startBlinking();
	    }
	    if(playlist != null && audioService != null) {
		final Playlist servicePlaylist;
		servicePlaylist = audioService.getPlaylist();
		// A service with no tracks takes this screen's playlist. If it already holds the same
		// playlist, the activity adopts the service's object so selection and state are shared.
		if(servicePlaylist == null || servicePlaylist.size() == 0) {
		    audioService.setPlaylist(playlist);
		    audioService.errorCount = 0;
		    audioService.setContinuePlayback(false);
		} else if(playlist.isSamePlaylist(servicePlaylist)) {
		    playlist = servicePlaylist;
		    audioService.errorCount = 0;
		    audioService.setContinuePlayback(false);
		    PlaylistAdapter playlistAdapter;
		    playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		    if(playlistAdapter != null) {
			playlistAdapter.setPlaylist(servicePlaylist);
		    }
		}
		// Unlike refreshPlaylistAdapter, this path plays the pending auto-play track without
		// checking the service state first.
		if(autoPlayTrackIndex >= 0) {
		    playTrack(autoPlayTrackIndex);
		    autoPlayTrackIndex = -1;
		    autoPlayPending = false;
		} else if(autoPlayPending) {
		    playTrack(0);
		    autoPlayPending = false;
		}
	    }
	    updateModeIndicators();
	}

@Override
	public void onServiceDisconnected(ComponentName arg0) {
	    serviceBound = false;
	}
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
	    // The cache connection picks "audio_cache.dat" as the active cache file. Any other file
	    // that was active is registered and saved before the switch.
	    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
	    cacheServiceBound = true;
	    String filename;
	    filename = "audio_cache.dat";
	    AudioCacheService cacheService;
	    cacheService = audioCacheService;
	    if((filename != null) && (filename.length() > 0)) {
		// No cache is loaded yet, so the file is set directly.
		if(cacheService.currentCache == null) {
		    cacheService.setCurrentFile(filename, false);
		} else if(!filename.equals(cacheService.currentFilename)) {
		    if((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0)) {
			cacheService.setCurrentFile(filename, true);
		    } else {
			// A different named cache is active, so it is registered and saved under its own name
			// before the switch.
			AudioCacheService.registerCache(cacheService.currentFilename,
			cacheService.currentCache);
			cacheService.save(cacheService.currentFilename);
			cacheService.setCurrentFile(filename, false);
		    }
		}
	    }
	    // A per-screen cache file, when present and not active, is merged into the active cache by
	    // AudioCacheLoader and then deleted, as the MERGE_AND_DELETE extra requests.
	    filename = "Audio300916_cache.dat";
	    cacheService = audioCacheService;
	    if((filename != null) && (filename.length() > 0)) {
		if(!AudioCacheService.isNotFound(cacheService, filename)){
		    if(!filename.equals(cacheService.currentFilename)) {
			Intent loaderIntent;
			loaderIntent = new Intent(cacheService,
			AudioCacheLoader.class);
			loaderIntent.putExtra("com.lordezo.almoulik"
				+ ".extra.FILENAME", filename);
			loaderIntent.putExtra("com.lordezo.almoulik"
				+ ".extra.MERGE_AND_DELETE", true);
			cacheService.startService(loaderIntent);
		    }
		}
	    }
	    // Each connection starts a new sync task that reconciles cache entries with the files on
	    // disk. onStop cancels it.
	    playlistSyncTask = new PlaylistCacheSyncTask();
	    playlistSyncTask.activity = Audio300916.this;
	    playlistSyncTask.execute();
	}

@Override
	public void onServiceDisconnected(ComponentName arg0) {
	    cacheServiceBound = false;
	    playlistRefreshTask = null;
	}
    };

    // Makes the current time blink while playback is paused.
    private RepeatingTimer blinkTask = new RepeatingTimer(new Runnable() {
@Override
	public void run() {
	    int newVisibility;
	    if(currentTimeView != null) {
		// Each tick flips visibility, so the time shows on one tick and hides on the next.
		if (timeViewToggle) {
		    newVisibility = View.VISIBLE;
		} else {
		    newVisibility = View.INVISIBLE;
		}
		currentTimeView.setVisibility(newVisibility);
		timeViewToggle = !timeViewToggle;
	    }
	}
    });

    private Runnable progressUpdater = new Runnable() {
@Override
	public void run() {
	    int pos;
	    if(audioService != null) {
		if(seekBar != null) {
		    // -1 means the service has no position, and the label then shows "0:00".
		    pos = audioService.getCurrentPosition();
		    if(pos != -1) {
			seekBar.setProgress(pos);
			setCurrentTimeText(TimeFormatter.format(pos));
		    } else {
			seekBar.setProgress(pos);
			setCurrentTimeText("0:00");
		    }
		    // The updater schedules itself again one second later only while playing. After a
		    // pause or stop it ends until updatePlayerUi posts it again.
		    if(audioService.isPlaying()) {
			seekBar.postDelayed(progressUpdater, 1000L);
		    }
		}
	    }
	}
    };

    @Override
    public final void onItemClick(int positionToPlay) {
	// Negative positions are ignored.
	if(positionToPlay < 0) {
	    return;
	}
	playTrack(positionToPlay);
	getEventAction();
	getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
	// The group id encodes the action and the item id the track position; onContextItemSelected
	// reads both. Group 6 (track info) is added only when the track exists.
	if(playlist == null) {
	    return;
	}
	AudioItem item;
	if(playlist.isValidIndex(position)) {
	    item = playlist.getTrack(position);
	    if(item != null) {
		menu.setHeaderTitle(item.title);
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	    } else {
		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }
	    // The ringtone entry appears only on devices that hasTelephony accepts, matching the check
	    // in setAsRingtoneOrSound.
	    if(ringtoneEnabled && hasTelephony()) {
		menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	    }
	    if(notificationSoundEnabled) {
		menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	    }
	    if(alarmSoundEnabled) {
		menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	    }
	    if(shareEnabled) {
		menu.add(4, position, 0, R.string.audio_context_menu_share);
	    }
	}
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
@Override
	public void onReceive(Context context, Intent receivedIntent) {
	    String receivedAction;
	    receivedAction = receivedIntent.getAction();
	    if(!"com.lordezo.almoulik.SetRingtoneService.RINGTONE_SET".equals(receivedAction)) {
		"com.lordezo.almoulik.SetRingtoneService.ERROR".equals(receivedAction);
	    }
	}
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded playlists replace the
     * screen's playlist with the stored modes, NOT_LOADED starts an expansion from the resource
     * arrays, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
@Override
	public void onReceive(Context context, Intent receivedIntent) {
	    String receivedAction;
	    receivedAction = receivedIntent.getAction();
	    Playlist managerPlaylist;
	    if("com.lordezo.almoulik.Audio300916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(receivedAction)) {
		// Computed against the old playlist, before it is replaced. It is true only when a service
		// exists and holds either no playlist or the same playlist as this screen.
		boolean playerStopped = true;
		if(audioService == null
			|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
		    playerStopped = false;
		}
		Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
		Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
		// Another load may replace this static slot, so the playlist is read once, when the
		// broadcast arrives.
		managerPlaylist = Audio300916_PlaylistManager.getCurrentPlaylist();
		if(managerPlaylist != null) {
		    playlist = managerPlaylist;
		    playlist.repeatMode = repeatMode;
		    playlist.shuffleMode = shuffleMode;
		    syncPlaylistWithService(playlist);
		    refreshPlaylistAdapter();
		    updateModeIndicators();
		    savePlaylist();
		    // The service exists whenever this flag is true, so it receives the new playlist here
		    // even after syncPlaylistWithService returned early.
		    if(playerStopped) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
		    }
		    updatePlayerUi();
		    if(audioService != null && isPlaylistPlaying()
			    && audioService.getState() == AudioService.State.Paused) {
			startBlinking();
		    }
		}
	    } else if("com.lordezo.almoulik.Audio300916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(receivedAction)) {
		// Nothing saved could be loaded, so the playlist is rebuilt from the resource arrays.
		requestPlaylistExpand();
	    } else if("com.lordezo.almoulik.Audio300916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(receivedAction)) {
		boolean playerStopped = true;
		if(audioService == null
			|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
		    playerStopped = false;
		}
		Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
		Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
		managerPlaylist = Audio300916_PlaylistManager.getCurrentPlaylist();
		if(managerPlaylist != null) {
		    playlist = managerPlaylist;
		    playlist.repeatMode = repeatMode;
		    playlist.shuffleMode = shuffleMode;
		    syncPlaylistWithService(playlist);
		    refreshPlaylistAdapter();
		    updateModeIndicators();
		    if(playerStopped) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
		    }
		}
		// Runs even when the manager has no playlist, so the refresh animation always ends on this
		// broadcast.
		stopRefreshAnimation();
	    } else if(!"com.lordezo.almoulik.Audio300916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(receivedAction)
		    && "com.lordezo.almoulik.Audio300916.PlaylistManager.broadcast.ERROR".equals(receivedAction)) {
		PlaylistStatus status;
		String statusString;
		statusString = receivedIntent.getStringExtra(
			"com.lordezo.almoulik.PlaylistManager.extra.STATUS");
		if(statusString != null) {
		    // valueOf throws when the status text is not a PlaylistStatus name.
		    status = PlaylistStatus.valueOf(statusString);
		    switch(status) {
		    case ERROR_EXPANDING:
			stopRefreshAnimation();
			break;
		    default:
			break;
		    }
		}
	    }
	}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
@Override
	public void onReceive(Context context, Intent receivedIntent) {
	}
    }

    /**
     * Handles broadcasts from AudioService only while the service holds this screen's playlist;
     * all others are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
@Override
	public void onReceive(Context context, Intent receivedIntent) {
	    final String action;
	    action = receivedIntent.getAction();
	    if(!isPlaylistPlaying()) {
		return;
	    }
	    AudioService.State oldState;
	    if("com.lordezo.almoulik.broadcast.STATE_CHANGED".equals(action)) {
		String oldStateString;
		oldStateString = receivedIntent.getStringExtra("com.lordezo.almoulik.extra.STATE");
		receivedIntent.getIntExtra("com.lordezo.almoulik.extra.PLAYER_TYPE", 0);
		// The STATE extra is parsed with valueOf and switched on, so a missing or unknown name
		// throws here.
		oldState = AudioService.State.valueOf(oldStateString);
		switch(oldState) {
		case Preparing:
		    if(audioService != null) {
			setTrackTitleText(audioService.getNowPlayingText());
		    }
		    updatePlayPauseButtons(true);
		    showStatusText();
		    if(seekBar != null) {
			seekBar.setProgress(0);
		    }
		    setCurrentTimeText("0:00");
		    break;
		case Stopped:
		    resetSeekBar();
		    updatePlayPauseButtons(false);
		    showStatusText();
		    // After a stop, a real title is cleared to an empty string, while the no_track text
		    // stays.
		    if(statusText != null) {
			if(!statusText.equals(getString(R.string.no_track))) {
			    setTrackTitleText("");
			}
		    }
		    break;
		case Playing:
		    updatePlayerUi();
		    updatePlayPauseButtons(true);
		    showStatusText();
		    break;
		case Paused:
		    updatePlayPauseButtons(false);
		    startBlinking();
		    break;
		default:
		    break;
		}
		// Rows are redrawn after any state change so the playing indicator follows the service.
		RecyclerView.Adapter playlistAdapter;
		playlistAdapter = recyclerView.getAdapter();
		if(playlistAdapter != null) {
		    playlistAdapter.notifyDataSetChanged();
		}
	    } else if("com.lordezo.almoulik.broadcast.POSITION_CHANGED".equals(action)) {
		int seekPosition = 0;
		if(seekBar != null) {
		    // The position is read and shown only when the seek bar is cached.
		    seekPosition = receivedIntent.getIntExtra(
			    "com.lordezo.almoulik.extra.SEEK_POSITION", 0);
		    seekBar.setProgress(seekPosition);
		    setCurrentTimeText(TimeFormatter.format(seekPosition));
		}
	    } else if("com.lordezo.almoulik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		String newNowPlayingText;
		newNowPlayingText = receivedIntent.getStringExtra(
			"com.lordezo.almoulik.extra.NOW_PLAYING_TEXT");
		if(newNowPlayingText != null) {
		    // An empty text shows no_track. While the service is stopped and a real title is
		    // shown, a new text clears the title instead.
		    if(newNowPlayingText.length() == 0) {
			newNowPlayingText = getString(R.string.no_track);
		    } else {
			if(audioService != null) {
			    if(audioService.getState() == AudioService.State.Stopped) {
				if(statusText != null) {
				    if(!statusText.equals(getString(R.string.no_track))) {
					newNowPlayingText = "";
				    }
				}
			    }
			}
		    }
		} else {
		    newNowPlayingText = getString(R.string.no_track);
		}
		setTrackTitleText(newNowPlayingText);
	    } else if(!"com.lordezo.almoulik.broadcast.TRACK_CHANGED".equals(action)
		    && "com.lordezo.almoulik.broadcast.ERROR".equals(action)) {
		String errorText;
		errorText = receivedIntent.getStringExtra("com.lordezo.almoulik.extra.ERROR_MESSAGE");
		// A missing error message leaves the current title.
		if(errorText != null) {
		    setTrackTitleText(errorText);
		}
	   }
	}
    }

    /**
     * Runs on a background thread and reconciles each tracked cache entry with the files on disk
     * and with the service's playback. It returns whether any entry changed, and onPostExecute
     * uses that to redraw the list.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {

	Audio300916 activity;

@Override
	protected final Object doInBackground(Object[] args_in) {
	    CacheItem cache_item;
	    boolean status_changed;
	    String extStorageState;
	    status_changed = false;
	    // With no playlist or no cache service the result is false and the list is not redrawn.
	    if(activity.playlist != null && activity.audioCacheService != null) {
		boolean external_storage_available;
		boolean is_online_service;
		boolean is_playing_current_playlist;
		CacheItem.ItemState item_state;
		// Read-only storage counts as available, since only the existence of cached files is
		// checked.
		extStorageState = Environment.getExternalStorageState();
		external_storage_available = Environment.MEDIA_MOUNTED.equals(extStorageState)
			|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
		is_online_service = ConnectivityChecker.isConnected();
		if(activity.audioService != null) {
		    AudioItem playing_item;
		    is_playing_current_playlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		    if(is_playing_current_playlist) {
			playing_item = activity.audioService.getCurrentItem();
		    } else {
			// A different playlist in the service gives an empty item, so no row here counts as
			// playing.
			playing_item = AudioItem.empty();
		    }
		    int size = activity.playlist.size();
		    status_changed = false;
		    for(int i = 0; (i < size) && !isCancelled(); i++) {
			AudioItem audioItem = activity.playlist.getTrack(i);
			if(audioItem == null)
			    continue;
			String item_filename = audioItem.uri;
			boolean is_playing;
			// Uris are compared after normalizeUri and ignoring case. A null uri on either side
			// means not playing.
			if(playing_item != null && audioItem.uri != null && playing_item.uri != null) {
			    is_playing = AudioItem.normalizeUri(audioItem.uri)
				    .equalsIgnoreCase(AudioItem.normalizeUri(playing_item.uri));
			} else {
			    is_playing = false;
			}
			if(activity.audioCacheService.isTracked(item_filename)){
			    cache_item = activity.audioCacheService.getItem(item_filename);
			    // The entry says downloaded, but the file is gone or storage is unavailable, so it
			    // is marked not saved.
			    if(cache_item.downloaded){
				if(!(external_storage_available && activity.cachedFileExists(cache_item.fileName))) {
				    activity.audioCacheService.setItemSaved(item_filename, false);
				    status_changed = true;
				}
			    } else if(cache_item.state == CacheItem.ItemState.DOWNLOADED){
				// The state says DOWNLOADED without the saved flag. If the file exists the flag is
				// set, and otherwise the state is reset to NONE.
				if(external_storage_available && activity.cachedFileExists(cache_item.fileName)) {
				    activity.audioCacheService.setItemSaved(item_filename, true);
				} else {
				    activity.audioCacheService.setItemState(item_filename, CacheItem.ItemState.NONE);
				}
				status_changed = true;
			    }
			    item_state = cache_item.state;
			    // Queued downloads are sent again to the download queue when the device is online
			    // and the item is downloadable and not a live stream.
			    if(is_online_service && item_state == CacheItem.ItemState.QUEUED){
				if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				    activity.audioCacheService.enqueueDownload(audioItem.uri);
				}
			    } else if(((item_state == CacheItem.ItemState.PLAYING)
				    || (item_state == CacheItem.ItemState.STREAMING))
				    && (!is_playing_current_playlist || !is_playing)){
				// Rows still marked PLAYING or STREAMING that are not the service's current item
				// are set to STOPPED.
				activity.audioCacheService.setItemState(item_filename, CacheItem.ItemState.STOPPED);
				status_changed = true;
			    }
			}
			if(is_playing_current_playlist && is_playing) {
			    CacheItem.ItemState new_state;
			    // The current item gets STREAMING, PLAYING or PAUSED from the service. In any
			    // other service state its row is left as it is.
			    if(activity.audioService.isPlaying()) {
				if(activity.audioService.isStreaming()) {
				    new_state = CacheItem.ItemState.STREAMING;
				} else {
				    new_state = CacheItem.ItemState.PLAYING;
				}
			    } else {
				if(!activity.audioService.isPaused()) {
				    continue;
				}
				new_state = CacheItem.ItemState.PAUSED;
			    }
			    activity.audioCacheService.setItemState(item_filename, new_state);
			    status_changed = true;
			}
		    }
		} else {
		    int size = activity.playlist.size();
		    status_changed = false;
		    for(int i = 0; (i < size) && !isCancelled(); i++) {
			AudioItem audioItem = activity.playlist.getTrack(i);
			if(audioItem == null)
			    continue;
			String item_filename = audioItem.uri;
			if(activity.audioCacheService.isTracked(item_filename)){
			    cache_item = activity.audioCacheService.getItem(item_filename);
			    // Same disk reconciliation as above, without any playback states. Rows whose entry
			    // already matches the disk are skipped, so status_changed counts only real
			    // updates.
			    if(cache_item.downloaded){
				if(external_storage_available && activity.cachedFileExists(cache_item.fileName)) {
				    continue;
				}
				activity.audioCacheService.setItemSaved(item_filename, false);
			    } else {
				if(cache_item.state != CacheItem.ItemState.DOWNLOADED) {
				    continue;
				}
				if(external_storage_available && activity.cachedFileExists(cache_item.fileName)) {
				    activity.audioCacheService.setItemSaved(item_filename, true);
				} else {
				    activity.audioCacheService.setItemState(item_filename, CacheItem.ItemState.NONE);
				}
			    }
			    status_changed = true;
			}
		    }
		}
	    }
	    // Boxed to a Boolean as the task's result.
	    return status_changed;
	}

@Override
	protected final void onCancelled() {
	}

@Override
	protected final void onPostExecute(Object result) {
	    Boolean needsRefresh;
	    RecyclerView.Adapter playlistAdapter;
	    needsRefresh = (Boolean)result;
	    // The result comes from doInBackground as a Boolean. A cancelled task or a missing list
	    // skips the redraw.
	    if(!isCancelled() && needsRefresh && activity.recyclerView != null) {
		playlistAdapter = activity.recyclerView.getAdapter();
		if(playlistAdapter != null) {
		    playlistAdapter.notifyDataSetChanged();
		}
	    }
	}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
	return getString(R.string.Audio300916_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
	return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
	return false;
    }

    /**
     * The same array that onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
	return false;
    }

    @Override
    protected boolean isParentReachable() {
	return activityHelper.isReachable(this,
		"material");
    }

    @Override
    protected boolean isToolbarEnabled() {
	return true;
    }

    @Override
    public void onActivityResult(int requestCode,
	    int resultCode, Intent data) {
	// 50 is the request code from requestWriteSettingsAndSetAs. The result code is ignored and the
	// permission is checked again directly.
	if(requestCode == 50) {
	    if(canWriteSystemSettings()) {
		// Access was granted and a request is pending, so the flow moves on to the storage
		// permission step.
		if(pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
		    requestPermissionAndSetAs(pendingPermissionRequest,
			    pendingTrackPosition);
		}
	    } else {
		// Still no access, so the pending request is dropped.
		pendingPermissionRequest = -1;
		pendingTrackPosition = -1;
	    }
	}
	super.onActivityResult(requestCode, resultCode,
		data);
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
	if(view != null) {
	    switch(view.getId()) {
	    case R.id.play:
		// Play always hands this screen's playlist to the service and starts at its current index,
		// or at 0 when there is no playlist.
		if(audioService != null) {
		    audioService.setPlaylist(playlist);
		    audioService.errorCount = 0;
		    Intent startServiceIntent;
		    startServiceIntent = new Intent(audioService.getPlayAction(), null, this,
			    audioService.getClass());
		    startServiceIntent.putExtra("com.lordezo.almoulik.extra.TRACK_INDEX",
			    playlist != null ? playlist.getCurrentIndex() : 0);
		    startServiceIntent.putExtra("com.lordezo.almoulik.extra.PLAYER_TYPE", 0);
		    startService(startServiceIntent);
		    getEventAction();
		    getActivityTitleForAnalytics();
		}
		break;
	    case R.id.pause:
		if(audioService != null) {
		    Intent pauseIntent;
		    pauseIntent = new Intent(audioService.getPauseAction(), null,
			    this, audioService.getClass());
		    startService(pauseIntent);
		}
		break;
	    case R.id.stop:
		if(audioService != null) {
		    Intent stopIntent;
		    stopIntent = new Intent(audioService.getStopAction(), null,
			    this, audioService.getClass());
		    startService(stopIntent);
		}
		break;
	    case R.id.prev:
			// When the service holds this playlist, previous and next go to the service. Otherwise
			// only the local selection moves and the rows are redrawn, without starting playback.
			if (isPlaylistPlaying()) {
				Intent prevIntent;
				prevIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter playlistAdapter;
				playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		    break;
	    case R.id.next:
			if (isPlaylistPlaying()) {
				Intent nextIntent;
				nextIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceTrigger.MANUAL);
				RecyclerView.Adapter playlistAdapter;
				playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		    break;
	    case R.id.indicator_shuffle:
		Playlist.ShuffleMode effective_shuffle_mode;
		// The shuffle button switches between SEQUENTIAL and SHUFFLE based on the effective mode,
		// so a stored preference wins over the playlist's value.
		effective_shuffle_mode = getEffectiveShuffleMode();
		if(effective_shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL) {
		    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
			    getString(R.string.audio_shuffle_is_on));
		} else {
		    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
			    getString(R.string.audio_shuffle_is_off));
		}
		break;
	    case R.id.indicator_repeat:
		Playlist.RepeatMode effective_repeat_mode;
		effective_repeat_mode = getEffectiveRepeatMode();
		// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
		// step.
		switch(effective_repeat_mode) {
		case OFF:
		    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
			    getString(R.string.repeating_current_song));
		    break;
		case ONE_TRACK:
		    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
			    getString(R.string.repeating_all_songs));
		    break;
		case ALL_TRACKS:
		    setRepeatMode(Playlist.RepeatMode.OFF,
			    getString(R.string.repeat_is_off));
		    break;
		default:
		    break;
	       }
		break;
	    default:
		break;
	    }
	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
	int itemIndex = item.getItemId();
	// The item id is the track position given in onCreateItemContextMenu. Items with id -1 go to
	// the superclass.
	if(itemIndex != -1){
	    switch(item.getGroupId()) {
	    // Group 12 queues a download without playing, directly on the bound cache service or by
	    // intent when it is not bound.
	    case 12:
		if(playlist != null) {
		    AudioItem item_to_download;
		    item_to_download = playlist.getTrack(itemIndex);
		    if((item_to_download != null) && item_to_download.isDownloadable()
			    && !item_to_download.type.isLiveStream()) {
			Intent downloadIntent;
			if(audioCacheService != null) {
			    audioCacheService.enqueueDownload(item_to_download.uri);
			} else {
			    downloadIntent = new Intent("com.lordezo.almoulik.AudioCache.action.DOWNLOAD",
				    null, getApplicationContext(),
				    AudioCacheService.class);
			    downloadIntent.putExtra("com.lordezo.almoulik.extra.FROM_URI",
				    item_to_download.uri);
			    downloadIntent.putExtra(
				    "com.lordezo.almoulik.extra.AUTOPLAY", false);
			    startService(downloadIntent);
			}
		    }
		}
		break;
	    // Group 11 downloads and then plays. The play request is wrapped in a PendingIntent that
	    // fires when the download completes.
	    case 11:
		if(playlist != null) {
		    AudioItem item_to_download;
		    item_to_download = playlist.getTrack(itemIndex);
		    if((item_to_download != null) && item_to_download.isDownloadable()
			    && !item_to_download.type.isLiveStream()) {
			int requestCode;
			// Each PendingIntent gets its own request code from RequestCodes.next.
			requestCode = RequestCodes.next();
			Intent playIntent;
			Playlist cachePlaylist;
			String audioTitle;
			cachePlaylist = playlist;
			audioTitle = item_to_download.title;
			// The play intent names the track index, the playlist id and the manager key prefix.
			// It also carries a PendingIntent that loads the saved playlist file.
			playIntent = new Intent("com.lordezo.almoulik.audio.action.PLAY",
				null, this, AudioService.class);
			playIntent.putExtra("com.lordezo.almoulik.extra.TRACK_INDEX", itemIndex);
			playIntent.putExtra("com.lordezo.almoulik.extra.PLAYER_TYPE", 0);
			if(cachePlaylist != null) {
			    playIntent.putExtra("com.lordezo.almoulik.extra.PLAYLIST_ID", cachePlaylist.id);
			}
			playIntent.putExtra("com.lordezo.almoulik.extra.PLAYLIST_MANAGER_PREFIX",
				Audio300916_PlaylistManager.getKeyPrefix());
			if((audioTitle != null) && !audioTitle.isEmpty()) {
			    playIntent.putExtra("com.lordezo.almoulik.extra.TITLE", audioTitle);
			}
			Intent loadPlaylistIntent;
			loadPlaylistIntent = Audio300916_PlaylistManager.createLoadIntent(this, "Audio300916_playlist.json");
			playIntent.putExtra("com.lordezo.almoulik.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
			PendingIntent on_download_complete_intent;
			on_download_complete_intent = PendingIntent.getService(this, requestCode,
				playIntent, 0);
			// A null PendingIntent means nothing can be started later, so an error toast is shown
			// instead.
			if(on_download_complete_intent != null) {
			    if(audioCacheService != null) {
				audioCacheService.download(item_to_download.uri, false, true,
					on_download_complete_intent);
			    } else {
				Intent downloadIntent;
				downloadIntent = new Intent("com.lordezo.almoulik.AudioCache.action.DOWNLOAD",
					null, getApplicationContext(),
					AudioCacheService.class);
				downloadIntent.putExtra("com.lordezo.almoulik.extra.FROM_URI",
					item_to_download.uri);
				downloadIntent.putExtra(
					"com.lordezo.almoulik.extra.AUTOPLAY", true);
				downloadIntent.putExtra(
					"com.lordezo.almoulik.extra.AUTOPLAY_INTENT",
					on_download_complete_intent);
				startService(downloadIntent);
			    }
			    getEventAction();
			    getActivityTitleForAnalytics();
			} else {
			    Toast.makeText(this,
				    R.string.error_unable_to_start_audio_service,
				    Toast.LENGTH_LONG).show();
			}
		    }
		}
		break;
	    // Group 13 cancels a download, but only for entries that are QUEUED or DOWNLOADING in the
	    // active cache.
	    case 13:
		if((playlist != null) && (audioCacheService != null)) {
		    AudioItem item_to_download;
		    item_to_download = playlist.getTrack(itemIndex);
		    if(item_to_download != null) {
			CacheItem.ItemState item_state;
			AudioCacheService cache_service;
			String filename;
			cache_service = audioCacheService;
			filename = item_to_download.uri;
			if((cache_service.currentCache != null)
				&& (filename != null) && (filename.length() > 0)){
			    item_state = cache_service.currentCache.getState(filename);
			    if((item_state == CacheItem.ItemState.QUEUED)
				|| (item_state == CacheItem.ItemState.DOWNLOADING)){
			Intent intent;

			// The cancel request names the uri, a timestamp and the active cache file, so
			// FileDownloader can find the matching download.
			intent = new Intent("com.lordezo.almoulik.FileDownloader.action.CANCEL",
				null,
                cache_service.getApplicationContext(),
				FileDownloader.class);
			intent.putExtra("com.lordezo.almoulik.extra.FROM_URI", filename);
			intent.putExtra("com.lordezo.almoulik.extra.TIMESTAMP",
				System.currentTimeMillis());
			intent.putExtra("com.lordezo.almoulik.extra.AUDIO_CACHE_FILENAME",
				cache_service.currentFilename);
			cache_service.startService(intent);
			    }
			}
		    }
		}
		break;
	    // Groups 14 and 15 both play the selected track.
	    case 14:
	    case 15:
		playTrack(itemIndex);
		getEventAction();
		getActivityTitleForAnalytics();
		break;
	    // Pause (16) and stop (17) apply only when the row is the current track of the playlist
	    // the service holds.
	    case 16:
		if(audioService != null && playlist != null) {
		    boolean isCurrentTrack;
		    isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
			    && playlist.isCurrentIndex(itemIndex);
		    if(isCurrentTrack) {
			audioService.errorCount = 0;
			audioService.setContinuePlayback(false);
			Intent pauseIntent;
			pauseIntent = new Intent(audioService.getPauseAction(), null,
				this, audioService.getClass());
			startService(pauseIntent);
		    }
		}
		break;
	    case 17:
		if(audioService != null && playlist != null) {
		    boolean isCurrentTrack;
		    isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
			    && playlist.isCurrentIndex(itemIndex);
		    if(isCurrentTrack) {
			audioService.errorCount = 0;
			audioService.setContinuePlayback(false);
			Intent stopIntent;
			stopIntent = new Intent(audioService.getStopAction(), null,
				this, audioService.getClass());
			startService(stopIntent);
		    }
		}
		break;
	    // Group 18 restarts from the beginning. For the current track it seeks to 0 and clears the
	    // stored resume position; for other tracks only the resume position is cleared.
	    case 18:
		if(audioService != null && playlist != null) {
		    boolean changed = false;
		    if(playlist.isSamePlaylist(audioService.getPlaylist())
			    && playlist.isCurrentIndex(itemIndex)) {
			audioService.errorCount = 0;
			audioService.setContinuePlayback(false);
			audioService.seekTo(0);
			if(audioCacheService != null) {
			    audioCacheService.setResumePosition(playlist.getTrackKey(itemIndex), 0);
			}
			changed = true;
		    } else if(audioCacheService != null) {
			audioCacheService.setResumePosition(playlist.getTrackKey(itemIndex), 0);
			changed = true;
		    }
		    if(changed) {
			RecyclerView.Adapter playlistAdapter;
			playlistAdapter = recyclerView.getAdapter();
			if(playlistAdapter != null) {
			    playlistAdapter.notifyDataSetChanged();
			}
		    }
		}
		break;
	    // Group 19 deletes the cached copy, directly or by DELETE intent when the cache service is
	    // not bound.
	    case 19:
		if(playlist != null) {
		    AudioItem item_to_download;
		    item_to_download = playlist.getTrack(itemIndex);
		    if(item_to_download != null) {
			Intent deleteIntent;
			if(audioCacheService != null) {
			    audioCacheService.deleteItem(item_to_download.uri);
			} else {
			    deleteIntent = new Intent("com.lordezo.almoulik.AudioCache.action.DELETE",
				    null, getApplicationContext(),
				    AudioCacheService.class);
			    deleteIntent.putExtra("com.lordezo.almoulik.extra.FROM_URI",
				    item_to_download.uri);
			    startService(deleteIntent);
			}
		    }
		}
		break;
	    // Set-as runs in up to three steps: access to system settings (API 23 and above), then the
	    // storage write permission, then SetRingtoneService. The request stays in the pending
	    // fields between steps.
	    case 1:
			if (ringtoneEnabled) {
				if (canWriteSystemSettings()) {
					requestPermissionAndSetAs(1, itemIndex);
				} else {
					requestWriteSettingsAndSetAs(1, itemIndex);
				}
			}
		break;
	    case 2:
			if (notificationSoundEnabled) {
				if (canWriteSystemSettings()) {
					requestPermissionAndSetAs(2, itemIndex);
				} else {
					requestWriteSettingsAndSetAs(2, itemIndex);
				}
			}
		break;
	    case 3:
			if (alarmSoundEnabled) {
				if (canWriteSystemSettings()) {
					requestPermissionAndSetAs(3, itemIndex);
				} else {
					requestWriteSettingsAndSetAs(3, itemIndex);
				}
			}
		break;
	    // Share sends the track's listening-to text as plain text through the system share sheet.
	    case 4:
			if (shareEnabled) {
				AudioItem itemToShare = null;
				if (playlist != null) {
					itemToShare = playlist.getTrack(itemIndex);
					if (itemToShare != null) {
						String message = getListeningToText(itemToShare);
						// An empty message falls back to the activity title in the same
						// listening_to format.
						if (message.length() == 0) {
							message = getString(R.string.listening_to,
									ActivityTitles.get(this, activityIndex));
						}
						Intent shareIntent;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						startActivity(shareIntent);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		break;
	    // Info stores the track and shows the progress dialog 3. onPrepareDialog then starts the
	    // fetch that fills dialog 2.
	    case 6:
		if(playlist != null) {
		    AudioItem item_for_info;
		    item_for_info = playlist.getTrack(itemIndex);
		    if(item_for_info != null) {
			pendingInfoItem = item_for_info;
			showDialog(3);
		    }
		}
		break;
	    default:
		return super.onContextItemSelected(item);
	    }
	    return true;
	}
	return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	// The music controls stub is inflated into the layout before any of the control views are
	// looked up.
	super.onCreate(savedInstanceState);
	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	setToolbarTitle(R.string.Audio300916_activity_title);
	Intent intent;
	ViewStub musicControls;
	musicControls = findViewById(R.id.music_controls);
	if(musicControls != null) {
	    musicControls.setLayoutResource(R.layout.music_controls);
	    // -1 makes the inflated layout keep its own id, so lookups such as R.id.music_controls in
	    // onToolbarSwatchReady find it.
	    musicControls.setInflatedId(-1);
	    View v;
	    v = musicControls.inflate();
	    if(v == null) {
		musicControls.setVisibility(View.GONE);
	    }
	}
	if(playButton == null) {
	    playButton = findViewById(R.id.play);
	}
	if(playButton != null) {
	    playButton.setOnClickListener(this);
	}
	if(pauseButton == null) {
	    pauseButton = findViewById(R.id.pause);
	}
	if(pauseButton != null) {
	    pauseButton.setOnClickListener(this);
	}
	ImageButton myButton;
	myButton = findViewById(R.id.prev);
	if(myButton != null) {
	    myButton.setOnClickListener(this);
	}
	myButton = findViewById(R.id.next);
	if(myButton != null) {
	    myButton.setOnClickListener(this);
	}
	myButton = findViewById(R.id.indicator_shuffle);
	if(myButton != null) {
	    myButton.setOnClickListener(this);
	}
	myButton = findViewById(R.id.indicator_repeat);
	if(myButton != null) {
	    myButton.setOnClickListener(this);
	}
	// Fixed size means the RecyclerView does not re-measure itself when adapter contents change.
	recyclerView = findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);
	// Searches for this class's full name among the array entries prefixed with the package.
	// Example: entries ["Main", "Audio300916"] give 1, and no match gives -1.
	if(activityIndex == -1) {
	    String[] activityClassNames;
	    activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
	    String activityClassName = getClass().getName();
	    String packagePrefix = getPackageName() + ".";
	    int index = 0;
	    while(index < activityClassNames.length
		    && !activityClassName.equals(packagePrefix + activityClassNames[index])) {
		index++;
	    }
	    if(index == activityClassNames.length) {
		index = -1;
	    }
	    activityIndex = index;
	}
	boolean trackInfoActive;
	if(savedInstanceState != null) {
	    trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
	    showingTrackInfo = trackInfoActive;
	    lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
	    // A track whose details were still loading counts as active, so the progress dialog and
	    // fetch resume.
	    if(pendingInfoItem != null) {
		trackInfoActive = true;
	    }
	    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    // The title seen before recreation is shown again right away.
	    statusText = savedInstanceState.getString("StatusText");
	    if(statusText != null) {
		setTrackTitleText(statusText);
	    }
	    refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	} else {
	    trackInfoActive = false;
	}
	intent = getIntent();
	if(intent != null) {
	    // -1 when the extra is absent, which disables auto-play.
	    autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
	    intent.getBooleanExtra("fromNotification", false);
	}
	autoPlayPending = false;
	// When the manager is busy loading or expanding, no request is sent here, and its broadcast
	// will deliver the playlist.
	if(!Audio300916_PlaylistManager.isLoadingOrExpanding(this)) {
	    playlistExpandable = Playlist.isExpandable(this);
	    if(playlistExpandable) {
		needRefreshAction = true;
		// 86400000 ms is one day. When the info dialog is shown or pending the maximum age is 0
		// instead.
		loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
	    } else {
		Playlist.LocalPlaylistBuilder playlistBuilder;
		playlistBuilder = new Playlist.LocalPlaylistBuilder(this);
		playlistBuilder.name = "Audio300916/playlist_0";
		// A list that is not expandable is built at once from the four resource arrays and shown
		// without any service round trip.
		playlistBuilder.source = Playlist.LocalPlaylistBuilder.Source.RESOURCES;
		Resources resources;
		resources = getResources();
		playlistBuilder.setTracks(resources.getStringArray(R.array.Audio300916_track_files),
			resources.getStringArray(R.array.Audio300916_track_titles),
			resources.getStringArray(R.array.Audio300916_track_descriptions),
			resources.getStringArray(R.array.Audio300916_track_types));
		playlistBuilder.type = Playlist.UpdatePolicy.AUTOMATIC;
		playlistBuilder.shuffleMode = getEffectiveShuffleMode();
		playlistBuilder.repeatMode = getEffectiveRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		playlist = playlistBuilder.build();
		refreshPlaylistAdapter();
	    }
	} else {
	    // On a fresh start the flags are recomputed. After recreation the saved values read above
	    // are kept.
	    if(savedInstanceState == null) {
		playlistExpandable = Playlist.isExpandable(this);
		needRefreshAction = playlistExpandable;
	    }
	    if(Audio300916_PlaylistManager.isExpanding(this)) {
		startRefreshAnimation();
	    }
	}
	// Makes the hardware volume keys change the music stream while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	AdHelper.loadBannerAd(this,
		findViewById(R.id.contentAdLayout));
	Display display;
	display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
		.getDefaultDisplay();
	if(display != null) {
	    rotation = display.getRotation();
	}
	// 0xffffffff makes applyThemeColors derive the accent colour from the toolbar theme.
	applyThemeColors(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int which) {
	Dialog dialog;
	switch(which) {
	// Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running info task and
	// removes the dialog so it is built fresh next time.
	case 3:
	    ProgressDialog progressDialog;
	    dialog = progressDialog = new ProgressDialog(this);
	    progressDialog.setMessage(getString(R.string.getting_track_info));
	    progressDialog.setIndeterminate(true);
	    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
@Override
		public void onCancel(DialogInterface dialog) {
		    if(infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
			pendingInfoItem = null;
			removeDialog(3);
		    }
		}
	    });
	    return dialog;
	case 2:
	    // The inflated view is kept in trackInfoView so that onPrepareDialog and
	    // onSaveInstanceState can reach its children.
	    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
		    .setView(trackInfoView)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
@Override
		    public void onClick(DialogInterface dialog, int which) {
			// Both OK and cancel clear the flag, so the dialog is not reopened after recreation.
			showingTrackInfo = false;
		    }
		    })
		    .setOnCancelListener(new DialogInterface.OnCancelListener() {
@Override
			public void onCancel(DialogInterface dialog) {
			    showingTrackInfo = false;
			}
		    })
		    .create();
	    return dialog;
	default:
	    dialog = super.onCreateDialog(which);
	}
	return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	final MenuInflater menuInflater;
	menuInflater = getMenuInflater();
	menuInflater.inflate(R.menu.audio_list_options_menu, menu);
	MenuItem shareOption = null;
	// When sharing is enabled the share item is always shown as an action with the share icon;
	// otherwise it is removed.
	if(shareOptionEnabled) {
		shareOption = menu.findItem(R.id.share);
		if(shareOption != null) {
			shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if(shareOption != null){
			shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareOption.setIcon(R.drawable.ic_share_black_24dp);
		    }
		}
	} else {
	    menu.removeItem(R.id.share);
	}
	// Keeps the refresh item only when a refresh action is needed, and starts an animation that
	// was requested before the menu existed.
	if(needRefreshAction) {
	    refreshMenuItem = menu.findItem(R.id.refresh);
	    if(refreshAnimating) {
		startRefreshAnimation();
	    }
	} else {
	    // Clearing the reference makes startRefreshAnimation only remember its requests.
	    refreshMenuItem = null;
	    menu.removeItem(R.id.refresh);
	}
	return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	AdHelper
	    .loadBannerAd(this,
	        findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
	// A running info task is cancelled and the service reference dropped, so no late callback uses
	// it.
	if(infoLoadTask != null) {
	    infoLoadTask.cancel(true);
	    infoLoadTask = null;
	}
	pendingInfoItem = null;
	audioService = null;
	super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled;
	handled = false;
	switch(item.getItemId()) {
	case R.id.goto_current_track:
	    Toast.makeText(this,
		    R.string.no_current_track, Toast.LENGTH_LONG).show();
	    handled = true;
	    break;
	case R.id.stop:
	    if(audioService != null) {
		Intent stopServiceIntent;
		stopServiceIntent = new Intent(audioService.getStopAction(), null,
			this, audioService.getClass());
		startService(stopServiceIntent);
	    }
	    handled = true;
	    break;
	// The shuffle items leave handled false, so the superclass also receives them.
	case R.id.shuffle_mode_on:
	    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    handled = false;
	    break;
	case R.id.shuffle_mode_off:
	    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    handled = false;
	    break;
	case R.id.repeat_mode_single:
	    if(playlist != null) {
		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		handled = true;
	    }
	    break;
	case R.id.repeat_mode_off:
	    if(playlist != null) {
		setRepeatMode(Playlist.RepeatMode.OFF, null);
		handled = true;
	    }
	    break;
	case R.id.repeat_mode_all:
	    if(playlist != null) {
		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		handled = true;
	    }
	    break;
	// Refresh saves the list position first, then rebuilds the playlist from the resource arrays.
	case R.id.refresh:
	    saveListPosition();
	    requestPlaylistExpand();
	    getEventAction();
	    getActivityTitleForAnalytics();
	    handled = true;
	    break;
		case R.id.share:
			String listeningTo = "";
			// Share text comes from the service's now-playing text plus the current item's
			// shareable uri. Without a current track it comes from the playlist's current track,
			// and otherwise from the activity title.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null
						&& nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem itemToShare = audioService.getCurrentItem();
				if (itemToShare != null && itemToShare.hasShareableUri()) {
					if (listeningTo.length() > 0) {
						listeningTo = listeningTo + " ";
					}
					listeningTo = listeningTo + itemToShare.uri;
				}
			} else {
				if (playlist != null) {
					if(playlist.getCurrentIndex() != -1) {
						listeningTo = getListeningToText(playlist.getCurrentTrack());
					}
				}
			}
			listeningTo = listeningTo.length() == 0 ?
					getString(R.string.listening_to, ActivityTitles.get(this, activityIndex)) : listeningTo;
			Intent shareIntent;
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(shareIntent);
			handled = true;
			break;
	default:
	    break;
	}
	if(handled) {
	    return handled;
	} else {
	    return super.onOptionsItemSelected(item);
	}
    }

    @Override
    public void onPause() {
	super.onPause();
	// Saving here keeps the list position even if the process is not resumed.
	saveListPosition();
	retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
	super.onPrepareDialog(dialogType, dialog);
	String album, artist, description,
		shoutCast, title, year;
	switch(dialogType) {
	case 2:
	    // Each section of the info dialog (title aside) is shown only when its text is non-empty.
	    // A section is its heading, rule line and text together.
	    if(showingTrackInfo && trackInfoView != null) {
		TextView infoTextView = trackInfoView.findViewById(R.id.title_text);
		if(infoTextView != null) {
		    title = trackInfoTitle;
		    if((title == null) || (title.length() <= 0)) {
			title = getString(R.string.track_has_no_title);
		    }
		    infoTextView.setText(title);
		}
		View heading_view = trackInfoView
		    .findViewById(R.id.artist_heading);
		View heading_line = trackInfoView
		    .findViewById(R.id.artist_line);
		TextView data_view = trackInfoView
		    .findViewById(R.id.artist_text);
		artist = trackInfoArtist;
		if((artist != null) && (artist.length() > 0)) {
		    if(heading_view != null) {
			heading_view.setVisibility(View.VISIBLE);
		    }
		    if(heading_line != null) {
			heading_line.setVisibility(View.VISIBLE);
		    }
		    if(data_view != null) {
			data_view.setText(artist);
			data_view.setVisibility(View.VISIBLE);
		    }
		} else {
		    if(heading_view != null) {
			heading_view.setVisibility(View.GONE);
		    }
		    if(heading_line != null) {
			heading_line.setVisibility(View.GONE);
		    }
		    if(data_view != null) {
			data_view.setVisibility(View.GONE);
		    }
		}
		heading_view = trackInfoView
		    .findViewById(R.id.album_heading);
		heading_line = trackInfoView
			.findViewById(R.id.album_line);
		data_view = trackInfoView
		    .findViewById(R.id.album_text);
		album = trackInfoAlbum;
		if((album != null) && (album.length() > 0)) {
		    if(heading_view != null) {
			heading_view.setVisibility(View.VISIBLE);
		    }
		    if(heading_line != null) {
			heading_line.setVisibility(View.VISIBLE);
		    }
		    if(data_view != null) {
			data_view.setText(album);
			data_view.setVisibility(View.VISIBLE);
		    }
		} else {
		    if(heading_view != null) {
			heading_view.setVisibility(View.GONE);
		    }
		    if(heading_line != null) {
			heading_line.setVisibility(View.GONE);
		    }
		    if(data_view != null) {
			data_view.setVisibility(View.GONE);
		    }
		}
		heading_view = trackInfoView
		    .findViewById(R.id.year_heading);
		heading_line = trackInfoView
			.findViewById(R.id.year_line);
		data_view = trackInfoView
		    .findViewById(R.id.year_text);
		year = trackInfoYear;
		if((year != null) && (year.length() > 0)) {
		    if(heading_view != null) {
			heading_view.setVisibility(View.VISIBLE);
		    }
		    if(heading_line != null) {
			heading_line.setVisibility(View.VISIBLE);
		    }
		    if(data_view != null) {
			data_view.setText(year);
			data_view.setVisibility(View.VISIBLE);
		    }
		} else {
		    if(heading_view != null) {
			heading_view.setVisibility(View.GONE);
		    }
		    if(heading_line != null) {
			heading_line.setVisibility(View.GONE);
		    }
		    if(data_view != null) {
			data_view.setVisibility(View.GONE);
		    }
		}
		heading_view = trackInfoView
		    .findViewById(R.id.shoutcast_heading);
		heading_line = trackInfoView
			.findViewById(R.id.shoutcast_line);
		data_view = trackInfoView
		    .findViewById(R.id.shoutcast_text);
		shoutCast = trackInfoShoutcast;
		if((shoutCast != null) && (shoutCast.length() > 0)) {
		    if(heading_view != null) {
			heading_view.setVisibility(View.VISIBLE);
		    }
		    if(heading_line != null) {
			heading_line.setVisibility(View.VISIBLE);
		    }
		    if(data_view != null) {
			data_view.setText(shoutCast);
			data_view.setVisibility(View.VISIBLE);
		    }
		} else {
		    if(heading_view != null) {
			heading_view.setVisibility(View.GONE);
		    }
		    if(heading_line != null) {
			heading_line.setVisibility(View.GONE);
		    }
		    if(data_view != null) {
			data_view.setVisibility(View.GONE);
		    }
		}
		heading_view = trackInfoView
			.findViewById(R.id.description_heading);
		heading_line = trackInfoView
			.findViewById(R.id.description_line);
		data_view = trackInfoView
		    .findViewById(R.id.description_text);
		description = trackInfoDescription;
		if((description != null) && (description.length() > 0)) {
		    if(heading_view != null) {
			heading_view.setVisibility(View.VISIBLE);
		    }
		    if(heading_line != null) {
			heading_line.setVisibility(View.VISIBLE);
		    }
		    if(data_view != null) {
			data_view.setText(description);
			data_view.setVisibility(View.VISIBLE);
			// The scroll offset is applied in a post, after layout, since scrolling before the
			// content is measured would not hold.
			final ScrollView scrollView = trackInfoView
				.findViewById(R.id.scrollview);
			if(scrollView != null) {
			    scrollView.post(new Runnable() {
	@Override
				public void run() {
				    scrollView.scrollTo(0, trackInfoScrollY);
				}
			    });
			}
		    }
		} else {
		    if(heading_view != null) {
			heading_view.setVisibility(View.GONE);
		    }
		    if(heading_line != null) {
			heading_line.setVisibility(View.GONE);
		    }
		    if(data_view != null) {
			data_view.setVisibility(View.GONE);
		    }
		}
	    }
	    return;
	case 3:
	    // Dialog 3 starts the right loader for the pending item. Every loader ends in
	    // onTrackInfoResult, which replaces this dialog with the info dialog.
	    final AudioItem info_item = pendingInfoItem;
	    if(info_item != null) {
		// Live streams fetch stream statistics. A uri equal to lastBadHtml skips the fetch and
		// shows an empty result.
		if(info_item.type.isLiveStream()) {
		    if(isNewBadHtml(info_item.uri)) {
			final TrackInfoTask.Listener load_html_result = new TrackInfoTask.Listener() {
	@Override
			    public void onTrackInfoLoaded(StreamInfo result) {
				onTrackInfoResult(info_item, result);
			    }
			};
			StreamInfoTask streamInfoTask = new StreamInfoTask(load_html_result);
			infoLoadTask = streamInfoTask;
			streamInfoTask.execute(new String[]{info_item.uri});
		    } else {
			onTrackInfoResult(info_item, StreamInfo.empty());
		    }
		    return;
		}
		final TrackInfoTask.Listener load_metadata_result = new TrackInfoTask.Listener() {
	@Override
		    public void onTrackInfoLoaded(StreamInfo result) {
			onTrackInfoResult(info_item, result);
		    }
		};
		// Bundled assets are read through a file descriptor. Example: folder "music" and uri
		// "a.mp3" open "music/a.mp3", and an empty or null folder opens the uri as it is.
		if(info_item.isAsset()){
		    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(load_metadata_result);
		    infoLoadTask = assetTask;
			try {
			    String asset_file = info_item.uri;
			    String folder = playlist != null ? playlist.folder : null;
			    if((folder != null)
				&& !"".equals(folder)) {
				asset_file = folder
					+ "/"
					+ asset_file;
			    }
			    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(asset_file)});
			} catch (IOException e) {
			    // If the asset cannot be opened, an empty result is posted, so the progress dialog
			    // still closes and the dialog shows only the title and description.
			    e.printStackTrace();
			    infoLoadTask = null;
			    pendingInfoItem = null;
			    if(mainHandler != null) {
				mainHandler.post(new Runnable() {
	@Override
				    public void run() {
					onTrackInfoResult(info_item, StreamInfo
					    .empty());
				    }
				}
				);
			    }
			}
		} else {
			// Any other item is read from its uri by RemoteTrackInfoTask.
			RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(load_metadata_result);
			infoLoadTask = remoteTask;
			remoteTask.execute(new String[]{info_item.uri});
		}
	    } else {
		// With no pending item the progress dialog is removed on the next main loop pass.
		if(mainHandler != null) {
		    mainHandler.post(new Runnable() {
@Override
			public void run() {
			    removeDialog(3);
			}
		    }
		   );
		}
	    }
	    return;
	default:
	    return;
	}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	MenuItem subMenuItem;
	MenuItem item;
	// Ticks the submenu entries that match the effective modes, so stored preferences win over
	// playlist values.
	subMenuItem = menu.findItem(R.id.shuffle_mode);
	if(subMenuItem != null) {
	    SubMenu subMenu;
	    subMenu = subMenuItem.getSubMenu();
	    if(subMenu != null) {
		item = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
			? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		if(item != null) {
		    item.setChecked(true);
		}
	    }
	}
	subMenuItem = menu.findItem(R.id.repeat_mode);
	if(subMenuItem != null) {
	    SubMenu subMenu;
	    Playlist.RepeatMode value;
	    subMenu = subMenuItem.getSubMenu();
	    if(subMenu != null) {
		int targetMenuItemId;
		value = getEffectiveRepeatMode();
		// Unknown repeat values are shown as off.
		switch(value) {
		case ALL_TRACKS:
		    targetMenuItemId = R.id.repeat_mode_all;
		    break;
		case ONE_TRACK:
		    targetMenuItemId = R.id.repeat_mode_single;
		    break;
		case OFF:
		default:
		    targetMenuItemId = R.id.repeat_mode_off;
		    break;
		}
		item = subMenu.findItem(targetMenuItemId);
		if(item != null) {
		    item.setChecked(true);
		}
	    }
	}
	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 match soundKind from requestPermissionAndSetAs, and
     * pendingTrackPosition holds the track position. The pending fields are cleared after any
     * result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
	    int[] grantResults) {
	// Any other request code goes to the superclass. The pending fields are cleared afterwards in
	// every case.
	switch(requestCode){
	case 1:
	    if(grantResults.length > 0
		    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
	    }
	    break;
	case 2:
	    if(grantResults.length > 0
		    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
	    }
	    break;
	case 3:
	    if(grantResults.length > 0
		    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
	    }
	    break;
	default:
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    break;
	}
	// Cleared after any result, so a later result cannot reuse an old track position.
	pendingPermissionRequest = -1;
	pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
	super.onRestart();
	// Only a managed playlist is refreshed when the screen comes back. An expanded status triggers
	// a new expansion and a saved one triggers a load at most one day old.
	if(playlistExpandable) {
	    AdHelper.onActivityRestart();
	    PlaylistStatus status;
	    status = Audio300916_PlaylistManager.readStatus(this);
	    if(status == PlaylistStatus.EXPANDED) {
		requestPlaylistExpand();
	    } else if(status == PlaylistStatus.SAVED) {
		loadPlaylistWithMaxAge(86400000L);
	    }
	}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
	super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
	// Marks that the instance is being kept across a configuration change. onPause resets the
	// flag.
	retainedInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// The pending item is written only when a fetch is running, so a restored null means no fetch.
	if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
	    outState.putString("LastBad7Html", lastBadHtml);
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	// The scroll offset is read from the live dialog only while it is shown; otherwise the last
	// stored offset is saved.
	if (showingTrackInfo && trackInfoView != null) {
		View scrollView = trackInfoView.findViewById(R.id.scrollview);
		if (scrollView != null) {
			trackInfoScrollY = scrollView.getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
	}
	    outState.putString("TrackInfoTitle", trackInfoTitle);
	    outState.putString("TrackInfoAlbum", trackInfoAlbum);
	    outState.putString("TrackInfoArtist", trackInfoArtist);
	    outState.putString("TrackInfoYear", trackInfoYear);
	    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    outState.putString("TrackInfoDescription", trackInfoDescription);
	    // These keys are read back in onCreate under the same names.
	    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
	super.onStart();
	// Reads the player type from PodcastPreferences each time the screen starts.
	playerType = PodcastPreferences.getPlayerType(this);
	// Binds with the START action. The flag stops a second bind while the first is pending, and
	// the connection then runs onServiceConnected.
	if(!serviceBound && !serviceBindRequested) {
	    serviceBindRequested = true;
	    Intent startServiceIntent;
	    startServiceIntent = new Intent("com.lordezo.almoulik.audio.action.START", null, this,
		    AudioService.class);
	    startServiceIntent.putExtra("com.lordezo.almoulik.extra.PLAYER_TYPE", 0);
	    bindService(startServiceIntent,
		    audioServiceConnection, Context.BIND_AUTO_CREATE);
	}
	// The cache service is bound with a plain intent; its connection picks the cache file and
	// starts the sync task.
	if(!cacheServiceBound) {
	    cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
	}
	IntentFilter serviceFilter;
	// Each receiver is registered with LocalBroadcastManager only once per start, and onStop
	// unregisters it and clears the field.
	if(audioServiceReceiver == null) {
	    serviceFilter = new IntentFilter("com.lordezo.almoulik.broadcast.STATE_CHANGED");
	    serviceFilter.addAction("com.lordezo.almoulik.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    serviceFilter.addAction("com.lordezo.almoulik.broadcast.POSITION_CHANGED");
	    serviceFilter.addAction("com.lordezo.almoulik.broadcast.TRACK_CHANGED");
	    serviceFilter.addAction("com.lordezo.almoulik.broadcast.ERROR");
	    serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    audioServiceReceiver = new AudioServiceReceiver();
	    if(audioServiceReceiver != null) {
		localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
	    }
	}
	if(setRingtoneReceiver == null) {
	    serviceFilter = new IntentFilter("com.lordezo.almoulik.SetRingtoneService.RINGTONE_SET");
	    serviceFilter.addAction("com.lordezo.almoulik.SetRingtoneService.ERROR");
	    serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    setRingtoneReceiver = new SetRingtoneReceiver();
	    if(setRingtoneReceiver != null) {
		localBroadcastManager.registerReceiver(setRingtoneReceiver, serviceFilter);
	    }
	}
	if(playlistManagerReceiver == null) {
	    serviceFilter = new IntentFilter("com.lordezo.almoulik.Audio300916.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    serviceFilter.addAction("com.lordezo.almoulik.Audio300916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    serviceFilter.addAction("com.lordezo.almoulik.Audio300916.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    serviceFilter.addAction("com.lordezo.almoulik.Audio300916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    serviceFilter.addAction("com.lordezo.almoulik.Audio300916.PlaylistManager.broadcast.ERROR");
	    serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    playlistManagerReceiver = new PlaylistManagerReceiver();
	    if(playlistManagerReceiver != null) {
		localBroadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
	    }
	}
	// Runs before any service is connected, so it often shows the idle state until
	// onServiceConnected refreshes it.
	updatePlayerUi();
    }

    @Override
    public void onStop() {
	super.onStop();
	// A managed playlist is saved only when the manager is not already saving or expanding.
	if(playlistExpandable && !Audio300916_PlaylistManager
		.isSavingOrExpanding(this)) {
	    savePlaylist();
	}
	// The sync task is cancelled before unbinding the cache service, since it reads that service
	// from the activity.
	if(playlistSyncTask != null) {
	    playlistSyncTask.cancel(true);
	    playlistSyncTask = null;
	}
	// Also unbinds a connection that was requested but not yet connected.
	if(serviceBound || serviceBindRequested) {
	    unbindService(audioServiceConnection);
	    serviceBound = false;
	    serviceBindRequested = false;
	}
	if(cacheServiceBound) {
	    unbindService(cacheServiceConnection);
	    cacheServiceBound = false;
	}
	if(audioServiceReceiver != null) {
	    localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	    audioServiceReceiver = null;
	}
	if(setRingtoneReceiver != null) {
	    localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	    setRingtoneReceiver = null;
	}
	if(playlistManagerReceiver != null) {
	    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	    playlistManagerReceiver = null;
	}
	// Cleared views are looked up again on the next start.
	trackTitleView = null;
	seekBar = null;
	// Ends any refresh animation and clears the deferred animation flag.
	stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int
	    accentColor) {
	LinearLayout myView;
	// 0xffffffff means no primary colour, and the controls background is left as it is.
	if(primaryColor != 0xffffffff) {
	    themeColor = primaryColor;
	    myView = findViewById(
		    R.id.music_controls);
	    if(myView != null) {
		myView.setBackgroundColor(themeColor);
	    }
	}
	// The accent goes on to applyThemeColors, where 0xffffffff also means "derive it from the
	// toolbar theme".
	applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
	/* Nothing to do. */
    }

    @Override
    protected void setContentView() {
	setContentView(R.layout.audio_main);
    }
}
