/*
 * Runs one card scan for a calling activity and ends with a result code and extras. onCreate stops
 * early when the session is not initialized or the device has no NFC adapter. Otherwise it builds
 * a main view and a help view in code and wires up a TapProcessor, whose events come back through
 * the TapListener methods. The processor follows the activity's resume and pause and receives
 * every new intent. A successful read returns the PaymentCard with RESULT_OK, and with retry
 * turned off the first error ends the scan with RESULT_SCAN_ERROR.
 */
package io.triangle.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.triangle.Session;

import java.util.ArrayList;

public final class ScanActivity extends Activity implements TapListener {
	public static final int RESULT_NO_NFC = 2;
	public static final int RESULT_SCAN_ERROR = 3;
	public static final int RESULT_SESSION_UNINITIALIZED = 4;
	/**
	 * Boolean extra read in onCreate; when the extra is absent it defaults to true.
	 */
	public static final String INTENT_EXTRA_RETRY_ON_ERROR = "ScanActivity.RetryOnError";
	public static final String INTENT_EXTRA_PAYMENT_CARD = "ScanActivity.PaymentCard";
	public static final String INTENT_EXTRA_SCAN_ERRORS = "ScanActivity.ScanErrors";

	private TapProcessor tapProcessor;
	private boolean retryOnError;
	private StatusLight statusLight;
	private RelativeLayout contentView;
	private LinearLayout helpView;
	private View currentView;
	private TextView errorText;
	private AnimationDrawable tapAnimation;
	private ArrayList<String> errors;
	private PaymentCard paymentCard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Calling finish() inside onCreate makes the system go straight to onDestroy without
		// onResume or onPause, so those methods never touch the still-null tapProcessor.
		if(Session.getInstance().isInitialized() == false) {
			this.setResult(RESULT_SESSION_UNINITIALIZED);
			this.finish();
			return;
		}

		errors = new ArrayList<String>();

		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if(nfcAdapter == null) {
			this.setResult(RESULT_NO_NFC, new Intent());
			this.finish();
			return;
		}

		final Intent intent = this.getIntent();
		// Without a launching intent, retryOnError keeps its field default of false, unlike the
		// true default used when only the extra is missing.
		if(intent != null) {
			retryOnError = intent.getBooleanExtra(INTENT_EXTRA_RETRY_ON_ERROR, true);
		}

		tapProcessor = new TapProcessor(this, 12345);
		tapProcessor.setTapListener(this);

		// Both views must exist before showMainContent, which stops the tapAnimation created in
		// createHelpView.
		createContentView();
		createHelpView();

