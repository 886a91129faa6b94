/*
 * Binds the start screen from activity_start: text inputs for a server URL and a room name and two
 * join buttons, under a LinearLayout root. inflate builds the tree and bind looks up the four
 * children. If one is missing, bind throws NullPointerException naming the first missing id;
 * otherwise it returns a binding with every field set.
 */
package com.example.shum1lov.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shum1lov.R;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityStartBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnJoinAsGuest;

  @NonNull
  public final Button btnJoinAsOwner;

  /**
   * The layout view with this id must be a TextInputEditText or a subclass, or the assignment in
   * bind throws ClassCastException.
   */
  @NonNull
  public final TextInputEditText etRoomName;

  @NonNull
  public final TextInputEditText etServerUrl;

  private ActivityStartBinding(@NonNull LinearLayout rootView, @NonNull Button btnJoinAsGuest,
      @NonNull Button btnJoinAsOwner, @NonNull TextInputEditText etRoomName,
      @NonNull TextInputEditText etServerUrl) {
    this.rootView = rootView;
    this.btnJoinAsGuest = btnJoinAsGuest;
    this.btnJoinAsOwner = btnJoinAsOwner;
    this.etRoomName = etRoomName;
    this.etServerUrl = etServerUrl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for layout params; if attachToParent is true the root is
    // added right after, so parent must not be null.
    View root = inflater.inflate(R.layout.activity_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStartBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with id holding that view's id.
    int id;
    // Each id is written before its lookup so the throw below names the view that failed, e.g.
    // R.id.etRoomName when only the room field is absent.
    missingId: {
      id = R.id.btnJoinAsGuest;
      Button btnJoinAsGuest = ViewBindings.findChildViewById(rootView, id);
      if (btnJoinAsGuest == null) {
        break missingId;
      }

      id = R.id.btnJoinAsOwner;
      Button btnJoinAsOwner = ViewBindings.findChildViewById(rootView, id);
      if (btnJoinAsOwner == null) {
        break missingId;
      }

      id = R.id.etRoomName;
      TextInputEditText etRoomName = ViewBindings.findChildViewById(rootView, id);
      if (etRoomName == null) {
        break missingId;
      }

      id = R.id.etServerUrl;
      TextInputEditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (etServerUrl == null) {
        break missingId;
      }

      return new ActivityStartBinding((LinearLayout) rootView, btnJoinAsGuest, btnJoinAsOwner,
          etRoomName, etServerUrl);
    }
    // One missing view is reported per call: with both etRoomName and etServerUrl absent, only
    // etRoomName appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
