package com.renbetro.nonton.bola.utils;

public interface UploadCallback {
    /**
     * A channel to open, as ChannelAdapter and LiveStreamFragment pass it: its title, stream URL,
     * view and comment count texts, its position in the channel list (the int is that position,
     * not a time), and true when it comes from a LastSelectedChannel event rather than a tap.
     */
    void onUploadRequested(String path, String uid, String description, String imageUri, int timestampMillis, boolean is_update);
}
