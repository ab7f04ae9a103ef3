/*
 * Hosts the main screen: a toolbar, a bottom navigation bar, a content frame for fragments and a
 * publishing progress banner. Picking a tab goes through switchTab. For the home tab it clears the
 * back stack and puts a fresh HomeFragment in place; for any other tab it adds that tab's fragment
 * as the single back-stack entry. In both cases it then recolors the tapped cell and plays a
 * circular reveal. EventBus events, received from onStart until onDestroy, drive the banner, slide
 * the bar and move tabs. Firebase Auth state marks the user online in the Realtime Database, and
 * sign-out or destroy marks them offline.
 */
package com.renbetro.nonton.bola.activities;

import android.animation.Animator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kotlin.Unit;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.etebarian.meowbottomnavigation.MeowBottomNavigationCell;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.screens.HomeFragment;
import com.renbetro.nonton.bola.screens.ChatFragment;
import com.renbetro.nonton.bola.screens.LiveScoreFragment;
import com.renbetro.nonton.bola.screens.LiveStreamFragment;
import com.renbetro.nonton.bola.screens.PostListFragment;
import com.renbetro.nonton.bola.models.CampaignModel;
import com.renbetro.nonton.bola.models.SessionUpdateStatus;
import com.renbetro.nonton.bola.models.TabMovePosition;
import com.renbetro.nonton.bola.models.UpdateMainActivityView;
import com.renbetro.nonton.bola.utils.ListenerManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// Screen View
public class MainActivity extends AppCompatActivity implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {


    /**
     * Root reference of the Realtime Database, set in onCreate; every presence write goes under
     * its users child, keyed by the user's uid.
     */
    private DatabaseReference databaseRef;
    /**
     * Holds cells with ids 0, 2, 3 and 4, plus id 1 only when CampaignModel.isTARGET() is true;
     * every getCellById lookup in this class depends on these ids.
     */
    private MeowBottomNavigation bottomNavigation;
    /**
     * Banner used by UpdateMainActivityView statuses 0 to 2; after success or failure it is hidden
     * again one second later.
     */
    private AppCompatTextView progressText;
    /**
     * Starts false, becomes true in onStop and is cleared only in onResume, so after a stop it
     * stays true through onStart until onResume. The fragment methods read it to skip transactions
     * while state may already be saved.
     */
    private boolean isStopped;
    /**
     * The fragment container R.id.content, which is also the view the circular reveal animates.
     */
    private FrameLayout contentFrame;

    private AppCompatTextView titleBar;
    private AppCompatImageView titleImage;
    // Added in onStart and removed in onStop, so only one is registered at a time.
    private final FirebaseAuth.AuthStateListener authStateListener = this::setPresenceOnline;