		showMainContent();
	}

	private void createContentView() {
		// Create the main layout
		contentView = new RelativeLayout(this);

		// Status lights
		RelativeLayout.LayoutParams statusLightParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		statusLightParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		statusLight = new StatusLight(this);
		// These small ids serve only as anchors for the RelativeLayout rules below: the logo sits
		// above the status light and is aligned with it, the instructions sit below it, the help
		// button below the instructions, and the error text above the logo.
		statusLight.setId(1);
		statusLight.setLayoutParams(statusLightParams);
		statusLight.setPadding(0, toAbsolutePixels(12), 0, 0);
		contentView.addView(statusLight);

		// logo
		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		logoParams.addRule(RelativeLayout.ALIGN_LEFT, statusLight.getId());
		logoParams.addRule(RelativeLayout.ALIGN_RIGHT, statusLight.getId());
		logoParams.addRule(RelativeLayout.ABOVE, statusLight.getId());

		ImageView logoImage = ScanImages.createLogoImage(this);
		logoImage.setLayoutParams(logoParams);
		logoImage.setId(2);
		contentView.addView(logoImage);

		// instruction text
		RelativeLayout.LayoutParams instructionTextParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		instructionTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		instructionTextParams.addRule(RelativeLayout.BELOW, statusLight.getId());

		TextView instructionTextView = new TextView(this);
		instructionTextView.setId(3);
		instructionTextView.setText("Hold card behind flashing light until all lights turn on.");
		instructionTextView.setTextAppearance(this, android.R.style.TextAppearance_Large);
		instructionTextView.setGravity(Gravity.CENTER);
		instructionTextView.setPadding(toAbsolutePixels(5), toAbsolutePixels(10), toAbsolutePixels(5), toAbsolutePixels(10));
		instructionTextView.setLayoutParams(instructionTextParams);
		contentView.addView(instructionTextView);

		// info button
		RelativeLayout.LayoutParams infoButtonParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		infoButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		infoButtonParams.addRule(RelativeLayout.BELOW, instructionTextView.getId());

		ImageButton infoButton = new ImageButton(this);
		infoButton.setId(4);
		infoButton.setImageResource(android.R.drawable.ic_menu_help);
		infoButton.setLayoutParams(infoButtonParams);
		infoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showHelpContent();
			}
		});
		contentView.addView(infoButton);

		// error text
		errorText = new TextView(this);
		errorText.setText("");
		errorText.setGravity(Gravity.CENTER);
		errorText.setTextAppearance(this, android.R.style.TextAppearance_Small);
		errorText.setPadding(toAbsolutePixels(5), toAbsolutePixels(10), toAbsolutePixels(5), toAbsolutePixels(10));

		RelativeLayout.LayoutParams errorTextParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		errorTextParams.addRule(RelativeLayout.ABOVE, logoImage.getId());

		errorText.setLayoutParams(errorTextParams);
		contentView.addView(errorText);

		// NFC Img
		ImageView nfcImg = ScanImages.createNfcImage(this);

		RelativeLayout.LayoutParams nfcImgParams = new RelativeLayout.LayoutParams(
				toAbsolutePixels(75),
				toAbsolutePixels(75));
		// A fixed 75dp image pinned to the bottom-right corner with small margins.
		nfcImgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nfcImgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nfcImgParams.setMargins(0, 0, toAbsolutePixels(6), toAbsolutePixels(2));
		nfcImg.setLayoutParams(nfcImgParams);

		contentView.addView(nfcImg);
	}

	private void createHelpView() {
		// Create the main layout
		helpView = new LinearLayout(this);
		helpView.setOrientation(LinearLayout.VERTICAL);

		// Help
		LinearLayout.LayoutParams helpParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				0,
				0.5f);
		helpParams.gravity = Gravity.CENTER_HORIZONTAL;

		ImageView helpImage = ScanImages.createHelpImage(this);
		// Both children have zero height and weight 0.5, so the help image and the animation split
		// the height evenly.
		helpView.addView(helpImage, helpParams);

		// tap animation
		LinearLayout.LayoutParams animationParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				0,
				0.5f);
		animationParams.gravity = Gravity.CENTER_HORIZONTAL;

		ImageView animationImg = new ImageView(this);
		tapAnimation = TapAnimations.createTapAnimation();
		animationImg.setImageDrawable(tapAnimation);
		// Render the animation view with a software layer
		animationImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		helpView.addView(animationImg, animationParams);
	}

	private void showHelpContent() {
		setContentView(helpView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		currentView = helpView;
		// Stopping first makes start() replay the animation from its first frame even if it was
		// still running.
		tapAnimation.stop();
		tapAnimation.start();
	}

	private void showMainContent() {
		setContentView(contentView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		currentView = contentView;
		tapAnimation.stop();
	}

	/**
	 * Converts dp to pixels with rounding: 12 at density 1.5 gives 18.5, which the cast turns into
	 * 18.
	 */
	private int toAbsolutePixels(int value) {
		return (int) (value * this.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	public void onBackPressed() {
		// Back from the help view returns to the main view. From the main view it falls to the
		// default behaviour, which finishes without any result set by this class.
		if(currentView == helpView) {
			showMainContent();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		tapProcessor.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		tapProcessor.pause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Each new intent goes to the tap processor, which reports back through the listener
		// methods.
		tapProcessor.processIntent(intent);
	}

	/**
	 * The result code depends only on whether a card was stored. Errors alone give
	 * RESULT_SCAN_ERROR, and errors collected before a later success still travel with RESULT_OK.
	 * The errors extra is added only when the list is non-empty.
	 */
	private void returnResult() {
		final Intent intent = new Intent();

		if(errors.size() > 0) {
			intent.putExtra(INTENT_EXTRA_SCAN_ERRORS, errors);
		}
		if(paymentCard != null) {
			intent.putExtra(INTENT_EXTRA_PAYMENT_CARD, paymentCard);
		}

		setResult(paymentCard == null ? RESULT_SCAN_ERROR : RESULT_OK, intent);
		finish();
	}

	@Override
	public void onTapDetect() {
		errorText.setText("");
		statusLight.showTapDetected();
	}

	@Override
	public void onTapError(Exception exception) {
		// Null exceptions are ignored. Each message is recorded; with retry off the first error
		// finishes the scan, otherwise the message is shown and another tap can try again.
		if(exception != null) {
			errors.add(exception.getMessage());
			if(retryOnError == false) {
				returnResult();
			} else {
				errorText.setText(exception.getMessage());
			}
		}
	}

	@Override
	public void onTapSuccess(PaymentCard paymentCard) {
		// A null card is ignored and the scan goes on; otherwise the success light is shown just
		// before finishing.
		if(paymentCard != null) {
			this.paymentCard = paymentCard;
			statusLight.showSuccess();
			returnResult();
		}
	}
}
