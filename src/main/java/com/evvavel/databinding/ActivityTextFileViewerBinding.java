/*
 * Binds the text file viewer layout's scroll view, text view and toolbar, and exposes the root
 * both through getRoot and as textFileViewer. inflate hands the new tree to bind, which checks
 * three ids in order and throws naming the first that is missing.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evvavel.R;
import com.evvavel.sdk.ui.EvvavelToolbar;

public final class ActivityTextFileViewerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ScrollView contentScrollView;

  @NonNull
  public final TextView contentTextView;

  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  /**
   * The same object as rootView; bind takes it from the root itself instead of looking it up by
   * id.
   */
  @NonNull
  public final ConstraintLayout textFileViewer;

  private ActivityTextFileViewerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ScrollView contentScrollView, @NonNull TextView contentTextView,
      @NonNull EvvavelToolbar evvavelToolbar, @NonNull ConstraintLayout textFileViewer) {
    this.rootView = rootView;
    this.contentScrollView = contentScrollView;
    this.contentTextView = contentTextView;
    this.evvavelToolbar = evvavelToolbar;
    this.textFileViewer = textFileViewer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTextFileViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTextFileViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching here keeps the returned view the layout root; attachToParent is honoured by
    // the addView call below.
    View root = inflater.inflate(R.layout.activity_text_file_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTextFileViewerBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break out of this block leaves it naming the view that
    // was not found.
    missingId: {
      id = R.id.content_scroll_view;
      ScrollView contentScrollView = rootView.findViewById(id);
      if (contentScrollView == null) {
        break missingId;
      }

      id = R.id.content_text_view;
      TextView contentTextView = rootView.findViewById(id);
      if (contentTextView == null) {
        break missingId;
      }

      id = R.id.evvavel_toolbar;
      EvvavelToolbar evvavelToolbar = rootView.findViewById(id);
      if (evvavelToolbar == null) {
        break missingId;
      }

      // No lookup or null check is needed because this is the root itself. This cast, like the one
      // below, throws ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout textFileViewer = (ConstraintLayout) rootView;

      return new ActivityTextFileViewerBinding((ConstraintLayout) rootView, contentScrollView,
          contentTextView, evvavelToolbar, textFileViewer);
    }
    // Reports the full resource name, for example one ending in id/content_text_view if that view
    // is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