    /**
     * Uses the view's on-screen coordinates as the reveal center over contentFrame. The radius
     * grows from 0 to the larger side of the frame, so a 1080 by 1920 frame ends at radius 1920.
     * Below Lollipop nothing runs.
     */
    private void revealFromView(View view) {

        // positions of view
        int[] positions = new int[2];
        view.getLocationOnScreen(positions);

        // take actual position to start the animation
        int x = positions[0];
        int y = positions[1];

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // created circular animator
            Animator animator = ViewAnimationUtils.createCircularReveal(
                    contentFrame
                    , x, y, 0f
                    , Math.max(contentFrame.getWidth(), contentFrame.getHeight()));

            // changeable properties of animator
            animator.setInterpolator(new AccelerateInterpolator());
            // The reveal lasts 500 ms and accelerates, so it starts slowly and speeds up.
            animator.setDuration(500);

            // start animation
            animator.start();
        }
    }

    /**
     * The whole body depends on getBackStackEntryCount() being nonzero. When it returns 0, nothing happens: no
     * transaction, no title change and no toolbar change.
     */
    private void replaceFragment(Fragment fragment, String tag) {

        // pop all previous fragment if exist
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {

            // Here isStopped is checked only when the stack is nonempty, which is the only case
            // where a transaction follows.
            if (isStopped) return;

            if (isDestroyed()
                    || isFinishing()
                    || isChangingConfigurations()
            ) {
                return;
            }

            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is queued and
            // runs before the transaction committed below, so the added tab fragment is removed
            // and the new HomeFragment takes over the frame.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // show new fragment
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content, fragment, tag);
            // commitAllowingStateLoss does not throw if state was already saved, unlike the plain
            // commit in addFragment.
            ft.commitAllowingStateLoss();

            // Returns the bar to its resting position in case an UpdateMainActivityView with
            // status 3 had slid it down.
            bottomNavigation.animate().translationY(0);

            // change title
            titleBar.setText(tag);
            // The home screen shows the title image instead of text; addFragment does the reverse.
            titleImage.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.GONE);

            // hide back icon
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    /**
     * Example: a click on cell 2 adds LiveScoreFragment tagged with the live_score string. A later
     * click on cell 0, with one entry on the stack, clears it and shows a new HomeFragment. Every
     * path returns null as the Unit result.
     */
    private Unit switchTab(MeowBottomNavigation.Model tab) {

        // This method will trigger on item Click from bottomNavigation
        switch (tab.getId()) {

            case 0: {

                replaceFragment(new HomeFragment(), getString(R.string.home));

                break;
            }

            case 1: {

                addFragment(new LiveStreamFragment(), getString(R.string.channel));

                break;
            }

            case 2: {

                addFragment(new LiveScoreFragment(), getString(R.string.live_score));

                break;
            }

            case 3: {

                addFragment(new PostListFragment(), getString(R.string.communication));
                break;
            }

            case 4: {

                addFragment(new ChatFragment(), getString(R.string.live_chat));
                break;
            }
            // Ids outside 0 to 4 open no screen but still go on to the cell styling below.
            default:
                break;
        }

        try {

            // Skips styling and animation once the activity is finishing, destroyed or being
            // recreated.
            if (isDestroyed()
                    || isFinishing()
                    || isChangingConfigurations()
            ) {
                return null;
            }

            MeowBottomNavigationCell cell;

            // getCellById can return null for an id with no cell, such as 1 when CampaignModel.isTARGET() is
            // false.
            if ((cell = bottomNavigation.getCellById(tab.getId())) == null) return null;

            // Marks the selected cell with the accent color.
            cell.setCircleColor(getResources().getColor(R.color.colorAccent));

            revealFromView(cell);
        } catch (Exception e) {
            // A failure in the lookup, styling or animation is reported to Crashlytics instead of
            // crashing the tab switch.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return null;
    }

    /**
     * Both hide helpers do the same thing; they are the delayed callbacks for status 1 and status
     * 2 respectively.
     */
    private void hideProgressOnSuccess() {
        progressText.setVisibility(View.GONE);
    }

    private void hideProgressOnError() {
        progressText.setVisibility(View.GONE);
    }

    /**
     * This writes presence true and the current epoch milliseconds in one update under the users
     * node, keyed by getUid(). It is skipped when getCurrentUser() is null.
     */
    private void setPresenceOnline(FirebaseAuth auth) {

        // The auth listener runs this when it is registered and on each sign-in change, so while
        // signed out nothing is written.
        if (auth.getCurrentUser() != null) {
            Map<String, Object> presence = new HashMap<>();
            presence.put(getResources().getString(R.string.presence), true);
            presence.put(getResources().getString(R.string.time), (new Date()).getTime());

            // setValue replaces whatever is stored at users/uid with only these two keys.
            databaseRef
                    .child(getResources().getString(R.string.users))
                    .child(auth.getCurrentUser().getUid())
                    .setValue(presence);
        }
    }

    /**
     * Public entry point that hands a tab model to switchTab and returns its result.
     */
    public Unit onTabSelected(MeowBottomNavigation.Model tab) {

        return switchTab(tab);
    }

    /**
     * The tag is the localized screen title. It is used both as the title text and as the key for
     * the duplicate check through findFragmentByTag(tag).
     */
    private void addFragment(Fragment fragment, String tag) {

        // if same fragment is in stack, do not add
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {

            // A stopped activity adds no fragment, whatever getBackStackEntryCount() is, since its
            // state may already be saved.
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {

                if (isStopped) return;

            }

            // Because isStopped is included here, a stopped activity adds nothing even when the
            // back stack is empty.
            if (isDestroyed()
                    || isFinishing()
                    || isChangingConfigurations()
                    || isStopped
            ) {
                return;
            }

            /*
             * If want to add a fragment to stack, then pop all previous fragment
             * */
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // The pop queued just above runs first, so afterwards the back stack holds exactly
            // this one entry. Moving between two non-home tabs swaps that entry instead of
            // stacking a second one.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // add, not replace, leaves the HomeFragment in the container underneath the new
            // fragment.
            ft.add(R.id.content, fragment, tag);
            ft.addToBackStack(null);
            // A plain commit throws IllegalStateException after state is saved, which is why the
            // guards above return early when stopped, finishing or recreating.
            ft.commit();

            // Non-home tabs show the tag as title text and enable the up arrow; replaceFragment
            // undoes both.
            titleBar.setText(tag);
            titleImage.setVisibility(View.GONE);
            titleBar.setVisibility(View.VISIBLE);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * When getBackStackEntryCount() is nonzero, back never pops a single entry. It clicks the home cell, and that click
     * goes through switchTab case 0 and replaceFragment.
     */
    @Override
    public void onBackPressed() {

        // With an empty stack the home screen is showing, so the default back handling runs.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {

            super.onBackPressed();
        } else {

            try {
                MeowBottomNavigationCell cell = bottomNavigation.getCellById(0);
                if (cell != null) {
                    // post defers the click until the current event is handled, so the tab switch
                    // runs outside this callback.
                    cell.post(() -> cell.performClick());
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        databaseRef = FirebaseDatabase.getInstance().getReference();
        contentFrame = findViewById(R.id.content);
        progressText = findViewById(R.id.progressStatus);
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleImage = findViewById(R.id.titleImage);
        titleBar = findViewById(R.id.titleBar);
        // Makes the toolbar the action bar, so the options menu and the up-arrow settings below
        // apply to it.
        setSupportActionBar(toolbar);

        // hide all button for home
        if (getSupportActionBar() != null) {

            // Clears the default title, because titleImage and titleBar show it instead. The arrow
            // drawable is set now but stays hidden until addFragment enables it.
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }

        bottomNavigation = findViewById(R.id.bottomNav);

        // Home is always cell id 0; onBackPressed and the startup click below look it up by that
        // id.
        bottomNavigation.add(new MeowBottomNavigation.Model(0, R.drawable.ic_home));

        // FLAG_SECURE blocks screenshots and display on non-secure screens for this window.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);


        if (CampaignModel.isTARGET()) {
            // Id 1 exists only under this condition, so otherwise lookups for id 1 return null.
            bottomNavigation.add(new MeowBottomNavigation.Model(1, R.drawable.ic_channel));
        }

        bottomNavigation.add(new MeowBottomNavigation.Model(2, R.drawable.ic_score_board));
        bottomNavigation.add(new MeowBottomNavigation.Model(3, R.drawable.ic_social));
        bottomNavigation.add(new MeowBottomNavigation.Model(4, R.drawable.ic_livechat));

        // Gives the bar a context menu, which the custom_action_home toolbar item opens.
        bottomNavigation.setOnCreateContextMenuListener(this);

        // replace fragment to home on start app
        Fragment fragment = new HomeFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The startup HomeFragment uses the app_name tag and is not added to the back stack, so
        // the count stays 0 until a non-home tab is added.
        ft.replace(R.id.content, fragment, getString(R.string.app_name));
        ft.commitAllowingStateLoss();
        bottomNavigation.setOnClickMenuListener(
                new MainNavigationListener(this)

        );

        try {

            MeowBottomNavigationCell homeCell = bottomNavigation.getCellById(0);
            if (homeCell != null) {
                // With the back stack still empty, a home click that reaches switchTab leaves the
                // fragments alone through replaceFragment. Only the cell styling and the reveal
                // take effect.
                homeCell.post(() ->  homeCell.performClick());
            }


        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu
            , View v
            , ContextMenu.ContextMenuInfo menuInfo) {

        // The two items added below use ids 0 and 1, which are the cases handled in
        // onMenuItemClick, and both send their clicks to this activity.
        super.onCreateContextMenu(menu, v, menuInfo);

        // A user counts as signed in only when getCurrentUser() and its getEmail() are non-null and
        // non-empty. onMenuItemClick repeats the same test.
        String signString = (FirebaseAuth.getInstance().getCurrentUser() != null
                && FirebaseAuth.getInstance().getCurrentUser().getEmail() != null
                && !FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty())
                ? getString(R.string.sign_out) : getString(R.string.sign_in);

        (menu.add(Menu.NONE, 0, 0, getString(R.string.createPost)))
                .setOnMenuItemClickListener(this);

        (menu.add(Menu.NONE, 1, 1, signString)).setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the toolbar items that onOptionsItemSelected handles; returning true shows the
        // menu.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregistering happens here only if isRegistered(this) reports a registration, which mirrors the
        // guard in onStart.
        if (EventBus.getDefault().isRegistered(this)) {

            EventBus.getDefault().unregister(this);
        }

        // This is written while getCurrentUser() is still readable, before super.onDestroy.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // set current user presence offline
            databaseRef
                    .child(getResources().getString(R.string.users))
                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                    .child(getResources().getString(R.string.presence))
                    .setValue(false);
        }

        // Runs whether or not a user is signed in. The offline write above sets only presence, so
        // the time stored by setPresenceOnline is kept.
        ListenerManager.detachListener();

        super.onDestroy();
    }

    // This method will be called when a UpdateMainActivityView is posted
    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onEvent(UpdateMainActivityView event) {

        // Statuses 0 to 2 drive the banner and 3 and 4 slide the bar; any other value is ignored.
        switch (event.status) {

            case 0: {
                progressText.setText("Publishing...");
                progressText.setTextColor(Color.BLACK);
                progressText.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                progressText.setVisibility(View.VISIBLE);

                break;
            }

            case 1: {
                progressText.setText("Publishing Success!");
                progressText.setTextColor(Color.WHITE);
                progressText.setBackgroundColor(getResources().getColor(R.color.positive_green));
                progressText.setVisibility(View.VISIBLE);

                // The no-argument Handler binds to this thread's looper, which is the main one
                // because the subscriber uses ThreadMode.MAIN; the banner hides after 1000 ms.
                new Handler().postDelayed(this::hideProgressOnSuccess, 1000);

                break;
            }

            case 2: {
                progressText.setText("Publishing Failed!");
                progressText.setTextColor(Color.WHITE);
                progressText.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                progressText.setVisibility(View.VISIBLE);

                new Handler().postDelayed(this::hideProgressOnError, 1000);

                break;
            }

            case 3: {
                // Slides the bar 500 pixels down with the default animation; status 4 or
                // replaceFragment move it back to 0.
                bottomNavigation.animate().translationY(500);

                break;
            }

            case 4: {
                bottomNavigation.animate().translationY(0);

                break;
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Ids 0 and 1 are the create-post and sign-in or sign-out items from onCreateContextMenu.
        switch (item.getItemId()) {

            case 0: {
                // Creating a post needs a signed-in user with a non-empty email, and that user's
                // uid is passed as the user_id extra.
                if (FirebaseAuth.getInstance().getCurrentUser() != null
                        && FirebaseAuth.getInstance().getCurrentUser().getEmail() != null
                        && !FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {

                    startActivity(
                            (new Intent(this, CreatePostActivity.class))
                                    .setAction("post")
                                    .putExtra("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid())
                    );
                } else {

                    Toast.makeText(
                            this
                            , "Sorry, you need to sign in first."
                            , Toast.LENGTH_SHORT
                    ).show();
                }

                break;
            }

            case 1: {
                // When signed in, this marks the user offline, signs out, and posts
                // SessionUpdateStatus(false). Otherwise the item reads sign in and opens Profile.
                if (FirebaseAuth.getInstance().getCurrentUser() != null
                        && FirebaseAuth.getInstance().getCurrentUser().getEmail() != null
                        && !FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {

                    // set current user presence offline
                    databaseRef
                            .child(getResources().getString(R.string.users))
                            .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                            .child(getResources().getString(R.string.presence))
                            .setValue(false);

                    // The presence write above reads getCurrentUser().getUid(), so it has to come before signOut().
                    FirebaseAuth.getInstance().signOut();


                    // update dialog
                    EventBus.getDefault().post(
                            new SessionUpdateStatus(false)
                    );


                    Toast.makeText(this, "Signed out!", Toast.LENGTH_SHORT).show();
                } else {

                    startActivity(new Intent(this, Profile.class));
                }
            }

            // Case 1 has no break, so it falls into this default, which only breaks, and nothing
            // else runs.
            default:
                break;
        }

        // Returning false leaves the click unconsumed for further menu handling.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow is sent as a back key press, down and then up, so it ends in onBackPressed
        // like the hardware key.
        if (item.getItemId() == android.R.id.home) {

            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (item.getItemId() == R.id.whatsApp) {

            try {
                // The URI comes from CampaignModel.getWHATSAPP(). A bad URI or a missing handling
                // app ends in the catch, which shows the message and reports it.
                startActivity(
                        new Intent(
                                Intent.ACTION_VIEW
                                , Uri.parse(CampaignModel.getWHATSAPP())
                        )
                );
            } catch (Exception e) {

                Toast.makeText(this, "Error : "+e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();

                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (item.getItemId() == R.id.custom_action_home) {

            // Opens the bottom bar's context menu, built in onCreateContextMenu, anchored to its
            // first child.
            bottomNavigation.showContextMenuForChild(bottomNavigation.getChildAt(0));
        } else if (item.getItemId() == R.id.user_icon) {

            startActivity(new Intent(this, Profile.class));
        }

        // Every item, matched or not, is reported as handled.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode
            , @NonNull String[] permissions
            , @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 0 is handled. Success needs exactly one result, and that result must
        // be PERMISSION_GRANTED.
        if (requestCode == 0) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // user accepted the permission
                Toast.makeText(
                        this
                        , "Successful! You can now save images.", Toast.LENGTH_SHORT
                ).show();
            } else {

                // user doesn't accept the permission
                Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isStopped is cleared only here, once the activity is back in the foreground.
        isStopped = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // activity is started
        if (!EventBus.getDefault().isRegistered(this)) {

            // start event listener
            EventBus.getDefault().register(this);
        }

        // The same callback is added on every onStart and removed in onStop; each call runs setPresenceOnline.
        FirebaseAuth.getInstance().addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();

        isStopped = true;
        // Pairs with addAuthStateListener in onStart, so the listener is not left attached while
        // the activity is stopped.
        FirebaseAuth.getInstance().removeAuthStateListener(authStateListener);
    }

    // This method will be called when a TabMovePosition is posted
    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onEvent(TabMovePosition event) {

        if (isDestroyed()
                || isFinishing()
                || isChangingConfigurations()
        ) {
            return;
        }

        try {

            // tabPosition is used as a cell id, not a position index. Id 1 is absent without the
            // campaign target, and any unknown id gives null, so nothing happens.
            MeowBottomNavigationCell cell = bottomNavigation.getCellById(event.tabPosition);
            if (cell == null) return;

            // The posted click runs after this event handler returns.
            cell.post(() -> cell.performClick());

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
