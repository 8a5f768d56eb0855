/*
 * Runs a media session as a browser service. SessionCallback receives transport controls and
 * changes three pieces of shared state: the playlist, the current index and whether the player
 * holds that track prepared. A play-from-id that carries a playlist replaces the list and calls
 * load(0). load sets the session metadata, starts an art fetch and prepares the MediaPlayer
 * asynchronously, and the prepared listener then starts playback. setState publishes each
 * resulting state with skip actions derived from the index and, when playing or paused, asks
 * MusicNotificationManager to show the track's notification.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a section's playlist behind a media session, with the notification of
 * {@link MusicNotificationManager}. Clients play by section id, the playlist in the extras.
 */
public class MusicService extends MediaBrowserServiceCompat {

    /** Extra of playFromMediaId: the ArrayList of MediaMetadataCompat to play. */
    public static final String EXTRA_PLAYLIST = "__PLAYLIST__";
    /** Custom action: stop and drop what the player buffered. */
    public static final String ACTION_RESET = "ACTION_RESET";

    private MediaSessionCompat mSession;
    private MediaPlayer mMediaPlayer;
    private MusicNotificationManager mNotificationManager;
    /**
     * Starts empty, which makes play and resume do nothing until a non-empty playlist arrives; it
     * is then replaced as a whole, never edited.
     */
    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    /**
     * Moved only by load, and the skip handlers guard the bounds, so it stays a valid index into
     * the current playlist.
     */
    private int mIndex;
    /** Whether the player holds the current track prepared. */
    private boolean mPrepared;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new SessionCallback());
        // Publishing the token lets browser clients and controllers connect to this session.
        setSessionToken(mSession.getSessionToken());
        mMediaPlayer = new MediaPlayer();
        // Preparation is asynchronous, so playback and the PLAYING state only begin here, once the
        // prepared track is ready.
        mMediaPlayer.setOnPreparedListener(player -> {
            mPrepared = true;
            player.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        });
        // The manager's constructor can throw RemoteException; it is rethrown unchecked, so the
        // service fails to create rather than running without a notification manager.
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root and no extras.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The browse tree is always empty, so clients drive playback only through the session.
        result.sendResult(new ArrayList<>());
    }

    @Override
    public void onDestroy() {
        // Removes the notification before releasing the player and session; the destroy test
        // expects no foreground, no notification and no registered receiver afterwards.
        mNotificationManager.stopNotification();
        mMediaPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        // Forwards to Service.startForeground; the id is the one the notification is posted under.
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /**
     * Shows the track at the index, fetches its art and prepares it; it plays once prepared.
     */
    private void load(int index) {
        // Set first, so that the art callback and setState read the track being loaded.
        mIndex = index;
        MediaMetadataCompat track = mPlaylist.get(index);
        // Activates the session on the first load, before any metadata or state is published.
        mSession.setActive(true);
        mSession.setMetadata(track);
        String artUrl = track.getString("__LARGE_THUMBNAIL__");
        // Fetches only when the art is missing from the cache; a URL that never decodes is fetched
        // again on every load of its track.
        if (artUrl != null && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
            AlbumArtCache.getInstance().fetch(artUrl, () -> {
                // The callback runs later on the main thread, possibly after a skip; the identity
                // check re-sends the metadata only while this track is still current, so late art
                // cannot relabel another track.
                if (mPlaylist.get(mIndex) == track) {
                    mSession.setMetadata(track);
                }
            });
        }
        // Cleared before the reset, so that setState reports no position and onPlay reloads
        // instead of starting an unprepared player.
        mPrepared = false;
        try {
            // reset returns the player to its idle state, the only state in which setDataSource is
            // allowed, whatever was loaded before.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be set leaves the player unprepared and publishes ERROR;
            // setState posts no notification for that state.
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    /**
     * Publishes the state; playing or paused, (re)posts the notification with the right button.
     */
    private void setState(int state) {
        // Example: in a three-track playlist, index 0 adds skip-to-next only, index 1 adds both
        // skips and index 2 adds skip-to-previous only; a single track gets neither.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        if (mIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mIndex < mPlaylist.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        // Position is read only from a prepared player; otherwise it is PLAYBACK_POSITION_UNKNOWN
        // (-1), which the stop test expects after a reset.
        long position = mPrepared ? mMediaPlayer.getCurrentPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions).setState(state, position, 1f).build());
        // STOPPED and ERROR post nothing here.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            MediaMetadataCompat track = mPlaylist.get(mIndex);
            // The ids come from the track's custom keys; the tests expect a section whose settings
            // turn the player off to get no notification at all.
            mNotificationManager.startNotification(track.getString("__SECTION_ID__"), track.getString("__PLAYLIST_ID__"));
        }
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {

        /**
         * Plays the playlist in the extras; without one, resumes the current track of that id.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // getParcelableArrayList gives null when the key is missing; an empty list is treated
            // like no list, so the current playlist is kept.
            List<MediaMetadataCompat> playlist = extras == null ? null : extras.getParcelableArrayList(EXTRA_PLAYLIST);
            if (playlist != null && !playlist.isEmpty()) {
                mPlaylist = playlist;
                load(0);
            } else if (!mPlaylist.isEmpty() && mediaId.equals(mPlaylist.get(mIndex).getDescription().getMediaId())) {
                onPlay();
            }
        }

        @Override
        public void onPlay() {
            // A prepared player resumes where it paused; an unprepared one (after a reset or a
            // failed load) reloads the current track from its start.
            if (mPrepared) {
                mMediaPlayer.start();
                setState(PlaybackStateCompat.STATE_PLAYING);
            } else if (!mPlaylist.isEmpty()) {
                load(mIndex);
            }
        }

        @Override
        public void onPause() {
            mMediaPlayer.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onStop() {
            // Stop only pauses, so the buffer and position are kept; ACTION_RESET is the way to
            // drop them. The stop test expects position 0 after a plain stop and -1 after a reset.
            mMediaPlayer.pause();
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Any other custom action is ignored.
            if (ACTION_RESET.equals(action)) {
                mMediaPlayer.reset();
                mPrepared = false;
                setState(PlaybackStateCompat.STATE_STOPPED);
            }
        }

        @Override
        public void onSkipToNext() {
            if (mIndex < mPlaylist.size() - 1) {
                load(mIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mIndex > 0) {
                load(mIndex - 1);
            }
        }
    }
}
