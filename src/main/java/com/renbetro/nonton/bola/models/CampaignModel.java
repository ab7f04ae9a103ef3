/*
 * Keeps one process-wide set of campaign settings in static fields, written through static setters
 * and read through static getters, so no instance is created or needed. Every caller sees the same
 * values, and each setter call replaces the value for all readers at once. Until its setter runs,
 * each String getter returns null and each boolean getter returns false, so code that reads these
 * values must run after whatever fills them.
 */
package com.renbetro.nonton.bola.models;

public class CampaignModel{
    /**
     * Strings are stored exactly as passed; no setter checks for null, empty or format.
     */
    private static String UID, WHATSAPP, NEWS, BANNERS, CHANNELS, DIALOG, JSCRIPT, LIVE_CHAT, LIVE_SCORE, VAST_LINKS;
    /**
     * Left unset, both flags read as false, the Java default for static booleans.
     */
    private static boolean FETCH_ADS, TARGET;

    public static void setUID(String uid) {
        UID = uid;
    }

    public static void setWHATSAPP(String whatsapp) {
        WHATSAPP = whatsapp;
    }

    public static void setNEWS(String news) {
        NEWS = news;
    }

    public static void setBANNERS(String banners) {
        BANNERS = banners;
    }

    public static void setCHANNELS(String channels) {
        CHANNELS = channels;
    }

    public static void setDIALOG(String dialog) {
        DIALOG = dialog;
    }

    public static void setJSCRIPT(String jscript) {
        JSCRIPT = jscript;
    }

    public static void setLiveChat(String liveChat) {
        LIVE_CHAT = liveChat;
    }

    public static void setLiveScore(String liveScore) {
        LIVE_SCORE = liveScore;
    }

    public static void setVastLinks(String vastLinks) {
        VAST_LINKS = vastLinks;
    }

    public static void setFetchAds(boolean fetchAds) {
        FETCH_ADS = fetchAds;
    }

    public static void setTARGET(boolean target) {
        TARGET = target;
    }

    public static String getUID() {
        return UID;
    }

    public static String getWHATSAPP() {
        return WHATSAPP;
    }

    public static String getNEWS() {
        return NEWS;
    }

    public static String getBANNERS() {
        return BANNERS;
    }

    public static String getCHANNELS() {
        return CHANNELS;
    }

    public static String getDIALOG() {
        return DIALOG;
    }

    public static String getJSCRIPT() {
        return JSCRIPT;
    }

    public static String getLiveChat() {
        return LIVE_CHAT;
    }

    public static String getLiveScore() {
        return LIVE_SCORE;
    }

    public static String getVastLinks() {
        return VAST_LINKS;
    }

    public static boolean isFetchAds() {
        return FETCH_ADS;
    }

    public static boolean isTARGET() {
        return TARGET;
    }
}
