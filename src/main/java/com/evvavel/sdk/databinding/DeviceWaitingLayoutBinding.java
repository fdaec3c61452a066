/*
 * Binds a waiting screen with a ConstraintLayout root that holds a cancel Button and an ImageView.
 * inflate builds the tree, optionally adds it to a parent, and hands the root to bind. bind
 * resolves both views by ID before it casts the root.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;

public final class DeviceWaitingLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final ImageView waitingImage;

  private DeviceWaitingLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button cancelButton, @NonNull ImageView waitingImage) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.waitingImage = waitingImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceWaitingLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceWaitingLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, the inflater returns the ConstraintLayout root itself. parent
    // only shapes its layout parameters until addView attaches it.
    View root = inflater.inflate(R.layout.device_waiting_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceWaitingLayoutBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with id set to that view's ID.
    int id;
    // cancel_button is checked first, so if both views are missing, the message names
    // cancel_button.
    missingId: {
      id = R.id.cancel_button;
      Button cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.waiting_image;
      ImageView waitingImage = rootView.findViewById(id);
      if (waitingImage == null) {
        break missingId;
      }

      // The root cast comes after both lookups. A root that is not a ConstraintLayout but has both
      // views present fails here with a ClassCastException.
      return new DeviceWaitingLayoutBinding((ConstraintLayout) rootView, cancelButton, waitingImage);
    }
    // Converts id, which still holds the ID of the failed lookup, into a resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
