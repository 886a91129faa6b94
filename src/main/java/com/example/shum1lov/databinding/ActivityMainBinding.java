/*
 * Binds the main screen from activity_main: a WebView, an end-call button, a log button, and a log
 * panel with a text view and clear, copy and close buttons. inflate only builds the tree and hands
 * it to bind. bind resolves each child by id in a fixed order before the private constructor runs.
 * The top FrameLayout is exposed twice, through getRoot and through the public root field.
 */
package com.example.shum1lov.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shum1lov.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnClearLogs;

  @NonNull
  public final Button btnCloseLogs;

  @NonNull
  public final Button btnCopyLogs;

  @NonNull
  public final Button btnEndCall;

  @NonNull
  public final Button btnLog;

  @NonNull
  public final LinearLayout logPanel;

  /**
   * Same object as rootView: bind casts the given view instead of searching for it, so this field
   * is never reported missing.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView txtLogs;

  @NonNull
  public final WebView webview;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Button btnClearLogs,
      @NonNull Button btnCloseLogs, @NonNull Button btnCopyLogs, @NonNull Button btnEndCall,
      @NonNull Button btnLog, @NonNull LinearLayout logPanel, @NonNull FrameLayout root,
      @NonNull TextView txtLogs, @NonNull WebView webview) {
    this.rootView = rootView;
    this.btnClearLogs = btnClearLogs;
    this.btnCloseLogs = btnCloseLogs;
    this.btnCopyLogs = btnCopyLogs;
    this.btnEndCall = btnEndCall;
    this.btnLog = btnLog;
    this.logPanel = logPanel;
    this.root = root;
    this.txtLogs = txtLogs;
    this.webview = webview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; with attachToParent true the root is added to parent below,
    // and parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with id holding that view's id.
    int id;
    // If btnClearLogs, the first lookup, is absent, id still equals R.id.btnClearLogs when the
    // block breaks, and the message below names it.
    missingId: {
      id = R.id.btnClearLogs;
      Button btnClearLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLogs == null) {
        break missingId;
      }

      id = R.id.btnCloseLogs;
      Button btnCloseLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseLogs == null) {
        break missingId;
      }

      id = R.id.btnCopyLogs;
      Button btnCopyLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLogs == null) {
        break missingId;
      }

      id = R.id.btnEndCall;
      Button btnEndCall = ViewBindings.findChildViewById(rootView, id);
      if (btnEndCall == null) {
        break missingId;
      }

      id = R.id.btnLog;
      Button btnLog = ViewBindings.findChildViewById(rootView, id);
      if (btnLog == null) {
        break missingId;
      }

      id = R.id.logPanel;
      LinearLayout logPanel = ViewBindings.findChildViewById(rootView, id);
      if (logPanel == null) {
        break missingId;
      }

      // The root's own id is not searched for; the view passed in is cast directly, which throws
      // ClassCastException if it is not a FrameLayout, before txtLogs and webview are looked up.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.txtLogs;
      TextView txtLogs = ViewBindings.findChildViewById(rootView, id);
      if (txtLogs == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // rootView and root get the same FrameLayout, so changes made through either field act on
      // one view.
      return new ActivityMainBinding((FrameLayout) rootView, btnClearLogs, btnCloseLogs,
          btnCopyLogs, btnEndCall, btnLog, logPanel, root, txtLogs, webview);
    }
    // Only the first missing id of the eight lookups is reported; getResourceName converts it into
    // a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
