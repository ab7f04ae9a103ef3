/*
 * Lists the users who reacted, one user_card per Reaction, and loads each user's profile from the
 * Firestore users collection the first time its row is shown. onBindViewHolder either binds from
 * the HelperClass cached on the Reaction or shows a shimmer placeholder and starts a read.
 * bindUser checks that the result is still wanted and passes it to ReactionViewHolder.bind, which
 * caches it on the Reaction so later binds skip Firestore. A reaction whose user document is gone
 * is deleted from collectionPath. Tapping an avatar shows UserPostsFragment for that uid.
 */
package com.renbetro.nonton.bola.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.marlonlom.utilities.timeago.TimeAgo;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.models.HelperClass;
import com.renbetro.nonton.bola.models.Reaction;
import com.renbetro.nonton.bola.screens.UserPostsFragment;
import com.renbetro.nonton.bola.utils.GlideRequestHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.List;

public class ReactionUsersAdapter extends RecyclerView.Adapter<ReactionUsersAdapter.ReactionViewHolder> {
  /**
   * Shared with the caller: bind writes each fetched user into its Reaction as a HelperClass, and
   * a later bind of that row reads it back.
   */
  private final List<Reaction> reactions;
  private final Context context;
  private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
  private final String collectionPath;
  /**
   * Set once the RecyclerView drops this adapter. No code here clears it, so from then on late
   * Firestore results bind nothing.
   */
  private boolean detached;

  public ReactionUsersAdapter(Context context, List<Reaction> reactions, String collectionPath) {
    this.context = context;
    this.collectionPath = collectionPath;
    this.reactions = reactions;
  }

