/*
 * Binds one assessment menu row: two images, a text label, an inner background layout, and the row
 * root, which also appears as the linearLayout field. bind checks each id in order and throws
 * naming the first missing one. linearLayout needs no lookup, since it is the root.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evvavel.R;

public final class AssessmentMenuItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView chevronRight;

  @NonNull
  public final ImageView imageIcon;

  @NonNull
  public final ConstraintLayout itemBg;

  /**
   * Typed as ConstraintLayout and set to the row root itself, the same object getRoot returns.
   */
  @NonNull
  public final ConstraintLayout linearLayout;

  @NonNull
  public final TextView textMenu;

  private AssessmentMenuItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView chevronRight, @NonNull ImageView imageIcon, @NonNull ConstraintLayout itemBg,
      @NonNull ConstraintLayout linearLayout, @NonNull TextView textMenu) {
    this.rootView = rootView;
    this.chevronRight = chevronRight;
    this.imageIcon = imageIcon;
    this.itemBg = itemBg;
    this.linearLayout = linearLayout;
    this.textMenu = textMenu;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AssessmentMenuItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AssessmentMenuItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is left to the addView call below so
    // the returned view stays the row root.
    View root = inflater.inflate(R.layout.assessment_menu_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AssessmentMenuItemBinding bind(@NonNull View rootView) {
    int id;
    // Each found view must be non-null before the next lookup runs; the first miss jumps to the
    // throw with id still naming that view.
    missingId: {
      id = R.id.chevron_right;
      ImageView chevronRight = rootView.findViewById(id);
      if (chevronRight == null) {
        break missingId;
      }

      id = R.id.image_icon;
      ImageView imageIcon = rootView.findViewById(id);
      if (imageIcon == null) {
        break missingId;
      }

      id = R.id.item_bg;
      ConstraintLayout itemBg = rootView.findViewById(id);
      if (itemBg == null) {
        break missingId;
      }

      // Taken from the root rather than found by id, so it is set before text_menu is checked and
      // can never be the missing view reported below.
      ConstraintLayout linearLayout = (ConstraintLayout) rootView;

      id = R.id.text_menu;
      TextView textMenu = rootView.findViewById(id);
      if (textMenu == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, otherwise this cast throws ClassCastException.
      return new AssessmentMenuItemBinding((ConstraintLayout) rootView, chevronRight, imageIcon,
          itemBg, linearLayout, textMenu);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
