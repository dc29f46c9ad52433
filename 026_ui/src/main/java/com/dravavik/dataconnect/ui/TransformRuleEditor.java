/*
 * Modal dialog that edits one Rule: its name, enabled flag, and up to five conditions and five
 * actions, each shown as a row with its own editor and a delete button. The constructor builds the
 * widgets and then wires their listeners. The caller passes the other rules with setExistingRules
 * and the rule with setModel, which fills the view, and then shows the dialog. Save and Cancel
 * record a result and hide the dialog. Afterwards getOption tells which button ended it, and
 * getModel copies the view back into the Rule, but only after Save. Save stays disabled until the
 * name is non-blank and at least one condition and one action exist.
 */
package com.dravavik.dataconnect.ui;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.rule.Action;
import com.dravavik.dataconnect.rule.Condition;
import com.dravavik.dataconnect.rule.Rule;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.apache.log4j.Logger;

/**
 * Dialog for editing Transform Rules.
 */
public class TransformRuleEditor extends JDialog {
    /**
     * Data members.
     */
    private static final Logger LOG = Logger.getLogger(TransformRuleEditor.class);
    /**
     * Cap on condition rows; the Add button for conditions is disabled once this many editors
     * exist.
     */
    private static final int MAX_CONDITIONS = 5;
    /**
     * Cap on action rows, enforced the same way through the actions Add button.
     */
    private static final int MAX_ACTIONS = 5;
    private JPanel transformRulePanel;
    private JTextField ruleNameTxt;
    private JButton cancelBtn;
    private JButton saveBtn;
    private JButton addConditionBtn;
    private JButton addActionBtn;
    private JPanel actionsPanel;
    private JPanel conditionsPanel;
    private JScrollPane actionsScrollPane;
    private JScrollPane conditionsScrollPane;
    private JCheckBox enableRuleChkbx;
    /**
     * Rule being edited; it is the caller's own object when one was passed in, null after Cancel,
     * and created fresh by viewToModel when still null on Save.
     */
    private Rule model;
    /**
     * Dialog result; it starts as Cancel and only the Save button sets it to Save.
     */
    private Options option;;
    private List<Field> fields;
    /**
     * Condition editors in display order; the list size doubles as the grid row index for the next
     * editor added.
     */
    private List<ConditionEditor> conditionEditors;
    private List<ActionEditor> actionEditors;
    private ConfigurationManager cfgMgr;
    /**
     * Rules whose names the Save button checks for a clash; the list must be set before Save is
     * pressed.
     */
    private List<Rule> existingRules;

