/*
 * Gives calling code typed, non-null references to the views of the activity_contacts layout. An
 * instance is created only by bind, which either receives an already inflated view or is called by
 * the inflate overloads right after they inflate the layout. bind resolves every view ID in a
 * fixed order and stops at the first one it cannot find, throwing an exception that names that ID.
 * When all IDs are found, every field is set once and never reassigned, and getRoot returns the
 * root LinearLayout that contains all of the referenced views.
 */
package com.example.shum1lov.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
 * The constructor is private, so bind is the single point that decides whether a view tree has
 * every view this class exposes.
 */
public final class ActivityContactsBinding implements ViewBinding {
  /**
   * The view handed to bind, kept private and exposed through getRoot as the ViewBinding interface
   * requires.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field refers to the view found beneath the root under the R.id constant of the
   * same name. bind assigns the lookup result to a variable of the field's type, so a view of an
   * incompatible class under that ID fails with a ClassCastException during bind rather than
   * later.
   */
  @NonNull
  public final Button btnChatFilterAll;

  @NonNull
  public final Button btnChatFilterDirect;

  @NonNull
  public final Button btnChatFilterGroups;

  @NonNull
  public final ImageButton btnCheckUpdates;

  @NonNull
  public final Button btnCreateGroup;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnSavedMessages;

  @NonNull
  public final Button btnSearch;

  @NonNull
  public final ImageButton btnServerSelect;

  @NonNull
  public final Button btnToggleChats;

  @NonNull
  public final Button btnToggleFriends;

  @NonNull
  public final ImageButton btnToggleTheme;

  @NonNull
  public final HorizontalScrollView chatFilterScroller;

  @NonNull
  public final LinearLayout chatsHeader;

  @NonNull
  public final EditText etUserSearch;

  @NonNull
  public final LinearLayout friendsHeader;

  @NonNull
  public final LinearLayout llChatFilters;

  @NonNull
  public final RecyclerView rvChats;

  /**
   * Unlike the other rv fields, this one is a LinearLayout and bind looks it up as one, so
   * RecyclerView methods such as setAdapter are not available on it.
   */
  @NonNull
  public final LinearLayout rvFriends;

  @NonNull
  public final RecyclerView rvIncomingRequests;

  @NonNull
  public final RecyclerView rvOutgoingRequests;

  @NonNull
  public final RecyclerView rvSearchResults;

  @NonNull
  public final TextView tvChatsEmpty;

  @NonNull
  public final TextView tvChatsTitle;

  @NonNull
  public final TextView tvFriendsEmpty;

  @NonNull
  public final TextView tvFriendsTitle;

  @NonNull
  public final TextView tvIncomingEmpty;

  @NonNull
  public final TextView tvOutgoingEmpty;

  @NonNull
  public final TextView tvProfileName;

  @NonNull
  public final TextView tvProfileTag;

  @NonNull
  public final TextView tvSearchEmpty;

