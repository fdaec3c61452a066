/*
 * Gives typed access to the views of the activity_evvavel layout, whose root is a
 * CoordinatorLayout. inflate builds the view tree from the layout resource and hands its root to
 * bind. bind looks up every required id beneath that root, wraps the three included layouts in
 * their own binding classes and passes the results to the private constructor. bind throws a
 * NullPointerException naming the first id it cannot find, so a layout change that drops or
 * renames a view fails at bind time instead of at first use. Once built, the object only holds the
 * references and changes nothing in the views.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;
import com.evvavel.sdk.ui.ConversationMenu;
import com.evvavel.sdk.ui.HtmlTextView;
import com.evvavel.sdk.ui.PluggableWidgetControl;
import com.evvavel.sdk.ui.PulsatorLayout;
import com.evvavel.sdk.ui.EvvavelAvatarView;
import com.evvavel.sdk.ui.VoiceTextInputControl;
import com.evvavel.sdk.ui.recyclerview.TransparentHeaderRecyclerView;

/**
 * Holds typed references to every view of activity_evvavel. The constructor is private, so
 * instances come only from bind, and all fields are non-null once it returns.
 */
public final class ActivityEvvavelBinding implements ViewBinding {
  /**
   * The view that was passed to bind, kept private and exposed through getRoot; every other field
   * was found by searching from it.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Found under the id alternativeRecyclerView, written in camel case unlike the snake_case ids of
   * the other fields; recyclerView below is a separate view with its own id.
   */
  @NonNull
  public final TransparentHeaderRecyclerView alternativeRecyclerView;

  @NonNull
  public final HtmlTextView avatarSpeakText;

  @NonNull
  public final EvvavelAvatarView avatarView;

  @NonNull
  public final ImageView avatarViewBackground;

  @NonNull
  public final ConstraintLayout avatarViewContainer;

  @NonNull
  public final ImageView avatarViewMask;

  @NonNull
  public final RelativeLayout avatarViewWhiteOverlay;

  @NonNull
  public final ConversationMenu conversationMenu;

  @NonNull
  public final ConstraintLayout conversationPauseOverlay;

  @NonNull
  public final FrameLayout conversationPauseOverlayButtonContainer;

  /**
   * Not a view but the result of DeviceWaitingLayoutBinding.bind applied to the view with id
   * device_waiting_layout, so the views inside that include are reached through this object.
   */
  @NonNull
  public final DeviceWaitingLayoutBinding deviceWaitingLayout;

  @NonNull
  public final Button inputDateButton;

  @NonNull
  public final LinearLayout inputDatePanel;

  @NonNull
  public final DatePicker inputDatePicker;

  @NonNull
  public final EditText inputTextField;

  @NonNull
  public final ConstraintLayout inputTextPanel;

  @NonNull
  public final ImageView inputTextSendButton;

  @NonNull
  public final VoiceTextInputControl inputVoicePanel;

  @NonNull
  public final NestedScrollView mainScrollView;

  @NonNull
  public final ConstraintLayout mainScrollableContainer;

  /**
   * Also a nested binding, built by MultiselectClickButtonBinding.bind from the view with id
   * multiselect_continue_button_container.
   */
  @NonNull
  public final MultiselectClickButtonBinding multiselectContinueButtonContainer;

  @NonNull
  public final PluggableWidgetControl pluggableWidgetControl;

  @NonNull
  public final TextView previousAnswerAvatarSpeakText;

  @NonNull
  public final Button previousAnswerButton;

  @NonNull
  public final FrameLayout previousAnswerButtonContainer;

  @NonNull
  public final ConstraintLayout previousAnswerContainer;

  /**
   * Typed ImageView in this layout, while activity_pdf_view and activity_web_view bind
   * progress_bar as a CircularProgressFullscreenBinding, so this field has a different type on
   * each screen.
   */
  @NonNull
  public final ImageView progressBar;

  /**
   * pulsatorBottom and pulsatorMiddle share a type, so only their ids, pulsator_bottom and
   * pulsator_middle, tell them apart.
   */
  @NonNull
  public final PulsatorLayout pulsatorBottom;

  @NonNull
  public final PulsatorLayout pulsatorMiddle;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Third nested binding, from RoundedCornersImageBinding.bind on the view with id
   * rounded_corners_image.
   */
  @NonNull
  public final RoundedCornersImageBinding roundedCornersImage;