    /**
     * Builds the dialog's widgets.
     */
    private void setupUi() {
        // Layout of the inner panel, by row: 0 holds the name label and the name and enable
        // controls, 1 the conditions label and Add button, 2 the conditions scroll pane, 3 the
        // actions label and Add button, and 4 the actions scroll pane; the Cancel and Save buttons
        // sit in a panel below.
        transformRulePanel = new JPanel();
        transformRulePanel.setLayout(new GridBagLayout());
        {
            JPanel panel1 = new JPanel();
            panel1.setLayout(new GridBagLayout());
            GridBagConstraints gbc;
            gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            transformRulePanel.add(panel1, gbc);
            {
                JLabel label1 = new JLabel();
                label1.setText("Rule Name*:");
                gbc = new GridBagConstraints();
                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.anchor = GridBagConstraints.WEST;
                gbc.insets = new Insets(0, 0, 0, 10);
                panel1.add(label1, gbc);
            }
            {
                // Empty panel that holds column 0 beside the conditions scroll pane.
                JPanel spacer1 = new JPanel();
                gbc = new GridBagConstraints();
                gbc.gridx = 0;
                gbc.gridy = 2;
                gbc.fill = GridBagConstraints.VERTICAL;
                panel1.add(spacer1, gbc);
            }
            {
                JLabel label2 = new JLabel();
                label2.setText("Conditions:");
                gbc = new GridBagConstraints();
                gbc.gridx = 0;
                gbc.gridy = 1;
                gbc.anchor = GridBagConstraints.WEST;
                gbc.insets = new Insets(10, 0, 0, 0);
                panel1.add(label2, gbc);
                {
                    addConditionBtn = new JButton();
                    addConditionBtn.setText("Add");
                    gbc = new GridBagConstraints();
                    gbc.gridx = 1;
                    gbc.gridy = 1;
                    gbc.anchor = GridBagConstraints.WEST;
                    gbc.insets = new Insets(10, 0, 0, 0);
                    panel1.add(addConditionBtn, gbc);
                }
            }
            {
                conditionsScrollPane = new JScrollPane();
                conditionsScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                conditionsScrollPane.setMinimumSize(new Dimension(700, 108));
                conditionsScrollPane.setPreferredSize(new Dimension(700, 72));
                // The vertical bar is always shown, so adding rows does not change the pane's
                // width.
                conditionsScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                gbc = new GridBagConstraints();
                gbc.gridx = 1;
                gbc.gridy = 2;
                gbc.weightx = 1.0;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(0, 0, 10, 0);
                panel1.add(conditionsScrollPane, gbc);
                {
                    conditionsPanel = new JPanel();
                    conditionsPanel.setLayout(new GridBagLayout());
                    // Condition editor rows are added to this panel by addEditorToDisplay, and it
                    // is the scroll pane's view.
                    conditionsScrollPane.setViewportView(conditionsPanel);
                }
            }
            {
                JLabel label3 = new JLabel();
                label3.setText("Actions:");
                gbc = new GridBagConstraints();
                gbc.gridx = 0;
                gbc.gridy = 3;
                gbc.anchor = GridBagConstraints.WEST;
                panel1.add(label3, gbc);
                {
                    addActionBtn = new JButton();
                    addActionBtn.setFont(new Font(addActionBtn.getFont().getName(), addActionBtn.getFont().getStyle(), addActionBtn
                            .getFont().getSize()));
                    addActionBtn.setText("Add");
                    gbc = new GridBagConstraints();
                    gbc.gridx = 1;
                    gbc.gridy = 3;
                    gbc.anchor = GridBagConstraints.WEST;
                    panel1.add(addActionBtn, gbc);
                }
            }
            {
                JPanel spacer2 = new JPanel();
                gbc = new GridBagConstraints();
                gbc.gridx = 0;
                gbc.gridy = 4;
                gbc.fill = GridBagConstraints.VERTICAL;
                panel1.add(spacer2, gbc);
            }
            {
                actionsScrollPane = new JScrollPane();
                actionsScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                actionsScrollPane.setMinimumSize(new Dimension(700, 108));
                actionsScrollPane.setPreferredSize(new Dimension(700, 72));
                actionsScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                gbc = new GridBagConstraints();
                gbc.gridx = 1;
                gbc.gridy = 4;
                gbc.weightx = 1.0;
                // Only the actions pane has vertical weight, so it takes any extra height when the
                // dialog grows.
                gbc.weighty = 1.0;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(0, 0, 10, 0);
                panel1.add(actionsScrollPane, gbc);
                {
                    actionsPanel = new JPanel();
                    actionsPanel.setLayout(new GridBagLayout());
                    actionsScrollPane.setViewportView(actionsPanel);
                }
            }
            {
                JPanel panel2 = new JPanel();
                panel2.setLayout(new GridBagLayout());
                gbc = new GridBagConstraints();
                gbc.gridx = 1;
                gbc.gridy = 0;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                panel1.add(panel2, gbc);
                {
                    ruleNameTxt = new JTextField();
                    ruleNameTxt.setColumns(20);
                    ruleNameTxt.setMinimumSize(new Dimension(128, 22));
                    gbc = new GridBagConstraints();
                    gbc.gridx = 0;
                    gbc.gridy = 0;
                    gbc.anchor = GridBagConstraints.WEST;
                    panel2.add(ruleNameTxt, gbc);
                }
                {
                    JPanel spacer3 = new JPanel();
                    gbc = new GridBagConstraints();
                    gbc.gridx = 1;
                    gbc.gridy = 0;
                    // This weighted spacer takes the free width and pushes the enable checkbox to
                    // the right edge.
                    gbc.weightx = 1.0;
                    gbc.fill = GridBagConstraints.HORIZONTAL;
                    panel2.add(spacer3, gbc);
                }
                {
                    enableRuleChkbx = new JCheckBox();
                    // Puts the checkbox label to the left of the box.
                    enableRuleChkbx.setHorizontalTextPosition(SwingConstants.LEADING);
                    // The text comes from the DataConnect-UI resource bundle; a missing bundle or
                    // key makes getBundle or getString throw during construction.
                    loadButtonText(enableRuleChkbx, ResourceBundle.getBundle("DataConnect-UI").getString(
                            "com.dravavik.dataconnect.transformrule.enablerule")); //$NON-NLS-1$
                    gbc = new GridBagConstraints();
                    gbc.gridx = 2;
                    gbc.gridy = 0;
                    gbc.anchor = GridBagConstraints.WEST;
                    panel2.add(enableRuleChkbx, gbc);
                }
            }
            {
                JPanel panel3 = new JPanel();
                panel3.setLayout(new GridBagLayout());
                gbc = new GridBagConstraints();
                gbc.gridx = 0;
                gbc.gridy = 1;
                gbc.anchor = GridBagConstraints.NORTH;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                transformRulePanel.add(panel3, gbc);
                {
                    cancelBtn = new JButton();
                    loadButtonText(cancelBtn, ResourceBundle.getBundle("DataConnect-UI").getString(
                            "com.dravavik.dataconnect.transformrule.cancel")); //$NON-NLS-1$
                    gbc = new GridBagConstraints();
                    gbc.gridx = 0;
                    gbc.gridy = 0;
                    gbc.insets = new Insets(0, 0, 0, 20);
                    panel3.add(cancelBtn, gbc);
                }
                {
                    saveBtn = new JButton();
                    // Save starts disabled; only enableSaveButton turns it on.
                    saveBtn.setEnabled(false);
                    loadButtonText(saveBtn, ResourceBundle.getBundle("DataConnect-UI").getString(
                            "com.dravavik.dataconnect.transformrule.save")); //$NON-NLS-1$
                    gbc = new GridBagConstraints();
                    gbc.gridx = 1;
                    gbc.gridy = 0;
                    gbc.fill = GridBagConstraints.HORIZONTAL;
                    panel3.add(saveBtn, gbc);
                }
            }
        }
    }

