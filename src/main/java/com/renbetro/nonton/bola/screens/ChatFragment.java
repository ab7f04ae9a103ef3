/*
 * Hosts a chat window view inside the fragment's layout and connects it to the signed-in Firebase
 * user. When the view is created, the window is configured, shown, given this fragment as its
 * events listener and then initialized. The fragment handles the window's callbacks. It starts the
 * file picker intents the window asks for and hands their results back to the window. When the
 * window is hidden, it leaves the screen through the activity's back handling.
 */
package com.renbetro.nonton.bola.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.inappchat.ChatWindowConfiguration;
import com.renbetro.nonton.bola.inappchat.ChatWindowView;
import com.renbetro.nonton.bola.inappchat.models.ChatMessage;
import com.renbetro.nonton.bola.models.CampaignModel;

import java.util.HashMap;

public class ChatFragment extends Fragment implements ChatWindowView.ChatWindowEventsListener {

    /**
     * Assigned in onViewCreated. onActivityResult calls it directly, so results are expected only
     * after the view has been created.
     */
    private ChatWindowView chatWindow;

    /**
     * userEmail is filled only while it is null, so a value from an earlier view of the same
     * instance is kept. userName is read again on every onViewCreated.
     */
    private String userName, userEmail;

    /**
     * Reacts only to the key release, so one back press produces one onBackPressed call. It
     * returns true only when an activity was there to take it; otherwise the event goes on to
     * other handlers.
     */
    private boolean handleBackKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every result to the window first, including results of the file pickers it
        // launched through onStartFilePickerActivity, which match by requestCode.
        chatWindow.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onChatWindowVisibilityChanged(boolean visible) {
        if (!visible) {
            //Handle chat close event
            if(getActivity() != null) getActivity().onBackPressed();
        }
    }

    @Override
    public void onNewMessage(ChatMessage message, boolean windowVisible) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_service, container, false);
    }

    @Override
    public void onStartFilePickerActivity(Intent intent, int requestCode) {
        // Started from the fragment rather than the activity, so the result comes back to this
        // fragment's onActivityResult and from there to the window.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userName = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
            if (userEmail == null)
                userEmail = FirebaseAuth.getInstance().getCurrentUser().getEmail();
            // A user with no display name, for example one signed in by phone, is shown under the
            // phone number instead.
            if (userName == null)
                userName = FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber();
        }
        chatWindow = view.findViewById(R.id.embedded_chat_window);

        HashMap<String, String> customParams = new HashMap<>();
        // With an app name of "Foo", the referrer sent with the chat is "Foo (Mobile App)".
        String referrer = getString(R.string.app_name) + " (Mobile App)";
        customParams.put("referrer", referrer);
        chatWindow.setUpWindow(new ChatWindowConfiguration(
                CampaignModel.getLiveChat(),
                "0",
                userName,
                userEmail,
                customParams
        ));

        //Show chat window
        chatWindow.showChatWindow();
        chatWindow.setUpListener(this);
        chatWindow.initialize();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view is made focusable and given focus so that its key listener receives the back
        // key at all.
        if (getView() == null) {
            return;
        }
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(this::handleBackKey);
    }
}
