/*
 * Binds a layout with a FrameLayout root wrapping one submit Button. inflate creates the tree, and
 * bind resolves the button by ID or throws a NullPointerException naming it.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;

public final class MultiselectClickButtonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button submitButton;

  private MultiselectClickButtonBinding(@NonNull FrameLayout rootView,
      @NonNull Button submitButton) {
    this.rootView = rootView;
    this.submitButton = submitButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MultiselectClickButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MultiselectClickButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflated FrameLayout root is returned instead of parent because attachment is disabled
    // here; addView attaches it afterwards when asked.
    View root = inflater.inflate(R.layout.multiselect_click_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MultiselectClickButtonBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with id set to that view's ID.
    int id;
    // Only one lookup runs, so any missing-view failure reports submit_button.
    missingId: {
      id = R.id.submit_button;
      Button submitButton = rootView.findViewById(id);
      if (submitButton == null) {
        break missingId;
      }

      // The FrameLayout cast runs after the button was found, so a root of another type throws a
      // ClassCastException here.
      return new MultiselectClickButtonBinding((FrameLayout) rootView, submitButton);
    }
    // Maps the stored ID to its resource name so the exception names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