  @NonNull
  public final ImageView scrollIndicator;

  /**
   * Only stores its arguments. Five parameters are ConstraintLayout and five are ImageView, so a
   * swapped argument in bind still compiles and silently ties a field to the wrong view. Adding a
   * view means adding a field, a parameter here and a lookup in bind, all in matching positions.
   */
  private ActivityEvvavelBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TransparentHeaderRecyclerView alternativeRecyclerView,
      @NonNull HtmlTextView avatarSpeakText, @NonNull EvvavelAvatarView avatarView,
      @NonNull ImageView avatarViewBackground, @NonNull ConstraintLayout avatarViewContainer,
      @NonNull ImageView avatarViewMask, @NonNull RelativeLayout avatarViewWhiteOverlay,
      @NonNull ConversationMenu conversationMenu,
      @NonNull ConstraintLayout conversationPauseOverlay,
      @NonNull FrameLayout conversationPauseOverlayButtonContainer,
      @NonNull DeviceWaitingLayoutBinding deviceWaitingLayout, @NonNull Button inputDateButton,
      @NonNull LinearLayout inputDatePanel, @NonNull DatePicker inputDatePicker,
      @NonNull EditText inputTextField, @NonNull ConstraintLayout inputTextPanel,
      @NonNull ImageView inputTextSendButton, @NonNull VoiceTextInputControl inputVoicePanel,
      @NonNull NestedScrollView mainScrollView,
      @NonNull ConstraintLayout mainScrollableContainer,
      @NonNull MultiselectClickButtonBinding multiselectContinueButtonContainer,
      @NonNull PluggableWidgetControl pluggableWidgetControl,
      @NonNull TextView previousAnswerAvatarSpeakText, @NonNull Button previousAnswerButton,
      @NonNull FrameLayout previousAnswerButtonContainer,
      @NonNull ConstraintLayout previousAnswerContainer, @NonNull ImageView progressBar,
      @NonNull PulsatorLayout pulsatorBottom, @NonNull PulsatorLayout pulsatorMiddle,
      @NonNull RecyclerView recyclerView,
      @NonNull RoundedCornersImageBinding roundedCornersImage,
      @NonNull ImageView scrollIndicator) {
    this.rootView = rootView;
    this.alternativeRecyclerView = alternativeRecyclerView;
    this.avatarSpeakText = avatarSpeakText;
    this.avatarView = avatarView;
    this.avatarViewBackground = avatarViewBackground;
    this.avatarViewContainer = avatarViewContainer;
    this.avatarViewMask = avatarViewMask;
    this.avatarViewWhiteOverlay = avatarViewWhiteOverlay;
    this.conversationMenu = conversationMenu;
    this.conversationPauseOverlay = conversationPauseOverlay;
    this.conversationPauseOverlayButtonContainer = conversationPauseOverlayButtonContainer;
    this.deviceWaitingLayout = deviceWaitingLayout;
    this.inputDateButton = inputDateButton;
    this.inputDatePanel = inputDatePanel;
    this.inputDatePicker = inputDatePicker;
    this.inputTextField = inputTextField;
    this.inputTextPanel = inputTextPanel;
    this.inputTextSendButton = inputTextSendButton;
    this.inputVoicePanel = inputVoicePanel;
    this.mainScrollView = mainScrollView;
    this.mainScrollableContainer = mainScrollableContainer;
    this.multiselectContinueButtonContainer = multiselectContinueButtonContainer;
    this.pluggableWidgetControl = pluggableWidgetControl;
    this.previousAnswerAvatarSpeakText = previousAnswerAvatarSpeakText;
    this.previousAnswerButton = previousAnswerButton;
    this.previousAnswerButtonContainer = previousAnswerButtonContainer;
    this.previousAnswerContainer = previousAnswerContainer;
    this.progressBar = progressBar;
    this.pulsatorBottom = pulsatorBottom;
    this.pulsatorMiddle = pulsatorMiddle;
    this.recyclerView = recyclerView;
    this.roundedCornersImage = roundedCornersImage;
    this.scrollIndicator = scrollIndicator;
  }

  /**
   * Narrows ViewBinding's View return type to CoordinatorLayout; the value is the same object bind
   * received and cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the inflated root gets no LayoutParams from a parent and is left
   * detached; the caller must add getRoot() to a window or view group itself.
   */
  @NonNull
  public static ActivityEvvavelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEvvavelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent with attachToRoot false lets the inflater build LayoutParams for the root from
    // parent while still returning the layout's own root, which bind needs; inflating with
    // attachToRoot true would return parent instead.
    View root = inflater.inflate(R.layout.activity_evvavel, parent, false);
    // Attaching is done by hand after inflation, so the layout params computed above are kept and
    // root, not parent, is what reaches bind.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose subtree holds every required id, not only one made by inflate, but
   * rootView itself must be a CoordinatorLayout or the cast at the return throws
   * ClassCastException. The lookups run in a fixed order, so when several ids are missing only the
   * earliest one is reported.
   */
  @NonNull
  public static ActivityEvvavelBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each step stores id before searching, so a break leaves id set to the lookup that failed;
    // the block ends in a return, so control reaches the code after it only through a break.
    missingId: {
      id = R.id.alternativeRecyclerView;
      // findViewById is generic, so the type is checked at this assignment: a view of another
      // class under this id throws ClassCastException rather than taking the break.
      TransparentHeaderRecyclerView alternativeRecyclerView = rootView.findViewById(id);
      if (alternativeRecyclerView == null) {
        break missingId;
      }

      id = R.id.avatar_speak_text;
      HtmlTextView avatarSpeakText = rootView.findViewById(id);
      if (avatarSpeakText == null) {
        break missingId;
      }

      id = R.id.avatar_view;
      EvvavelAvatarView avatarView = rootView.findViewById(id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.avatar_view_background;
      ImageView avatarViewBackground = rootView.findViewById(id);
      if (avatarViewBackground == null) {
        break missingId;
      }

      id = R.id.avatar_view_container;
      ConstraintLayout avatarViewContainer = rootView.findViewById(id);
      if (avatarViewContainer == null) {
        break missingId;
      }

      id = R.id.avatar_view_mask;
      ImageView avatarViewMask = rootView.findViewById(id);
      if (avatarViewMask == null) {
        break missingId;
      }

      id = R.id.avatar_view_white_overlay;
      RelativeLayout avatarViewWhiteOverlay = rootView.findViewById(id);
      if (avatarViewWhiteOverlay == null) {
        break missingId;
      }

      id = R.id.conversation_menu;
      ConversationMenu conversationMenu = rootView.findViewById(id);
      if (conversationMenu == null) {
        break missingId;
      }

      id = R.id.conversation_pause_overlay;
      ConstraintLayout conversationPauseOverlay = rootView.findViewById(id);
      if (conversationPauseOverlay == null) {
        break missingId;
      }

      id = R.id.conversation_pause_overlay_button_container;
      FrameLayout conversationPauseOverlayButtonContainer = rootView.findViewById(id);
      if (conversationPauseOverlayButtonContainer == null) {
        break missingId;
      }

      id = R.id.device_waiting_layout;
      // An included layout is fetched as a plain View and handed to its own binding class, whose
      // bind checks the included subtree and may throw before the remaining lookups here run.
      View deviceWaitingLayout = rootView.findViewById(id);
      if (deviceWaitingLayout == null) {
        break missingId;
      }
      DeviceWaitingLayoutBinding binding_deviceWaitingLayout = DeviceWaitingLayoutBinding.bind(deviceWaitingLayout);

      id = R.id.input_date_button;
      Button inputDateButton = rootView.findViewById(id);
      if (inputDateButton == null) {
        break missingId;
      }

      id = R.id.input_date_panel;
      LinearLayout inputDatePanel = rootView.findViewById(id);
      if (inputDatePanel == null) {
        break missingId;
      }

      id = R.id.input_date_picker;
      DatePicker inputDatePicker = rootView.findViewById(id);
      if (inputDatePicker == null) {
        break missingId;
      }

      id = R.id.input_text_field;
      EditText inputTextField = rootView.findViewById(id);
      if (inputTextField == null) {
        break missingId;
      }

      id = R.id.input_text_panel;
      ConstraintLayout inputTextPanel = rootView.findViewById(id);
      if (inputTextPanel == null) {
        break missingId;
      }

      id = R.id.input_text_send_button;
      ImageView inputTextSendButton = rootView.findViewById(id);
      if (inputTextSendButton == null) {
        break missingId;
      }

      id = R.id.input_voice_panel;
      VoiceTextInputControl inputVoicePanel = rootView.findViewById(id);
      if (inputVoicePanel == null) {
        break missingId;
      }

      id = R.id.main_scroll_view;
      NestedScrollView mainScrollView = rootView.findViewById(id);
      if (mainScrollView == null) {
        break missingId;
      }

      id = R.id.main_scrollable_container;
      ConstraintLayout mainScrollableContainer = rootView.findViewById(id);
      if (mainScrollableContainer == null) {
        break missingId;
      }

      id = R.id.multiselect_continue_button_container;
      // Same pattern as device_waiting_layout: a missing include root breaks out here, while a
      // missing view inside it is reported by MultiselectClickButtonBinding.bind.
      View multiselectContinueButtonContainer = rootView.findViewById(id);
      if (multiselectContinueButtonContainer == null) {
        break missingId;
      }
      MultiselectClickButtonBinding binding_multiselectContinueButtonContainer = MultiselectClickButtonBinding.bind(multiselectContinueButtonContainer);

      id = R.id.pluggable_widget_control;
      PluggableWidgetControl pluggableWidgetControl = rootView.findViewById(id);
      if (pluggableWidgetControl == null) {
        break missingId;
      }

      id = R.id.previous_answer_avatar_speak_text;
      TextView previousAnswerAvatarSpeakText = rootView.findViewById(id);
      if (previousAnswerAvatarSpeakText == null) {
        break missingId;
      }

      id = R.id.previous_answer_button;
      Button previousAnswerButton = rootView.findViewById(id);
      if (previousAnswerButton == null) {
        break missingId;
      }

      id = R.id.previous_answer_button_container;
      FrameLayout previousAnswerButtonContainer = rootView.findViewById(id);
      if (previousAnswerButtonContainer == null) {
        break missingId;
      }

      id = R.id.previous_answer_container;
      ConstraintLayout previousAnswerContainer = rootView.findViewById(id);
      if (previousAnswerContainer == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ImageView progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.pulsator_bottom;
      PulsatorLayout pulsatorBottom = rootView.findViewById(id);
      if (pulsatorBottom == null) {
        break missingId;
      }

      id = R.id.pulsator_middle;
      PulsatorLayout pulsatorMiddle = rootView.findViewById(id);
      if (pulsatorMiddle == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.rounded_corners_image;
      View roundedCornersImage = rootView.findViewById(id);
      if (roundedCornersImage == null) {
        break missingId;
      }
      RoundedCornersImageBinding binding_roundedCornersImage = RoundedCornersImageBinding.bind(roundedCornersImage);

      id = R.id.scroll_indicator;
      ImageView scrollIndicator = rootView.findViewById(id);
      if (scrollIndicator == null) {
        break missingId;
      }

      // Arguments follow constructor order exactly; the cast of rootView happens only here, after
      // every lookup has succeeded, so a wrong root type surfaces only when the layout is
      // otherwise complete.
      return new ActivityEvvavelBinding((CoordinatorLayout) rootView, alternativeRecyclerView,
          avatarSpeakText, avatarView, avatarViewBackground, avatarViewContainer, avatarViewMask,
          avatarViewWhiteOverlay, conversationMenu, conversationPauseOverlay,
          conversationPauseOverlayButtonContainer, binding_deviceWaitingLayout, inputDateButton,
          inputDatePanel, inputDatePicker, inputTextField, inputTextPanel, inputTextSendButton,
          inputVoicePanel, mainScrollView, mainScrollableContainer,
          binding_multiselectContinueButtonContainer, pluggableWidgetControl,
          previousAnswerAvatarSpeakText, previousAnswerButton, previousAnswerButtonContainer,
          previousAnswerContainer, progressBar, pulsatorBottom, pulsatorMiddle, recyclerView,
          binding_roundedCornersImage, scrollIndicator);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message shows
    // the id as written in the layout; for example, a missing avatar_view yields a name ending in
    // id/avatar_view.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix plus that name; nothing is returned on failure, so callers
    // never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
