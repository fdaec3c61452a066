/*
 * Binds activity_web_view: a ConstraintLayout root holding a done button in a ShadowLayout, an
 * included fullscreen progress layout, an EvvavelToolbar and a WebView. inflate hands the inflated
 * root to bind, which looks up the ids in a fixed order. bind either throws a NullPointerException
 * naming the first missing id or returns a binding whose fields are all set.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.dd.ShadowLayout;
import com.evvavel.sdk.R;
import com.evvavel.sdk.ui.EvvavelToolbar;

public final class ActivityWebViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button doneButton;

  @NonNull
  public final ShadowLayout doneButtonContainer;

  /**
   * This is an included layout's binding, not the view itself. The same id is an ImageView in
   * activity_evvavel.
   */
  @NonNull
  public final CircularProgressFullscreenBinding progressBar;

  /**
   * Looked up after progress_bar, and webView last; when several ids are missing, the exception
   * names whichever comes first in bind.
   */
  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  @NonNull
  public final WebView webView;

  private ActivityWebViewBinding(@NonNull ConstraintLayout rootView, @NonNull Button doneButton,
      @NonNull ShadowLayout doneButtonContainer,
      @NonNull CircularProgressFullscreenBinding progressBar,
      @NonNull EvvavelToolbar evvavelToolbar, @NonNull WebView webView) {
    this.rootView = rootView;
    this.doneButton = doneButton;
    this.doneButtonContainer = doneButtonContainer;
    this.progressBar = progressBar;
    this.evvavelToolbar = evvavelToolbar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the layout's root, then attaches by hand
    // when attachToParent is set.
    View root = inflater.inflate(R.layout.activity_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.done_button;
      Button doneButton = rootView.findViewById(id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.done_button_container;
      ShadowLayout doneButtonContainer = rootView.findViewById(id);
      if (doneButtonContainer == null) {
        break missingId;
      }

      // progress_bar names an include here, so the found view goes to
      // CircularProgressFullscreenBinding.bind, which does its own checks and may throw before the
      // toolbar and web view are looked up.
      id = R.id.progress_bar;
      View progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }
      CircularProgressFullscreenBinding binding_progressBar = CircularProgressFullscreenBinding.bind(progressBar);

      id = R.id.evvavel_toolbar;
      EvvavelToolbar evvavelToolbar = rootView.findViewById(id);
      if (evvavelToolbar == null) {
        break missingId;
      }

      id = R.id.web_view;
      WebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // The cast requires rootView to be a ConstraintLayout; it runs only once every lookup has
      // succeeded.
      return new ActivityWebViewBinding((ConstraintLayout) rootView, doneButton, doneButtonContainer,
          binding_progressBar, evvavelToolbar, webView);
    }
    // getResourceName converts the failed id into its resource name for the message, for example a
    // name ending in id/web_view when only web_view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
