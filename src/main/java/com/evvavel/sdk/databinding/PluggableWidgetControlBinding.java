/*
 * Binds a layout that is merged into a caller's parent, so the parent becomes the root and holds a
 * Guideline and a WVJBWebView. inflate requires a non-null parent, adds the layout's views into
 * it, and binds the parent. bind then finds both views by ID or throws a NullPointerException
 * naming the first one missing.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;

import wendu.webviewjavascriptbridge.WVJBWebView;

public final class PluggableWidgetControlBinding implements ViewBinding {
  /**
   * Holds the parent given to inflate or the view given to bind. It is never cast, so any View
   * type works.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final Guideline pluggableWidgetGuideline;

  @NonNull
  public final WVJBWebView wvJBWebView;

  private PluggableWidgetControlBinding(@NonNull View rootView,
      @NonNull Guideline pluggableWidgetGuideline, @NonNull WVJBWebView wvJBWebView) {
    this.rootView = rootView;
    this.pluggableWidgetGuideline = pluggableWidgetGuideline;
    this.wvJBWebView = wvJBWebView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PluggableWidgetControlBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Checked explicitly because the views are inflated straight into parent and bound through it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument form attaches to parent and returns parent, so the result is not kept and
    // bind works on parent directly.
    inflater.inflate(R.layout.pluggable_widget_control, parent);
    return bind(parent);
  }

  @NonNull
  public static PluggableWidgetControlBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with id set to that view's ID.
    int id;
    missingId: {
      id = R.id.pluggable_widget_guideline;
      Guideline pluggableWidgetGuideline = rootView.findViewById(id);
      if (pluggableWidgetGuideline == null) {
        break missingId;
      }

      // The WebView is checked after the Guideline, so when both are missing only
      // pluggable_widget_guideline is named.
      id = R.id.wvJBWebView;
      WVJBWebView wvJBWebView = rootView.findViewById(id);
      if (wvJBWebView == null) {
        break missingId;
      }

      return new PluggableWidgetControlBinding(rootView, pluggableWidgetGuideline, wvJBWebView);
    }
    // Resolves the ID left in id to its resource name and fails with it, so no partially filled
    // binding is ever returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
