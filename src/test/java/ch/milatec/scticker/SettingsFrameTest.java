/*
 * Opens the SettingsFrame on top of a built tray icon and checks both directions. initAndShow
 * fills the controls from Settings, OK writes every control back and restarts the update thread,
 * and Abbrechen undoes the live colour preview. Controls are found by type in the order they were
 * added, so list indexes stand for particular fields, while buttons and checkboxes are found by
 * their exact text.
 */
package ch.milatec.scticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

public class SettingsFrameTest extends TickerTestBase {

    private SettingsFrame openSettings() {
        m_tickerController.buildAndInstallTrayIcon();
        SettingsFrame settingsFrame = m_tickerController.getSettingsFrame();
        // Loads the current settings into the controls before the frame is shown.
        settingsFrame.initAndShow();
        return settingsFrame;
    }

    private static AbstractButton button(SettingsFrame frame, String text) {
        for (AbstractButton button : findComponents(frame.getContentPane(), AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        // Fails the test at once when no button carries the text, instead of returning null.
        throw new AssertionError("no button '" + text + "'");
    }

    @Test
    public void initAndShowLoadsAndOkSavesEveryFieldAndTheOwnPlayers() throws Exception {
        // The interval is stored in milliseconds and shown in minutes, so 900000 appears as '15'.
        m_settings.setUpdateInterval(15 * 60 * 1000);
        m_settings.setVisibleTopTenCount(5);
        m_settings.setBackgroundHue(40);
        m_settings.setCustomPlayersDataString("[Tiefschnee:95010:10.0, Eisfee::]");
        SettingsFrame frame = openSettings();

        List<JComboBox> combos = findComponents(frame.getContentPane(), JComboBox.class);
        // Combo 0 is the update interval and combo 1 the visible top-ten count.
        assertEquals("15", combos.get(0).getSelectedItem());
        assertEquals("5", combos.get(1).getSelectedItem());
        List<JSlider> sliders = findComponents(frame.getContentPane(), JSlider.class);
        // The six sliders run foreground hue, saturation and transparency, then the same three for
        // the background, as the list checked after OK shows, so slider 3 is the background hue.
        assertEquals(40, sliders.get(3).getValue());
        // The box starts checked because setUp enabled the proxy.
        assertTrue(button(frame, "HTTP Proxy verwenden").isSelected());
        JTable nickTable = findComponents(frame.getContentPane(), JTable.class).get(0);
        // There is one row per own player in the data string.
        assertEquals(2, nickTable.getRowCount());

        combos.get(0).setSelectedItem("30");
        combos.get(1).setSelectedItem("7");
        button(frame, "Ticker automatisch anzeigen").setSelected(false);
        // The label ends in a space, and button() needs it exactly.
        button(frame, "Sound abspielen ").setSelected(true);
        button(frame, "Automatisch herunterladen und installieren").setSelected(false);
        List<JTextField> fields = findComponents(frame.getContentPane(), JTextField.class);
        // The text fields are, in order, proxy host, port, user and the password field, which is
        // also a JTextField.
        fields.get(0).setText("proxy.example");
        fields.get(1).setText("3128");
        fields.get(2).setText("benutzer");
        ((JPasswordField) fields.get(3)).setText("geheim");
        for (int i = 0; i < sliders.size(); i++) {
            // The sliders get 10 to 15, so each saved value shows which setting it landed in.
            sliders.get(i).setValue(10 + i);
        }
        nickTable.getSelectionModel().setSelectionInterval(1, 1);
        // Deletes Eisfee, the second row.
        button(frame, "Rennläufer löschen").doClick();
        button(frame, "Neuer Rennläufer").doClick();
        // Adding a row starts cell editing; cancelling it keeps the editor from writing over the
        // value set next.
        nickTable.getCellEditor().cancelCellEditing();
        nickTable.getModel().setValueAt("Lauberhorn", 1, 0);
        // OK saves and hides the frame.
        button(frame, "OK").doClick();

        assertFalse(frame.isVisible());
        // '30' minutes is saved as 1800000 ms.
        assertEquals(30 * 60 * 1000, m_settings.getUpdateInterval());
        assertEquals(7, m_settings.getVisibleTopTenCount());
        assertFalse(m_settings.isAutoPopup());
        assertTrue(m_settings.isPlaySound());
        assertFalse(m_settings.isAutoProgramUpdate());
        assertTrue(m_settings.isProxyEnabled());
        assertEquals("proxy.example", m_settings.getProxyHost());
        assertEquals("3128", m_settings.getProxyPort());
        assertEquals("benutzer", m_settings.getProxyUser());
        assertEquals("geheim", m_settings.getProxyPassword());
        assertEquals(Arrays.asList(10, 11, 12, 13, 14, 15),
                Arrays.asList(m_settings.getForegroundHue(), m_settings.getForegroundSaturation(), m_settings.getForegroundTransparency(),
                        m_settings.getBackgroundHue(), m_settings.getBackgroundSaturation(), m_settings.getBackgroundTransparency()));
        assertEquals(Arrays.asList("Tiefschnee", "Lauberhorn"), m_tickerController.getPlayerData().getCustomPlayerNicknameList());
        // Saving restarts the update thread, which logs its start.
        assertTrue(m_rollingMemoryHandler.getContents().contains("starting data update thread"));
    }

    @Test
    public void slidersPreviewLiveAndAbbrechenRestoresTheColours() throws Exception {
        SettingsFrame frame = openSettings();
        JTextArea tickerText = findComponents(m_tickerController.getTickerWindow().getContentPane(), JTextArea.class).get(0);
        Color savedColour = tickerText.getDisabledTextColor();

        // Slider 1 is the foreground saturation; moving it recolours the ticker text at once and
        // shows the ticker window.
        findComponents(frame.getContentPane(), JSlider.class).get(1).setValue(50);
        assertNotEquals(savedColour, tickerText.getDisabledTextColor());
        assertTrue(m_tickerController.getTickerWindow().isVisible());

        button(frame, "Abbrechen").doClick();
        assertFalse(frame.isVisible());
        // Abbrechen restores the preview colour and leaves the stored saturation at 100.
        assertEquals(savedColour, tickerText.getDisabledTextColor());
        assertEquals(100, m_settings.getForegroundSaturation());
    }
}
