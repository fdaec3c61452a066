/*
 * Holds typed references to the views of the forgot-password layout so callers can reach them
 * without repeated lookups. The inflate overloads load R.layout.acitivty_evvavel_forgot_password
 * and pass the resulting tree to bind. bind finds each required view by id, wraps the included
 * footer and progress views in their own bindings, and only then calls the private constructor. If
 * any view is absent, bind throws an exception naming that resource id instead of returning a
 * partly filled binding.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.evvavel.R;
import com.evvavel.sdk.databinding.CircularProgressFullscreenBinding;
import com.evvavel.sdk.ui.EvvavelToolbar;
import com.evvavel.ui.LoginTextInputLayout;

public final class AcitivtyEvvavelForgotPasswordBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView backToLoginTextView;

  @NonNull
  public final TextInputEditText emailForgotField;

  @NonNull
  public final LoginTextInputLayout emailForgotLayout;

  /**
   * Wraps the view found under included_footer in the footer layout's own binding, so the footer's
   * inner views are reached through this object rather than the raw view.
   */
  @NonNull
  public final FooterPoweredByBinding includedFooter;

  @NonNull
  public final CircularProgressFullscreenBinding progressBar;

  @NonNull
  public final Button requestPasswordButton;

  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  @NonNull
  public final TextView tvInputHeader;

  /**
   * Only bind calls this, after every lookup has succeeded, so each field is assigned once from a
   * view that was found.
   */
  private AcitivtyEvvavelForgotPasswordBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView backToLoginTextView, @NonNull TextInputEditText emailForgotField,
      @NonNull LoginTextInputLayout emailForgotLayout, @NonNull FooterPoweredByBinding includedFooter,
      @NonNull CircularProgressFullscreenBinding progressBar,
      @NonNull Button requestPasswordButton, @NonNull EvvavelToolbar evvavelToolbar,
      @NonNull TextView tvInputHeader) {
    this.rootView = rootView;
    this.backToLoginTextView = backToLoginTextView;
    this.emailForgotField = emailForgotField;
    this.emailForgotLayout = emailForgotLayout;
    this.includedFooter = includedFooter;
    this.progressBar = progressBar;
    this.requestPasswordButton = requestPasswordButton;
    this.evvavelToolbar = evvavelToolbar;
    this.tvInputHeader = tvInputHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AcitivtyEvvavelForgotPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AcitivtyEvvavelForgotPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root rather than the parent,
    // which bind needs for its ConstraintLayout cast. Passing the parent still lets the inflater
    // build matching layout params, and attachment is done separately below.
    View root = inflater.inflate(R.layout.acitivty_evvavel_forgot_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AcitivtyEvvavelForgotPasswordBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Lookups run in field order, and the first null breaks out of this block. For example, if
    // both email_forgot_field and tv_input_header are absent, only email_forgot_field is reported,
    // because id still holds that value at the break.
    missingId: {
      id = R.id.back_to_login_text_view;
      TextView backToLoginTextView = rootView.findViewById(id);
      if (backToLoginTextView == null) {
        break missingId;
      }

      id = R.id.email_forgot_field;
      TextInputEditText emailForgotField = rootView.findViewById(id);
      if (emailForgotField == null) {
        break missingId;
      }

      id = R.id.email_forgot_layout;
      LoginTextInputLayout emailForgotLayout = rootView.findViewById(id);
      if (emailForgotLayout == null) {
        break missingId;
      }

      id = R.id.included_footer;
      View includedFooter = rootView.findViewById(id);
      if (includedFooter == null) {
        break missingId;
      }
      FooterPoweredByBinding binding_includedFooter = FooterPoweredByBinding.bind(includedFooter);

      id = R.id.progress_bar;
      View progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }
      CircularProgressFullscreenBinding binding_progressBar = CircularProgressFullscreenBinding.bind(progressBar);

      id = R.id.request_password_button;
      Button requestPasswordButton = rootView.findViewById(id);
      if (requestPasswordButton == null) {
        break missingId;
      }

      id = R.id.evvavel_toolbar;
      EvvavelToolbar evvavelToolbar = rootView.findViewById(id);
      if (evvavelToolbar == null) {
        break missingId;
      }

      id = R.id.tv_input_header;
      TextView tvInputHeader = rootView.findViewById(id);
      if (tvInputHeader == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout. Any other root type fails
      // here with a ClassCastException rather than the missing-view exception.
      return new AcitivtyEvvavelForgotPasswordBinding((ConstraintLayout) rootView,
          backToLoginTextView, emailForgotField, emailForgotLayout, binding_includedFooter,
          binding_progressBar, requestPasswordButton, evvavelToolbar, tvInputHeader);
    }
    // This line is reached only through a break, so id is the resource that findViewById could not
    // resolve. getResourceName turns it into a package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