  @NonNull @Override public ReactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new ReactionViewHolder(LayoutInflater.from(context).inflate(R.layout.user_card, parent, false));
  }

  @Override public void onBindViewHolder(@NonNull ReactionViewHolder holder, int position) {
    // The holder's current adapter position is used, and binding is skipped when it is
    // NO_POSITION.
    final int adapterPosition = holder.getAdapterPosition();

    if( adapterPosition == RecyclerView.NO_POSITION )
      return;

    // A cached HelperClass means the user was already read, so the row binds at once without
    // Firestore.
    if(reactions.get(adapterPosition).getHelperClass() != null)
      holder.bind(reactions.get(adapterPosition).DocumentID, reactions.get(adapterPosition).getHelperClass().getName(), reactions.get(adapterPosition).getHelperClass().getFormattedTime(),
          reactions.get(adapterPosition).getHelperClass().getImage(), reactions.get(adapterPosition).getHelperClass().getThumbnail(),
          reactions.get(adapterPosition).getHelperClass().getRegular(), adapterPosition);
    else {
      // Until the read ends, the row shows a sample name and time on rounded blocks under a
      // running shimmer; bind later clears the backgrounds and stops the shimmer.
      holder.shimmerLayout.startShimmerAnimation();
      holder.nameText.setText(context.getResources().getString(R.string.sample_name));
      holder.timeText.setText(context.getResources().getString(R.string.sample_time));
      holder.nameText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
      holder.timeText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
      // The callback gets the reaction's index when the result arrives and binds only while this
      // holder still shows it; the cache is written back to reactions at that index. A failed read
      // only shows a toast.
      final Reaction reaction = reactions.get(adapterPosition);
      firestore.collection(context.getString(R.string.users)).document(reactions.get(adapterPosition).DocumentID).get().addOnSuccessListener(documentSnapshot -> bindUser(reactions.indexOf(reaction), holder, documentSnapshot)).addOnFailureListener(this::showError);
    }
  }

  /**
   * position comes from indexOf, which gives -1 when the reaction is no longer in the list, the
   * same value as RecyclerView.NO_POSITION, so the first check catches it.
   */
  private void bindUser(int position, @NonNull ReactionViewHolder holder, DocumentSnapshot documentSnapshot){
    // The reaction left the list while its user was read.
    if(position == RecyclerView.NO_POSITION) return;
    if(documentSnapshot.exists()){
      // The holder was recycled for another reaction meanwhile.
      if(holder.getAdapterPosition() != position) return;
      // The TimeAgo text gets a capital first letter and the rest in lower case, so "about an hour
      // ago" becomes "About an hour ago". A later cached bind reuses this formatted string and
      // does not recompute the time.
      String dateTime = TimeAgo.using(reactions.get(position).getTime());

      // The display name is the first and last name joined by a space, and bind also stores every
      // value passed here in the cache.
      holder.bind(reactions.get(position).DocumentID, documentSnapshot.getString(context.getResources().getString(R.string.fname)) + " " + documentSnapshot.getString(context.getResources().getString(R.string.lname)),
          dateTime.substring(0, 1).toUpperCase() + dateTime.substring(1).toLowerCase(), documentSnapshot.getString(context.getResources().getString(R.string.image)),
          documentSnapshot.getString(context.getResources().getString(R.string.thumbnail)), documentSnapshot.getBoolean(context.getResources().getString(R.string.isRegularUser)), position);
    } else
      // The reacting user no longer exists, so the stale reaction is removed
      firestore.collection(collectionPath).document(reactions.get(position).DocumentID).delete();
  }

  private void showError(Exception e){
    Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
  }

  @Override public int getItemCount() {
    return reactions.size();
  }

  @Override public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
    detached = true;
  }

  class ReactionViewHolder extends RecyclerView.ViewHolder {
    private final CircleImageView avatar, badge;
    private final ShimmerLayout shimmerLayout;
    private final AppCompatTextView nameText, timeText;

    ReactionViewHolder(@NonNull View view) {
      super(view);
      shimmerLayout = view.findViewById(R.id.shimmer_layout);
      avatar = view.findViewById(R.id.ivUserProfile);
      badge = view.findViewById(R.id.userBadge);
      nameText = view.findViewById(R.id.teamName);
      timeText = view.findViewById(R.id.timeTxt);
    }

    /**
     * When bind returns early, the shimmer keeps running and the placeholder text stays. isRegular
     * is null when the user document has no isRegularUser field. Otherwise the values are cached
     * on the reaction at position before any view is filled.
     */
    void bind(String uid, String name, String dateTime, String image, String thumbnail, Boolean isRegular, int position) {
      // Nothing is bound once the adapter is detached or the user data is incomplete
      if (detached || context == null || isRegular == null) return;
      reactions.get(position).setHelperClass(new HelperClass(name, image, thumbnail, dateTime, isRegular));

      nameText.setText(name);
      timeText.setText(dateTime);
      nameText.setBackground(null);
      timeText.setBackground(null);

      // With neither URL the default icon is set directly. Otherwise the full image loads with the
      // thumbnail URL as a quicker preview and ic_user as the placeholder, and both listener
      // callbacks return false so Glide handles the result itself.
      if(image == null && thumbnail == null)
        avatar.setImageResource(R.drawable.ic_user);
      else
        GlideRequestHelper.getRequestManager(context).load(image).thumbnail(GlideRequestHelper.getRequestManager(context).load(thumbnail))
            .placeholder(R.drawable.ic_user).diskCacheStrategy(DiskCacheStrategy.DATA).listener(new RequestListener<Drawable>() {
          @Override public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            return false;
          }

          @Override public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return false;
          }
        }).into(avatar);

      // The badge marks users who are not regular users.
      if(!isRegular) badge.setVisibility(View.VISIBLE);
      else badge.setVisibility(View.GONE);

      // The listener is replaced on each bind, so a recycled holder opens the uid it shows now.
      avatar.setOnClickListener(v -> openProfile(uid, v));
      shimmerLayout.stopShimmerAnimation();
    }

    private void openProfile(String uid, View view) {
      final Bundle bundle = new Bundle();
      final UserPostsFragment fragment = new UserPostsFragment();
      bundle.putString(context.getString(R.string.uid), uid);
      fragment.setArguments(bundle);
      // The cast needs the adapter to be built with an AppCompatActivity as its context. The uid
      // reaches the fragment in its arguments under the uid string key.
      fragment.show(((AppCompatActivity)context).getSupportFragmentManager(), "Profile");
    }
  }
}
