/*
 * Gives typed access to the views of the assessments screen, including a few nested bindings for
 * included layouts. inflate loads R.layout.activity_evvavel_assessments and hands the tree to
 * bind. bind resolves fourteen views by id in field order and stops at the first one that is
 * absent. Only bind reaches the private constructor, so a caller gets either a binding whose
 * lookups all succeeded or an exception naming the missing id.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.dd.ShadowLayout;
import com.evvavel.R;
import com.evvavel.sdk.ui.EvvavelAvatarView;
import com.evvavel.sdk.ui.recyclerview.TransparentHeaderRecyclerView;

public final class ActivityEvvavelAssessmentsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TransparentHeaderRecyclerView assessmentMenuRecyclerView;

  @NonNull
  public final EvvavelAvatarView avatarView;

  @NonNull
  public final ImageView avatarViewBackgroundImage;

  @NonNull
  public final RelativeLayout avatarViewWhiteOverlay;

  /**
   * The video call control is spread across four fields: this outer container, plus the layout,
   * image and text found under their own ids. bind requires all four, so removing any of them from
   * the layout breaks binding.
   */
  @NonNull
  public final ShadowLayout btnVideoCall;

  @NonNull
  public final ImageView btnVideoCallImage;

  @NonNull
  public final LinearLayout btnVideoCallLayout;

  @NonNull
  public final TextView btnVideoCallText;

  /**
   * A ConstraintLayout Guideline draws nothing itself. It is still a required lookup in bind, so
   * it must stay in the layout with this id.
   */
  @NonNull
  public final Guideline guidelineHalfScreen;

  @NonNull
  public final ImageView healthCareProviderLogo;

  @NonNull
  public final ImageView imageCircle;

  @NonNull
  public final FooterPoweredByBinding includedFooter;

  /**
   * This field is looked up by id, so it is the view carrying main_container. It is the same
   * object as rootView only if the root itself has that id.
   */
  @NonNull
  public final ConstraintLayout mainContainer;

  @NonNull
  public final ImageView settingsImage;

  /**
   * Arguments are stored as they are, with no checks here, because bind has already rejected every
   * null lookup before calling this.
   */
  private ActivityEvvavelAssessmentsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TransparentHeaderRecyclerView assessmentMenuRecyclerView,
      @NonNull EvvavelAvatarView avatarView, @NonNull ImageView avatarViewBackgroundImage,
      @NonNull RelativeLayout avatarViewWhiteOverlay, @NonNull ShadowLayout btnVideoCall,
      @NonNull ImageView btnVideoCallImage, @NonNull LinearLayout btnVideoCallLayout,
      @NonNull TextView btnVideoCallText, @NonNull Guideline guidelineHalfScreen,
      @NonNull ImageView healthCareProviderLogo, @NonNull ImageView imageCircle,
      @NonNull FooterPoweredByBinding includedFooter, @NonNull ConstraintLayout mainContainer,
      @NonNull ImageView settingsImage) {
    this.rootView = rootView;
    this.assessmentMenuRecyclerView = assessmentMenuRecyclerView;
    this.avatarView = avatarView;
    this.avatarViewBackgroundImage = avatarViewBackgroundImage;
    this.avatarViewWhiteOverlay = avatarViewWhiteOverlay;
    this.btnVideoCall = btnVideoCall;
    this.btnVideoCallImage = btnVideoCallImage;
    this.btnVideoCallLayout = btnVideoCallLayout;
    this.btnVideoCallText = btnVideoCallText;
    this.guidelineHalfScreen = guidelineHalfScreen;
    this.healthCareProviderLogo = healthCareProviderLogo;
    this.imageCircle = imageCircle;
    this.includedFooter = includedFooter;
    this.mainContainer = mainContainer;
    this.settingsImage = settingsImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEvvavelAssessmentsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment, leaving the caller to place the
    // root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEvvavelAssessmentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the returned view is the layout's root, not the parent. Attachment
    // is handled afterwards by addView.
    View root = inflater.inflate(R.layout.activity_evvavel_assessments, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEvvavelAssessmentsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Each step records its id before searching, so when a lookup returns null and breaks out, id
    // names that view. Later lookups are skipped once one has failed.
    missingId: {
      id = R.id.assessment_menu_recycler_view;
      // findViewById searches rootView and its descendants. The assignment to a typed local throws
      // a ClassCastException if the view found under this id has another class.
      TransparentHeaderRecyclerView assessmentMenuRecyclerView = rootView.findViewById(id);
      if (assessmentMenuRecyclerView == null) {
        break missingId;
      }

      id = R.id.avatar_view;
      EvvavelAvatarView avatarView = rootView.findViewById(id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.avatar_view_background_image;
      ImageView avatarViewBackgroundImage = rootView.findViewById(id);
      if (avatarViewBackgroundImage == null) {
        break missingId;
      }

      id = R.id.avatar_view_white_overlay;
      RelativeLayout avatarViewWhiteOverlay = rootView.findViewById(id);
      if (avatarViewWhiteOverlay == null) {
        break missingId;
      }

      id = R.id.btn_video_call;
      ShadowLayout btnVideoCall = rootView.findViewById(id);
      if (btnVideoCall == null) {
        break missingId;
      }

      id = R.id.btn_video_call_image;
      ImageView btnVideoCallImage = rootView.findViewById(id);
      if (btnVideoCallImage == null) {
        break missingId;
      }

      id = R.id.btn_video_call_layout;
      LinearLayout btnVideoCallLayout = rootView.findViewById(id);
      if (btnVideoCallLayout == null) {
        break missingId;
      }

      id = R.id.btn_video_call_text;
      TextView btnVideoCallText = rootView.findViewById(id);
      if (btnVideoCallText == null) {
        break missingId;
      }

      id = R.id.guideline_half_screen;
      Guideline guidelineHalfScreen = rootView.findViewById(id);
      if (guidelineHalfScreen == null) {
        break missingId;
      }

      id = R.id.health_care_provider_logo;
      ImageView healthCareProviderLogo = rootView.findViewById(id);
      if (healthCareProviderLogo == null) {
        break missingId;
      }

      id = R.id.image_circle;
      ImageView imageCircle = rootView.findViewById(id);
      if (imageCircle == null) {
        break missingId;
      }

      id = R.id.included_footer;
      View includedFooter = rootView.findViewById(id);
      if (includedFooter == null) {
        break missingId;
      }
      // The footer's own views are resolved by its binding's bind, applied to the included view
      // just found.
      FooterPoweredByBinding binding_includedFooter = FooterPoweredByBinding.bind(includedFooter);

      id = R.id.main_container;
      ConstraintLayout mainContainer = rootView.findViewById(id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.settings_image;
      ImageView settingsImage = rootView.findViewById(id);
      if (settingsImage == null) {
        break missingId;
      }

      // rootView is cast only after all fourteen lookups succeed. A root that is not a
      // ConstraintLayout fails here with a ClassCastException.
      return new ActivityEvvavelAssessmentsBinding((ConstraintLayout) rootView,
          assessmentMenuRecyclerView, avatarView, avatarViewBackgroundImage, avatarViewWhiteOverlay,
          btnVideoCall, btnVideoCallImage, btnVideoCallLayout, btnVideoCallText,
          guidelineHalfScreen, healthCareProviderLogo, imageCircle, binding_includedFooter,
          mainContainer, settingsImage);
    }
    // getResourceName converts the last recorded id into a readable package:type/name string,
    // which is appended to the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
