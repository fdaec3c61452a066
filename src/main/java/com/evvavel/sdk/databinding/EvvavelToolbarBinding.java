/*
 * Exposes the Toolbar of a toolbar layout, together with the two action buttons, the logo and the
 * title that bind finds under the FrameLayout root. inflate creates the tree detached, attaches it
 * only when asked, and always binds the inflated root. bind resolves the five views in field order
 * and throws a NullPointerException naming the first ID it cannot find. A caller therefore
 * receives either a fully populated binding or an exception.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;

/**
 * Binds evvavel_toolbar: a FrameLayout root, a Toolbar, two image buttons, a logo and a title.
 */
public final class EvvavelToolbarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton actionButton;

  @NonNull
  public final ImageButton additionalActionButton;

  /**
   * Typed as the AndroidX Toolbar, so a view of another class at toolbar's ID makes the lookup
   * assignment throw a ClassCastException.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ImageView toolbarLogo;

  @NonNull
  public final TextView toolbarTitle;

  private EvvavelToolbarBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton actionButton, @NonNull ImageButton additionalActionButton,
      @NonNull Toolbar toolbar, @NonNull ImageView toolbarLogo,
      @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.additionalActionButton = additionalActionButton;
    this.toolbar = toolbar;
    this.toolbarLogo = toolbarLogo;
    this.toolbarTitle = toolbarTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EvvavelToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EvvavelToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the new FrameLayout root rather than parent, because attachment is turned off here
    // and handled by addView.
    View root = inflater.inflate(R.layout.evvavel_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EvvavelToolbarBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with id set to that view's ID.
    int id;
    // Each step stores the ID before its lookup, so when a break happens, id identifies exactly
    // the view that was null.
    missingId: {
      id = R.id.action_button;
      ImageButton actionButton = rootView.findViewById(id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.additional_action_button;
      ImageButton additionalActionButton = rootView.findViewById(id);
      if (additionalActionButton == null) {
        break missingId;
      }

      // findViewById searches the root's whole subtree, so the title and logo are found whether
      // they sit inside the Toolbar or beside it.
      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_logo;
      ImageView toolbarLogo = rootView.findViewById(id);
      if (toolbarLogo == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = rootView.findViewById(id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // Every lookup has succeeded by this point, so the FrameLayout cast is the only check that
      // can still fail.
      return new EvvavelToolbarBinding((FrameLayout) rootView, actionButton, additionalActionButton,
          toolbar, toolbarLogo, toolbarTitle);
    }
    // For example, if only toolbar_logo is missing, the first three lookups pass, id ends at
    // R.id.toolbar_logo, and that ID's resource name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
