/*
 * Turns a small SVG document into a recorded Picture. It reads the XML with a pull parser and
 * starts recording at the root svg element's width and height, rounded up. Each rect element is
 * drawn as a rectangle filled with its fill colour, and the picture is returned with its unrounded
 * bounds. Other elements and attributes, including transforms, are ignored.
 */
package io.triangle.picture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*
 * Reads the plain SVG of the art: the root svg's width and height, and its filled rect elements.
 */
public final class PictureParser {

	private PictureParser() {
	}

	/**
	 * The svg element must come before any rect, because a rect draws on the canvas that the svg
	 * element opens.
	 */
	public static PictureWrapper parse(InputStream stream) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(stream, null);

			Picture picture = new Picture();
			Canvas canvas = null;
			float width = 0, height = 0;
			for (int evt = parser.getEventType(); evt != XmlPullParser.END_DOCUMENT; evt = parser.next()) {
				if(evt != XmlPullParser.START_TAG) {
					continue;
				}
				if("svg".equals(parser.getName())) {
					width = number(parser, "width");
					height = number(parser, "height");
					canvas = picture.beginRecording((int) Math.ceil(width), (int) Math.ceil(height));
				} else if("rect".equals(parser.getName())) {
					Paint paint = new Paint();
					// Color.parseColor takes forms such as "#RRGGBB" or a colour name and throws
					// IllegalArgumentException for anything else.
					paint.setColor(Color.parseColor(parser.getAttributeValue(null, "fill")));
					float x = number(parser, "x"), y = number(parser, "y");
					canvas.drawRect(x, y, x + number(parser, "width"), y + number(parser, "height"), paint);
				}
			}
			// Ends recording so the picture can be drawn.
			picture.endRecording();
			return new PictureWrapper(picture, new RectF(0, 0, width, height));
		} catch (XmlPullParserException e) {
			throw new RenderRuntimeException(e);
		} catch (IOException e) {
			throw new RenderRuntimeException(e);
		}
	}

	private static float number(XmlPullParser parser, String attribute) {
		String value = parser.getAttributeValue(null, attribute);
		// Numbers must be plain: a unit such as "10px" makes Float.parseFloat throw
		// NumberFormatException, which is not wrapped. A missing attribute reads as 0.
		return value == null ? 0 : Float.parseFloat(value);
	}
}
