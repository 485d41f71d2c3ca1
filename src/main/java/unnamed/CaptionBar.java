/*
 * Paints a caption as a button: a background filled by selected or highlighted state, then any
 * text centred in an underlined system font at the configured size.
 */
package unnamed;

import app.AppConfig;
import app.Theme;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CaptionBar extends Button {
	public CaptionBar(Cell bounds, int actionId) {
		// The actionId argument is ignored; 14 is always passed to the parent.
		super(bounds, 14);
	}

	public final void paint(Graphics g) {
		super.paint(g);
	}

	/**
	 * Paints the Caption on the Graphics Context
	 * @param g Graphics Context
	 */
	protected final void paintContent(Graphics g, Theme t, int width, int height, boolean focused) {
		// Focus is copied into the highlight state first, so the background chosen below follows
		// the current focus.
		setHighlighted(focused);
		if (this == null || !isEnabled()) {

			return;
		}
		// Selected and highlighted share one background colour; only the text colour tells them
		// apart.
		if (isSelected()) {
			g.setColor(0x330066);
		} else if (isHighlighted()) {
			g.setColor(0x330066);
		} else {
			g.setColor(0x101010);
		}
		g.fillRect(0, 0, width, height);
		if (this.getText() == null) {
			return;
		}
		// The shared font is saved here and restored after drawing, so the underlined font does
		// not carry into later painting.
		Font savedFont = AppConfig.getFont();
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, AppConfig.getFont().getSize()));
		if (isSelected()) {
			g.setColor(0xFFFF00);
		} else {
			g.setColor(0x00E9FF);
		}

		g.drawString(this.getText(), 0 + width / 2, 0 + (height - AppConfig.textHeight) / 2, Graphics.HCENTER | Graphics.TOP);
		g.setFont(savedFont);
	}
}
