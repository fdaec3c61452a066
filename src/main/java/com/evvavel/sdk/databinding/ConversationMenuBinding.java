/*
 * Binds a menu layout that is inflated directly into a caller-supplied parent, so the parent
 * itself serves as the binding's root. The menu has two containers, one per mode, each with its
 * own back and exit items, plus separate mute and unmute items and a version label. bind looks up
 * all nine views under the root in a fixed order and stops at the first one it cannot find,
 * reporting that ID in a NullPointerException. Because the root is kept as a plain View, any
 * parent type can host the menu.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;

public final class ConversationMenuBinding implements ViewBinding {
  /**
   * This is the parent passed to inflate, or whatever view was given to bind, not a view taken
   * from the menu layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout menuContainerMuteMode;

  @NonNull
  public final LinearLayout menuContainerVoiceMode;

  @NonNull
  public final FrameLayout menuItemBackMuteMode;

  @NonNull
  public final FrameLayout menuItemBackVoiceMode;

  @NonNull
  public final FrameLayout menuItemExitMuteMode;

  @NonNull
  public final FrameLayout menuItemExitVoiceMode;

  @NonNull
  public final LinearLayout menuItemMute;

  @NonNull
  public final FrameLayout menuItemUnmute;

  @NonNull
  public final TextView versionTextView;

  private ConversationMenuBinding(@NonNull View rootView,
      @NonNull LinearLayout menuContainerMuteMode,
      @NonNull LinearLayout menuContainerVoiceMode, @NonNull FrameLayout menuItemBackMuteMode,
      @NonNull FrameLayout menuItemBackVoiceMode, @NonNull FrameLayout menuItemExitMuteMode,
      @NonNull FrameLayout menuItemExitVoiceMode, @NonNull LinearLayout menuItemMute,
      @NonNull FrameLayout menuItemUnmute, @NonNull TextView versionTextView) {
    this.rootView = rootView;
    this.menuContainerMuteMode = menuContainerMuteMode;
    this.menuContainerVoiceMode = menuContainerVoiceMode;
    this.menuItemBackMuteMode = menuItemBackMuteMode;
    this.menuItemBackVoiceMode = menuItemBackVoiceMode;
    this.menuItemExitMuteMode = menuItemExitMuteMode;
    this.menuItemExitVoiceMode = menuItemExitVoiceMode;
    this.menuItemMute = menuItemMute;
    this.menuItemUnmute = menuItemUnmute;
    this.versionTextView = versionTextView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationMenuBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A parent is required because the layout's views are added straight into it; this binding has
    // no detached form.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the layout's contents to parent, so afterwards the menu
    // views are descendants of parent.
    inflater.inflate(R.layout.conversation_menu, parent);
    // Binds the parent, not a separate menu root, and the lookups below search parent's whole
    // subtree. A view elsewhere under parent that carries one of these IDs can also satisfy a
    // lookup.
    return bind(parent);
  }

  @NonNull
  public static ConversationMenuBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with id set to that view's ID.
    int id;
    // Lookups run in field order. If, say, both menu_item_back_voice_mode and version_text_view
    // are absent, id is left at menu_item_back_voice_mode, and only that name appears in the
    // message.
    missingId: {
      id = R.id.menu_container_mute_mode;
      LinearLayout menuContainerMuteMode = rootView.findViewById(id);
      if (menuContainerMuteMode == null) {
        break missingId;
      }

      id = R.id.menu_container_voice_mode;
      LinearLayout menuContainerVoiceMode = rootView.findViewById(id);
      if (menuContainerVoiceMode == null) {
        break missingId;
      }

      id = R.id.menu_item_back_mute_mode;
      FrameLayout menuItemBackMuteMode = rootView.findViewById(id);
      if (menuItemBackMuteMode == null) {
        break missingId;
      }

      id = R.id.menu_item_back_voice_mode;
      FrameLayout menuItemBackVoiceMode = rootView.findViewById(id);
      if (menuItemBackVoiceMode == null) {
        break missingId;
      }

      id = R.id.menu_item_exit_mute_mode;
      FrameLayout menuItemExitMuteMode = rootView.findViewById(id);
      if (menuItemExitMuteMode == null) {
        break missingId;
      }

      id = R.id.menu_item_exit_voice_mode;
      FrameLayout menuItemExitVoiceMode = rootView.findViewById(id);
      if (menuItemExitVoiceMode == null) {
        break missingId;
      }

      // menuItemMute is a LinearLayout, whereas menuItemUnmute below is a FrameLayout. A view of
      // another class at either ID makes the assignment throw a ClassCastException.
      id = R.id.menu_item_mute;
      LinearLayout menuItemMute = rootView.findViewById(id);
      if (menuItemMute == null) {
        break missingId;
      }

      id = R.id.menu_item_unmute;
      FrameLayout menuItemUnmute = rootView.findViewById(id);
      if (menuItemUnmute == null) {
        break missingId;
      }

      id = R.id.version_text_view;
      TextView versionTextView = rootView.findViewById(id);
      if (versionTextView == null) {
        break missingId;
      }

      // This is reached only when all nine lookups found a view; rootView is stored without a
      // cast.
      return new ConversationMenuBinding(rootView, menuContainerMuteMode, menuContainerVoiceMode,
          menuItemBackMuteMode, menuItemBackVoiceMode, menuItemExitMuteMode, menuItemExitVoiceMode,
          menuItemMute, menuItemUnmute, versionTextView);
    }
    // Resolves the ID of the first missing view to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
