/*
 * Holds typed references to the item_friend_request layout: two action buttons plus meta, name and
 * tag text views. An inflate overload builds the tree and delegates to bind, or bind is used alone
 * on an existing root. bind resolves the five children in a fixed order and either returns a
 * complete holder or throws. Because of this, code that receives a holder can use every field
 * without null checks.
 */
package com.example.shum1lov.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shum1lov.R;

public final class ItemFriendRequestBinding implements ViewBinding {
  /**
   * This is the LinearLayout root returned by getRoot, the same view that bind received.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPrimaryAction;

  @NonNull
  public final Button btnSecondaryAction;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvTag;

  private ItemFriendRequestBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnPrimaryAction, @NonNull Button btnSecondaryAction,
      @NonNull TextView tvMeta, @NonNull TextView tvName, @NonNull TextView tvTag) {
    this.rootView = rootView;
    this.btnPrimaryAction = btnPrimaryAction;
    this.btnSecondaryAction = btnSecondaryAction;
    this.tvMeta = tvMeta;
    this.tvName = tvName;
    this.tvTag = tvTag;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendRequestBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is left unattached;
    // the caller must add it to a view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding the view by hand gives the same result as letting the
    // inflater attach it, while keeping the returned root as the layout's own view.
    View root = inflater.inflate(R.layout.item_friend_request, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendRequestBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this labeled block and skips the constructor, so a holder is
    // never built with a null field.
    missingId: {
      id = R.id.btnPrimaryAction;
      Button btnPrimaryAction = ViewBindings.findChildViewById(rootView, id);
      if (btnPrimaryAction == null) {
        break missingId;
      }

      id = R.id.btnSecondaryAction;
      Button btnSecondaryAction = ViewBindings.findChildViewById(rootView, id);
      if (btnSecondaryAction == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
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

      // The constructor call succeeds only if all five lookups returned views and the root really
      // is a LinearLayout.
      return new ItemFriendRequestBinding((LinearLayout) rootView, btnPrimaryAction,
          btnSecondaryAction, tvMeta, tvName, tvTag);
    }
    // The id last assigned before the break names the missing child. If only btnSecondaryAction is
    // absent, for instance, the error reports that id rather than any later one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
