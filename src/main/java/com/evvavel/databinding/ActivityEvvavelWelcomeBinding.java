/*
 * Collects the welcome screen's buttons, headings, images, containers and toolbar, plus the
 * included footer, into one object whose fields are all set. inflate builds the layout and passes
 * its root to bind. bind looks up each id in a fixed order and throws on the first that is absent.
 * The footer is found as a plain View by the id on its include and then handed to
 * FooterPoweredByBinding.bind, so its inner logo and text are checked by that class rather than
 * here.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.evvavel.R;
import com.evvavel.sdk.ui.EvvavelToolbar;

/**
 * Typed handles to the views of activity_evvavel_welcome, with the nested footer held as its own
 * binding.
 */
public final class ActivityEvvavelWelcomeBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button createAccountButton;

  @NonNull
  public final TextView header;

  @NonNull
  public final TextView headerDetails;

  @NonNull
  public final ImageView imageCircle;

  @NonNull
  public final ImageView imageMolly;

  /**
   * Holds the footer's own binding rather than its root view; the footer root is reachable through
   * includedFooter.getRoot().
   */
  @NonNull
  public final FooterPoweredByBinding includedFooter;

  @NonNull
  public final Button loginExistingButton;

  @NonNull
  public final ConstraintLayout mainContainer;

  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  @NonNull
  public final LinearLayout welcomeTextContainer;

  /**
   * Only bind calls this, after every argument has been found non-null.
   */
  private ActivityEvvavelWelcomeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull Button createAccountButton, @NonNull TextView header,
      @NonNull TextView headerDetails, @NonNull ImageView imageCircle,
      @NonNull ImageView imageMolly, @NonNull FooterPoweredByBinding includedFooter,
      @NonNull Button loginExistingButton, @NonNull ConstraintLayout mainContainer,
      @NonNull EvvavelToolbar evvavelToolbar, @NonNull LinearLayout welcomeTextContainer) {
    this.rootView = rootView;
    this.createAccountButton = createAccountButton;
    this.header = header;
    this.headerDetails = headerDetails;
    this.imageCircle = imageCircle;
    this.imageMolly = imageMolly;
    this.includedFooter = includedFooter;
    this.loginExistingButton = loginExistingButton;
    this.mainContainer = mainContainer;
    this.evvavelToolbar = evvavelToolbar;
    this.welcomeTextContainer = welcomeTextContainer;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEvvavelWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEvvavelWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root rather than the parent;
    // attaching, when asked for, happens separately below.
    View root = inflater.inflate(R.layout.activity_evvavel_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEvvavelWelcomeBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup assigns id first, so when a break leaves this block the throw below names the
    // missing view and later lookups are skipped.
    missingId: {
      id = R.id.create_account_button;
      Button createAccountButton = rootView.findViewById(id);
      if (createAccountButton == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.header_details;
      TextView headerDetails = rootView.findViewById(id);
      if (headerDetails == null) {
        break missingId;
      }

      id = R.id.image_circle;
      ImageView imageCircle = rootView.findViewById(id);
      if (imageCircle == null) {
        break missingId;
      }

      id = R.id.image_molly;
      ImageView imageMolly = rootView.findViewById(id);
      if (imageMolly == null) {
        break missingId;
      }

      id = R.id.included_footer;
      // Fetched as a plain View because only the include's id is known here; the footer binding
      // checks its type.
      View includedFooter = rootView.findViewById(id);
      if (includedFooter == null) {
        break missingId;
      }
      // Can throw on its own if the footer lacks its logo or powered-by text, or if the footer
      // root is not a FrameLayout. This happens before login_existing_button and the later views
      // are checked, so a broken footer is reported first.
      FooterPoweredByBinding binding_includedFooter = FooterPoweredByBinding.bind(includedFooter);

      id = R.id.login_existing_button;
      Button loginExistingButton = rootView.findViewById(id);
      if (loginExistingButton == null) {
        break missingId;
      }

      id = R.id.main_container;
      ConstraintLayout mainContainer = rootView.findViewById(id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.evvavel_toolbar;
      EvvavelToolbar evvavelToolbar = rootView.findViewById(id);
      if (evvavelToolbar == null) {
        break missingId;
      }

      id = R.id.welcome_text_container;
      LinearLayout welcomeTextContainer = rootView.findViewById(id);
      if (welcomeTextContainer == null) {
        break missingId;
      }

      // The root must be a CoordinatorLayout, or this cast throws ClassCastException.
      return new ActivityEvvavelWelcomeBinding((CoordinatorLayout) rootView, createAccountButton,
          header, headerDetails, imageCircle, imageMolly, binding_includedFooter,
          loginExistingButton, mainContainer, evvavelToolbar, welcomeTextContainer);
    }
    // Names the last id tried in full, for example one ending in id/header_details when that
    // TextView is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
