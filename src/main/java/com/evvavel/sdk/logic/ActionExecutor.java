/*
 * Declares, with no fields or logic of its own, the full set of operations a subclass must
 * implement: showing and removing on-screen elements, speech and avatar output, device and
 * health-data steps, network and save requests, and error reporting. Every method is abstract, so
 * a concrete subclass has to supply all of them, even those it does not use. Many operations come
 * in add/remove or open/close pairs, and a subclass should keep the state each pair shares
 * consistent.
 */
package com.evvavel.sdk.logic;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ActionExecutor {
    /**
     * Takes four separate int avatar types and no list, so a caller must always pass exactly four
     * values.
     */
    public abstract void setAvatarType(int avatarType1, int avatarType2, int avatarType3, int avatarType4);
    public abstract void setAvatarSize(String avatarSize);
    public abstract void addButtons(ArrayList<String> buttons);
    public abstract void removeButtons();
    /**
     * The index is passed as received, and this class sets no range for it.
     */
    public abstract void didSelectItemAtIndexOnVoiceSelection(int indexCurrentlyOnVoiceSelection);
    public abstract void addTextInputField(String placeholderText, String inputFieldType);
    public abstract void removeTextInputField();
    public abstract void addDisplayText(String displayedText);
    public abstract void removeDisplayText();
    public abstract void addCalendar();
    public abstract void removeCalendar();
    public abstract void addContentLibrary(ArrayList<String> content, String title);
    public abstract void removeContentLibrary();
    public abstract void showImage(String imageId);
    public abstract void removeImage();
    public abstract void playVideo(String videoId);
    public abstract void stopPlayingVideo();
    /**
     * addSpinner and addSpinnerMultiselect share the single removeSpinner, so one removal has to
     * cover whichever variant was added.
     */
    public abstract void addSpinner(ArrayList<String> values);
    /**
     * initialValues is a separate list of Integer beside values; this class does not require the
     * two lists to have equal lengths.
     */
    public abstract void addSpinnerMultiselect(ArrayList<String> values, ArrayList<Integer> initialValues);
    public abstract void removeSpinner();
    public abstract void addAvatarSpeakText(String displayText);
    public abstract void stopAvatarSpeaking();
    public abstract void invokeCallback(HashMap<String, String> callback);
    /**
     * progress is a float, and this class imposes no range on it.
     */
    public abstract void updateProgressBar(float progress);
    public abstract void didReceiveDiagnosisData(String diagnosisText,  String diagnosisData);
    public abstract void saveFinalAssessmentResults(String assessmentResultsJSON);
    public abstract void sendAudioDataToServer(String audioData);
    public abstract void sendCaptureDataToServer(String audioCapturedData);
    public abstract void doDynamicState();
    public abstract void onTextFieldValidationError(String message);
    public abstract void askServerForDynamicState(ArrayList<String> dynamicKeywords);
    public abstract void doInterimSave();
    /**
     * websiteType is passed as a float, not an int or enum.
     */
    public abstract void openWebView(String urlString, float websiteType);
    public abstract void showModalAlert(ArrayList<String> buttons, String text);
    public abstract void openNHSViewer(String conditionId, String conditionName);
    public abstract void makePhoneCall(String phoneNumber);
    public abstract void devicePrepare(String brand, String model, String modelVersion);
    /**
     * The timeout arrives as a whole number of seconds.
     */
    public abstract void devicePair(String brand, String model, String type, int timeoutSeconds, String language);
    /**
     * deviceStart, deviceScan and deviceRead share one parameter list of brand, model, value,
     * index and options, so a subclass can route all three through common code.
     */
    public abstract void deviceStart(String brand, String model, String value, int index, String options);
    public abstract void deviceScan(String brand, String model, String value, int index, String options);
    public abstract void deviceRead(String brand, String model, String value, int index, String options);
    /**
     * Takes only brand and model, unlike the other device operations.
     */
    public abstract void deviceReset(String brand, String model);
    /**
     * Has no matching add method in this class.
     */
    public abstract void removeDeviceAwait();
    public abstract void readHealthData(ArrayList<HashMap<String, String>> params);
    public abstract void requestForInnerConversation(String targetStateId);
    public abstract void requestGoogleAuthToken();
    /**
     * Pairs with removePluggableWidget below, despite the different spelling of the two names.
     */
    public abstract void addPluggabbleWidget(String url);
    public abstract void removePluggableWidget();
    /**
     * Paired with closeSpeechInputStream; the vocabulary list is supplied only when the stream is
     * opened.
     */
    public abstract void openSpeechInputStream(ArrayList<String> vocabulary);
    public abstract void closeSpeechInputStream();
    public abstract void getCurrentLocation();
    public abstract void showDosLocatorWithMap();
    public abstract void startCapture(String inputMode, String extra);
    public abstract void showRateDialog(HashMap<String, String> params);
    public abstract void finishAssessment();
    public abstract void doContentLibrarySave(String selectedContentLibraryItem);
    public abstract void requestBluetoothPermissions();
    public abstract void updateLiveTranscript(String finalResult, String partialResult, ArrayList<String> useractions);
    /**
     * The error kind arrives as a StateMachineErrorType value, with the state name and message as
     * separate strings.
     */
    public abstract void didReceiveErrorInStateMachine(StateMachineErrorType error, String stateName, String errorMessage);
}
