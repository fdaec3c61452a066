/*
 * Binds activity_pdf_view: a ConstraintLayout-rooted screen with a done button inside a
 * ShadowLayout, a PDFView and an included fullscreen progress layout. inflate passes the inflated
 * root to bind, which finds each id in order and throws a NullPointerException naming the first
 * one missing.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.dd.ShadowLayout;
import com.github.barteksc.pdfviewer.PDFView;
import com.evvavel.sdk.R;

public final class ActivityPdfViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button doneButton;

  @NonNull
  public final ShadowLayout doneButtonContainer;

  @NonNull
  public final PDFView pdfView;

  /**
   * Binding of the included progress layout, made by CircularProgressFullscreenBinding.bind from
   * the view with id progress_bar, not the view itself.
   */
  @NonNull
  public final CircularProgressFullscreenBinding progressBar;

  private ActivityPdfViewBinding(@NonNull ConstraintLayout rootView, @NonNull Button doneButton,
      @NonNull ShadowLayout doneButtonContainer, @NonNull PDFView pdfView,
      @NonNull CircularProgressFullscreenBinding progressBar) {
    this.rootView = rootView;
    this.doneButton = doneButton;
    this.doneButtonContainer = doneButtonContainer;
    this.pdfView = pdfView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPdfViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPdfViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attaching, if asked, happens afterwards so bind
    // receives the layout's root.
    View root = inflater.inflate(R.layout.activity_pdf_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPdfViewBinding bind(@NonNull View rootView) {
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

      id = R.id.pdf_view;
      PDFView pdfView = rootView.findViewById(id);
      if (pdfView == null) {
        break missingId;
      }

      // The include root must exist here; views missing inside it are reported by
      // CircularProgressFullscreenBinding.bind instead.
      id = R.id.progress_bar;
      View progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }
      CircularProgressFullscreenBinding binding_progressBar = CircularProgressFullscreenBinding.bind(progressBar);

      // rootView must be a ConstraintLayout, or this cast throws ClassCastException after all four
      // lookups have passed.
      return new ActivityPdfViewBinding((ConstraintLayout) rootView, doneButton, doneButtonContainer,
          pdfView, binding_progressBar);
    }
    // id still holds the failed lookup, so done_button is named if both it and pdf_view are
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
