/*
 * Holds direct references to every view in the item_chat_message layout: the LinearLayout root and
 * twenty child views for text, reply, sender, status, images, files, voice and video-note parts.
 * inflate builds the tree and passes it to bind. bind resolves each child by id in the order of
 * the constructor parameters and builds the holder only when all are found. The first absent id
 * ends the lookup with a NullPointerException naming it. messageRoot is not looked up: it is the
 * root view itself, so it is the same object getRoot returns.
 */
package com.example.shum1lov.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shum1lov.R;
import com.example.shum1lov.VoiceWaveformView;

/**
 * Read-only holder. All twenty-one view references are final and are assigned only by the private
 * constructor.
 */
public final class ItemChatMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAttachmentAction;

  @NonNull
  public final Button btnVoicePlay;

  @NonNull
  public final FrameLayout flVideoNote;

  @NonNull
  public final ImageView ivVideoNoteThumb;

  @NonNull
  public final LinearLayout llFileAttachment;

  @NonNull
  public final LinearLayout llFormattedMessage;

  @NonNull
  public final LinearLayout llImageAttachments;

  @NonNull
  public final LinearLayout llVoiceAttachment;

  @NonNull
  public final LinearLayout messageBubble;

  /**
   * Same instance as rootView, filled by a cast in bind rather than an id lookup.
   */
  @NonNull
  public final LinearLayout messageRoot;

  @NonNull
  public final TextView tvFileMeta;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvReplyPreview;

  @NonNull
  public final TextView tvSender;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvVideoNoteDuration;

  @NonNull
  public final TextView tvVoiceDuration;

  /**
   * bind assigns whatever view has the wvVoiceProgress id to this VoiceWaveformView type, so any
   * other class fails there with ClassCastException.
   */
  @NonNull
  public final VoiceWaveformView wvVoiceProgress;

  /**
   * Parameter order matches the field order and the lookup order in bind, so adding a view means
   * changing all three together.
   */
  private ItemChatMessageBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnAttachmentAction, @NonNull Button btnVoicePlay,
      @NonNull FrameLayout flVideoNote, @NonNull ImageView ivVideoNoteThumb,
      @NonNull LinearLayout llFileAttachment, @NonNull LinearLayout llFormattedMessage,
      @NonNull LinearLayout llImageAttachments, @NonNull LinearLayout llVoiceAttachment,
      @NonNull LinearLayout messageBubble, @NonNull LinearLayout messageRoot,
      @NonNull TextView tvFileMeta, @NonNull TextView tvFileName, @NonNull TextView tvMessage,
      @NonNull TextView tvMeta, @NonNull TextView tvReplyPreview, @NonNull TextView tvSender,
      @NonNull TextView tvStatus, @NonNull TextView tvVideoNoteDuration,
      @NonNull TextView tvVoiceDuration, @NonNull VoiceWaveformView wvVoiceProgress) {
    this.rootView = rootView;
    this.btnAttachmentAction = btnAttachmentAction;
    this.btnVoicePlay = btnVoicePlay;
    this.flVideoNote = flVideoNote;
    this.ivVideoNoteThumb = ivVideoNoteThumb;
    this.llFileAttachment = llFileAttachment;
    this.llFormattedMessage = llFormattedMessage;
    this.llImageAttachments = llImageAttachments;
    this.llVoiceAttachment = llVoiceAttachment;
    this.messageBubble = messageBubble;
    this.messageRoot = messageRoot;
    this.tvFileMeta = tvFileMeta;
    this.tvFileName = tvFileName;
    this.tvMessage = tvMessage;
    this.tvMeta = tvMeta;
    this.tvReplyPreview = tvReplyPreview;
    this.tvSender = tvSender;
    this.tvStatus = tvStatus;
    this.tvVideoNoteDuration = tvVideoNoteDuration;
    this.tvVoiceDuration = tvVoiceDuration;
    this.wvVoiceProgress = wvVoiceProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null. Either way, the parent's layout params
   * are applied during inflation.
   */
  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the root itself. Attaching is done only by the addView call below,
    // so the root is added to parent at most once.
    View root = inflater.inflate(R.layout.item_chat_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatMessageBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id to the error below.
    int id;
    // Lookups run in the constructor's parameter order. If several children are missing, only the
    // first in this order is reported. For example, with tvMessage and tvStatus both absent, the
    // error names tvMessage.
    missingId: {
      id = R.id.btnAttachmentAction;
      Button btnAttachmentAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAttachmentAction == null) {
        break missingId;
      }

      id = R.id.btnVoicePlay;
      Button btnVoicePlay = ViewBindings.findChildViewById(rootView, id);
      if (btnVoicePlay == null) {
        break missingId;
      }

      id = R.id.flVideoNote;
      FrameLayout flVideoNote = ViewBindings.findChildViewById(rootView, id);
      if (flVideoNote == null) {
        break missingId;
      }

      id = R.id.ivVideoNoteThumb;
      ImageView ivVideoNoteThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoNoteThumb == null) {
        break missingId;
      }

      id = R.id.llFileAttachment;
      LinearLayout llFileAttachment = ViewBindings.findChildViewById(rootView, id);
      if (llFileAttachment == null) {
        break missingId;
      }

      id = R.id.llFormattedMessage;
      LinearLayout llFormattedMessage = ViewBindings.findChildViewById(rootView, id);
      if (llFormattedMessage == null) {
        break missingId;
      }

      id = R.id.llImageAttachments;
      LinearLayout llImageAttachments = ViewBindings.findChildViewById(rootView, id);
      if (llImageAttachments == null) {
        break missingId;
      }

      id = R.id.llVoiceAttachment;
      LinearLayout llVoiceAttachment = ViewBindings.findChildViewById(rootView, id);
      if (llVoiceAttachment == null) {
        break missingId;
      }

      // messageBubble is searched under the root like every other child. Only messageRoot, next,
      // skips the search.
      id = R.id.messageBubble;
      LinearLayout messageBubble = ViewBindings.findChildViewById(rootView, id);
      if (messageBubble == null) {
        break missingId;
      }

      // No id is assigned and no null check is made, because the root is always present. A
      // non-LinearLayout root throws ClassCastException here, before any tv lookup.
      LinearLayout messageRoot = (LinearLayout) rootView;

      id = R.id.tvFileMeta;
      TextView tvFileMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvFileMeta == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tvReplyPreview;
      TextView tvReplyPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyPreview == null) {
        break missingId;
      }

      id = R.id.tvSender;
      TextView tvSender = ViewBindings.findChildViewById(rootView, id);
      if (tvSender == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvVideoNoteDuration;
      TextView tvVideoNoteDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoNoteDuration == null) {
        break missingId;
      }

      id = R.id.tvVoiceDuration;
      TextView tvVoiceDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceDuration == null) {
        break missingId;
      }

      // Last lookup. Once it passes, all twenty child references are non-null.
      id = R.id.wvVoiceProgress;
      VoiceWaveformView wvVoiceProgress = ViewBindings.findChildViewById(rootView, id);
      if (wvVoiceProgress == null) {
        break missingId;
      }

      // rootView is passed twice, once as the root and once as messageRoot, after the same cast.
      return new ItemChatMessageBinding((LinearLayout) rootView, btnAttachmentAction, btnVoicePlay,
          flVideoNote, ivVideoNoteThumb, llFileAttachment, llFormattedMessage, llImageAttachments,
          llVoiceAttachment, messageBubble, messageRoot, tvFileMeta, tvFileName, tvMessage, tvMeta,
          tvReplyPreview, tvSender, tvStatus, tvVideoNoteDuration, tvVoiceDuration, wvVoiceProgress);
    }
    // Runs only after a break. The message shows the resource name of id, for example the full
    // name of the tvMeta id if that view was the first one missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
