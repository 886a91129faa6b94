/*
 * Gives calling code typed, non-null references to the seven views of the activity_group_create
 * layout that this class exposes, plus the root LinearLayout returned by getRoot. Both inflate
 * overloads inflate the layout and pass its root to bind. bind looks up each ID in declaration
 * order and throws at the first one it cannot find, so an instance exists only when every field is
 * set.
 */
package com.example.shum1lov.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shum1lov.R;

/**
 * The private constructor leaves bind as the only way to obtain an instance, so no binding can
 * hold a null view.
 */
public final class ActivityGroupCreateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBackGroup;

  @NonNull
  public final Button btnCreateGroupConfirm;

  @NonNull
  public final EditText etGroupName;

  @NonNull
  public final RecyclerView rvGroupMembers;

  @NonNull
  public final TextView tvGroupCreateTitle;

  @NonNull
  public final TextView tvGroupMembersEmpty;

  @NonNull
  public final TextView tvGroupMembersHint;

  private ActivityGroupCreateBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBackGroup, @NonNull Button btnCreateGroupConfirm,
      @NonNull EditText etGroupName, @NonNull RecyclerView rvGroupMembers,
      @NonNull TextView tvGroupCreateTitle, @NonNull TextView tvGroupMembersEmpty,
      @NonNull TextView tvGroupMembersHint) {
    this.rootView = rootView;
    this.btnBackGroup = btnBackGroup;
    this.btnCreateGroupConfirm = btnCreateGroupConfirm;
    this.etGroupName = etGroupName;
    this.rvGroupMembers = rvGroupMembers;
    this.tvGroupCreateTitle = tvGroupCreateTitle;
    this.tvGroupMembersEmpty = tvGroupMembersEmpty;
    this.tvGroupMembersHint = tvGroupMembersHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupCreateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent for addView. The inflater itself is told never
   * to attach, so it returns the new root that bind must receive, not parent.
   */
  @NonNull
  public static ActivityGroupCreateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_group_create, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupCreateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id first and breaks out of this labeled block on null, so the code after
    // the block knows which of the seven IDs was missing. Later IDs are not checked.
    missingId: {
      id = R.id.btnBackGroup;
      ImageButton btnBackGroup = ViewBindings.findChildViewById(rootView, id);
      if (btnBackGroup == null) {
        break missingId;
      }

      id = R.id.btnCreateGroupConfirm;
      Button btnCreateGroupConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateGroupConfirm == null) {
        break missingId;
      }

      id = R.id.etGroupName;
      EditText etGroupName = ViewBindings.findChildViewById(rootView, id);
      if (etGroupName == null) {
        break missingId;
      }

      id = R.id.rvGroupMembers;
      RecyclerView rvGroupMembers = ViewBindings.findChildViewById(rootView, id);
      if (rvGroupMembers == null) {
        break missingId;
      }

      id = R.id.tvGroupCreateTitle;
      TextView tvGroupCreateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupCreateTitle == null) {
        break missingId;
      }

      id = R.id.tvGroupMembersEmpty;
      TextView tvGroupMembersEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupMembersEmpty == null) {
        break missingId;
      }

      id = R.id.tvGroupMembersHint;
      TextView tvGroupMembersHint = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupMembersHint == null) {
        break missingId;
      }

      // Runs only after all seven views were found. The cast throws a ClassCastException if the
      // given root is not a LinearLayout.
      return new ActivityGroupCreateBinding((LinearLayout) rootView, btnBackGroup,
          btnCreateGroupConfirm, etGroupName, rvGroupMembers, tvGroupCreateTitle,
          tvGroupMembersEmpty, tvGroupMembersHint);
    }
    // getResourceName turns the failing ID into a package:id/entry name, so a missing etGroupName
    // shows up as ...:id/etGroupName in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
