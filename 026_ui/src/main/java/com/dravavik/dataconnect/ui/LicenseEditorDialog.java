/*
 * Adds a licence for one configured manufacturer: the dialog lays out four labelled inputs in a
 * two-column grid, one row per call to addRow, and puts the Save and Cancel buttons on the row
 * after the last input. Save hands the four values to LicenseManager.addLicense. Only when that
 * call returns normally does the main window's tree move the manufacturer, and the dialog then
 * closes. A RuntimeException from the call shows a localised error and leaves the dialog open with
 * what was typed, so the user can correct it.
 */
package com.dravavik.dataconnect.ui;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.license.LicenseManager;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Dialog that adds a manufacturer's licence: manufacturer, user, expiration date (MM/dd/yyyy)
 * and licence key. A key that does not validate is refused with a message.
 */
public class LicenseEditorDialog extends JDialog {

    private static final Logger LOG = Logger.getLogger(LicenseEditorDialog.class);

    private JComboBox manufacturerCmbx;
    private JTextField userTxt;
    private JTextField expirationDateTxt;
    private JTextField licenseKeyTxt;
    /**
     * Next free grid row, shared by addRow and initComponents; it starts at 0 and ends at 4 after
     * the four inputs, which is where the button panel goes.
     */
    private int row;

    /**
     * Creates a new LicenseEditorDialog instance.
     * @param owner Owner.
     * @param modal Modal?
     */
    public LicenseEditorDialog(Frame owner, boolean modal) {
        super(owner, modal);
        LOG.trace("LicenseEditorDialog(Frame, boolean)");
        initComponents();
        setLocationRelativeTo(owner);
    }

    private void initComponents() {
        LOG.trace("initComponents()");
        Application app = Application.getInstance();
        setTitle(app.getString("com.dravavik.dataconnect.license.title"));
        // Closing the window disposes the dialog without saving, the same as Cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel panel = new JPanel(new GridBagLayout());

        List<String> mfgIds = ConfigurationManager.getInstance().getManufacturerIds();
        // Sorted so the combo lists manufacturer ids alphabetically, whatever order the
        // configuration returns them in.
        Collections.sort(mfgIds);
        manufacturerCmbx = new JComboBox(mfgIds.toArray());
        userTxt = new JTextField(20);
        expirationDateTxt = new JTextField(10);
        licenseKeyTxt = new JTextField(32);
        addRow(panel, "com.dravavik.dataconnect.license.manufacturer", manufacturerCmbx);
        addRow(panel, "com.dravavik.dataconnect.license.user", userTxt);
        addRow(panel, "com.dravavik.dataconnect.license.expirationdate", expirationDateTxt);
        addRow(panel, "com.dravavik.dataconnect.license.key", licenseKeyTxt);

        JPanel buttons = new JPanel();
        JButton saveBtn = new JButton(app.getString("com.dravavik.dataconnect.license.save"));
        saveBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveLicense();
            }
        });
        buttons.add(saveBtn);
        JButton cancelBtn = new JButton(app.getString("com.dravavik.dataconnect.license.cancel"));
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        buttons.add(cancelBtn);
        // Placed after the addRow calls so that row already points past the last input; gridwidth
        // 2 lets the buttons span both the label and the input columns.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 2;
        panel.add(buttons, gbc);

        setContentPane(panel);
        // Enter in any text field triggers Save rather than closing the dialog.
        getRootPane().setDefaultButton(saveBtn);
        pack();
    }

    /**
     * Puts the localised label in column 0 and the component in column 1 of the current row; the
     * label's 10-pixel left inset indents the form, and the component's 0 left inset keeps it next
     * to its label.
     */
    private void addRow(JPanel panel, String labelKey, JComponent component) {
        LOG.trace("addRow(JPanel, String, JComponent)");
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 10, 5, 10);
        panel.add(new JLabel(Application.getInstance().getString(labelKey)), gbc);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        // Post-increment: both cells use the current row, and only afterwards does row advance, so
        // four calls fill rows 0 to 3.
        gbc.gridy = row++;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 0, 5, 10);
        panel.add(component, gbc);
    }

    /**
     * Saves the licence through the LicenseManager, which refuses a key that does not validate;
     * a saved licence moves the manufacturer under Licensed.
     */
    private void saveLicense() {
        LOG.trace("saveLicense()");
        String mfgId = (String) manufacturerCmbx.getSelectedItem();
        try {
            // The user, expiration date and key are passed as typed, with no trimming or date
            // parsing here, so checking them is left to addLicense.
            LicenseManager.addLicense(mfgId, userTxt.getText(), expirationDateTxt.getText(),
                                      licenseKeyTxt.getText());
        } catch (RuntimeException e) {
            Application app = Application.getInstance();
            String title = app.getString("com.dravavik.dataconnect.license.invalidtitle");
            String msg = app.getString("com.dravavik.dataconnect.license.invalid");
            JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
            // Returns without disposing, so the entries stay for correction and the tree is not
            // touched.
            return;
        }
        // Reached only after addLicense succeeds, so a refused key never moves the manufacturer in
        // the tree.
        Application.getInstance().getMainWindow().updateTreeNode(mfgId, true);
        dispose();
    }
}
