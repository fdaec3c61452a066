/*
 * Gives typed access to the login screen's views: the email and password fields with their
 * layouts, the buttons and links, the toolbar, and the included error box and footer. The inflate
 * overloads load R.layout.activity_evvavel_login and pass the tree to bind. bind resolves each
 * view by id in field order and wraps the two includes in their own bindings. One field is taken
 * from the root itself rather than looked up. A missing view aborts with an exception naming its
 * id.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.evvavel.R;
import com.evvavel.sdk.ui.EvvavelToolbar;
import com.evvavel.ui.LoginTextInputLayout;

public final class ActivityEvvavelLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final TextInputEditText emailField;

  @NonNull
  public final LoginTextInputLayout emailLayout;

  /**
   * Binding of the included error message box, built from the view found under
   * error_message_container in the same way as the footer.
   */
  @NonNull
  public final ErrorMessageBoxBinding errorMessageContainer;

  @NonNull
  public final ImageView imageCircle;

  @NonNull
  public final FooterPoweredByBinding includedFooter;

  /**
   * Holds the same object as rootView, not a separate child view, because bind assigns the root to
   * it directly.
   */
  @NonNull
  public final ConstraintLayout linearLayout2;

  @NonNull
  public final ConstraintLayout loginForm;

  @NonNull
  public final ConstraintLayout mainContainer;

  @NonNull
  public final TextInputEditText passwordField;

  @NonNull
  public final LoginTextInputLayout passwordLayout;

  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  @NonNull
  public final TextView tvCreateAccount;

  @NonNull
  public final TextView tvForgotPassword;

  @NonNull
  public final TextView tvWelcomePlease;

  /**
   * Only bind calls this, and it passes rootView in two positions, so rootView and linearLayout2
   * always refer to one view.
   */
  private ActivityEvvavelLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button continueButton, @NonNull TextInputEditText emailField,
      @NonNull LoginTextInputLayout emailLayout,
      @NonNull ErrorMessageBoxBinding errorMessageContainer, @NonNull ImageView imageCircle,
      @NonNull FooterPoweredByBinding includedFooter, @NonNull ConstraintLayout linearLayout2,
      @NonNull ConstraintLayout loginForm, @NonNull ConstraintLayout mainContainer,
      @NonNull TextInputEditText passwordField, @NonNull LoginTextInputLayout passwordLayout,
      @NonNull EvvavelToolbar evvavelToolbar, @NonNull TextView tvCreateAccount,
      @NonNull TextView tvForgotPassword, @NonNull TextView tvWelcomePlease) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.emailField = emailField;
    this.emailLayout = emailLayout;
    this.errorMessageContainer = errorMessageContainer;
    this.imageCircle = imageCircle;
    this.includedFooter = includedFooter;
    this.linearLayout2 = linearLayout2;
    this.loginForm = loginForm;
    this.mainContainer = mainContainer;
    this.passwordField = passwordField;
    this.passwordLayout = passwordLayout;
    this.evvavelToolbar = evvavelToolbar;
    this.tvCreateAccount = tvCreateAccount;
    this.tvForgotPassword = tvForgotPassword;
    this.tvWelcomePlease = tvWelcomePlease;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEvvavelLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root unattached, so the caller adds it to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEvvavelLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the returned view is the layout root that bind casts. The parent, if
    // given, only supplies layout params at this point.
    View root = inflater.inflate(R.layout.activity_evvavel_login, parent, false);
    if (attachToParent) {
      // addView is called directly on parent, so a true attachToParent needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEvvavelLoginBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The first null lookup in this order breaks out with id still set to that view's id. For
    // example, a layout lacking both password_field and tv_create_account reports only
    // password_field.
    missingId: {
      id = R.id.continue_button;
      Button continueButton = rootView.findViewById(id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.email_field;
      TextInputEditText emailField = rootView.findViewById(id);
      if (emailField == null) {
        break missingId;
      }

      id = R.id.email_layout;
      LoginTextInputLayout emailLayout = rootView.findViewById(id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.error_message_container;
      View errorMessageContainer = rootView.findViewById(id);
      if (errorMessageContainer == null) {
        break missingId;
      }
      // ErrorMessageBoxBinding.bind receives the included view, so the box's inner views are
      // resolved relative to that view rather than the whole screen.
      ErrorMessageBoxBinding binding_errorMessageContainer = ErrorMessageBoxBinding.bind(errorMessageContainer);

      id = R.id.image_circle;
      ImageView imageCircle = rootView.findViewById(id);
      if (imageCircle == null) {
        break missingId;
      }

      id = R.id.included_footer;
      View includedFooter = rootView.findViewById(id);
      if (includedFooter == null) {
        break missingId;
      }
      FooterPoweredByBinding binding_includedFooter = FooterPoweredByBinding.bind(includedFooter);

      // The root view itself is the linearLayout2 view.
      ConstraintLayout linearLayout2 = (ConstraintLayout) rootView;

      // linearLayout2 needed no lookup, so id was not updated for it and it can never be the name
      // in the exception. login_form is the next id recorded after included_footer.
      id = R.id.login_form;
      ConstraintLayout loginForm = rootView.findViewById(id);
      if (loginForm == null) {
        break missingId;
      }

      id = R.id.main_container;
      ConstraintLayout mainContainer = rootView.findViewById(id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.password_field;
      TextInputEditText passwordField = rootView.findViewById(id);
      if (passwordField == null) {
        break missingId;
      }

      id = R.id.password_layout;
      LoginTextInputLayout passwordLayout = rootView.findViewById(id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.evvavel_toolbar;
      EvvavelToolbar evvavelToolbar = rootView.findViewById(id);
      if (evvavelToolbar == null) {
        break missingId;
      }

      id = R.id.tv_create_account;
      TextView tvCreateAccount = rootView.findViewById(id);
      if (tvCreateAccount == null) {
        break missingId;
      }

      id = R.id.tv_forgot_password;
      TextView tvForgotPassword = rootView.findViewById(id);
      if (tvForgotPassword == null) {
        break missingId;
      }

      id = R.id.tv_welcome_please;
      TextView tvWelcomePlease = rootView.findViewById(id);
      if (tvWelcomePlease == null) {
        break missingId;
      }

      // rootView appears both as the root and, through linearLayout2, as a field, so getRoot() and
      // linearLayout2 return the same ConstraintLayout. A root of another type fails its cast
      // before this line.
      return new ActivityEvvavelLoginBinding((ConstraintLayout) rootView, continueButton,
          emailField, emailLayout, binding_errorMessageContainer, imageCircle,
          binding_includedFooter, linearLayout2, loginForm, mainContainer, passwordField,
          passwordLayout, evvavelToolbar, tvCreateAccount, tvForgotPassword, tvWelcomePlease);
    }
    // Reached only via a break, so id is the failed lookup's resource. Its package:type/name form
    // from getResourceName is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
