/*
 * Connects the chat screen layout to typed view references, so that callers work with fields
 * rather than repeated id lookups. Callers get an instance either by inflating the layout through
 * one of the inflate overloads or by wrapping a view that is already inflated with bind; both
 * routes end in bind. bind resolves every required child view by id, in a fixed order, and builds
 * the object only when all of them exist. Otherwise it throws, naming the first id it could not
 * find. Every field is final and set exactly once by the private constructor, so a binding never
 * changes after it is built.
 */
package com.example.shum1lov.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shum1lov.R;

/**
 * Immutable holder of view references; instances come only from bind, which guarantees that every
 * field is non-null.
 */
public final class ActivityChatBinding implements ViewBinding {
  /**
   * The inflated layout root returned by getRoot; it is the same object stored in chatRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnAttach;

  @NonNull
  public final ImageButton btnAudioCall;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnClearDraftImages;

  @NonNull
  public final ImageButton btnClearDraftVoice;

  @NonNull
  public final ImageButton btnClearReplyDraft;

  @NonNull
  public final ImageButton btnEmoji;

  @NonNull
  public final ImageButton btnManageChat;

  @NonNull
  public final ImageButton btnSendMessage;

  @NonNull
  public final ImageButton btnVideoCall;

  @NonNull
  public final ImageButton btnVideoNote;

  @NonNull
  public final ImageButton btnVoice;

  /**
   * Not looked up by id: bind fills it with the root view itself, so it always equals rootView.
   */
  @NonNull
  public final LinearLayout chatRoot;

  @NonNull
  public final EditText etMessage;

  @NonNull
  public final LinearLayout llDraftImagePreviews;

  @NonNull
  public final LinearLayout llDrafts;

  @NonNull
  public final LinearLayout rowDraftImages;

  @NonNull
  public final LinearLayout rowDraftVoice;

  @NonNull
  public final LinearLayout rowReplyDraft;

  @NonNull
  public final RecyclerView rvMessages;

  @NonNull
  public final HorizontalScrollView svDraftImagePreviews;

  @NonNull
  public final TextView tvChatEmpty;

  @NonNull
  public final TextView tvChatSubtitle;

  @NonNull
  public final TextView tvChatTitle;

  @NonNull
  public final TextView tvDraftImages;

  @NonNull
  public final TextView tvDraftVoice;

  @NonNull
  public final TextView tvReplyDraftText;

  @NonNull
  public final TextView tvReplyDraftTitle;

