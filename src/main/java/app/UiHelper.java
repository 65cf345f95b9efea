/*
 * Holds the small plain system font and its line height as shared constants.
 */
package app;

import javax.microedition.lcdui.Font;

final class UiHelper {
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final int fontHeight = smallFont.getHeight();
}
