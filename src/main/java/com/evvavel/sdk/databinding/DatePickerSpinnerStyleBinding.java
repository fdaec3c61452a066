/*
 * Wraps a layout whose root is a DatePicker. It exposes no child views, so getRoot is the only way
 * to reach the picker.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;

public final class DatePickerSpinnerStyleBinding implements ViewBinding {
  @NonNull
  private final DatePicker rootView;

  /**
   * Only the root is stored, because bind looks up no child views.
   */
  private DatePickerSpinnerStyleBinding(@NonNull DatePicker rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public DatePicker getRoot() {
    return rootView;
  }

  @NonNull
  public static DatePickerSpinnerStyleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DatePickerSpinnerStyleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached, so the DatePicker itself is returned and passed to bind. It is added to
    // parent only when attachToParent is true.
    View root = inflater.inflate(R.layout.date_picker_spinner_style, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DatePickerSpinnerStyleBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any view other than a DatePicker fails this cast with a ClassCastException.
    return new DatePickerSpinnerStyleBinding((DatePicker) rootView);
  }
}
