/*
 * Wraps the error message box layout, a FrameLayout root holding one TextView, and gives callers
 * that text view as errorMessageText. inflate builds the tree and bind resolves the single id,
 * throwing if it is absent.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evvavel.R;

public final class ErrorMessageBoxBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView errorMessageText;

  private ErrorMessageBoxBinding(@NonNull FrameLayout rootView,
      @NonNull TextView errorMessageText) {
    this.rootView = rootView;
    this.errorMessageText = errorMessageText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ErrorMessageBoxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ErrorMessageBoxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the box root, which bind expects.
    View root = inflater.inflate(R.layout.error_message_box, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ErrorMessageBoxBinding bind(@NonNull View rootView) {
    int id;
    // With one view, the block has a single way out: the text view is absent and the throw names
    // error_message_text.
    missingId: {
      id = R.id.error_message_text;
      TextView errorMessageText = rootView.findViewById(id);
      if (errorMessageText == null) {
        break missingId;
      }

      // The root must be a FrameLayout, otherwise this cast throws ClassCastException.
      return new ErrorMessageBoxBinding((FrameLayout) rootView, errorMessageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
