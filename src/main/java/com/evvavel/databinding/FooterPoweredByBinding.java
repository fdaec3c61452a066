/*
 * Resolves the footer's logo image and text into fields over a FrameLayout root. It is used on its
 * own through inflate, and on a footer already placed inside another layout through bind alone.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evvavel.R;

/**
 * Binding for footer_powered_by. ActivityEvvavelWelcomeBinding also uses it to wrap its included
 * footer.
 */
public final class FooterPoweredByBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView poweredBy;

  private FooterPoweredByBinding(@NonNull FrameLayout rootView, @NonNull ImageView logo,
      @NonNull TextView poweredBy) {
    this.rootView = rootView;
    this.logo = logo;
    this.poweredBy = poweredBy;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FooterPoweredByBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FooterPoweredByBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the footer root; addView below attaches it
    // when attachToParent is set.
    View root = inflater.inflate(R.layout.footer_powered_by, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose own type is FrameLayout and whose subtree contains logo and
   * powered_by. When called for an included footer, a failure here is thrown before the enclosing
   * binding finishes.
   */
  @NonNull
  public static FooterPoweredByBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before each lookup so the throw can name the view that was not found.
      id = R.id.logo;
      ImageView logo = rootView.findViewById(id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.powered_by;
      TextView poweredBy = rootView.findViewById(id);
      if (poweredBy == null) {
        break missingId;
      }

      // A non-FrameLayout root makes this cast throw ClassCastException, after both lookups have
      // succeeded.
      return new FooterPoweredByBinding((FrameLayout) rootView, logo, poweredBy);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