  /**
   * Private so that bind, after checking every lookup, is the only way to build a binding, which
   * is why all fields can be marked non-null.
   */
  private ActivityChatBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnAttach,
      @NonNull ImageButton btnAudioCall, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnClearDraftImages, @NonNull ImageButton btnClearDraftVoice,
      @NonNull ImageButton btnClearReplyDraft, @NonNull ImageButton btnEmoji,
      @NonNull ImageButton btnManageChat, @NonNull ImageButton btnSendMessage,
      @NonNull ImageButton btnVideoCall, @NonNull ImageButton btnVideoNote,
      @NonNull ImageButton btnVoice, @NonNull LinearLayout chatRoot, @NonNull EditText etMessage,
      @NonNull LinearLayout llDraftImagePreviews, @NonNull LinearLayout llDrafts,
      @NonNull LinearLayout rowDraftImages, @NonNull LinearLayout rowDraftVoice,
      @NonNull LinearLayout rowReplyDraft, @NonNull RecyclerView rvMessages,
      @NonNull HorizontalScrollView svDraftImagePreviews, @NonNull TextView tvChatEmpty,
      @NonNull TextView tvChatSubtitle, @NonNull TextView tvChatTitle,
      @NonNull TextView tvDraftImages, @NonNull TextView tvDraftVoice,
      @NonNull TextView tvReplyDraftText, @NonNull TextView tvReplyDraftTitle) {
    this.rootView = rootView;
    this.btnAttach = btnAttach;
    this.btnAudioCall = btnAudioCall;
    this.btnBack = btnBack;
    this.btnClearDraftImages = btnClearDraftImages;
    this.btnClearDraftVoice = btnClearDraftVoice;
    this.btnClearReplyDraft = btnClearReplyDraft;
    this.btnEmoji = btnEmoji;
    this.btnManageChat = btnManageChat;
    this.btnSendMessage = btnSendMessage;
    this.btnVideoCall = btnVideoCall;
    this.btnVideoNote = btnVideoNote;
    this.btnVoice = btnVoice;
    this.chatRoot = chatRoot;
    this.etMessage = etMessage;
    this.llDraftImagePreviews = llDraftImagePreviews;
    this.llDrafts = llDrafts;
    this.rowDraftImages = rowDraftImages;
    this.rowDraftVoice = rowDraftVoice;
    this.rowReplyDraft = rowReplyDraft;
    this.rvMessages = rvMessages;
    this.svDraftImagePreviews = svDraftImagePreviews;
    this.tvChatEmpty = tvChatEmpty;
    this.tvChatSubtitle = tvChatSubtitle;
    this.tvChatTitle = tvChatTitle;
    this.tvDraftImages = tvDraftImages;
    this.tvDraftVoice = tvDraftVoice;
    this.tvReplyDraftText = tvReplyDraftText;
    this.tvReplyDraftTitle = tvReplyDraftTitle;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, matching the cast that bind applies to
   * the root.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and leaves the view detached, so any layout params the layout
    // would take from a parent are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always tells the inflater not to attach and then adds the view by hand, so the returned view
    // is the layout's own root rather than the parent. When attachToParent is true, parent must be
    // non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the layout root whether or not it was attached, so both inflate overloads share
    // the same checks and the same failure message.
    return bind(root);
  }

  /**
   * Resolves each required view under rootView in declaration order. The first lookup that returns
   * null stops the process, so a layout missing several views reports only the earliest one in
   * this order.
   */
  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, keeping its id for the error below.
    int id;
    missingId: {
      // The id is assigned before each lookup so that, after a break, it still holds the id that
      // failed and can be named in the error.
      id = R.id.btnAttach;
      // findChildViewById is generic, and its result is cast to the declared type at this
      // assignment. A view that exists but has the wrong class therefore throws ClassCastException
      // here instead of being reported as missing.
      ImageButton btnAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnAttach == null) {
        break missingId;
      }

      id = R.id.btnAudioCall;
      ImageButton btnAudioCall = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioCall == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnClearDraftImages;
      ImageButton btnClearDraftImages = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDraftImages == null) {
        break missingId;
      }

      id = R.id.btnClearDraftVoice;
      ImageButton btnClearDraftVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDraftVoice == null) {
        break missingId;
      }

      id = R.id.btnClearReplyDraft;
      ImageButton btnClearReplyDraft = ViewBindings.findChildViewById(rootView, id);
      if (btnClearReplyDraft == null) {
        break missingId;
      }

      id = R.id.btnEmoji;
      ImageButton btnEmoji = ViewBindings.findChildViewById(rootView, id);
      if (btnEmoji == null) {
        break missingId;
      }

      id = R.id.btnManageChat;
      ImageButton btnManageChat = ViewBindings.findChildViewById(rootView, id);
      if (btnManageChat == null) {
        break missingId;
      }

      id = R.id.btnSendMessage;
      ImageButton btnSendMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnSendMessage == null) {
        break missingId;
      }

      id = R.id.btnVideoCall;
      ImageButton btnVideoCall = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoCall == null) {
        break missingId;
      }

      id = R.id.btnVideoNote;
      ImageButton btnVideoNote = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoNote == null) {
        break missingId;
      }

      id = R.id.btnVoice;
      ImageButton btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) {
        break missingId;
      }

      // A plain cast with no lookup: if the root is not a LinearLayout, this throws
      // ClassCastException, and only after the twelve button lookups above have succeeded.
      LinearLayout chatRoot = (LinearLayout) rootView;

      // Lookups continue after the cast; the remaining views are still searched under rootView and
      // follow the same break-on-null rule.
      id = R.id.etMessage;
      EditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.llDraftImagePreviews;
      LinearLayout llDraftImagePreviews = ViewBindings.findChildViewById(rootView, id);
      if (llDraftImagePreviews == null) {
        break missingId;
      }

      id = R.id.llDrafts;
      LinearLayout llDrafts = ViewBindings.findChildViewById(rootView, id);
      if (llDrafts == null) {
        break missingId;
      }

      id = R.id.rowDraftImages;
      LinearLayout rowDraftImages = ViewBindings.findChildViewById(rootView, id);
      if (rowDraftImages == null) {
        break missingId;
      }

      id = R.id.rowDraftVoice;
      LinearLayout rowDraftVoice = ViewBindings.findChildViewById(rootView, id);
      if (rowDraftVoice == null) {
        break missingId;
      }

      id = R.id.rowReplyDraft;
      LinearLayout rowReplyDraft = ViewBindings.findChildViewById(rootView, id);
      if (rowReplyDraft == null) {
        break missingId;
      }

      // The message list is a RecyclerView, and it is looked up like any other view; callers
      // attach an adapter and layout manager after binding.
      id = R.id.rvMessages;
      RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
      if (rvMessages == null) {
        break missingId;
      }

      id = R.id.svDraftImagePreviews;
      HorizontalScrollView svDraftImagePreviews = ViewBindings.findChildViewById(rootView, id);
      if (svDraftImagePreviews == null) {
        break missingId;
      }

      id = R.id.tvChatEmpty;
      TextView tvChatEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvChatEmpty == null) {
        break missingId;
      }

      id = R.id.tvChatSubtitle;
      TextView tvChatSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvChatSubtitle == null) {
        break missingId;
      }

      id = R.id.tvChatTitle;
      TextView tvChatTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvChatTitle == null) {
        break missingId;
      }

      id = R.id.tvDraftImages;
      TextView tvDraftImages = ViewBindings.findChildViewById(rootView, id);
      if (tvDraftImages == null) {
        break missingId;
      }

      id = R.id.tvDraftVoice;
      TextView tvDraftVoice = ViewBindings.findChildViewById(rootView, id);
      if (tvDraftVoice == null) {
        break missingId;
      }

      id = R.id.tvReplyDraftText;
      TextView tvReplyDraftText = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyDraftText == null) {
        break missingId;
      }

      id = R.id.tvReplyDraftTitle;
      TextView tvReplyDraftTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyDraftTitle == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. rootView is cast again and passed both as the
      // root and as chatRoot, so the two fields refer to one object.
      return new ActivityChatBinding((LinearLayout) rootView, btnAttach, btnAudioCall, btnBack,
          btnClearDraftImages, btnClearDraftVoice, btnClearReplyDraft, btnEmoji, btnManageChat,
          btnSendMessage, btnVideoCall, btnVideoNote, btnVoice, chatRoot, etMessage,
          llDraftImagePreviews, llDrafts, rowDraftImages, rowDraftVoice, rowReplyDraft, rvMessages,
          svDraftImagePreviews, tvChatEmpty, tvChatSubtitle, tvChatTitle, tvDraftImages, tvDraftVoice,
          tvReplyDraftText, tvReplyDraftTitle);
    }
    // Reached only through a break, with id holding the failing lookup. getResourceName turns it
    // into the readable package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is the only failure that bind itself raises; the other ways bind can
    // fail are the ClassCastExceptions from the casts described above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
