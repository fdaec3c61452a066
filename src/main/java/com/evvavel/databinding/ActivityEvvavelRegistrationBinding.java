/*
 * Turns the activity_evvavel_registration layout into an object whose fields are its required
 * views: text inputs with their layouts, buttons, the scroll container, the toolbar, a text view
 * and two nested bindings. inflate builds the tree and passes its root to bind, and bind may also
 * be called on an existing tree. bind finds each ID below the root in a fixed order and builds the
 * binding only when all are present; otherwise it throws with the first missing ID. Unlike the
 * other fields, linearLayoutTop is not looked up: it is the root itself.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.evvavel.R;
import com.evvavel.sdk.databinding.CircularProgressFullscreenBinding;
import com.evvavel.sdk.ui.EvvavelToolbar;
import com.evvavel.ui.LoginTextInputLayout;

/**
 * Holds the views of activity_evvavel_registration, each found once in bind and never refreshed.
 * Each input appears as a TextInputEditText plus its LoginTextInputLayout, and both are required.
 */
public final class ActivityEvvavelRegistrationBinding implements ViewBinding {
  /**
   * Same object as linearLayoutTop; both come from casting the View given to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText MRNField;

  @NonNull
  public final LoginTextInputLayout MRNLayout;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextInputEditText dobField;

  @NonNull
  public final LoginTextInputLayout dobLayout;

  @NonNull
  public final TextInputEditText emailField;

  @NonNull
  public final LoginTextInputLayout emailLayout;

  @NonNull
  public final TextInputEditText firstNameField;

  @NonNull
  public final LoginTextInputLayout firstNameLayout;

  @NonNull
  public final TextInputEditText genderField;

  @NonNull
  public final LoginTextInputLayout genderLayout;

  /**
   * This field is the binding that FooterPoweredByBinding.bind built from the view with ID
   * included_footer, not a view.
   */
  @NonNull
  public final FooterPoweredByBinding includedFooter;

  @NonNull
  public final TextInputEditText lastNameField;

  @NonNull
  public final LoginTextInputLayout lastNameLayout;

  /**
   * Not a child view: bind stores the root itself here, so this field and getRoot return the same
   * ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout linearLayoutTop;

  @NonNull
  public final LinearLayout loginForm;

  @NonNull
  public final TextInputEditText passwordField;

  @NonNull
  public final LoginTextInputLayout passwordLayout;

  @NonNull
  public final TextInputEditText phoneField;

  @NonNull
  public final LoginTextInputLayout phoneLayout;

  /**
   * A CircularProgressFullscreenBinding built from the view with ID progress_bar, not the view
   * itself.
   */
  @NonNull
  public final CircularProgressFullscreenBinding progressBar;

  @NonNull
  public final Button registrationButton;

  @NonNull
  public final NestedScrollView scrollTop;

  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  @NonNull
  public final TextView signUpAgreementTextShort;

  @NonNull
  public final TextInputEditText verifyMRNField;

  @NonNull
  public final LoginTextInputLayout verifyMRNLayout;

  @NonNull
  public final TextInputEditText verifyPasswordField;

  @NonNull
  public final LoginTextInputLayout verifyPasswordLayout;

