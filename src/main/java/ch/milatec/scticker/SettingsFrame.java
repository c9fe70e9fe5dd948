/*
 * Provides the settings window for the ticker: it loads values from the shared Settings into Swing
 * controls, lets the user edit them, and either writes them back or discards them. The constructor
 * builds the widgets once through initComponents; initAndShow must then be called to fill the
 * controls and create the nickname table model before the window is used. While the window is
 * open, moving a color slider immediately previews the colors on the ticker window. OK (or Enter)
 * runs applyAndClose, which saves and starts a data refresh, while Cancel and the close box run
 * cancel, which only hides the window and refreshes the ticker window's colors. The nickname table
 * edits a private copy of the player data list, so changes reach the controller only on OK.
 */
package ch.milatec.scticker;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * <p>Title: Einstellungs Fenster</p>
 * <p>Description: Dieses Fenster ermöglicht die Konfiguration des Tickers</p>
 */
@SuppressWarnings("serial")
public class SettingsFrame extends JFrame {

  private static final Logger LOGGER = Logger.getLogger(SettingsFrame.class.getName());

  /**
   * das TableModel für die Nick-Tabelle des Dialoges
   */
  private NickModel m_nickModel;

  /**
   * der zentrale Controller
   */
  private TickerController m_tickerController;

  /**
   * die Applikationseinstellungen
   */
  private Settings m_settings;

  /**
   * das Haupt Ticker-Window
   */
  private TickerWindow m_tickerWindow;

  /**
   * Hilfsvariable um nicht unnötig das TickerWindow zu Updaten, solange der Dialog noch
   * gar nicht auf dem Bildschirm sichtbar ist.
   */
  private boolean m_initializing;
  /**
   * The widget fields below are created and laid out only in initComponents, so every one of them
   * is null until the constructor has called it.
   */
  private JPanel m_panel2;
  private JButton m_okButton;

  private JButton m_cancelButton;

  private JPanel m_panel3;

  private JPanel m_panel4;

  private JPanel m_panel5;

  private JPanel m_jPanel5;

  private JPanel m_panel7;

  private JLabel m_jLabel1;

  /**
   * Holds the refresh interval in minutes as strings ("5" to "60"); initAndShow and applyAndClose
   * convert between these and the millisecond value kept in Settings.
   */
  private JComboBox m_updateCombo;

  private JLabel m_jLabel2;

  private JCheckBox m_autoPopupCheckbox;

  private JCheckBox m_playSoundCheckbox;

  private JLabel m_jLabel12;

  private JPanel m_jPanel9;

  private JCheckBox m_autoProgramUpdateCheckbox;

  private JPanel m_jPanel8;

  private JCheckBox m_proxyCheckbox;

  private JTextField m_proxyHostField;

  private JLabel m_jLabel10;

  private JLabel m_jLabel11;

  private JTextField m_proxyPortField;

  private JLabel m_jLabel13;

  private JTextField m_proxyUserField;

  private JLabel m_jLabel14;

  private JPasswordField m_proxyPasswordField;

  private JPanel m_panel6;

  private JPanel m_jPanel3;

  /**
   * The three font sliders and the three background sliders use JSlider's default range of 0 to
   * 100, and their values go unchanged into Settings and into the ticker window's preview.
   */
  private JSlider m_fontHueSlider;

  private JLabel m_jLabel3;

  private JSlider m_fontBrightnessSlider;

  private JLabel m_jLabel4;

  private JLabel m_jLabel5;

  private JSlider m_fontTransparencySlider;

  private JPanel m_jPanel4;

  private JSlider m_bgHueSlider;

  private JLabel m_jLabel6;

  private JSlider m_bgBrightnessSlider;

  private JLabel m_jLabel7;

  private JLabel m_jLabel8;

  private JSlider m_bgTransparencySlider;

  private JPanel m_panel1;

  private JPanel m_jPanel6;

  /**
   * Offers "1" to "10" as strings, parsed to an int when the settings are applied.
   */
  private JComboBox m_visibleTopTenCombo;

  private JLabel m_jLabel9;

  private JPanel m_jPanel2;

  private JScrollPane m_jScrollPane1;

  /**
   * Shows a placeholder model until initAndShow replaces it with a NickModel built from the
   * current player nickname list.
   */
  private JTable m_nickTable;

