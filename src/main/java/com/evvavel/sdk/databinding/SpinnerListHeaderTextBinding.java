package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;

/**
 * Use this class to access view hierarchy. Typically you just need the root field; other fields
 * are available in case you're writing generic code involving multiple layout files.
 *
 * Generated from the spinner_list_header_text resource file.
 */
public final class SpinnerListHeaderTextBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;
  private SpinnerListHeaderTextBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }
  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SpinnerListHeaderTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }


  @NonNull
  public static SpinnerListHeaderTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the layout's own root rather than the parent.
    // The parent is still passed so it can supply layout params.
    View root = inflater.inflate(R.layout.spinner_list_header_text, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }


  @NonNull
  public static SpinnerListHeaderTextBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The layout's root must itself be a TextView; any other root type throws ClassCastException
    // here.
    return new SpinnerListHeaderTextBinding((TextView) rootView);
  }
}
