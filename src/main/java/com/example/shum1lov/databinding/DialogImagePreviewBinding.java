/*
 * Holds direct references to the views of the dialog_image_preview layout: a LinearLayout root,
 * two Buttons and a ZoomImageView. inflate creates the tree and hands it to bind. bind looks up
 * each child by id, stops at the first one that is absent, and otherwise returns an object whose
 * three view fields are all non-null.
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
import com.example.shum1lov.widget.ZoomImageView;

/**
 * Immutable holder. Its fields are set once, in the private constructor, and only bind calls that
 * constructor.
 */
public final class DialogImagePreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCloseImage;

  @NonNull
  public final Button btnSaveImage;

  /**
   * The lookup result is assigned to a ZoomImageView variable, so a view with this id of any other
   * class fails with ClassCastException in bind.
   */
  @NonNull
  public final ZoomImageView ivPreview;

  private DialogImagePreviewBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCloseImage, @NonNull Button btnSaveImage,
      @NonNull ZoomImageView ivPreview) {
    this.rootView = rootView;
    this.btnCloseImage = btnCloseImage;
    this.btnSaveImage = btnSaveImage;
    this.ivPreview = ivPreview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogImagePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogImagePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root gets matching layout params. The root is not attached
    // during inflation.
    View root = inflater.inflate(R.layout.dialog_image_preview, parent, false);
    if (attachToParent) {
      // This needs a non-null parent. The one-argument inflate always passes false, so it never
      // reaches this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogImagePreviewBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id to the error below.
    int id;
    missingId: {
      id = R.id.btnCloseImage;
      Button btnCloseImage = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseImage == null) {
        break missingId;
      }

      // Ordering example: if both buttons are absent, btnCloseImage is checked first and becomes
      // the one reported.
      id = R.id.btnSaveImage;
      Button btnSaveImage = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveImage == null) {
        break missingId;
      }

      id = R.id.ivPreview;
      ZoomImageView ivPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivPreview == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new DialogImagePreviewBinding((LinearLayout) rootView, btnCloseImage, btnSaveImage,
          ivPreview);
    }
    // Runs only after a break, with id set to the first child that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