  /**
   * Called only from bind, after every argument has been checked for null there.
   */
  private ActivityContactsBinding(@NonNull LinearLayout rootView, @NonNull Button btnChatFilterAll,
      @NonNull Button btnChatFilterDirect, @NonNull Button btnChatFilterGroups,
      @NonNull ImageButton btnCheckUpdates, @NonNull Button btnCreateGroup,
      @NonNull Button btnLogout, @NonNull Button btnSavedMessages, @NonNull Button btnSearch,
      @NonNull ImageButton btnServerSelect, @NonNull Button btnToggleChats,
      @NonNull Button btnToggleFriends, @NonNull ImageButton btnToggleTheme,
      @NonNull HorizontalScrollView chatFilterScroller, @NonNull LinearLayout chatsHeader,
      @NonNull EditText etUserSearch, @NonNull LinearLayout friendsHeader,
      @NonNull LinearLayout llChatFilters, @NonNull RecyclerView rvChats,
      @NonNull LinearLayout rvFriends, @NonNull RecyclerView rvIncomingRequests,
      @NonNull RecyclerView rvOutgoingRequests, @NonNull RecyclerView rvSearchResults,
      @NonNull TextView tvChatsEmpty, @NonNull TextView tvChatsTitle,
      @NonNull TextView tvFriendsEmpty, @NonNull TextView tvFriendsTitle,
      @NonNull TextView tvIncomingEmpty, @NonNull TextView tvOutgoingEmpty,
      @NonNull TextView tvProfileName, @NonNull TextView tvProfileTag,
      @NonNull TextView tvSearchEmpty) {
    this.rootView = rootView;
    this.btnChatFilterAll = btnChatFilterAll;
    this.btnChatFilterDirect = btnChatFilterDirect;
    this.btnChatFilterGroups = btnChatFilterGroups;
    this.btnCheckUpdates = btnCheckUpdates;
    this.btnCreateGroup = btnCreateGroup;
    this.btnLogout = btnLogout;
    this.btnSavedMessages = btnSavedMessages;
    this.btnSearch = btnSearch;
    this.btnServerSelect = btnServerSelect;
    this.btnToggleChats = btnToggleChats;
    this.btnToggleFriends = btnToggleFriends;
    this.btnToggleTheme = btnToggleTheme;
    this.chatFilterScroller = chatFilterScroller;
    this.chatsHeader = chatsHeader;
    this.etUserSearch = etUserSearch;
    this.friendsHeader = friendsHeader;
    this.llChatFilters = llChatFilters;
    this.rvChats = rvChats;
    this.rvFriends = rvFriends;
    this.rvIncomingRequests = rvIncomingRequests;
    this.rvOutgoingRequests = rvOutgoingRequests;
    this.rvSearchResults = rvSearchResults;
    this.tvChatsEmpty = tvChatsEmpty;
    this.tvChatsTitle = tvChatsTitle;
    this.tvFriendsEmpty = tvFriendsEmpty;
    this.tvFriendsTitle = tvFriendsTitle;
    this.tvIncomingEmpty = tvIncomingEmpty;
    this.tvOutgoingEmpty = tvOutgoingEmpty;
    this.tvProfileName = tvProfileName;
    this.tvProfileTag = tvProfileTag;
    this.tvSearchEmpty = tvSearchEmpty;
  }

  /**
   * Returns the same view that was passed to bind. After the one-argument inflate it has no
   * parent, so the caller must attach it, for example by making it an activity's content view.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attachment, so the inflater cannot build layout parameters for the
   * root from its layout attributes, and the returned root is detached.
   */
  @NonNull
  public static ActivityContactsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must not be null, because it is dereferenced for addView. If
   * attachToParent is false, parent may be null and only guides how the root's layout parameters
   * are built.
   */
  @NonNull
  public static ActivityContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching. With true, LayoutInflater would return parent
    // rather than the inflated view, and bind would then search the wrong tree. Passing parent
    // still lets the inflater create layout parameters for the root from it.
    View root = inflater.inflate(R.layout.activity_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if a view is missing, the exception is thrown while the root
    // is already attached to parent.
    return bind(root);
  }

  /**
   * Checks all thirty-one IDs beneath rootView in the order the fields are declared, and builds
   * the binding only when every lookup returns a view. rootView must also be a LinearLayout for
   * the final cast to succeed.
   */
  @NonNull
  public static ActivityContactsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any failed lookup leaves this labeled block through break, skipping the constructor call and
    // falling through to the exception code after the block.
    missingId: {
      // id is set before each lookup, so at a break it names the view just searched for rather
      // than one that was already found.
      id = R.id.btnChatFilterAll;
      Button btnChatFilterAll = ViewBindings.findChildViewById(rootView, id);
      // Null means no view beneath rootView carries this ID. Because the block is left
      // immediately, only the first missing view in this order is reported, even when several are
      // absent.
      if (btnChatFilterAll == null) {
        break missingId;
      }

      id = R.id.btnChatFilterDirect;
      Button btnChatFilterDirect = ViewBindings.findChildViewById(rootView, id);
      if (btnChatFilterDirect == null) {
        break missingId;
      }

      id = R.id.btnChatFilterGroups;
      Button btnChatFilterGroups = ViewBindings.findChildViewById(rootView, id);
      if (btnChatFilterGroups == null) {
        break missingId;
      }

      id = R.id.btnCheckUpdates;
      ImageButton btnCheckUpdates = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdates == null) {
        break missingId;
      }

      id = R.id.btnCreateGroup;
      Button btnCreateGroup = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateGroup == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnSavedMessages;
      Button btnSavedMessages = ViewBindings.findChildViewById(rootView, id);
      if (btnSavedMessages == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      Button btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnServerSelect;
      ImageButton btnServerSelect = ViewBindings.findChildViewById(rootView, id);
      if (btnServerSelect == null) {
        break missingId;
      }

      id = R.id.btnToggleChats;
      Button btnToggleChats = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleChats == null) {
        break missingId;
      }

