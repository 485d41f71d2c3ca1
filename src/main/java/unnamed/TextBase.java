/*
 * Holds selection state and text colour, with empty text and paint hooks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextBase {

	boolean selected = false;
	int textColor = 0xFFFFFF;

	void setText(String aText) {

	}

	void paint(Graphics gc, int translateX, int translateY, int sz) {

	}
}