  /**
   * Called only from bind, with every argument already null-checked and with rootView and
   * linearLayoutTop as one object. Argument order must match the call in bind; most parameters
   * share a type with a neighbour, so a swapped pair would still compile.
   */
  private ActivityEvvavelRegistrationBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText MRNField, @NonNull LoginTextInputLayout MRNLayout,
      @NonNull Button cancelButton, @NonNull TextInputEditText dobField,
      @NonNull LoginTextInputLayout dobLayout, @NonNull TextInputEditText emailField,
      @NonNull LoginTextInputLayout emailLayout, @NonNull TextInputEditText firstNameField,
      @NonNull LoginTextInputLayout firstNameLayout, @NonNull TextInputEditText genderField,
      @NonNull LoginTextInputLayout genderLayout,
      @NonNull FooterPoweredByBinding includedFooter, @NonNull TextInputEditText lastNameField,
      @NonNull LoginTextInputLayout lastNameLayout,
      @NonNull ConstraintLayout linearLayoutTop, @NonNull LinearLayout loginForm,
      @NonNull TextInputEditText passwordField, @NonNull LoginTextInputLayout passwordLayout,
      @NonNull TextInputEditText phoneField, @NonNull LoginTextInputLayout phoneLayout,
      @NonNull CircularProgressFullscreenBinding progressBar, @NonNull Button registrationButton,
      @NonNull NestedScrollView scrollTop, @NonNull EvvavelToolbar evvavelToolbar,
      @NonNull TextView signUpAgreementTextShort, @NonNull TextInputEditText verifyMRNField,
      @NonNull LoginTextInputLayout verifyMRNLayout,
      @NonNull TextInputEditText verifyPasswordField,
      @NonNull LoginTextInputLayout verifyPasswordLayout) {
    // Each assignment stores a reference. No view is looked up or checked after this point, so the
    // fields keep whatever views bind found.
    this.rootView = rootView;
    this.MRNField = MRNField;
    this.MRNLayout = MRNLayout;
    this.cancelButton = cancelButton;
    this.dobField = dobField;
    this.dobLayout = dobLayout;
    this.emailField = emailField;
    this.emailLayout = emailLayout;
    this.firstNameField = firstNameField;
    this.firstNameLayout = firstNameLayout;
    this.genderField = genderField;
    this.genderLayout = genderLayout;
    this.includedFooter = includedFooter;
    this.lastNameField = lastNameField;
    this.lastNameLayout = lastNameLayout;
    this.linearLayoutTop = linearLayoutTop;
    this.loginForm = loginForm;
    this.passwordField = passwordField;
    this.passwordLayout = passwordLayout;
    this.phoneField = phoneField;
    this.phoneLayout = phoneLayout;
    this.progressBar = progressBar;
    this.registrationButton = registrationButton;
    this.scrollTop = scrollTop;
    this.evvavelToolbar = evvavelToolbar;
    this.signUpAgreementTextShort = signUpAgreementTextShort;
    this.verifyMRNField = verifyMRNField;
    this.verifyMRNLayout = verifyMRNLayout;
    this.verifyPasswordField = verifyPasswordField;
    this.verifyPasswordLayout = verifyPasswordLayout;
  }

  /**
   * Returns the same ConstraintLayout that is stored in linearLayoutTop.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout params from a parent.
   */
  @NonNull
  public static ActivityEvvavelRegistrationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent is required when attachToParent is true, since the view is then added with
   * parent.addView.
   */
  @NonNull
  public static ActivityEvvavelRegistrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the returned view is the layout's root, which bind casts to
    // ConstraintLayout. When attaching is requested, the separate addView call does it.
    View root = inflater.inflate(R.layout.activity_evvavel_registration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEvvavelRegistrationBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing ends the lookup.
    int id;
    // Any failed check breaks out of this block with id holding the ID last tried, and the lines
    // after the block turn that into the exception. The order below decides which ID is reported:
    // with both dob_layout and phone_field absent, only dob_layout is named.
    missingId: {
      id = R.id.MRN_field;
      // findViewById casts to the declared type. A view of a different class under this ID throws
      // ClassCastException at this assignment, which the null check does not catch.
      TextInputEditText MRNField = rootView.findViewById(id);
      if (MRNField == null) {
        break missingId;
      }

      id = R.id.MRN_layout;
      LoginTextInputLayout MRNLayout = rootView.findViewById(id);
      if (MRNLayout == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.dob_field;
      TextInputEditText dobField = rootView.findViewById(id);
      if (dobField == null) {
        break missingId;
      }

      id = R.id.dob_layout;
      LoginTextInputLayout dobLayout = rootView.findViewById(id);
      if (dobLayout == null) {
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

      id = R.id.first_name_field;
      TextInputEditText firstNameField = rootView.findViewById(id);
      if (firstNameField == null) {
        break missingId;
      }

      id = R.id.first_name_layout;
      LoginTextInputLayout firstNameLayout = rootView.findViewById(id);
      if (firstNameLayout == null) {
        break missingId;
      }

      id = R.id.gender_field;
      TextInputEditText genderField = rootView.findViewById(id);
      if (genderField == null) {
        break missingId;
      }

      id = R.id.gender_layout;
      LoginTextInputLayout genderLayout = rootView.findViewById(id);
      if (genderLayout == null) {
        break missingId;
      }

      id = R.id.included_footer;
      View includedFooter = rootView.findViewById(id);
      if (includedFooter == null) {
        break missingId;
      }
      // The footer's own binding is built right after its view is found, so an error inside
      // FooterPoweredByBinding.bind stops the lookup before last_name_field is reached.
      FooterPoweredByBinding binding_includedFooter = FooterPoweredByBinding.bind(includedFooter);

      id = R.id.last_name_field;
      TextInputEditText lastNameField = rootView.findViewById(id);
      if (lastNameField == null) {
        break missingId;
      }

      id = R.id.last_name_layout;
      LoginTextInputLayout lastNameLayout = rootView.findViewById(id);
      if (lastNameLayout == null) {
        break missingId;
      }

      // No lookup here; the root is cast directly. Because this cast runs midway, a root that is
      // not a ConstraintLayout fails here with ClassCastException, even if IDs after this point
      // are missing.
      ConstraintLayout linearLayoutTop = (ConstraintLayout) rootView;

      id = R.id.login_form;
      LinearLayout loginForm = rootView.findViewById(id);
      if (loginForm == null) {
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

      id = R.id.phone_field;
      TextInputEditText phoneField = rootView.findViewById(id);
      if (phoneField == null) {
        break missingId;
      }

      id = R.id.phone_layout;
      LoginTextInputLayout phoneLayout = rootView.findViewById(id);
      if (phoneLayout == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      View progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }
      // Built as soon as the progress_bar view is found; a failure inside
      // CircularProgressFullscreenBinding.bind ends the lookup before registration_button.
      CircularProgressFullscreenBinding binding_progressBar = CircularProgressFullscreenBinding.bind(progressBar);

      id = R.id.registration_button;
      Button registrationButton = rootView.findViewById(id);
      if (registrationButton == null) {
        break missingId;
      }

      id = R.id.scroll_top;
      NestedScrollView scrollTop = rootView.findViewById(id);
      if (scrollTop == null) {
        break missingId;
      }

      id = R.id.evvavel_toolbar;
      EvvavelToolbar evvavelToolbar = rootView.findViewById(id);
      if (evvavelToolbar == null) {
        break missingId;
      }

      id = R.id.sign_up_agreement_text_short;
      TextView signUpAgreementTextShort = rootView.findViewById(id);
      if (signUpAgreementTextShort == null) {
        break missingId;
      }

      id = R.id.verify_MRN_field;
      TextInputEditText verifyMRNField = rootView.findViewById(id);
      if (verifyMRNField == null) {
        break missingId;
      }

      id = R.id.verify_MRN_layout;
      LoginTextInputLayout verifyMRNLayout = rootView.findViewById(id);
      if (verifyMRNLayout == null) {
        break missingId;
      }

      id = R.id.verify_password_field;
      TextInputEditText verifyPasswordField = rootView.findViewById(id);
      if (verifyPasswordField == null) {
        break missingId;
      }

      id = R.id.verify_password_layout;
      LoginTextInputLayout verifyPasswordLayout = rootView.findViewById(id);
      if (verifyPasswordLayout == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null. The same root is passed twice,
      // once as rootView and once as linearLayoutTop.
      return new ActivityEvvavelRegistrationBinding((ConstraintLayout) rootView, MRNField,
          MRNLayout, cancelButton, dobField, dobLayout, emailField, emailLayout, firstNameField,
          firstNameLayout, genderField, genderLayout, binding_includedFooter, lastNameField,
          lastNameLayout, linearLayoutTop, loginForm, passwordField, passwordLayout, phoneField,
          phoneLayout, binding_progressBar, registrationButton, scrollTop, evvavelToolbar,
          signUpAgreementTextShort, verifyMRNField, verifyMRNLayout, verifyPasswordField,
          verifyPasswordLayout);
    }
    // getResourceName maps the saved numeric ID to its package:type/entry name, and that name is
    // appended to the NullPointerException message. For example, if only that view is absent, the
    // name ends in id/verify_password_layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