  private JButton m_deleteNickButton;

  private JButton m_newNickButton;

  /**
   * Widgets must exist before the table and root pane are configured, so initComponents runs right
   * after the collaborators are taken from the controller and before anything else.
   */
  public SettingsFrame(TickerController tickerController) {
    m_tickerController = tickerController;
    m_settings = tickerController.getSettings();
    m_tickerWindow = tickerController.getTickerWindow();

    initComponents();

    m_nickTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_nickTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Keeps the delete button usable only while a row is selected; together with single
        // selection, deleteRow never has to handle several rows at once.
        m_deleteNickButton.setEnabled(m_nickTable.getSelectedRowCount() > 0);
      }
    });
    // Makes the table commit a cell that is still being edited when focus leaves it, for example
    // when OK is clicked, so setValueAt has run before applyAndClose reads the nicknames.
    m_nickTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

    // The frame is set to DO_NOTHING_ON_CLOSE, so this listener is what handles the close box, and
    // closing behaves exactly like Cancel.
    this.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        cancel();
      }
    });

    // Lets Enter in any field trigger OK and thus applyAndClose.
    getRootPane().setDefaultButton(m_okButton);
  }

  /**
   * Öffnet den Dialog mit den aktuellen Einstellungen.
   */
  public void initAndShow() {
    // Setting the sliders below fires their change listeners; the flag makes updateColors return
    // early so loading the stored values does not push a preview to the ticker window.
    m_initializing = true;

    // Settings keep the interval in milliseconds, and the combo shows minutes: 900000 / 60 / 1000
    // = 15, which selects "15". A value that matches none of the entries leaves the uneditable
    // combo's current selection unchanged.
    m_updateCombo.setSelectedItem(String.valueOf(m_settings.getUpdateInterval() / 60 / 1000));
    m_autoPopupCheckbox.setSelected(m_settings.isAutoPopup());
    m_playSoundCheckbox.setSelected(m_settings.isPlaySound());
    m_autoProgramUpdateCheckbox.setSelected(m_settings.isAutoProgramUpdate());

    m_proxyCheckbox.setSelected(m_settings.isProxyEnabled());
    // Enables or disables the four proxy fields to match the stored proxy flag before their texts
    // are filled.
    updateProxyFieldsEnabledState();
    m_proxyHostField.setText(m_settings.getProxyHost());
    m_proxyPortField.setText(m_settings.getProxyPort());
    m_proxyUserField.setText(m_settings.getProxyUser());
    m_proxyPasswordField.setText(m_settings.getProxyPassword());

    m_visibleTopTenCombo.setSelectedItem(String.valueOf(m_settings.getVisibleTopTenCount()));

    // NickModel copies the list, so table edits leave the player data untouched until
    // applyAndClose hands the edited list back.
    m_nickModel = new NickModel(m_tickerController.getPlayerData().getCustomPlayerNicknameList());
    m_nickTable.setModel(m_nickModel);

    m_fontHueSlider.setValue(m_settings.getForegroundHue());
    // The brightness sliders are read and written as the saturation values, matching their
    // "Sättigung" labels.
    m_fontBrightnessSlider.setValue(m_settings.getForegroundSaturation());
    m_fontTransparencySlider.setValue(m_settings.getForegroundTransparency());

    m_bgHueSlider.setValue(m_settings.getBackgroundHue());
    m_bgBrightnessSlider.setValue(m_settings.getBackgroundSaturation());
    m_bgTransparencySlider.setValue(m_settings.getBackgroundTransparency());

    // setVisible on this frame returns at once, so the flag is cleared straight afterwards and
    // later slider moves by the user do produce previews.
    setVisible(true);
    requestFocus();

    m_initializing = false;
  }

  /**
   * Copies every control back into Settings, persists them, and then brings the rest of the
   * application up to date. The settings are saved before the color update, the nickname hand-over
   * and the data refresh, so those steps see the new values.
   */
  private void applyAndClose() {

    // Converts the chosen minutes back to milliseconds, e.g. "15" gives 15 * 60 * 1000 = 900000;
    // the largest entry, "60", gives 3600000, which fits easily in an int.
    m_settings.setUpdateInterval(Integer.parseInt((String) m_updateCombo.getSelectedItem()) * 60 * 1000);
    m_settings.setAutoPopup(m_autoPopupCheckbox.isSelected());
    m_settings.setPlaySound(m_playSoundCheckbox.isSelected());
    m_settings.setAutoProgramUpdate(m_autoProgramUpdateCheckbox.isSelected());

    m_settings.setProxyEnabled(m_proxyCheckbox.isSelected());
    m_settings.setProxyHost(m_proxyHostField.getText());
    m_settings.setProxyPort(m_proxyPortField.getText());
    m_settings.setProxyUser(m_proxyUserField.getText());
    // The password field hands out a char array, which becomes a String before it is stored.
    m_settings.setProxyPassword(new String(m_proxyPasswordField.getPassword()));

    m_settings.setVisibleTopTenCount(Integer.parseInt((String) m_visibleTopTenCombo.getSelectedItem()));

    m_settings.setForegroundHue(m_fontHueSlider.getValue());
    m_settings.setForegroundSaturation(m_fontBrightnessSlider.getValue());
    m_settings.setForegroundTransparency(m_fontTransparencySlider.getValue());

    m_settings.setBackgroundHue(m_bgHueSlider.getValue());
    m_settings.setBackgroundSaturation(m_bgBrightnessSlider.getValue());
    m_settings.setBackgroundTransparency(m_bgTransparencySlider.getValue());

    m_settings.save();
    // Brings the ticker window's colors in line with the sliders even when no preview fired, such
    // as when OK is pressed without moving a slider.
    m_tickerWindow.updateColors();
    m_tickerController.getPlayerData().setCustomPlayerNicknameList(m_nickModel.getNicknames());
    // Shows the in-progress state before the update thread starts, so the ticker indicates the
    // reload that the possibly changed interval and proxy settings trigger.
    m_tickerController.getTickerWindow().showDataUpdateInProgress();
    m_tickerController.getDataUpdater().startDataUpdateThread();
    setVisible(false);
  }

  /**
   * Writes nothing to Settings; it only hides the window and asks the ticker window to refresh its
   * colors, so slider previews are not kept in the settings.
   */
  private void cancel() {
    m_tickerWindow.updateColors();
    setVisible(false);
  }

  /**
   * Live preview for the color sliders: sends all six current slider values to the ticker window
   * and makes that window visible so the effect can be seen. It does nothing while initAndShow is
   * loading values.
   */
  private void updateColors() {
    if (m_initializing) {
      return;
    }

    m_tickerWindow.setColors(m_fontHueSlider.getValue(),
        m_fontBrightnessSlider.getValue(),
        m_fontTransparencySlider.getValue(),
        m_bgHueSlider.getValue(),
        m_bgBrightnessSlider.getValue(),
        m_bgTransparencySlider.getValue());
    m_tickerWindow.setVisible(true);
  }

  /**
   * All four proxy inputs follow the checkbox together; only their enabled state changes, so the
   * texts typed in stay and are still saved by applyAndClose.
   */
  private void updateProxyFieldsEnabledState() {
    m_proxyHostField.setEnabled(m_proxyCheckbox.isSelected());
    m_proxyPortField.setEnabled(m_proxyCheckbox.isSelected());
    m_proxyUserField.setEnabled(m_proxyCheckbox.isSelected());
    m_proxyPasswordField.setEnabled(m_proxyCheckbox.isSelected());
  }

  /**
   * The six slider handlers all end in updateColors, which always sends the full set of values, so
   * it does not matter which slider fired.
   */
  private void fontTransparencySliderStateChanged(ChangeEvent evt) {
    updateColors();
  }

  private void fontBrightnessSliderStateChanged(ChangeEvent evt) {
    updateColors();
  }

  private void fontHueSliderStateChanged(ChangeEvent evt) {
    updateColors();
  }

  private void bgTransparencySliderStateChanged(ChangeEvent evt) {
    updateColors();
  }

  private void bgBrightnessSliderStateChanged(ChangeEvent evt) {
    updateColors();
  }

  private void bgHueSliderStateChanged(ChangeEvent evt) {
    updateColors();
  }

  private void proxyCheckboxStateChanged(ChangeEvent evt) {
    updateProxyFieldsEnabledState();
  }

  /**
   * Button handlers forward to the nickname model or to the shared close paths, so the keyboard,
   * the close box and the buttons end in the same code.
   */
  private void newNickButtonActionPerformed(ActionEvent evt) {
    m_nickModel.addNewRow();
  }

  private void deleteNickButtonActionPerformed(ActionEvent evt) {
    m_nickModel.deleteRow();
  }

  private void cancelButtonActionPerformed(ActionEvent evt) {
    cancel();
  }

  private void okButtonActionPerformed(ActionEvent evt) {
    applyAndClose();
  }

  /**
   * <p>Title: TableModel für die NickNamen Tabelle</p>
   */
  public class NickModel extends AbstractTableModel {

    private List<String> nicknames;

    public NickModel(List<String> nicknames) {
      // The copy decouples the table from the caller's list; without it, edits and deletions would
      // reach the player data even on Cancel.
      this.nicknames = new ArrayList<>(nicknames);
    }

    /**
     * Returns the live backing list rather than a copy; applyAndClose passes it to the player data
     * as is.
     */
    public List<String> getNicknames() {
      return nicknames;
    }

    /**
     * Appends an empty nickname and opens the editor on it at once: with three nicknames the new
     * row has index 3, which is size() - 1 after the add. Empty rows that are never filled in stay
     * in the list.
     */
    public void addNewRow() {
      nicknames.add("");
      // The table has to learn about the new row before editCellAt can address it.
      fireTableDataChanged();
      m_nickTable.requestFocus();
      m_nickTable.editCellAt(nicknames.size() - 1, 0);
    }

    /**
     * Removes the selected row and then selects a neighbour so the delete button stays usable. If
     * nothing is selected the index is -1 and no row is removed.
     */
    public void deleteRow() {
      int index = m_nickTable.getSelectedRow();
      if (index >= 0) {
        nicknames.remove(index);
        // A data-changed event makes the JTable clear its selection, which is why the selection is
        // set again below.
        fireTableDataChanged();
      }
      // Keeps the old index unless it now lies past the end: deleting row 2 of three leaves two
      // rows, so min(2, 1) selects row 1.
      index = Math.min(index, m_nickTable.getRowCount() - 1);
      m_nickTable.getSelectionModel().setSelectionInterval(index, index);

    }

    @Override
    public int getColumnCount() {
      return 1;
    }

    @Override
    public int getRowCount() {
      return nicknames.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      return nicknames.get(rowIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      // The table's text editor delivers the edited value, which is cast to String and stored in
      // place; the row count stays the same.
      nicknames.set(rowIndex, (String) value);
    }

    @Override
    public String getColumnName(int column) {
      return "Rennläufer";
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      // Every cell is editable, which addNewRow relies on to open the editor on a new row.
      return true;
    }

  }

  /**
   * Creates all widgets, wires their listeners and nests the panels in FormLayout grids. The
   * window is split into a settings area in the upper, growing row and a button bar below it. The
   * settings area has three columns: refresh and proxy options, color sliders, and top-10 and
   * nickname options.
   */
  private void initComponents() {
    m_panel2 = new JPanel();
    m_okButton = new JButton();
    m_cancelButton = new JButton();
    m_panel3 = new JPanel();
    m_panel4 = new JPanel();
    m_panel5 = new JPanel();
    m_jPanel5 = new JPanel();
    m_panel7 = new JPanel();
    m_jLabel1 = new JLabel();
    m_updateCombo = new JComboBox();
    m_jLabel2 = new JLabel();
    m_autoPopupCheckbox = new JCheckBox();
    m_playSoundCheckbox = new JCheckBox();
    m_jLabel12 = new JLabel();
    m_jPanel9 = new JPanel();
    m_autoProgramUpdateCheckbox = new JCheckBox();
    m_jPanel8 = new JPanel();
    m_proxyCheckbox = new JCheckBox();
    m_proxyHostField = new JTextField();
    m_jLabel10 = new JLabel();
    m_jLabel11 = new JLabel();
    m_proxyPortField = new JTextField();
    m_jLabel13 = new JLabel();
    m_proxyUserField = new JTextField();
    m_jLabel14 = new JLabel();
    m_proxyPasswordField = new JPasswordField();
    m_panel6 = new JPanel();
    m_jPanel3 = new JPanel();
    m_fontHueSlider = new JSlider();
    m_jLabel3 = new JLabel();
    m_fontBrightnessSlider = new JSlider();
    m_jLabel4 = new JLabel();
    m_jLabel5 = new JLabel();
    m_fontTransparencySlider = new JSlider();
    m_jPanel4 = new JPanel();
    m_bgHueSlider = new JSlider();
    m_jLabel6 = new JLabel();
    m_bgBrightnessSlider = new JSlider();
    m_jLabel7 = new JLabel();
    m_jLabel8 = new JLabel();
    m_bgTransparencySlider = new JSlider();
    m_panel1 = new JPanel();
    m_jPanel6 = new JPanel();
    m_visibleTopTenCombo = new JComboBox();
    m_jLabel9 = new JLabel();
    m_jPanel2 = new JPanel();
    m_jScrollPane1 = new JScrollPane();
    m_nickTable = new JTable();
    m_deleteNickButton = new JButton();
    m_newNickButton = new JButton();

    CellConstraints cc = new CellConstraints();

    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    setTitle("ScTicker Einstellungen");
    Container contentPane = getContentPane();
    // One growing column; row 1 grows and holds the settings area, while row 2 keeps its default
    // height for the buttons.
    contentPane.setLayout(new FormLayout(
        "default:grow",
        "fill:default:grow, fill:default"));

    {
      m_panel2.setBorder(Borders.DLU7_BORDER);
      // Columns: 1 grows, 2 gap, 3 OK, 4 gap, 5 Cancel, 6 gap, 7 grows. The two growing outer
      // columns center the buttons, and the column group {3, 5} gives both buttons the same width.
      m_panel2.setLayout(new FormLayout(
          "default:grow, 2*($lcgap, default), $lcgap, default:grow",
          "default"));
      ((FormLayout)m_panel2.getLayout()).setColumnGroups(new int[][] {{3, 5}});

      {
        m_okButton.setText("OK");
        m_okButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            okButtonActionPerformed(e);
          }
        });
        m_panel2.add(m_okButton, cc.xy(3, 1));

        m_cancelButton.setText("Abbrechen");
        m_cancelButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            cancelButtonActionPerformed(e);
          }
        });
        m_panel2.add(m_cancelButton, cc.xy(5, 1));
      }
      contentPane.add(m_panel2, cc.xy(1, 2));

      {
        m_panel3.setLayout(new FormLayout(
            "default:grow",
            "fill:default:grow"));

        {
          {
            m_panel4.setBorder(Borders.DLU4_BORDER);
            // The left column takes its preferred width, the color column is fixed at 220 pixels,
            // and the right column receives the remaining width.
            m_panel4.setLayout(new FormLayout(
                "pref, 220px, default:grow",
                "fill:default:grow"));

            {
              {
                m_panel5.setLayout(new FormLayout(
                    "default:grow(0.5)",
                    "pref, $lgap, default, $lgap, pref"));

                {
                  {
                    m_jPanel5.setBorder(new TitledBorder(null, "Datenaktualisierung", TitledBorder.LEADING,
                        TitledBorder.TOP));
                    // The rows expand to content, gap, content, gap, content, content: the
                    // interval row is in row 1, the "Bei neuen Bestzeiten:" label in row 3, and
                    // the two checkboxes in rows 5 and 6 directly below each other.
                    m_jPanel5.setLayout(new FormLayout(
                        "default, $lcgap, 47dlu:grow",
                        "2*(fill:default, $lgap), 2*(fill:default)"));

                    {
                      {
                        m_panel7.setLayout(new FormLayout(
                            "2*(default, $lcgap), default",
                            "fill:default"));

                        {
                          m_jLabel1.setText("Datenabruf alle");
                          m_panel7.add(m_jLabel1, cc.xy(1, 1));

                          // The entries must stay parsable integers, because applyAndClose passes
                          // the selected string to Integer.parseInt.
                          m_updateCombo.setModel(new DefaultComboBoxModel(new String[] { "5", "10", "15", "30", "60" }));
                          m_panel7.add(m_updateCombo, cc.xy(3, 1));

                          m_jLabel2.setText("Minuten");
                          m_panel7.add(m_jLabel2, cc.xy(5, 1));
                        }
                        m_jPanel5.add(m_panel7, cc.xywh(1, 1, 3, 1));
                      }
                      {
                        // This default is overwritten by initAndShow from Settings.
                        m_autoPopupCheckbox.setSelected(true);
                        m_autoPopupCheckbox.setText("Ticker automatisch anzeigen");
                        m_jPanel5.add(m_autoPopupCheckbox, cc.xy(3, 5));
                        m_playSoundCheckbox.setText("Sound abspielen ");
                        m_jPanel5.add(m_playSoundCheckbox, cc.xy(3, 6));
                        m_jLabel12.setText("Bei neuen Bestzeiten:");
                        m_jPanel5.add(m_jLabel12, cc.xy(3, 3));
                      }
                    }
                  }
                  m_panel5.add(m_jPanel5, cc.xy(1, 1));
                  {
                    {
                      {
                        m_jPanel9.setBorder(new TitledBorder(null, "Programm Updates", TitledBorder.LEADING,
                            TitledBorder.TOP));
                        m_jPanel9.setLayout(new FormLayout(
                            "default",
                            "fill:default"));

                        {
                          m_autoProgramUpdateCheckbox.setText("Automatisch herunterladen und installieren");
                          m_autoProgramUpdateCheckbox.setSelected(true);
                          // The change listener of this checkbox calls the proxy handler, so
                          // toggling it re-evaluates the proxy fields' enabled state.
                          m_autoProgramUpdateCheckbox.addChangeListener(new ChangeListener() {
                            @Override
                            public void stateChanged(ChangeEvent e) {
                              proxyCheckboxStateChanged(e);
                            }
                          });
                          m_jPanel9.add(m_autoProgramUpdateCheckbox, cc.xy(1, 1));
                        }
                      }
                      m_panel5.add(m_jPanel9, cc.xy(1, 3));

                      {
                        m_jPanel8.setBorder(new TitledBorder(null, "HTTP Proxy", TitledBorder.LEADING,
                            TitledBorder.TOP));
                        // Columns: 1 is a 10dlu indent under the checkbox, 2 labels, 4 wide inputs
                        // that grow, 6 labels, and 8 a fixed 80-pixel input. Rows: 1 the checkbox,
                        // 3 host and port, 5 user and password, with gaps in rows 2, 4 and 6.
                        m_jPanel8.setLayout(new FormLayout(
                            "10dlu, default, $lcgap, 100px:grow, $lcgap, default, $lcgap, 80px",
                            "fill:default, $lgap, fill:default, $nlgap, fill:default, $lgap"));

                        {
                          m_proxyCheckbox.setText("HTTP Proxy verwenden");
                          m_proxyCheckbox.addChangeListener(new ChangeListener() {
                            @Override
                            public void stateChanged(ChangeEvent e) {
                              proxyCheckboxStateChanged(e);
                            }
                          });
                          // Spans all eight columns so the checkbox sits across the top and the
                          // inputs below appear indented.
                          m_jPanel8.add(m_proxyCheckbox, cc.xywh(1, 1, 8, 1));

                          m_jPanel8.add(m_proxyHostField, cc.xy(4, 3));

                          m_jLabel10.setText("Host");
                          m_jPanel8.add(m_jLabel10, cc.xy(2, 3));

                          m_jLabel11.setText("Port");
                          m_jPanel8.add(m_jLabel11, cc.xy(6, 3));

                          m_jPanel8.add(m_proxyPortField, cc.xy(8, 3));

                          m_jLabel13.setText("User");
                          m_jPanel8.add(m_jLabel13, cc.xy(2, 5));

                          m_jPanel8.add(m_proxyUserField, cc.xy(4, 5));

                          m_jLabel14.setText("PW");
                          m_jPanel8.add(m_jLabel14, cc.xy(6, 5));

                          m_jPanel8.add(m_proxyPasswordField, cc.xy(8, 5));
                        }
                      }
                      m_panel5.add(m_jPanel8, cc.xy(1, 5));
                    }
                  }
                }
                m_panel4.add(m_panel5, cc.xy(1, 1));
                {
                  {
                    m_panel6.setLayout(new FormLayout(
                        "default:grow",
                        "pref, $lgap, default"));

                    {
                      {
                        m_jPanel3.setBorder(new TitledBorder(null, "Schrift", TitledBorder.LEADING,
                            TitledBorder.TOP));
                        // Column 1 is a narrow margin, 2 holds the labels and 4 the growing
                        // sliders. The sliders are in rows 1, 3 and 5, separated by gap rows.
                        m_jPanel3.setLayout(new FormLayout(
                            "2dlu, default, $lcgap, default:grow",
                            "2*(fill:default, $lgap), fill:default"));

                        {
                          m_fontHueSlider.setToolTipText("");
                          // These initial values are replaced in initAndShow. Each listener is
                          // added after its setValue, so building the form triggers no preview.
                          m_fontHueSlider.setValue(0);
                          m_fontHueSlider.addChangeListener(new ChangeListener() {
                            @Override
                            public void stateChanged(ChangeEvent e) {
                              fontHueSliderStateChanged(e);
                            }
                          });
                          m_jPanel3.add(m_fontHueSlider, cc.xy(4, 1));

                          m_jLabel3.setText("Farbton");
                          m_jPanel3.add(m_jLabel3, cc.xy(2, 1));

                          m_fontBrightnessSlider.setValue(100);
                          m_fontBrightnessSlider.addChangeListener(new ChangeListener() {
                            @Override
                            public void stateChanged(ChangeEvent e) {
                              fontBrightnessSliderStateChanged(e);
                            }
                          });
                          m_jPanel3.add(m_fontBrightnessSlider, cc.xy(4, 3));

                          m_jLabel4.setText("Sättigung");
                          m_jPanel3.add(m_jLabel4, cc.xy(2, 3));

                          m_jLabel5.setText("Transparenz");
                          m_jPanel3.add(m_jLabel5, cc.xy(2, 5));

                          m_fontTransparencySlider.setValue(100);
                          m_fontTransparencySlider.addChangeListener(new ChangeListener() {
                            @Override
                            public void stateChanged(ChangeEvent e) {
                              fontTransparencySliderStateChanged(e);
                            }
                          });
                          m_jPanel3.add(m_fontTransparencySlider, cc.xy(4, 5));
                        }
                      }
                      m_panel6.add(m_jPanel3, cc.xy(1, 1));

                      {
                        m_jPanel4.setBorder(new TitledBorder(null, "Hintergrund", TitledBorder.LEADING,
                            TitledBorder.TOP));
                        m_jPanel4.setLayout(new FormLayout(
                            "2dlu, default, $lcgap, default:grow",
                            "2*(fill:default, $lgap), fill:default"));

                        {
                          m_bgHueSlider.setToolTipText("");
                          // The background sliders follow the same grid and the same rule as the
                          // font sliders: starting values here, stored values loaded in
                          // initAndShow.
                          m_bgHueSlider.setValue(70);
                          m_bgHueSlider.addChangeListener(new ChangeListener() {
                            @Override
                            public void stateChanged(ChangeEvent e) {
                              bgHueSliderStateChanged(e);
                            }
                          });
                          m_jPanel4.add(m_bgHueSlider, cc.xy(4, 1));

                          m_jLabel6.setText("Farbton");
                          m_jPanel4.add(m_jLabel6, cc.xy(2, 1));

                          m_bgBrightnessSlider.setValue(15);
                          m_bgBrightnessSlider.addChangeListener(new ChangeListener() {
                            @Override
                            public void stateChanged(ChangeEvent e) {
                              bgBrightnessSliderStateChanged(e);
                            }
                          });
                          m_jPanel4.add(m_bgBrightnessSlider, cc.xy(4, 3));

                          m_jLabel7.setText("Sättigung");
                          m_jPanel4.add(m_jLabel7, cc.xy(2, 3));

                          m_jLabel8.setText("Transparenz");
                          m_jPanel4.add(m_jLabel8, cc.xy(2, 5));

                          m_bgTransparencySlider.setValue(70);
                          m_bgTransparencySlider.addChangeListener(new ChangeListener() {
                            @Override
                            public void stateChanged(ChangeEvent e) {
                              bgTransparencySliderStateChanged(e);
                            }
                          });
                          m_jPanel4.add(m_bgTransparencySlider, cc.xy(4, 5));
                        }
                      }
                      m_panel6.add(m_jPanel4, cc.xy(1, 3));
                    }
                  }
                  m_panel4.add(m_panel6, cc.xy(2, 1));

                  {
                    {
                      m_panel1.setLayout(new FormLayout(
                          "default:grow",
                          "pref, $lgap, fill:default:grow"));

                      {
                        {
                          m_jPanel6.setBorder(new TitledBorder(null, "Top 10", TitledBorder.LEADING,
                              TitledBorder.TOP));

                          // The entries "1" to "10" must stay numeric, because applyAndClose
                          // parses the selection with Integer.parseInt.
                          m_visibleTopTenCombo
                              .setModel(new DefaultComboBoxModel(new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" }));

                          m_jLabel9.setText("Anzahl sichtbare Top 10 Rennläufer:");

                          // This panel uses GroupLayout instead of FormLayout: label and combo sit
                          // side by side on a shared baseline, and the trailing gap of at least 23
                          // absorbs any extra width.
                          GroupLayout jPanel6Layout = new GroupLayout(m_jPanel6);
                          m_jPanel6.setLayout(jPanel6Layout);
                          jPanel6Layout.setHorizontalGroup(jPanel6Layout.createParallelGroup()
                              .addGroup(jPanel6Layout.createSequentialGroup().addContainerGap().addComponent(m_jLabel9)
                                  .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                  .addComponent(m_visibleTopTenCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                      GroupLayout.PREFERRED_SIZE)
                                  .addContainerGap(23, Short.MAX_VALUE)));
                          jPanel6Layout.setVerticalGroup(jPanel6Layout.createParallelGroup()
                              .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(m_jLabel9)
                                  .addComponent(m_visibleTopTenCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                      GroupLayout.PREFERRED_SIZE)));
                        }
                        m_panel1.add(m_jPanel6, cc.xy(1, 1));
                        {
                          {
                            m_jPanel2.setBorder(
                                new TitledBorder(null, "Weitere Rennläufer", TitledBorder.LEADING, TitledBorder.TOP));
                            // The two equal-width button columns (column group {1, 3}) hold "Neuer
                            // Rennläufer" and "Rennläufer löschen" in row 1, and the table spans
                            // both columns in row 3, which takes the remaining height.
                            m_jPanel2.setLayout(new FormLayout(
                                "default:grow, $lcgap, default:grow",
                                "fill:default, $lgap, fill:default:grow"));
                            ((FormLayout)m_jPanel2.getLayout()).setColumnGroups(new int[][] { { 1, 3 } });
                            {
                              // The one-row model with a String column class only fills the table
                              // until initAndShow installs a NickModel.
                              m_nickTable.setModel(new DefaultTableModel(new Object[][] { { null }, }, new String[] { "Nickname", }) {
                                Class[] columnTypes = new Class[] { String.class, };

                                @Override
                                public Class getColumnClass(int columnIndex) {
                                  return columnTypes[columnIndex];
                                }
                              });
                              // Sets the table's visible area to 200 by 100 pixels, so pack gives
                              // the nickname list a usable size even when it is empty.
                              m_nickTable.setPreferredScrollableViewportSize(new Dimension(200, 100));
                              m_jScrollPane1.setViewportView(m_nickTable);
                              m_jPanel2.add(m_jScrollPane1, cc.xywh(1, 3, 3, 1));
                            }
                            {
                              m_deleteNickButton.setText("Rennläufer löschen");
                              // The button starts disabled and is enabled only by the selection
                              // listener added in the constructor.
                              m_deleteNickButton.setEnabled(false);
                              m_deleteNickButton.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                  deleteNickButtonActionPerformed(e);
                                }
                              });
                              m_jPanel2.add(m_deleteNickButton, cc.xy(3, 1));
                            }
                            {
                              m_newNickButton.setText("Neuer Rennläufer");
                              m_newNickButton.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                  newNickButtonActionPerformed(e);
                                }
                              });
                              m_jPanel2.add(m_newNickButton, cc.xy(1, 1));
                            }
                          }
                          m_panel1.add(m_jPanel2, cc.xy(1, 3));
                        }
                      }
                      m_panel4.add(m_panel1, cc.xy(3, 1));
                    }
                  }
                }
              }
            }
          }
          m_panel3.add(m_panel4, cc.xy(1, 1));
        }
        contentPane.add(m_panel3, cc.xy(1, 1));
      }
    }

    // pack sizes the frame from the preferred sizes computed above, and a null argument to
    // setLocationRelativeTo centers it on the screen.
    pack();
    setLocationRelativeTo(null);
  }

}
