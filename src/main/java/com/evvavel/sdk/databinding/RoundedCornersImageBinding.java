/*
 * Binds a layout with a LinearLayout root holding a horizontal line view, an ImageView and a
 * ProgressBar. inflate creates the tree detached, optionally attaches it, and passes the root to
 * bind. bind resolves the three children in order and stops at the first one missing, naming its
 * ID in a NullPointerException.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;

public final class RoundedCornersImageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a plain View, so a view of any class at horizontal_line's ID satisfies the lookup.
   */
  @NonNull
  public final View horizontalLine;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ProgressBar progressIndicator;

  private RoundedCornersImageBinding(@NonNull LinearLayout rootView,
      @NonNull View horizontalLine, @NonNull ImageView imageView,
      @NonNull ProgressBar progressIndicator) {
    this.rootView = rootView;
    this.horizontalLine = horizontalLine;
    this.imageView = imageView;
    this.progressIndicator = progressIndicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RoundedCornersImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RoundedCornersImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.rounded_corners_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RoundedCornersImageBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with id set to that view's ID.
    int id;
    // Lookups go horizontal_line, image_view, then progressIndicator, and the first null result
    // decides which ID appears in the message.
    missingId: {
      id = R.id.horizontal_line;
      View horizontalLine = rootView.findViewById(id);
      if (horizontalLine == null) {
        break missingId;
      }

      id = R.id.image_view;
      ImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      // For example, with horizontal_line and image_view found but progressIndicator missing, id
      // is R.id.progressIndicator when the break happens, so the message ends in that ID's
      // resource name.
      id = R.id.progressIndicator;
      ProgressBar progressIndicator = rootView.findViewById(id);
      if (progressIndicator == null) {
        break missingId;
      }

      // The cast happens after all three lookups, so a root that is not a LinearLayout throws a
      // ClassCastException here.
      return new RoundedCornersImageBinding((LinearLayout) rootView, horizontalLine, imageView,
          progressIndicator);
    }
    // Resolves id to its resource name so the exception names the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
