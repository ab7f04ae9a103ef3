/*
 * Holds the values for one chat window and turns them into the URL ChatWindowView loads.
 * getChatUrl appends the chat id and group as path segments of the static base URL. It then adds
 * the visitor fields and the encoded custom pairs as query parameters. Because the base is static
 * and read on every call, setBaseUrl affects URLs built afterwards by any instance.
 */
package com.renbetro.nonton.bola.inappchat;

import android.net.Uri;

import java.util.Map;

/**
 * What the chat window opens: the chat (its id and group) and who the visitor is. The page address
 * is built on a base URL shared by all configurations; setBaseUrl points it elsewhere, such as a
 * page served on this machine.
 */
public class ChatWindowConfiguration {

    private static String baseUrl = "https://direct.lc.chat/";

    /**
     * All final and set once, so every getChatUrl call on an instance builds the same URL while
     * the base URL is unchanged.
     */
    private final String chatId, group, visitorName, visitorEmail;
    private final Map<String, String> customParams;

    public ChatWindowConfiguration(String chatId, String group, String visitorName, String visitorEmail,
                                   Map<String, String> customParams) {
        this.chatId = chatId;
        this.group = group;
        this.visitorName = visitorName;
        this.visitorEmail = visitorEmail;
        this.customParams = customParams;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * baseUrl/chatId/group, with the visitor's name and email as the "name" and "email" query
     * parameters (each left out while null) and the custom parameters as one "params" value of
     * key=value pairs joined by '&'.
     */
    public String getChatUrl() {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon()
                .appendPath(chatId)
                .appendPath(group);
        if (visitorName != null) {
            builder.appendQueryParameter("name", visitorName);
        }
        if (visitorEmail != null) {
            builder.appendQueryParameter("email", visitorEmail);
        }
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> param : customParams.entrySet()) {
            if (params.length() > 0) {
                params.append('&');
            }
            // Keys and values are encoded here, and appendQueryParameter encodes the joined string
            // again. Example: {team: "a b"} gives team=a%20b, sent as params=team%3Da%2520b.
            params.append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue()));
        }
        // The params parameter is always present, as an empty value when there are no custom
        // pairs.
        builder.appendQueryParameter("params", params.toString());
        return builder.build().toString();
    }
}