      id = R.id.btnToggleFriends;
      Button btnToggleFriends = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleFriends == null) {
        break missingId;
      }

      id = R.id.btnToggleTheme;
      ImageButton btnToggleTheme = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleTheme == null) {
        break missingId;
      }

      id = R.id.chatFilterScroller;
      HorizontalScrollView chatFilterScroller = ViewBindings.findChildViewById(rootView, id);
      if (chatFilterScroller == null) {
        break missingId;
      }

      id = R.id.chatsHeader;
      LinearLayout chatsHeader = ViewBindings.findChildViewById(rootView, id);
      if (chatsHeader == null) {
        break missingId;
      }

      id = R.id.etUserSearch;
      EditText etUserSearch = ViewBindings.findChildViewById(rootView, id);
      if (etUserSearch == null) {
        break missingId;
      }

      id = R.id.friendsHeader;
      LinearLayout friendsHeader = ViewBindings.findChildViewById(rootView, id);
      if (friendsHeader == null) {
        break missingId;
      }

      id = R.id.llChatFilters;
      LinearLayout llChatFilters = ViewBindings.findChildViewById(rootView, id);
      if (llChatFilters == null) {
        break missingId;
      }

      id = R.id.rvChats;
      RecyclerView rvChats = ViewBindings.findChildViewById(rootView, id);
      if (rvChats == null) {
        break missingId;
      }

      id = R.id.rvFriends;
      LinearLayout rvFriends = ViewBindings.findChildViewById(rootView, id);
      if (rvFriends == null) {
        break missingId;
      }

      id = R.id.rvIncomingRequests;
      RecyclerView rvIncomingRequests = ViewBindings.findChildViewById(rootView, id);
      if (rvIncomingRequests == null) {
        break missingId;
      }

      id = R.id.rvOutgoingRequests;
      RecyclerView rvOutgoingRequests = ViewBindings.findChildViewById(rootView, id);
      if (rvOutgoingRequests == null) {
        break missingId;
      }

      id = R.id.rvSearchResults;
      RecyclerView rvSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (rvSearchResults == null) {
        break missingId;
      }

      id = R.id.tvChatsEmpty;
      TextView tvChatsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvChatsEmpty == null) {
        break missingId;
      }

      id = R.id.tvChatsTitle;
      TextView tvChatsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvChatsTitle == null) {
        break missingId;
      }

      id = R.id.tvFriendsEmpty;
      TextView tvFriendsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvFriendsEmpty == null) {
        break missingId;
      }

      id = R.id.tvFriendsTitle;
      TextView tvFriendsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFriendsTitle == null) {
        break missingId;
      }

      id = R.id.tvIncomingEmpty;
      TextView tvIncomingEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvIncomingEmpty == null) {
        break missingId;
      }

      id = R.id.tvOutgoingEmpty;
      TextView tvOutgoingEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvOutgoingEmpty == null) {
        break missingId;
      }

      id = R.id.tvProfileName;
      TextView tvProfileName = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileName == null) {
        break missingId;
      }

      id = R.id.tvProfileTag;
      TextView tvProfileTag = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileTag == null) {
        break missingId;
      }

      id = R.id.tvSearchEmpty;
      TextView tvSearchEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchEmpty == null) {
        break missingId;
      }

      // Reached only when all thirty-one lookups succeeded. If rootView is not a LinearLayout,
      // this cast throws a ClassCastException here instead of the missing-view exception.
      return new ActivityContactsBinding((LinearLayout) rootView, btnChatFilterAll,
          btnChatFilterDirect, btnChatFilterGroups, btnCheckUpdates, btnCreateGroup, btnLogout,
          btnSavedMessages, btnSearch, btnServerSelect, btnToggleChats, btnToggleFriends,
          btnToggleTheme, chatFilterScroller, chatsHeader, etUserSearch, friendsHeader,
          llChatFilters, rvChats, rvFriends, rvIncomingRequests, rvOutgoingRequests,
          rvSearchResults, tvChatsEmpty, tvChatsTitle, tvFriendsEmpty, tvFriendsTitle,
          tvIncomingEmpty, tvOutgoingEmpty, tvProfileName, tvProfileTag, tvSearchEmpty);
    }
    // Converts the numeric ID left in id into its resource name of the form package:id/entry, so a
    // missing tvProfileName is reported as ...:id/tvProfileName rather than as an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is ever returned. A layout lacking any required view fails with this
    // NullPointerException, whose message ends with that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
