/*
 * Gives calling code typed, non-null references to the six views of the activity_group_manage
 * layout that this class exposes, with getRoot returning the enclosing LinearLayout. The inflate
 * overloads inflate that layout and hand the root to bind. bind resolves the IDs one by one in
 * declaration order and throws on the first missing one, so a returned binding always has every
 * field set.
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
 * Only bind constructs this class, after checking each view for null, so fields never hold null.
 */
public final class ActivityGroupManageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBackManageGroup;

  @NonNull
  public final Button btnLeaveManageGroup;

  @NonNull
  public final Button btnSaveManageGroup;

  @NonNull
  public final EditText etManageGroupTitle;

  @NonNull
  public final RecyclerView rvManageMembers;

  @NonNull
  public final TextView tvManageMembersEmpty;

  private ActivityGroupManageBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBackManageGroup, @NonNull Button btnLeaveManageGroup,
      @NonNull Button btnSaveManageGroup, @NonNull EditText etManageGroupTitle,
      @NonNull RecyclerView rvManageMembers, @NonNull TextView tvManageMembersEmpty) {
    this.rootView = rootView;
    this.btnBackManageGroup = btnBackManageGroup;
    this.btnLeaveManageGroup = btnLeaveManageGroup;
    this.btnSaveManageGroup = btnSaveManageGroup;
    this.etManageGroupTitle = etManageGroupTitle;
    this.rvManageMembers = rvManageMembers;
    this.tvManageMembersEmpty = tvManageMembersEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, since addView is called on it. The inflater
   * never attaches by itself, so it returns the inflated root for bind rather than parent.
   */
  @NonNull
  public static ActivityGroupManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_group_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupManageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null lookup breaks out of this labeled block with id still naming the view just searched
    // for. The remaining IDs among the six are then skipped, so only the first missing one is
    // reported.
    missingId: {
      id = R.id.btnBackManageGroup;
      ImageButton btnBackManageGroup = ViewBindings.findChildViewById(rootView, id);
      if (btnBackManageGroup == null) {
        break missingId;
      }

      id = R.id.btnLeaveManageGroup;
      Button btnLeaveManageGroup = ViewBindings.findChildViewById(rootView, id);
      if (btnLeaveManageGroup == null) {
        break missingId;
      }

      id = R.id.btnSaveManageGroup;
      Button btnSaveManageGroup = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveManageGroup == null) {
        break missingId;
      }

      id = R.id.etManageGroupTitle;
      EditText etManageGroupTitle = ViewBindings.findChildViewById(rootView, id);
      if (etManageGroupTitle == null) {
        break missingId;
      }

      id = R.id.rvManageMembers;
      RecyclerView rvManageMembers = ViewBindings.findChildViewById(rootView, id);
      if (rvManageMembers == null) {
        break missingId;
      }

      id = R.id.tvManageMembersEmpty;
      TextView tvManageMembersEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvManageMembersEmpty == null) {
        break missingId;
      }

      // Reached only when all six views were found. If rootView is not a LinearLayout, the cast
      // throws a ClassCastException here.
      return new ActivityGroupManageBinding((LinearLayout) rootView, btnBackManageGroup,
          btnLeaveManageGroup, btnSaveManageGroup, etManageGroupTitle, rvManageMembers,
          tvManageMembersEmpty);
    }
    // Maps the failing ID to a package:id/entry resource name, so a missing tvManageMembersEmpty
    // appears as ...:id/tvManageMembersEmpty in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
