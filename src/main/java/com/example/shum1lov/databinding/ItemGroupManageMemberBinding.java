/*
 * Binds the item_group_manage_member layout, exposing its member action button and avatar, name
 * and tag text views as final fields. Creation runs through one of the inflate overloads into
 * bind, or through bind directly for a tree that already exists. bind checks the four children one
 * at a time and only builds the holder once every one is present. Otherwise it throws, naming the
 * first child missing.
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

public final class ItemGroupManageMemberBinding implements ViewBinding {
  /**
   * This field is the root of the bound tree; getRoot hands it out unchanged, so it is the view to
   * add to a list or container.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnMemberAction;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvTag;

  private ItemGroupManageMemberBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnMemberAction, @NonNull TextView tvAvatar, @NonNull TextView tvName,
      @NonNull TextView tvTag) {
    this.rootView = rootView;
    this.btnMemberAction = btnMemberAction;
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
  public static ItemGroupManageMemberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupManageMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated against the parent without attaching it, so the parent's layout
    // parameters apply. attachToParent true then adds the root explicitly and requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_group_manage_member, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupManageMemberBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Lookups run in the listed order and stop at the first miss. If several children are absent,
    // only the earliest one is reported.
    missingId: {
      id = R.id.btnMemberAction;
      Button btnMemberAction = ViewBindings.findChildViewById(rootView, id);
      if (btnMemberAction == null) {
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

      // The unchecked cast fails with a ClassCastException when bind is handed a root that is not
      // a LinearLayout.
      return new ItemGroupManageMemberBinding((LinearLayout) rootView, btnMemberAction, tvAvatar,
          tvName, tvTag);
    }
    // getResourceName turns the integer id into its package:type/entry form, so the error shows a
    // readable id name instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
