/*
 * Wraps the item_chat_day_separator layout, whose root is itself a TextView. That single view
 * fills both the root and tvDaySeparator, so bind does no child lookup and cannot fail on a
 * missing id. It fails only on a null view or one that is not a TextView.
 */
package com.example.shum1lov.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.shum1lov.R;

public final class ItemChatDaySeparatorBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvDaySeparator;

  private ItemChatDaySeparatorBinding(@NonNull TextView rootView,
      @NonNull TextView tvDaySeparator) {
    this.rootView = rootView;
    this.tvDaySeparator = tvDaySeparator;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatDaySeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatDaySeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_chat_day_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatDaySeparatorBinding bind(@NonNull View rootView) {
    // There is no lookup that would fail on null, so null is rejected explicitly with the message
    // rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is the separator itself. tvDaySeparator and getRoot return the same TextView
    // instance.
    TextView tvDaySeparator = (TextView) rootView;

    return new ItemChatDaySeparatorBinding((TextView) rootView, tvDaySeparator);
  }
}
