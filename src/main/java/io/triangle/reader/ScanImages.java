/*
 * Builds the scan screen's ImageViews and the tap animation's frames from SVG resources stored
 * next to this class, each parsed by PictureParser into a PictureWrapper.
 */
package io.triangle.reader;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import io.triangle.picture.PictureParser;
import io.triangle.picture.PictureWrapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Creates the images of the scan screen from the art beside this class.
 */
final class ScanImages {

	private ScanImages() {
	}

	static ImageView createLogoImage(Context context) {
		return createImage(context, "logo.svg");
	}

	static ImageView createNfcImage(Context context) {
		return createImage(context, "nfc.svg");
	}

	static ImageView createHelpImage(Context context) {
		return createImage(context, "help.svg");
	}

	static PictureWrapper parse(String name) {
		// A relative name resolves against this class's package, so "logo.svg" is looked up beside
		// ScanImages.
		InputStream stream = ScanImages.class.getResourceAsStream(name);
		try {
			return PictureParser.parse(stream);
		} finally {
			// The stream is closed whether parsing succeeds or throws, and a failing close is
			// ignored.
			try {
				stream.close();
			} catch (IOException e) {
				// Nothing is left to read
			}
		}
	}

	private static ImageView createImage(Context context, String name) {
		ImageView image = new ImageView(context);
		// Each call parses the file again, so each view gets its own picture.
		image.setImageDrawable(parse(name).createDrawable());
		// A PictureDrawable is drawn with a software layer
		image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		return image;
	}
}
