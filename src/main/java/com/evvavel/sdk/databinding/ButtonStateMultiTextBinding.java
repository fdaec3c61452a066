/*
 * Binds button_state_multi_text, whose root view is the Button itself; bind only checks for null
 * and casts, so getRoot() and selectBtn are the same object.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;

public final class ButtonStateMultiTextBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  @NonNull
  public final Button selectBtn;

  private ButtonStateMultiTextBinding(@NonNull Button rootView, @NonNull Button selectBtn) {
    this.rootView = rootView;
    this.selectBtn = selectBtn;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonStateMultiTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ButtonStateMultiTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.button_state_multi_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonStateMultiTextBinding bind(@NonNull View rootView) {
    // Without this check a null would pass through the casts unchanged and end up stored in both
    // fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException when rootView is not a Button; the view's id is not consulted, so
    // any Button is accepted.
    Button selectBtn = (Button) rootView;
    return new ButtonStateMultiTextBinding((Button) rootView, selectBtn);
  }
}
