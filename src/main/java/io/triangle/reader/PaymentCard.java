/*
 * Turns card data read from a tap into a parcelable value. Brand, preferred name, activation and
 * expiry dates, cardholder name and the last four account digits are kept in clear, while the
 * account number and both tracks are RSA-encrypted with keys from the current session's
 * credentials. A missing account number or expiry date is recovered from the track 2 text. The
 * object travels as a single Bundle inside a Parcel, and the track getters check the session's
 * magnetic-stripe license on every call.
 */
package io.triangle.reader;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import io.triangle.Credentials;
import io.triangle.Session;
import io.triangle.card.CardData;
import io.triangle.card.CardDataUtil;
import io.triangle.crypto.RsaCipher;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class PaymentCard implements Parcelable {

	private Date activationDate;
	private Date expiryDate;
	private String cardholderName;
	private String cardBrand;
	private String cardPreferredName;
	private String encryptedTrack2;
	private String encryptedTrack1;
	private String encryptedAccountNumber;
	private String lastFourDigits;

	/**
	 * Needs the session to hold credentials, since the cipher is built from them whether or not
	 * any value is present.
	 */
	public PaymentCard(CardData cardData) throws UnsupportedEncodingException {
		this.setCardBrand(cardData.getBrand());
		this.setCardPreferredName(cardData.getPreferredName());
		this.setActivationDate(cardData.getDate(CardDataUtil.toTag(new byte[]{0x5F, 0x25})));
		this.setCardholderName(cardData.getText(CardDataUtil.toTag(new byte[]{0x5F, 0x20})));

		final String encodedTrack2 = cardData.getTrack2();
		final String encodedTrack1 = cardData.getTrack1();

		String accountNumber = cardData.getDigits(CardDataUtil.toTag(new byte[]{0x5A}));
		if(accountNumber == null && encodedTrack2 != null) {
			// Fallback: the account number is the text before the first D in track 2, so 1234D...
			// gives 1234. A D at index 0, or no D at all, leaves it null.
			final int accountNumberSeperatorIndex = encodedTrack2.indexOf("D");
			if(accountNumberSeperatorIndex > 0) {
				accountNumber = encodedTrack2.substring(0, accountNumberSeperatorIndex);
			}
		}

		Date expiryDate = cardData.getDate(CardDataUtil.toTag(new byte[]{0x5F, 0x24}));
		if(expiryDate == null && encodedTrack2 != null) {
			final int dateSeparatorIndex = encodedTrack2.indexOf("D");
			// With D at index 16, the date is characters 17 to 20, and the check needs a length
			// above 21, that is, at least one character after the four date digits.
			if(dateSeparatorIndex > 0 && dateSeparatorIndex + 1 + 4 < encodedTrack2.length()) {
				final String dateCode = encodedTrack2.substring(dateSeparatorIndex + 1, dateSeparatorIndex + 1 + 4);
				SimpleDateFormat sdf = new SimpleDateFormat("yyMM");
				try {
					expiryDate = sdf.parse(dateCode);
					// Parsing yyMM gives the first of the month; the day is then moved to that
					// month's last day, taken from the formatter's calendar, for example 28 or 29
					// for February. A parse failure leaves the expiry date null.
					expiryDate.setDate(sdf.getCalendar().getActualMaximum(Calendar.DAY_OF_MONTH));
				} catch (ParseException e) {
					// Invalid date format
				}
			}
		}
		this.setExpiryDate(expiryDate);

		// A missing account number, or one shorter than four characters, leaves lastFourDigits
		// null; 1234567890 gives 7890.
		if(accountNumber != null && accountNumber.length() >= 4) {
			this.setLastFourDigits(accountNumber.substring(accountNumber.length() - 4));
		}

		final Credentials credentials = Session.getInstance().getCredentials();

		String encryptedAccountNumber = null;
		String encryptedTrack2 = null;
		String encryptedTrack1 = null;

		RsaCipher cipher = new RsaCipher(credentials.exponent, credentials.modulus, credentials.privateExponent);
		if(accountNumber != null) {
			encryptedAccountNumber = cipher.encrypt(accountNumber);
		}
		if(encodedTrack2 != null) {
			encryptedTrack2 = cipher.encrypt(encodedTrack2);
		}
		if(encodedTrack1 != null) {
			encryptedTrack1 = cipher.encrypt(encodedTrack1);
		}

		this.setEncryptedAccountNumber(encryptedAccountNumber);
		this.setEncryptedTrack2(encryptedTrack2);
		this.setEncryptedTrack1(encryptedTrack1);
	}

	/**
	 * Rebuilds a card written by writeToParcel. A date that was not written reads back as 0 and
	 * stays null, so a date stored as exactly 0 also comes back null. Strings go back through the
	 * setters, so the stored name passes the name filter again.
	 */
	private PaymentCard(Parcel in) {
		Bundle bundle = in.readBundle();
		if(bundle == null) {
			throw new IllegalArgumentException("parcel does not contain any bundles.");
		}

		long activationDateLong = bundle.getLong("activationDate", 0);
		if(activationDateLong != 0) {
			this.setActivationDate(new Date(activationDateLong));
		}

		long expiryDateLong = bundle.getLong("expiryDate", 0);
		if(expiryDateLong != 0) {
			this.setExpiryDate(new Date(expiryDateLong));
		}

		this.setCardBrand(bundle.getString("cardBrand", null));
		this.setCardholderName(bundle.getString("cardholderName", null));
		this.setCardPreferredName(bundle.getString("cardPreferredName", null));
		this.setEncryptedAccountNumber(bundle.getString("encryptedAccountNumber", null));
		this.setEncryptedTrack1(bundle.getString("encryptedTrack1", null));
		this.setEncryptedTrack2(bundle.getString("encryptedTrack2", null));
		this.setLastFourDigits(bundle.getString("lastFourDigits", null));
	}

	public Date getActivationDate() {
		return activationDate;
	}

	private void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	private void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getCardholderName() {
		return cardholderName;
	}

	/**
	 * Slashes become spaces, so DOE/JOHN becomes DOE JOHN. A name that is empty or only whitespace
	 * after that is ignored and the field keeps its current value, while null is stored as null.
	 */
	private void setCardholderName(String cardholderName) {
		if(cardholderName != null) {
			cardholderName = cardholderName.replace('/', ' ');
			// Check null name
			boolean hasOnlyWhitespaces = true;
			for(int i = 0; i < cardholderName.length(); i++) {
				if(Character.isWhitespace(cardholderName.charAt(i)) == false) {
					hasOnlyWhitespaces = false;
					break;
				}
			}
			if(hasOnlyWhitespaces) {
				return;
			}
		}
		this.cardholderName = cardholderName;
	}

	public String getCardBrand() {
		return cardBrand;
	}

	private void setCardBrand(String cardBrand) {
		this.cardBrand = cardBrand;
	}

	public String getCardPreferredName() {
		return cardPreferredName;
	}

	private void setCardPreferredName(String cardPreferredName) {
		this.cardPreferredName = cardPreferredName;
	}

	/**
	 * Throws IllegalStateException unless the session has the magnetic-stripe license, as does the
	 * track 1 getter; writeToParcel reads the fields directly without this check.
	 */
	public String getEncryptedTrack2() {
		if(Session.getInstance().hasMagneticStripeLicense()) {
			return encryptedTrack2;
		} else {
			throw new IllegalStateException("Your license does not allow this operation. Please contact http://sdk-vendor.example to upgrade your license.");
		}
	}

	private void setEncryptedTrack2(String encryptedTrack2) {
		this.encryptedTrack2 = encryptedTrack2;
	}

	public String getEncryptedTrack1() {
		if(Session.getInstance().hasMagneticStripeLicense()) {
			return encryptedTrack1;
		} else {
			throw new IllegalStateException("Your license does not allow this operation. Please contact http://sdk-vendor.example to upgrade your license.");
		}
	}

	private void setEncryptedTrack1(String encryptedTrack1) {
		this.encryptedTrack1 = encryptedTrack1;
	}

	public String getEncryptedAccountNumber() {
		return encryptedAccountNumber;
	}

	private void setEncryptedAccountNumber(String encryptedAccountNumber) {
		this.encryptedAccountNumber = encryptedAccountNumber;
	}

	public String getLastFourDigits() {
		return lastFourDigits;
	}

	private void setLastFourDigits(String lastFourDigits) {
		this.lastFourDigits = lastFourDigits;
	}

	/**
	 * Used by the platform to recreate cards from parcels through the private constructor.
	 */
	public static final Parcelable.Creator<PaymentCard> CREATOR
	= new Parcelable.Creator<PaymentCard>() {
		public PaymentCard createFromParcel(Parcel in) {
			return new PaymentCard(in);
		}

		public PaymentCard[] newArray(int size) {
			return new PaymentCard[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Everything goes into one Bundle. Dates are written only when set, and null strings are
	 * written as null values.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();

		if(activationDate != null) {
			bundle.putLong("activationDate", activationDate.getTime());
		}

		if(expiryDate != null) {
			bundle.putLong("expiryDate", expiryDate.getTime());
		}

		bundle.putString("cardBrand", cardBrand);
		bundle.putString("cardholderName", cardholderName);
		bundle.putString("cardPreferredName", cardPreferredName);
		bundle.putString("encryptedAccountNumber", encryptedAccountNumber);
		bundle.putString("encryptedTrack1", encryptedTrack1);
		bundle.putString("encryptedTrack2", encryptedTrack2);
		bundle.putString("lastFourDigits", lastFourDigits);

		dest.writeBundle(bundle);
	}
}
