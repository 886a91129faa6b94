/*
 * Holds direct references to the views of the dialog_video_note_preview layout: a FrameLayout
 * root, an ImageButton and a CircularTextureView. inflate builds the tree and passes it to bind.
 * bind finds both children by id and returns the holder only if both exist; otherwise it throws a
 * NullPointerException naming the first missing id.
 */
package com.example.shum1lov.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shum1lov.CircularTextureView;
import com.example.shum1lov.R;

public final class DialogVideoNotePreviewBinding implements ViewBinding {
  /**
   * A FrameLayout here, unlike the LinearLayout roots of the other dialogs. bind casts the root to
   * this type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnCloseVideoNote;

  @NonNull
  public final CircularTextureView vvVideoNote;

  private DialogVideoNotePreviewBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnCloseVideoNote, @NonNull CircularTextureView vvVideoNote) {
    this.rootView = rootView;
    this.btnCloseVideoNote = btnCloseVideoNote;
    this.vvVideoNote = vvVideoNote;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVideoNotePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent. false returns a detached tree that the caller
   * must add somewhere itself.
   */
  @NonNull
  public static DialogVideoNotePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_video_note_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVideoNotePreviewBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id to the error below.
    int id;
    missingId: {
      // The close button is checked before the video view. If both are absent, the error names
      // btnCloseVideoNote.
      id = R.id.btnCloseVideoNote;
      ImageButton btnCloseVideoNote = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseVideoNote == null) {
        break missingId;
      }

      id = R.id.vvVideoNote;
      // The view with this id must be a CircularTextureView, or the assignment throws
      // ClassCastException.
      CircularTextureView vvVideoNote = ViewBindings.findChildViewById(rootView, id);
      if (vvVideoNote == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded, so neither constructor argument is null here.
      return new DialogVideoNotePreviewBinding((FrameLayout) rootView, btnCloseVideoNote,
          vvVideoNote);
    }
    // id still holds the value set just before the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
