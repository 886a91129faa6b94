/*
 * Binds the outgoing-call screen from activity_outgoing_call: the cancel button and the call-state
 * and callee-name text views under a LinearLayout root. inflate builds the tree and bind checks
 * the three children in turn, throwing on the first one missing; once built, a binding never
 * changes.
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

public final class ActivityOutgoingCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancelCall;

  @NonNull
  public final TextView tvCallState;

  @NonNull
  public final TextView tvCalleeName;

  /**
   * Only bind reaches this, and only with all three views found.
   */
  private ActivityOutgoingCallBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCancelCall, @NonNull TextView tvCallState,
      @NonNull TextView tvCalleeName) {
    this.rootView = rootView;
    this.btnCancelCall = btnCancelCall;
    this.tvCallState = tvCallState;
    this.tvCalleeName = tvCalleeName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOutgoingCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOutgoingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent; the add happens after inflation and before
    // bind checks the views.
    View root = inflater.inflate(R.layout.activity_outgoing_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOutgoingCallBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with id holding that view's id.
    int id;
    // With only tvCalleeName absent, the first two lookups pass, id is left as R.id.tvCalleeName,
    // and the break sends control to the throw.
    missingId: {
      id = R.id.btnCancelCall;
      Button btnCancelCall = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelCall == null) {
        break missingId;
      }

      id = R.id.tvCallState;
      TextView tvCallState = ViewBindings.findChildViewById(rootView, id);
      if (tvCallState == null) {
        break missingId;
      }

      id = R.id.tvCalleeName;
      TextView tvCalleeName = ViewBindings.findChildViewById(rootView, id);
      if (tvCalleeName == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout.
      return new ActivityOutgoingCallBinding((LinearLayout) rootView, btnCancelCall, tvCallState,
          tvCalleeName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
