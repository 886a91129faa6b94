/*
 * Wraps the item_friend layout so callers reach its more button and three text views through
 * fields instead of repeated id lookups. Both inflate overloads create the view tree and pass its
 * root to bind, which finds each child by id and builds the holder. bind can also be called
 * directly on a tree that is already inflated. All fields are set once in the constructor, so a
 * holder stays tied to one view tree.
 */
package com.example.shum1lov.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shum1lov.R;

public final class ItemFriendBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvTag;

  private ItemFriendBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnMore,
      @NonNull TextView tvAvatar, @NonNull TextView tvName, @NonNull TextView tvTag) {
    this.rootView = rootView;
    this.btnMore = btnMore;
    this.tvAvatar = tvAvatar;
    this.tvName = tvName;
    this.tvTag = tvTag;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so that its layout parameters apply to the new root. Attaching
    // happens in the next step instead, so calling with attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_friend, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnMore;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.tvAvatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvTag;
      TextView tvTag = ViewBindings.findChildViewById(rootView, id);
      if (tvTag == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout. Any other view type fails here with a
      // ClassCastException, even after all four children were found.
      return new ItemFriendBinding((LinearLayout) rootView, btnMore, tvAvatar, tvName, tvTag);
    }
    // Reached only through a break, so id holds the first child that was not found. For example,
    // with btnMore and tvAvatar present but tvName absent, the message ends with the resource name
    // of tvName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
