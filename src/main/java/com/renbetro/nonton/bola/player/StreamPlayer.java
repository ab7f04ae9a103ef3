/*
 * Wraps a single ExoPlayer that is built on the first start and fed an HLS source fetched over
 * HTTP. The shared state is the player and the released flag: each control method first checks for
 * a built player, and release sets the flag so start never builds another. The media Uri must be
 * set before the first start, since that is the only time it is read.
 */
package com.renbetro.nonton.bola.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

/**
 * Plays one HLS (.m3u8) stream in the given PlayerView. start builds the player, binds it to the
 * view and prepares the stream; resume and pause switch play-when-ready; stop keeps the stream so
 * a later start prepares it again; release frees the player, after which every other call does
 * nothing.
 */
public class StreamPlayer {

    private final Context context;
    private final PlayerView playerView;
    private ExoPlayer player;
    private Uri mediaUri;
    /**
     * Once true it stays true, so a released wrapper never builds a new player.
     */
    private boolean released;

    /**
     * The ad tag names an ad service (a VAST tag). No ad plays here: the tag is not requested and
     * only the stream itself is played.
     */
    public StreamPlayer(Context context, PlayerView playerView, Uri adTag) {
        this.context = context;
        this.playerView = playerView;
    }

    /**
     * The stream to play. It is read by the next start that builds the player.
     */
    public void setMediaUri(Uri uri) {
        mediaUri = uri;
    }

    /**
     * The player is built once, on the first call. Later calls only prepare it again, which does
     * nothing unless stop has run since.
     */
    public void start() {
        if (released) {
            return;
        }
        if (player == null) {
            player = new ExoPlayer.Builder(context).build();
            playerView.setPlayer(player);
            // HlsMediaSource reads the playlist and its segments through the HTTP data source
            // factory; the source is set only here, once per player.
            player.setMediaSource(new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory())
                    .createMediaSource(MediaItem.fromUri(mediaUri)));
        }
        // prepare loads the source, but playback waits until resume sets play-when-ready.
        player.prepare();
    }

    public void resume() {
        if (player != null) {
            // Playback begins once the prepared player is ready; a call before start does nothing.
            player.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * The view is unbound before the player is released, so the view never holds a released
     * player.
     */
    public void release() {
        released = true;
        if (player != null) {
            playerView.setPlayer(null);
            player.release();
            // Dropped so every control method sees no player from now on.
            player = null;
        }
    }
}
