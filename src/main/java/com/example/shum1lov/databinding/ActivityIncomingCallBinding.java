/*
 * Wraps the incoming-call screen's view tree, built from the activity_incoming_call layout, so
 * callers reach its buttons, text views and wave views as typed fields. Both inflate methods end
 * in bind, and bind can also take a tree built elsewhere. bind finds every required child in a
 * fixed order and builds the object only after all of them are found. All fields are final and set
 * once, so each one is non-null for the life of the binding.
 */
package com.example.shum1lov.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shum1lov.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityIncomingCallBinding implements ViewBinding {
  /**
   * Top view of the layout, returned by getRoot; bind casts the given view to ConstraintLayout, so
   * a layout with another top element type fails there with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout avatarPulseContainer;

  @NonNull
  public final FloatingActionButton btnAccept;

  @NonNull
  public final FloatingActionButton btnDecline;

  @NonNull
  public final Button btnSwitchCallServer;

  @NonNull
  public final LinearLayout incomingActions;

  @NonNull
  public final TextView tvCallHint;

  @NonNull
  public final TextView tvCallServerHint;

  @NonNull
  public final TextView tvCallerInitial;

  @NonNull
  public final TextView tvCallerName;

  @NonNull
  public final TextView tvIncomingTitle;

  @NonNull
  public final View waveOne;

  @NonNull
  public final View waveTwo;

  /**
   * Private, so bind is the only way to get an instance, and it calls this only after every lookup
   * has succeeded.
   */
  private ActivityIncomingCallBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout avatarPulseContainer, @NonNull FloatingActionButton btnAccept,
      @NonNull FloatingActionButton btnDecline, @NonNull Button btnSwitchCallServer,
      @NonNull LinearLayout incomingActions, @NonNull TextView tvCallHint,
      @NonNull TextView tvCallServerHint, @NonNull TextView tvCallerInitial,
      @NonNull TextView tvCallerName, @NonNull TextView tvIncomingTitle, @NonNull View waveOne,
      @NonNull View waveTwo) {
    this.rootView = rootView;
    this.avatarPulseContainer = avatarPulseContainer;
    this.btnAccept = btnAccept;
    this.btnDecline = btnDecline;
    this.btnSwitchCallServer = btnSwitchCallServer;
    this.incomingActions = incomingActions;
    this.tvCallHint = tvCallHint;
    this.tvCallServerHint = tvCallServerHint;
    this.tvCallerInitial = tvCallerInitial;
    this.tvCallerName = tvCallerName;
    this.tvIncomingTitle = tvIncomingTitle;
    this.waveOne = waveOne;
    this.waveTwo = waveTwo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent, so the root gets no layout params from a container and
    // stays detached until the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root, with attach
    // false; attaching is done by hand below. When attachToParent is true, parent must be
    // non-null, or addView is called on null and throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_incoming_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws only after the root has already been
    // added to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityIncomingCallBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with id holding that view's id.
    int id;
    // Each step stores the id before its lookup, so on a break id still names the view that was
    // not found. If several are missing, only the first in this order is reported: with both
    // btnAccept and waveTwo absent, the message names btnAccept.
    missingId: {
      id = R.id.avatarPulseContainer;
      FrameLayout avatarPulseContainer = ViewBindings.findChildViewById(rootView, id);
      if (avatarPulseContainer == null) {
        break missingId;
      }

      id = R.id.btnAccept;
      FloatingActionButton btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btnDecline;
      FloatingActionButton btnDecline = ViewBindings.findChildViewById(rootView, id);
      if (btnDecline == null) {
        break missingId;
      }

      id = R.id.btnSwitchCallServer;
      Button btnSwitchCallServer = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCallServer == null) {
        break missingId;
      }

      id = R.id.incomingActions;
      LinearLayout incomingActions = ViewBindings.findChildViewById(rootView, id);
      if (incomingActions == null) {
        break missingId;
      }

      id = R.id.tvCallHint;
      TextView tvCallHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCallHint == null) {
        break missingId;
      }

      id = R.id.tvCallServerHint;
      TextView tvCallServerHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCallServerHint == null) {
        break missingId;
      }

      id = R.id.tvCallerInitial;
      TextView tvCallerInitial = ViewBindings.findChildViewById(rootView, id);
      if (tvCallerInitial == null) {
        break missingId;
      }

      id = R.id.tvCallerName;
      TextView tvCallerName = ViewBindings.findChildViewById(rootView, id);
      if (tvCallerName == null) {
        break missingId;
      }

      id = R.id.tvIncomingTitle;
      TextView tvIncomingTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvIncomingTitle == null) {
        break missingId;
      }

      id = R.id.waveOne;
      View waveOne = ViewBindings.findChildViewById(rootView, id);
      if (waveOne == null) {
        break missingId;
      }

      id = R.id.waveTwo;
      View waveTwo = ViewBindings.findChildViewById(rootView, id);
      if (waveTwo == null) {
        break missingId;
      }

      // Reached only when all twelve lookups returned non-null.
      return new ActivityIncomingCallBinding((ConstraintLayout) rootView, avatarPulseContainer,
          btnAccept, btnDecline, btnSwitchCallServer, incomingActions, tvCallHint, tvCallServerHint,
          tvCallerInitial, tvCallerName, tvIncomingTitle, waveOne, waveTwo);
    }
    // getResourceName turns the numeric id into a readable resource name, so a missing btnAccept
    // gives a message ending in id/btnAccept.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
