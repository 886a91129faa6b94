/*
 * Binds the native call screen from activity_native_call: two WebRTC renderers for local and
 * remote video, image buttons for hang-up, speaker, camera switch and video, and an overlay with
 * peer name and call state. inflate creates the tree and bind resolves all nine child views in
 * order, throwing on the first one not found. Only a complete set reaches the private constructor,
 * so each public field is non-null.
 */
package com.example.shum1lov.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shum1lov.R;

import org.webrtc.SurfaceViewRenderer;

public final class ActivityNativeCallBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnNativeHangup;

  @NonNull
  public final ImageButton btnSpeaker;

  @NonNull
  public final ImageButton btnSwitchCamera;

  @NonNull
  public final ImageButton btnVideo;

  @NonNull
  public final LinearLayout callOverlayContainer;

  /**
   * Holds the renderer only; nothing here calls init or release on it, so the renderer's lifecycle
   * is left to the code using the binding.
   */
  @NonNull
  public final SurfaceViewRenderer localVideoView;

  @NonNull
  public final SurfaceViewRenderer remoteVideoView;

  @NonNull
  public final TextView tvNativePeerName;

  @NonNull
  public final TextView tvNativeState;

  /**
   * Arguments map one to one onto the fields; only bind calls this, and only after every lookup
   * succeeds.
   */
  private ActivityNativeCallBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnNativeHangup, @NonNull ImageButton btnSpeaker,
      @NonNull ImageButton btnSwitchCamera, @NonNull ImageButton btnVideo,
      @NonNull LinearLayout callOverlayContainer, @NonNull SurfaceViewRenderer localVideoView,
      @NonNull SurfaceViewRenderer remoteVideoView, @NonNull TextView tvNativePeerName,
      @NonNull TextView tvNativeState) {
    this.rootView = rootView;
    this.btnNativeHangup = btnNativeHangup;
    this.btnSpeaker = btnSpeaker;
    this.btnSwitchCamera = btnSwitchCamera;
    this.btnVideo = btnVideo;
    this.callOverlayContainer = callOverlayContainer;
    this.localVideoView = localVideoView;
    this.remoteVideoView = remoteVideoView;
    this.tvNativePeerName = tvNativePeerName;
    this.tvNativeState = tvNativeState;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNativeCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNativeCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and then adding by hand keeps the parent's layout params on the
    // root while attachToParent decides placement; parent must be non-null when it is true.
    View root = inflater.inflate(R.layout.activity_native_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNativeCallBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with id holding that view's id.
    int id;
    // If localVideoView is missing, the five lookups before it succeed, id becomes
    // R.id.localVideoView, and the block exits before remoteVideoView is tried.
    missingId: {
      id = R.id.btnNativeHangup;
      ImageButton btnNativeHangup = ViewBindings.findChildViewById(rootView, id);
      if (btnNativeHangup == null) {
        break missingId;
      }

      id = R.id.btnSpeaker;
      ImageButton btnSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeaker == null) {
        break missingId;
      }

      id = R.id.btnSwitchCamera;
      ImageButton btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCamera == null) {
        break missingId;
      }

      id = R.id.btnVideo;
      ImageButton btnVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnVideo == null) {
        break missingId;
      }

      id = R.id.callOverlayContainer;
      LinearLayout callOverlayContainer = ViewBindings.findChildViewById(rootView, id);
      if (callOverlayContainer == null) {
        break missingId;
      }

      id = R.id.localVideoView;
      // The layout element with this id must be a SurfaceViewRenderer or a subclass, or this
      // assignment throws ClassCastException.
      SurfaceViewRenderer localVideoView = ViewBindings.findChildViewById(rootView, id);
      if (localVideoView == null) {
        break missingId;
      }

      id = R.id.remoteVideoView;
      SurfaceViewRenderer remoteVideoView = ViewBindings.findChildViewById(rootView, id);
      if (remoteVideoView == null) {
        break missingId;
      }

      id = R.id.tvNativePeerName;
      TextView tvNativePeerName = ViewBindings.findChildViewById(rootView, id);
      if (tvNativePeerName == null) {
        break missingId;
      }

      id = R.id.tvNativeState;
      TextView tvNativeState = ViewBindings.findChildViewById(rootView, id);
      if (tvNativeState == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only here, after all nine lookups.
      return new ActivityNativeCallBinding((FrameLayout) rootView, btnNativeHangup, btnSpeaker,
          btnSwitchCamera, btnVideo, callOverlayContainer, localVideoView, remoteVideoView,
          tvNativePeerName, tvNativeState);
    }
    // The message carries the resource name of the first missing view, not its numeric id, e.g.
    // one ending in id/localVideoView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
