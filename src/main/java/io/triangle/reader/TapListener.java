package io.triangle.reader;

/**
 * Receives the events of a card tap: its detection, an error, or a successfully read card.
 */
public interface TapListener {

	public void onTapDetect();

	public void onTapError(Exception exception);

	public void onTapSuccess(PaymentCard paymentCard);

}
