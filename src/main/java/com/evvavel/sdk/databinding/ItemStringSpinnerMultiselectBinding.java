/*
 * Binds a multiselect spinner row with a LinearLayout root that holds a checkbox image and a text
 * label. bind finds the image and the label by ID. It then exposes the root a second time as
 * rootItem, so callers can reach the whole row through a public field.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;

public final class ItemStringSpinnerMultiselectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView checkBoxImage;

  @NonNull
  public final TextView itemText;

  /**
   * This is the same LinearLayout as rootView and getRoot; bind takes it from the root instead of
   * looking it up.
   */
  @NonNull
  public final LinearLayout rootItem;

  private ItemStringSpinnerMultiselectBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView checkBoxImage, @NonNull TextView itemText,
      @NonNull LinearLayout rootItem) {
    this.rootView = rootView;
    this.checkBoxImage = checkBoxImage;
    this.itemText = itemText;
    this.rootItem = rootItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStringSpinnerMultiselectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStringSpinnerMultiselectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so that bind receives the row's root and not parent; attachment follows
    // only on request.
    View root = inflater.inflate(R.layout.item_string_spinner_multiselect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStringSpinnerMultiselectBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with id set to that view's ID.
    int id;
    missingId: {
      // check_box_image is looked up before item_text, so it is the one reported when both are
      // absent.
      id = R.id.check_box_image;
      ImageView checkBoxImage = rootView.findViewById(id);
      if (checkBoxImage == null) {
        break missingId;
      }

      id = R.id.item_text;
      TextView itemText = rootView.findViewById(id);
      if (itemText == null) {
        break missingId;
      }

      // Raises a ClassCastException if the root is not a LinearLayout; the constructor call below
      // repeats the same cast on the same object.
      LinearLayout rootItem = (LinearLayout) rootView;

      return new ItemStringSpinnerMultiselectBinding((LinearLayout) rootView, checkBoxImage,
          itemText, rootItem);
    }
    // id holds the ID of whichever lookup broke out, and getResourceName turns it into a name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
