package com.renbetro.nonton.bola.utils;

public interface UploadCallback {
    /**
     * A channel to open, as ChannelAdapter and LiveStreamFragment pass it: its title, stream URL,
     * view and comment count texts, its position in the channel list, and true when it comes from
     * a LastSelectedChannel event rather than a tap.
     */
    void onChannelSelected(String channelName, String url, String viewCount, String commentCount, int index, boolean isResuming);
}
