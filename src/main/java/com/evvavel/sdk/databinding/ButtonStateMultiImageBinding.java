/*
 * Binds button_state_multi_image, a layout whose root is itself the ImageButton, so bind does no
 * lookups and the binding holds that single button twice, as root and as selectBtn.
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

public final class ButtonStateMultiImageBinding implements ViewBinding {
  @NonNull
  private final ImageButton rootView;

  @NonNull
  public final ImageButton selectBtn;

  private ButtonStateMultiImageBinding(@NonNull ImageButton rootView,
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
  public static ButtonStateMultiImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ButtonStateMultiImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.button_state_multi_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonStateMultiImageBinding bind(@NonNull View rootView) {
    // A null argument throws here with the message rootView; without this check it would pass
    // through the casts unchanged and leave both fields null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if rootView is not an ImageButton; no id is checked.
    ImageButton selectBtn = (ImageButton) rootView;
    return new ButtonStateMultiImageBinding((ImageButton) rootView, selectBtn);
  }
}
