/*
 * Provides the panel holding the single text area the ticker text is written into, using a
 * one-cell form layout with a dialog-unit border.
 */
package ch.milatec.scticker;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class TickerPanel extends JPanel {

    private JTextArea m_textArea;

    public TickerPanel() {
	initComponents();
    }

    public JTextArea getTextArea() {
	return m_textArea;
    }

    private void initComponents() {
	// JFormDesigner - Component initialization - DO NOT MODIFY
	// //GEN-BEGIN:initComponents
	m_textArea = new JTextArea();
	CellConstraints cc = new CellConstraints();

	// ======== this ========
	setBackground(new Color(153, 153, 153));
	setOpaque(false);
	setBorder(Borders.DLU7_BORDER);
	// One column and one row; "fill:default" lets the text area fill the row height.
	setLayout(new FormLayout("default", "fill:default"));

	// ---- textArea ----
	m_textArea.setBackground(new Color(204, 255, 51));
	m_textArea.setColumns(20);
	m_textArea.setEditable(false);
	// A monospaced font keeps the fixed-width columns from the data formatter aligned.
	m_textArea.setFont(new Font("Courier", Font.BOLD, 14));
	m_textArea.setText("Daten werden abgerufen...");
	m_textArea.setBorder(null);
	// Disabled, non-editable and non-focusable, so the area only displays text.
	m_textArea.setEnabled(false);
	m_textArea.setFocusable(false);
	// With the panel also non-opaque, neither background color set here is painted.
	m_textArea.setOpaque(false);
	add(m_textArea, cc.xy(1, 1));
	// JFormDesigner - End of component initialization
	// //GEN-END:initComponents
    }
}
