/*
 * Binds the splash screen from activity_splash: a mark container, two ring views and a title text
 * under a FrameLayout root. Either inflate method builds the tree and passes it to bind. bind
 * requires all four children and builds the binding only when each one is found.
 */
package com.example.shum1lov.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shum1lov.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout splashMark;

  /**
   * Both rings are plain View fields, so any view type under these ids is accepted.
   */
  @NonNull
  public final View splashRingOne;

  @NonNull
  public final View splashRingTwo;

  @NonNull
  public final TextView tvSplashTitle;

  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout splashMark,
      @NonNull View splashRingOne, @NonNull View splashRingTwo, @NonNull TextView tvSplashTitle) {
    this.rootView = rootView;
    this.splashMark = splashMark;
    this.splashRingOne = splashRingOne;
    this.splashRingTwo = splashRingTwo;
    this.tvSplashTitle = tvSplashTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens afterwards and requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with id holding that view's id.
    int id;
    // The order splashMark, splashRingOne, splashRingTwo, tvSplashTitle decides which id is
    // reported when more than one is missing.
    missingId: {
      id = R.id.splashMark;
      FrameLayout splashMark = ViewBindings.findChildViewById(rootView, id);
      if (splashMark == null) {
        break missingId;
      }

      id = R.id.splashRingOne;
      View splashRingOne = ViewBindings.findChildViewById(rootView, id);
      if (splashRingOne == null) {
        break missingId;
      }

      id = R.id.splashRingTwo;
      View splashRingTwo = ViewBindings.findChildViewById(rootView, id);
      if (splashRingTwo == null) {
        break missingId;
      }

      id = R.id.tvSplashTitle;
      TextView tvSplashTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSplashTitle == null) {
        break missingId;
      }

      // Reached with all four views non-null; a root that is not a FrameLayout throws
      // ClassCastException here.
      return new ActivitySplashBinding((FrameLayout) rootView, splashMark, splashRingOne,
          splashRingTwo, tvSplashTitle);
    }
    // A missing splashRingTwo, for example, yields a message ending in id/splashRingTwo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
