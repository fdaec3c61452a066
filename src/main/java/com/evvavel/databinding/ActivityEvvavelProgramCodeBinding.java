/*
 * Turns the activity_evvavel_program_code layout into an object whose fields are its required
 * views. Callers either use inflate, which builds the tree from the layout resource and passes its
 * root to bind, or call bind on a tree they already hold. bind finds every ID under that root and
 * hands the results to the private constructor, so a returned binding never holds a null view.
 * When a lookup fails, no binding is made and the exception names the missing ID. Two fields are
 * bindings built by other binding classes' bind methods rather than plain views.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.evvavel.R;
import com.evvavel.sdk.databinding.CircularProgressFullscreenBinding;
import com.evvavel.sdk.ui.EvvavelToolbar;

/**
 * Holds the views of activity_evvavel_program_code, each found once in bind. Every field is final,
 * so a binding never sees views added or replaced in the tree afterwards.
 */
public final class ActivityEvvavelProgramCodeBinding implements ViewBinding {
  /**
   * Top view of the tree, cast from the View handed to bind; getRoot returns it as a
   * ConstraintLayout, narrower than the View that ViewBinding declares.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ImageView imageMolly;

  /**
   * A binding built from the view with ID included_footer, not that view itself.
   */
  @NonNull
  public final FooterPoweredByBinding includedFooter;

  @NonNull
  public final EditText programCodeField;

  @NonNull
  public final FrameLayout programCodeFieldContainer;

  @NonNull
  public final TextView programCodeTitleText;

  @NonNull
  public final CircularProgressFullscreenBinding progressBar;

  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  @NonNull
  public final TextView useDefaultCodeText;

  @NonNull
  public final ConstraintLayout welcomePane;

  /**
   * Only bind calls this, after null-checking every argument, so the constructor stores them
   * without checks of its own.
   */
  private ActivityEvvavelProgramCodeBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button continueButton, @NonNull Guideline guideline, @NonNull ImageView imageMolly,
      @NonNull FooterPoweredByBinding includedFooter, @NonNull EditText programCodeField,
      @NonNull FrameLayout programCodeFieldContainer, @NonNull TextView programCodeTitleText,
      @NonNull CircularProgressFullscreenBinding progressBar,
      @NonNull EvvavelToolbar evvavelToolbar, @NonNull TextView useDefaultCodeText,
      @NonNull ConstraintLayout welcomePane) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.guideline = guideline;
    this.imageMolly = imageMolly;
    this.includedFooter = includedFooter;
    this.programCodeField = programCodeField;
    this.programCodeFieldContainer = programCodeFieldContainer;
    this.programCodeTitleText = programCodeTitleText;
    this.progressBar = progressBar;
    this.evvavelToolbar = evvavelToolbar;
    this.useDefaultCodeText = useDefaultCodeText;
    this.welcomePane = welcomePane;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEvvavelProgramCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true the parent must not be null, because the new view is added through
   * parent.addView.
   */
  @NonNull
  public static ActivityEvvavelProgramCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false even when the caller asked to attach. The parent still supplies
    // layout params, and bind receives the layout's own root rather than the parent that an
    // attaching inflate would return.
    View root = inflater.inflate(R.layout.activity_evvavel_program_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEvvavelProgramCodeBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing ends the lookup.
    int id;
    // Each failed lookup leaves through one break, and id still holds the ID last tried, which the
    // code after the block reports. If guideline and welcome_pane were both absent, the break at
    // guideline means only guideline is named.
    missingId: {
      id = R.id.continue_button;
      // findViewById searches rootView and its descendants and casts the match to Button; a view
      // of another class under this ID throws ClassCastException here rather than reaching the
      // null check.
      Button continueButton = rootView.findViewById(id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = rootView.findViewById(id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.image_molly;
      ImageView imageMolly = rootView.findViewById(id);
      if (imageMolly == null) {
        break missingId;
      }

      id = R.id.included_footer;
      View includedFooter = rootView.findViewById(id);
      if (includedFooter == null) {
        break missingId;
      }
      // The footer is bound as soon as its view is found, so a failure inside
      // FooterPoweredByBinding.bind is raised before any later ID here is tried.
      FooterPoweredByBinding binding_includedFooter = FooterPoweredByBinding.bind(includedFooter);

      id = R.id.program_code_field;
      EditText programCodeField = rootView.findViewById(id);
      if (programCodeField == null) {
        break missingId;
      }

      id = R.id.program_code_field_container;
      FrameLayout programCodeFieldContainer = rootView.findViewById(id);
      if (programCodeFieldContainer == null) {
        break missingId;
      }

      id = R.id.program_code_title_text;
      TextView programCodeTitleText = rootView.findViewById(id);
      if (programCodeTitleText == null) {
        break missingId;
      }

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

      id = R.id.use_default_code_text;
      TextView useDefaultCodeText = rootView.findViewById(id);
      if (useDefaultCodeText == null) {
        break missingId;
      }

      id = R.id.welcome_pane;
      ConstraintLayout welcomePane = rootView.findViewById(id);
      if (welcomePane == null) {
        break missingId;
      }

      // The cast runs only once every lookup has passed; a root that is not a ConstraintLayout
      // then fails with ClassCastException.
      return new ActivityEvvavelProgramCodeBinding((ConstraintLayout) rootView, continueButton,
          guideline, imageMolly, binding_includedFooter, programCodeField,
          programCodeFieldContainer, programCodeTitleText, binding_progressBar, evvavelToolbar,
          useDefaultCodeText, welcomePane);
    }
    // getResourceName turns the numeric ID into its package:type/entry form, for example a name
    // ending in id/guideline, which becomes the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
