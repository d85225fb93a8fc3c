/*
 * Provides a Swing scroll bar look with a flat thumb in a theme color, drawn over the editor
 * background, and arrow buttons of zero size. The constructor loads the theme once, so each
 * instance keeps the colors of the theme named in preferences when it was created. The paint
 * methods share those two colors and darken the thumb by state.
 */
package ralretra.editor;

import ralretra.editor.editorpreferences.PrefsBundle;
import ralretra.themes.ThemeData;
import ralretra.themes.ThemeReader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

import org.json.simple.parser.ParseException;

public class EditorScrollBar extends BasicScrollBarUI {
    // empty size so the arrow buttons take no space
    private final Dimension size = new Dimension();

    private final Color thumbColor;
    private final Color trackColor;

    public EditorScrollBar() {
        ThemeData data = loadTheme();

        // The thumb uses the theme's GUI highlight and the track uses the editor background.
        this.thumbColor = data.guiHighlight;
        this.trackColor = data.editorBackground;
    }

    // Swing calls this for the "ScrollBarUI" class name that Themer registers.
    public static ComponentUI createUI(JComponent c) {
        return new EditorScrollBar();
    }

    @Override
    protected void setThumbBounds(int x, int y, int width, int height) {
        super.setThumbBounds(x, y, width, height);

        // Repaints the whole scroll bar each time the thumb's bounds are set.
        scrollbar.repaint();
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
        return new JButton() {
            @Override
            public final Dimension getPreferredSize() {
                return size;
            }
        };
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return new JButton() {
            @Override
            public final Dimension getPreferredSize() {
                return size;
            }
        };
    }

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle bounds) {
        // No track is drawn here; this pass only sets colors and a preferred thickness of 8
        // pixels.
        scrollbar.setBackground(trackColor);
        scrollbar.setForeground(trackColor);

        // Orientation is judged from the current size, not the scroll bar's orientation property,
        // so a bar wider than it is tall gets a height of 8.
        if (scrollbar.getWidth() > scrollbar.getHeight())
            scrollbar.setPreferredSize(new Dimension(Integer.MAX_VALUE, 8));
        else
            scrollbar.setPreferredSize(new Dimension(8, Integer.MAX_VALUE));

    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
        // Painting goes through a copy of the graphics, so the antialiasing hint and paint don't
        // carry over to other painting; the copy is disposed after the fill.
        Graphics2D s = (Graphics2D) g.create();
        s.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Color color;

        // Dragging and hovering give the same color, darkened twice; the idle thumb is darkened
        // once.
        if (isDragging) {
            color = thumbColor.darker().darker();

        } else if (isThumbRollover()) {
            color = thumbColor.darker().darker();

        } else {
            color = thumbColor.darker();
        }

        s.setPaint(color);
        s.fillRect(thumbBounds.x, thumbBounds.y, thumbBounds.width, thumbBounds.height);

        s.dispose();

        scrollbar.setBackground(trackColor);
        scrollbar.setForeground(trackColor);
    }

    // falls back to the default theme if the configured one can't be read
    private static ThemeData loadTheme() {
        PrefsBundle bundle = new PrefsBundle();
        ThemeData data;

        try {
            // The theme name comes from a freshly built preferences bundle each time this is
            // called.
            data = ThemeReader.loadTheme(bundle.themeName);
        } catch (IOException | ParseException e) {
            data = new ThemeData();
        }
        return data;

    }
}
