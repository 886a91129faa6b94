/*
 * Holds direct references to the views of the dialog_emoji_picker layout: a LinearLayout root, one
 * RecyclerView and three TextViews. Both inflate overloads end in bind, and bind can also be
 * called on a tree already inflated from that layout. bind resolves each child by id in a fixed
 * order and builds the object only once every child is found, so every public field is non-null
 * afterwards. The first absent id stops the lookup with a NullPointerException that names it.
 */
package com.example.shum1lov.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shum1lov.R;

public final class DialogEmojiPickerBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it is given to LinearLayout, so a root of any other
   * type fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvEmojiGrid;

  @NonNull
  public final TextView tabFaces;

  @NonNull
  public final TextView tabGestures;

  @NonNull
  public final TextView tabSymbols;

  /**
   * Private, so instances come only from bind, after each child has been checked.
   */
  private DialogEmojiPickerBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvEmojiGrid, @NonNull TextView tabFaces,
      @NonNull TextView tabGestures, @NonNull TextView tabSymbols) {
    this.rootView = rootView;
    this.rvEmojiGrid = rvEmojiGrid;
    this.tabFaces = tabFaces;
    this.tabGestures = tabGestures;
    this.tabSymbols = tabSymbols;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEmojiPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the root is added to it
   * directly.
   */
  @NonNull
  public static DialogEmojiPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but without attaching lets parent supply the root's layout params.
    // Attaching happens once, below.
    View root = inflater.inflate(R.layout.dialog_emoji_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEmojiPickerBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id to the error below.
    int id;
    missingId: {
      id = R.id.rvEmojiGrid;
      RecyclerView rvEmojiGrid = ViewBindings.findChildViewById(rootView, id);
      if (rvEmojiGrid == null) {
        break missingId;
      }

      id = R.id.tabFaces;
      TextView tabFaces = ViewBindings.findChildViewById(rootView, id);
      // Example: rvEmojiGrid is present but tabFaces is absent. id still holds R.id.tabFaces at
      // the break, so the error names tabFaces, and tabGestures and tabSymbols are never looked
      // up.
      if (tabFaces == null) {
        break missingId;
      }

      id = R.id.tabGestures;
      TextView tabGestures = ViewBindings.findChildViewById(rootView, id);
      if (tabGestures == null) {
        break missingId;
      }

      id = R.id.tabSymbols;
      TextView tabSymbols = ViewBindings.findChildViewById(rootView, id);
      if (tabSymbols == null) {
        break missingId;
      }

      return new DialogEmojiPickerBinding((LinearLayout) rootView, rvEmojiGrid, tabFaces,
          tabGestures, tabSymbols);
    }
    // getResourceName turns the int id into its full package:type/entry resource name for a
    // readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
