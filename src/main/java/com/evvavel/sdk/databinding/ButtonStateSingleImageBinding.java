/*
 * Wraps a layout whose only view is an ImageButton and gives typed access to it through both
 * getRoot and selectBtn. Callers get an instance from inflate, which builds the view and then
 * calls bind, or from bind directly on an existing view.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;

public final class ButtonStateSingleImageBinding implements ViewBinding {
  @NonNull
  private final ImageButton rootView;

  /**
   * This is the same object as rootView, because bind takes the button from the root rather than
   * searching for a child.
   */
  @NonNull
  public final ImageButton selectBtn;

  private ButtonStateSingleImageBinding(@NonNull ImageButton rootView,
      @NonNull ImageButton selectBtn) {
    this.rootView = rootView;
    this.selectBtn = selectBtn;
  }

  @Override
  @NonNull
  public ImageButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonStateSingleImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ButtonStateSingleImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters. With false, the call
    // returns the new root, and attaching is left to addView, so bind gets that root in either
    // case.
    View root = inflater.inflate(R.layout.button_state_single_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonStateSingleImageBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not an ImageButton fails here with a ClassCastException.
    ImageButton selectBtn = (ImageButton) rootView;

    return new ButtonStateSingleImageBinding((ImageButton) rootView, selectBtn);
  }
}
