/*
 * Wraps the voice_text_input_control layout in typed references to its root ConstraintLayout and
 * five child views: three ImageViews, a RelativeLayout and an EditText. Both inflate overloads
 * build the view tree and hand it to bind. bind looks up each child by id and either returns a
 * fully populated binding or throws, naming the first view it could not find. Every field is final
 * and set only in the private constructor, so a binding exists only once all six views are
 * present.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;

/**
 * Use this class to access view hierarchy. Typically you just need the root field; other fields
 * are available in case you're writing generic code involving multiple layout files.
 *
 * Generated from the voice_text_input_control resource file.
 */
public final class VoiceTextInputControlBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to ConstraintLayout; a root of any other type makes that cast
   * throw ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView buttonSend;

  @NonNull
  public final ImageView buttonSwitchToKeyboard;

  @NonNull
  public final ImageView buttonSwitchToMicrophone;

  @NonNull
  public final RelativeLayout micKeyboardContainer;

  @NonNull
  public final EditText voiceTextInput;

  private VoiceTextInputControlBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView buttonSend, @NonNull ImageView buttonSwitchToKeyboard,
      @NonNull ImageView buttonSwitchToMicrophone, @NonNull RelativeLayout micKeyboardContainer,
      @NonNull EditText voiceTextInput) {
    this.rootView = rootView;
    this.buttonSend = buttonSend;
    this.buttonSwitchToKeyboard = buttonSwitchToKeyboard;
    this.buttonSwitchToMicrophone = buttonSwitchToMicrophone;
    this.micKeyboardContainer = micKeyboardContainer;
    this.voiceTextInput = voiceTextInput;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoiceTextInputControlBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is inflated without any parent's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoiceTextInputControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach always false so the parent still supplies layout params, then attaches
    // by hand below; attachToParent true with a null parent throws NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.voice_text_input_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoiceTextInputControlBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be named in the exception.
    int id;
    // Each failed lookup breaks out of this labeled block with id still set to the view it was
    // seeking; a full success returns from inside the block, so the code after it runs only for a
    // missing view.
    missingId: {
      // Lookups run in this fixed order, so when several views are missing, the exception names
      // the first in this order, for example button_send before voice_text_input.
      id = R.id.button_send;
      ImageView buttonSend = rootView.findViewById(id);
      if (buttonSend == null) {
        break missingId;
      }

      id = R.id.button_switch_to_keyboard;
      ImageView buttonSwitchToKeyboard = rootView.findViewById(id);
      if (buttonSwitchToKeyboard == null) {
        break missingId;
      }

      id = R.id.button_switch_to_microphone;
      ImageView buttonSwitchToMicrophone = rootView.findViewById(id);
      if (buttonSwitchToMicrophone == null) {
        break missingId;
      }

      id = R.id.mic_keyboard_container;
      RelativeLayout micKeyboardContainer = rootView.findViewById(id);
      if (micKeyboardContainer == null) {
        break missingId;
      }

      id = R.id.voice_text_input;
      EditText voiceTextInput = rootView.findViewById(id);
      if (voiceTextInput == null) {
        break missingId;
      }

      return new VoiceTextInputControlBinding((ConstraintLayout) rootView, buttonSend,
          buttonSwitchToKeyboard, buttonSwitchToMicrophone, micKeyboardContainer, voiceTextInput);
    }
    // Turns the numeric id into its full resource name so the message identifies the missing view
    // by name, not by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
