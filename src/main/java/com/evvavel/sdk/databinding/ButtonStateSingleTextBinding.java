/*
 * Gives typed access to a layout made of a single Button, which serves as both the root and
 * selectBtn. inflate creates the view and hands it to bind.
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

public final class ButtonStateSingleTextBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  /**
   * Holds the same Button as rootView, because bind takes it from the root and does no lookup.
   */
  @NonNull
  public final Button selectBtn;

  private ButtonStateSingleTextBinding(@NonNull Button rootView, @NonNull Button selectBtn) {
    this.rootView = rootView;
    this.selectBtn = selectBtn;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonStateSingleTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ButtonStateSingleTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the returned view is the new Button itself and not the
    // parent. When attachToParent is true, the Button is added to parent afterwards.
    View root = inflater.inflate(R.layout.button_state_single_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonStateSingleTextBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast fails with a ClassCastException when bind receives any view that is not a Button.
    Button selectBtn = (Button) rootView;

    return new ButtonStateSingleTextBinding((Button) rootView, selectBtn);
  }
}