    /**
     * Sets the button text; an '&' in the text marks the mnemonic.
     * 
     * @param component
     * @param text
     */
    private void loadButtonText(AbstractButton component, String text) {
        // Strips '&' markers and takes the first marked character as the mnemonic. For example
        // "Sa&ve" becomes "Save" with mnemonic 'v' at index 2. "A&&B" becomes "A&B" with no
        // mnemonic, because a doubled '&' is kept as a literal.
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) {
                    // A trailing '&' with nothing after it is dropped.
                    break;
                }
                // Only the first marker counts; a later "&x" still loses its '&' but does not
                // change the mnemonic.
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    // The index is taken from the text built so far, so it points into the
                    // stripped text rather than the raw one.
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            // Underlines the marked position itself rather than the first occurrence of that
            // character.
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * Returns the root component of the form.
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same panel as getPanel.
        return transformRulePanel;
    }

    /**
     * The options for the dialog.
     */
    public enum Options {
        /**
         * Result of the dialog, read through getOption.
         */
        Cancel, Save
    };
    
    /**
     * Constructor.
     * 
     * @param owner
     * @param title
     * @param fields
     */
    public TransformRuleEditor(Frame owner, String title, List<Field> fields) {
        // Passing true makes the dialog modal, so setVisible(true) blocks the caller until Save or
        // Cancel hides it.
        super(owner, title, true);
        // Must run before initialize, which attaches listeners to the buttons and text field built
        // here.
        setupUi();
        // Both editor lists must exist before setModel or the Add buttons can add editors.
        this.conditionEditors = new ArrayList<ConditionEditor>();
        this.actionEditors = new ArrayList<ActionEditor>();
        LOG.trace("TransformRuleEditor(Frame, String, List<Field>)");
        this.fields = fields;
        this.cfgMgr = ConfigurationManager.getInstance();
        initialize();
        Container c = getContentPane();
        c.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(10, 10, 10, 10);
        // The form is anchored at the top and stretched only horizontally within the content pane.
        c.add(transformRulePanel, gbc);
        // Sizes the dialog to the preferred sizes set in setupUi.
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Wires up the button and text field listeners.
     */
    private void initialize() {
        LOG.trace("initialize()");
        // Cancel is the default, so closing the window by other means (JDialog hides by default)
        // leaves getModel returning null.
        this.option = Options.Cancel;
        // Lets the anonymous listeners hide this dialog.
        final TransformRuleEditor editor = this;

        /*
         * ActionListeners for buttons.
         */
        cancelBtn.addActionListener(new ActionListener() {
            // Cancel discards the model reference and hides the dialog, which returns control to
            // the code that showed it.
            public void actionPerformed(ActionEvent e) {
                option = Options.Cancel;
                model = null;
                editor.setVisible(false);
            }
        });
        saveBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // On a name clash the dialog stays open, and the whole name is selected so typing
                // replaces it. If the rule being edited is itself in the existing list, its
                // unchanged name counts as a clash.
                if (nameExists(ruleNameTxt.getText())) {
                    displayErrorDialog(ruleNameTxt.getText());
                    ruleNameTxt.requestFocusInWindow();
                    ruleNameTxt.setSelectionStart(0);
                    ruleNameTxt.setSelectionEnd(ruleNameTxt.getText().length());
                } else {
                    option = Options.Save;
                    editor.setVisible(false);
                }
            }
        });
        addConditionBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A null condition gives a blank editor row; the same holds for actions.
                addConditionEditor(null);
            }
        });
        addActionBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addActionEditor(null);
            }
        });

        // Every edit of the name text re-evaluates whether Save may be enabled.
        ruleNameTxt.getDocument().addDocumentListener(new DocumentListener() {
            
            public void insertUpdate(DocumentEvent e) {
                checkForChange(e);
            }

            public void removeUpdate(DocumentEvent e) {
                checkForChange(e);
            }

            public void changedUpdate(DocumentEvent e) {
                checkForChange(e);
            }

            private void checkForChange(DocumentEvent e) {
                enableSaveButton();
            }
        });
    }

    /**
     * Enables the Save button when a name, a condition and an action are present.
     */
    private void enableSaveButton() {
    	LOG.trace("enableSaveButton()");
        
        // Any exception, such as one from reading the document text, is swallowed and leaves
        // Save's state as it was.
        try {
            boolean nameExists = false;
            Document doc = this.ruleNameTxt.getDocument();
            
            if ( doc != null ) {
                int length = doc.getLength();
                String tmp = doc.getText(0, length);
                // The name counts only when non-blank after trimming, so "   " keeps Save
                // disabled.
                nameExists = (tmp != null) && (tmp.trim().length() > 0);
            }
            boolean conditionExists = conditionEditors.size() > 0;
            boolean actionExists = actionEditors.size() > 0;
            // For example, a name and two conditions but no actions leaves Save disabled.
            saveBtn.setEnabled(nameExists & conditionExists & actionExists);
        } catch (Exception ignored) {
        }
        
    }

    /**
     * Sets the model for editing.
     * 
     * @param model
     */
    public void setModel(Rule model) {
        LOG.trace("setModel(Rule)");
        // Resetting the option stops a reused dialog from reporting an earlier Save.
        this.model = model;
        this.option = Options.Cancel;
        // Editors for the model's conditions and actions are added after any editors already
        // shown.
        modelToView(model);
    }

    /**
     * Tells the editor what the existing rules are.
     * 
     * @param newExistingRules
     */
    public void setExistingRules(List<Rule> newExistingRules) {
        this.existingRules = newExistingRules;
    }

    /**
     * Returns true if the name already exists
     * 
     * @param name
     * @return
     */
    public boolean nameExists(String name) {
        boolean retc = false;
        
        // The list must be non-null here.
        for ( Rule rule : this.existingRules ) {
            // The match ignores case but not spaces: "rule1" clashes with "Rule1", while " Rule1"
            // does not.
            if ( rule.getName().equalsIgnoreCase(name) ) {
                retc = true;
                break;
            }
        }
         
        return retc;
    }
    
    /**
     * Updates the UI from the model.
     * 
     * @param model
     */
    private void modelToView(Rule model) {
        LOG.trace("modelToView(Rule)");
        // With no model the form keeps its blank state, which is the path for creating a new rule.
        if (model == null) {
            return;
        }
        ruleNameTxt.setText(model.getName());
        enableRuleChkbx.setSelected(model.isEnabled());

        List<Condition> conditions = model.getConditions();
        if (conditions != null) {
            for (Condition condition : conditions) {
                // Each add also updates the Add button and Save button states, so a loaded rule
                // can enable Save at once.
                addConditionEditor(condition);
            }
        }
        List<Action> actions = model.getActions();
        if (actions != null) {
            for (Action action : actions) {
                addActionEditor(action);
            }
        }
    }

    /**
     * Returns the result option.
     * 
     * @return
     */
    public Options getOption() {
    	LOG.trace("getOption()");
        return this.option;
    }

    /**
     * Gets the model.
     * 
     * @return
     */
    public Rule getModel() {
    	LOG.trace("getModel()");
        // Anything other than Save yields null, so a cancelled dialog never changes the caller's
        // Rule.
        if (this.option != Options.Save) {
            return null;
        }
        // Its return value is unused; it writes into the model field, which is what is returned.
        viewToModel();
        return this.model;
    }

    /**
     * Updates the model from the UI.
     * 
     * @return
     */
    private Rule viewToModel() {
    	LOG.trace("viewToModel()");

        if (model == null) {
            // A new Rule is created only when setModel passed null or was never called.
            model = new Rule();
        }
        // A Rule given to setModel is changed in place, so the caller's object already shows the
        // edits.
        model.setName(this.ruleNameTxt.getText());
        model.setEnabled(enableRuleChkbx.isSelected());

        if (this.conditionEditors != null) {
            // Fresh lists replace the old ones, in the order the editors appear on screen.
            List<Condition> newList = new ArrayList<Condition>();
            for (ConditionEditor ce : this.conditionEditors) {
                Condition c = ce.getCondition();
                newList.add(c);
            }
            model.setConditions(newList);
        }

        if (actionEditors != null) {
            List<Action> newList = new ArrayList<Action>();
            for (ActionEditor ae : this.actionEditors) {
                Action a = ae.getAction();
                newList.add(a);
            }
            model.setActions(newList);
        }

        return null;
    }

    /**
     * Returns the underlying panel.
     * 
     * @return
     */
    public JPanel getPanel() {
        return this.transformRulePanel;
    }

    /**
     * Adds a condition editor.
     * 
     * @param condition
     */
    private void addConditionEditor(Condition condition) {
    	LOG.trace("addConditionPanel(Condition)");
        // The editor receives the field list before its condition, which it may need in order to
        // show the condition.
        ConditionEditor editor = new ConditionEditor();
        editor.setFields(this.fields);
        editor.setCondition(condition);
        // The row is placed before the editor is appended, so its grid row is the old list size:
        // 0, 1, 2 and so on.
        addEditorToDisplay(editor);
        this.conditionEditors.add(editor);
        // For example, after the fifth condition the Add button is disabled until a row is
        // deleted.
        this.addConditionBtn.setEnabled(this.conditionEditors.size() < MAX_CONDITIONS);
        enableSaveButton();
    }

    /**
     * Adds an action editor.
     * 
     * @param action
     */
    private void addActionEditor(Action action) {
    	LOG.trace("addActionPanel(Action)");
        ActionEditor editor = new ActionEditor();
        editor.setFields(this.fields);
        editor.setAction(action);
        addEditorToDisplay(editor);
        this.actionEditors.add(editor);
        this.addActionBtn.setEnabled(this.actionEditors.size() < MAX_ACTIONS);
        enableSaveButton();
    }

    /**
     * Adds the item to the container.
     * 
     * @param editor
     */
    private void addEditorToDisplay(JPanel editor) {
	    	LOG.trace("addEditorToDisplay(JPanel)");
        JPanel basePanel;
        JScrollPane scroller;
        int position;
        // Anything that is not a ConditionEditor is treated as an action editor.
        if (editor instanceof ConditionEditor) {
            basePanel = this.conditionsPanel;
            scroller = this.conditionsScrollPane;
            position = this.conditionEditors.size();
        } else {
            basePanel = this.actionsPanel;
            scroller = this.actionsScrollPane;
            position = this.actionEditors.size();
        }

        // Each row is its own panel holding the editor, a stretching spacer and a delete button,
        // so a row can be handled as one unit.
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // The row index comes from the current list size, which keeps rows in insertion order.
        gbc.gridy = position;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.anchor = GridBagConstraints.LINE_START;
        basePanel.add(panel, gbc);
        
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.fill = GridBagConstraints.NONE; 
        panel.add(editor, gbc);
        {
            final JPanel spacer = new JPanel();
            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = 0;
            // The spacer's weight pushes the delete button to the right end of the row.
            gbc.weightx = 10.0;
            gbc.weighty = 0.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.CENTER;
            panel.add(spacer, gbc);
            
            // The delete button's label is read from ConfigurationManager rather than the resource
            // bundle.
            final String txt = this.cfgMgr.getString("com.dravavik.dataconnect.transformrule.delete");
            final JButton deleteBtn = new JButton(txt);
            // The listener keeps this row's editor, so it removes exactly that entry.
            deleteBtn.addActionListener(new DeleteActionListener(panel, editor));
            gbc = new GridBagConstraints();
            gbc.gridx = 2;
            gbc.gridy = 0;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            gbc.fill = GridBagConstraints.NONE; 
            gbc.anchor = GridBagConstraints.LINE_END;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets( 0, 0, 0, 0 );
            panel.add(deleteBtn, gbc);            
        }
        
        // Revalidation lays out the new row; the bar is then moved to its maximum so the newest
        // row scrolls into view.
        basePanel.revalidate();
        final JScrollBar vertical = scroller.getVerticalScrollBar();
        vertical.setValue(vertical.getMaximum());
    }

    /**
     * Listener for deleting either conditions or actions.
     */
    private class DeleteActionListener implements ActionListener {
        /**
         * Row panel and editor that this delete button belongs to.
         */
        JPanel parent;
        Object editor;

        DeleteActionListener(JPanel parent, Object editor) {
            this.parent = parent;
            this.editor = editor;
        }
        public void actionPerformed(ActionEvent e) {
            if (editor instanceof ConditionEditor) {
                // Rows are not removed one by one. All rows are cleared, the deleted editor is
                // dropped, and the remaining conditions are re-added as new editors so grid rows
                // stay contiguous. For example, deleting the second of three leaves rows 0 and 1
                // holding the first and third.
                conditionsPanel.removeAll();
                conditionEditors.remove((ConditionEditor)editor);
                // This call matters when the deleted editor was the last one, because the loop
                // below then adds nothing and so never refreshes the button.
                addConditionBtn.setEnabled(conditionEditors.size() < MAX_CONDITIONS);
                List<ConditionEditor> newList = new ArrayList<ConditionEditor>();
                newList.addAll(conditionEditors);
                // The list is emptied before re-adding because addConditionEditor appends and
                // takes its row from the list size.
                conditionEditors.clear();
                for (ConditionEditor myEd : newList) {
                    addConditionEditor(myEd.getCondition());
                }
                conditionsPanel.revalidate();
                conditionsPanel.repaint();
            } else {
                // Same rebuild as above, applied to the action rows.
                actionsPanel.removeAll();
                actionEditors.remove((ActionEditor)editor);
                addActionBtn.setEnabled(actionEditors.size() < MAX_ACTIONS);
                List<ActionEditor> newList = new ArrayList<ActionEditor>();
                newList.addAll(actionEditors);
                actionEditors.clear();
                for (ActionEditor myEd : newList) {
                    addActionEditor(myEd.getAction());
                }
                actionsPanel.revalidate();
                actionsPanel.repaint();
            }
            parent = null;
            // Needed after deleting the only condition or action, since no add call ran to turn
            // Save off.
            enableSaveButton();
        }
    };  

    /**
     * Shows an error that the rule name is already in use.
     */
    private void displayErrorDialog(String ruleName) {
        // The message pattern gets the rule name as argument {0}; the title also comes from
        // Application's strings.
        Application app = Application.getInstance();
        String msg = app.getString("com.dravavik.dataconnect.config.transform.rule.name.msg");
        msg = MessageFormat.format(msg, ruleName);
        String title = app.getString("com.dravavik.dataconnect.config.transform.rule.name.title");
        JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);        
    }
}
