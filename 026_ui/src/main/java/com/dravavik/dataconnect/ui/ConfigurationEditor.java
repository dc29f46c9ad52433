/*
 * Builds a tabbed Swing editor over one manufacturer's WorkItem and ScheduleDescription and writes
 * the edits back when asked. The constructor builds every tab first and only then registers the
 * monitors, whose listeners write into the status labels and log area built by initialize. While
 * the user edits, widgets and two models hold the working values: textFields keeps the text fields
 * by WorkItem key, fieldModel the column mapping and rulesModel the rules. Nothing reaches the
 * WorkItem or schedule until viewToModel copies these back. Run Now hands the manufacturer id to
 * ServiceManager through a SwingWorker and reports only a failure.
 */
package com.dravavik.dataconnect.ui;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.configuration.PromptedValue;
import com.dravavik.dataconnect.configuration.ScheduleDescription;
import com.dravavik.dataconnect.configuration.ScheduleDescription.Frequency;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.logger.LoggerFactory;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.operation.WorkItemConstants;
import com.dravavik.dataconnect.rule.Rule;
import com.dravavik.dataconnect.ui.engine.ServiceManager;
import com.dravavik.dataconnect.ui.monitors.LogFileChangeEvent;
import com.dravavik.dataconnect.ui.monitors.LogFileChangeListener;
import com.dravavik.dataconnect.ui.monitors.RunTimePropertiesChangeEvent;
import com.dravavik.dataconnect.ui.monitors.RunTimePropertiesChangeListener;
import com.dravavik.dataconnect.ui.monitors.RunTimePropertiesModel;
import com.dravavik.dataconnect.utilities.RunTimePropertiesUtilities;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * Editor of one licensed manufacturer's configuration: settings, prompted values, extract,
 * e-mail alerts, schedule, field mapping, transform rules, run times, history log and Run Now.
 * The panel is built in the constructor (on the event thread); viewToModel writes the edits back
 * into the WorkItem and the ScheduleDescription.
 */
public class ConfigurationEditor {

    private static final Logger LOG = Logger.getLogger(ConfigurationEditor.class);

    /**
     * getString puts this before every label key, so "tab.general" is looked up as
     * com.dravavik.dataconnect.config.tab.general through Application.
     */
    private static final String KEY_PREFIX = "com.dravavik.dataconnect.config.";

    private final WorkItem workItem;
    private final ScheduleDescription scheduleDescription;
    /**
     * Read once in the constructor and then used for the prompted values, the field list, bundle
     * labels, filtering monitor events and the run request.
     */
    private final String mfgId;
    private final ConfigurationManager cfgMgr;

    /**
     * The text fields, each under the WorkItem key it edits.
     */
    private final Map<String, JTextField> textFields = new LinkedHashMap<String, JTextField>();

    private JPanel panel;
    /**
     * The three combos hold enum values() in declaration order, which is why viewToModel can map
     * the selected index back with byOrdinal.
     */
    private JComboBox transferModeCmbx;
    private JComboBox extractTypeCmbx;
    private JComboBox encryptionCmbx;
    private JCheckBox scheduleEnabledChkbx;
    private JComboBox frequencyCmbx;
    /**
     * Spinners are built from int values, so their values are Integer and the casts in viewToModel
     * hold.
     */
    private JSpinner hoursSpnr;
    private JSpinner minutesSpnr;
    private JComboBox dayOfWeekCmbx;
    /**
     * fieldModel and rulesModel are the working copies of the mapping and rules; the WorkItem
     * keeps its old lists until viewToModel.
     */
    private FieldTableModel fieldModel;
    private DefaultListModel rulesModel;
    private JList rulesList;
    /**
     * Created in createStatus and written only by the monitor listeners, through
     * EventQueue.invokeLater.
     */
    private JLabel lastRunLbl;
    private JLabel lastSuccessfulRunLbl;
    private JLabel nextRunLbl;
    private JTextArea logTxt;

    /**
     * Creates a new ConfigurationEditor instance.
     * @param workItem the manufacturer's configuration (holds manufacturerId).
     * @param scheduleDescription the manufacturer's schedule.
     */
    public ConfigurationEditor(WorkItem workItem, ScheduleDescription scheduleDescription) {
        LOG.trace("ConfigurationEditor(WorkItem, ScheduleDescription)");
        this.workItem = workItem;
        this.scheduleDescription = scheduleDescription;
        this.mfgId = workItem.getString(WorkItemConstants.MANUFACTURER_ID_KEY);
        this.cfgMgr = ConfigurationManager.getInstance();
        // initialize must come before addMonitors, since the listeners write into lastRunLbl,
        // nextRunLbl and logTxt, which initialize creates.
        initialize();
        addMonitors();
    }

    /**
     * Get Panel.
     * @return the editor's panel.
     */
    public JPanel getPanel() {
        LOG.trace("getPanel()");
        return panel;
    }

    /**
     * Get Work Item.
     * @return the edited WorkItem.
     */
    public WorkItem getWorkItem() {
        LOG.trace("getWorkItem()");
        return workItem;
    }

    /**
     * Get Schedule Description.
     * @return the edited schedule.
     */
    public ScheduleDescription getScheduleDescription() {
        LOG.trace("getScheduleDescription()");
        return scheduleDescription;
    }

    private void initialize() {
        LOG.trace("initialize()");
        JTabbedPane tabs = new JTabbedPane();

        // The local form is reused for each section and tab; the tabs appear as General, Extract,
        // Fields, Rules, Alerts, Schedule and Status.
        JPanel form = createForm();
        addText(form, "general.description", WorkItemConstants.GENERAL_DESCRIPTION, false);
        transferModeCmbx = addCombo(form, "general.transfermode", WorkItemConstants.GENERAL_TRANSFER_MODE,
                                    WorkItemConstants.TransferMode.values());
        // The manufacturer's own values, labelled from its bundle, each stored under its name.
        for (PromptedValue pv : cfgMgr.getPromptedValues(mfgId)) {
            String label = cfgMgr.getManufacturerSpecificString(mfgId, pv.getDescriptionKey());
            // addTextField is called directly, not through addText, because the label comes from
            // the manufacturer's bundle and must not get KEY_PREFIX.
            addTextField(form, label, pv.getName(), pv.getType() == PromptedValue.Type.Password);
        }
        tabs.addTab(getString("tab.general"), top(form));

        JPanel extract = createForm();
        extractTypeCmbx = addCombo(extract, "extract.type", WorkItemConstants.EXTRACT_TYPE,
                                   WorkItemConstants.ExtractType.values());
        // Each extract section is its own form, added to extract by addSection, so it takes a
        // full-width, titled row.
        form = createForm();
        addText(form, "extract.delimiter", WorkItemConstants.EXTRACT_DELIMITER_KEY, false);
        addText(form, "extract.textqualifier", WorkItemConstants.EXTRACT_TEXT_QUALIFIER_KEY, false);
        addText(form, "extract.encoding", WorkItemConstants.EXTRACT_ENCODING_KEY, false);
        addText(form, "extract.numheaders", WorkItemConstants.EXTRACT_NUM_HEADERS_KEY, false);
        addText(form, "extract.numfooters", WorkItemConstants.EXTRACT_NUM_FOOTERS_KEY, false);
        addSection(extract, "extract.file", form);
        form = createForm();
        addText(form, "extract.database.driver", WorkItemConstants.EXTRACT_DATABASE_DRIVER, false);
        addText(form, "extract.database.urltemplate", WorkItemConstants.EXTRACT_DATABASE_URL_TEMPLATE, false);
        addText(form, "extract.database.server", WorkItemConstants.EXTRACT_DATABASE_SERVER, false);
        addText(form, "extract.database.port", WorkItemConstants.EXTRACT_DATABASE_PORT, false);
        addText(form, "extract.database.name", WorkItemConstants.EXTRACT_DATABASE_NAME, false);
        addText(form, "extract.database.user", WorkItemConstants.EXTRACT_DATABASE_USER_ID, false);
        addText(form, "extract.database.password", WorkItemConstants.EXTRACT_DATABASE_PASSWORD, true);
        addText(form, "extract.database.sql", WorkItemConstants.EXTRACT_DATABASE_SQL, false);
        addSection(extract, "extract.database", form);
        form = createForm();
        addText(form, "extract.excel.numheaders", WorkItemConstants.EXCEL_EXTRACT_NUM_HEADERS_KEY, false);
        addText(form, "extract.excel.numfooters", WorkItemConstants.EXCEL_EXTRACT_NUM_FOOTERS_KEY, false);
        addSection(extract, "extract.excel", form);
        tabs.addTab(getString("tab.extract"), top(extract));

        tabs.addTab(getString("tab.fields"), createFieldMapping());
        tabs.addTab(getString("tab.rules"), createTransformRules());

        form = createForm();
        addText(form, "alerts.server", WorkItemConstants.ALERTS_EMAIL_SERVER, false);
        addText(form, "alerts.port", WorkItemConstants.ALERTS_EMAIL_SERVER_PORT, false);
        addText(form, "alerts.from", WorkItemConstants.ALERTS_EMAIL_FROM_ADDRESS, false);
        addText(form, "alerts.to", WorkItemConstants.ALERTS_EMAIL_TO_ADDRESSES, false);
        addText(form, "alerts.user", WorkItemConstants.ALERTS_EMAIL_SERVER_USER_ID, false);
        addText(form, "alerts.password", WorkItemConstants.ALERTS_EMAIL_SERVER_PASSWORD, true);
        encryptionCmbx = addCombo(form, "alerts.encryption", WorkItemConstants.ALERTS_EMAIL_ENCRYPTION,
                                  WorkItemConstants.EncryptionType.values());
        tabs.addTab(getString("tab.alerts"), top(form));

        tabs.addTab(getString("tab.schedule"), top(createSchedule()));
        tabs.addTab(getString("tab.status"), createStatus());

        // The panel is created last, so getPanel returns it only after every tab is in place.
        panel = new JPanel(new BorderLayout());
        panel.add(tabs, BorderLayout.CENTER);
    }

    private JPanel createSchedule() {
        LOG.trace("createSchedule()");
        JPanel form = createForm();
        scheduleEnabledChkbx = new JCheckBox();
        scheduleEnabledChkbx.setSelected(scheduleDescription.isEnabled());
        addRow(form, getString("schedule.enabled"), scheduleEnabledChkbx);
        frequencyCmbx = new JComboBox(Frequency.values());
        frequencyCmbx.setSelectedItem(scheduleDescription.getFrequency());
        addRow(form, getString("schedule.frequency"), frequencyCmbx);
        // SpinnerNumberModel throws IllegalArgumentException when the stored hours lie outside 0
        // to 23; minutes are bounded to 0 to 59 the same way.
        hoursSpnr = new JSpinner(new SpinnerNumberModel(scheduleDescription.getHours(), 0, 23, 1));
        addRow(form, getString("schedule.hours"), hoursSpnr);
        minutesSpnr = new JSpinner(new SpinnerNumberModel(scheduleDescription.getMinutes(), 0, 59, 1));
        addRow(form, getString("schedule.minutes"), minutesSpnr);
        // getDayOfWeek is zero-based from Sunday; getWeekdays holds Sunday to Saturday at 1 to 7.
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        // copyOfRange's end is exclusive, so indexes 1 to 7 give seven names, with Sunday at combo
        // index 0.
        dayOfWeekCmbx = new JComboBox(Arrays.copyOfRange(weekdays, 1, 8));
        // A stored day of 0 selects Sunday and 6 Saturday; setSelectedIndex throws
        // IllegalArgumentException for any value outside -1 to 6.
        dayOfWeekCmbx.setSelectedIndex(scheduleDescription.getDayOfWeek());
        addRow(form, getString("schedule.dayofweek"), dayOfWeekCmbx);
        // The extract-from date is a plain text field, so it goes back through textFields rather
        // than setCronExpression.
        addText(form, "schedule.extractfromdate", WorkItemConstants.SCHEDULE_EXTRACT_FROM_DATE, false);
        return form;
    }

    private JComponent createFieldMapping() {
        LOG.trace("createFieldMapping()");
        // Rows come from the manufacturer's declared fields; the WorkItem's current mapping only
        // fills in the column numbers.
        fieldModel = new FieldTableModel(cfgMgr.getFields(mfgId), workItem.getMappedFields());
        JTable table = new JTable(fieldModel);
        // AbstractTableModel reports Object.class for every column, so this renderer draws both
        // the name and the column cells.
        table.setDefaultRenderer(Object.class, new RequiredFieldCellRenderer());
        return new JScrollPane(table);
    }

    private JComponent createTransformRules() {
        LOG.trace("createTransformRules()");
        rulesModel = new DefaultListModel();
        // The list model is filled once; later adds, edits and deletes change only it until
        // viewToModel passes getRules to the WorkItem.
        for (Rule rule : workItem.getTransformRules()) {
            rulesModel.addElement(rule);
        }
        rulesList = new JList(rulesModel);
        JPanel buttons = new JPanel();
        JButton button = new JButton(getString("rules.add"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Index -1 tells editRule to add a new rule instead of replacing one.
                editRule(-1);
            }
        });
        buttons.add(button);
        button = new JButton(getString("rules.edit"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // With no selection getSelectedIndex is -1 and the button does nothing; Delete
                // guards the same way.
                if (rulesList.getSelectedIndex() != -1) {
                    editRule(rulesList.getSelectedIndex());
                }
            }
        });
        buttons.add(button);
        button = new JButton(getString("rules.delete"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (rulesList.getSelectedIndex() != -1) {
                    rulesModel.remove(rulesList.getSelectedIndex());
                }
            }
        });
        buttons.add(button);
        JPanel rules = new JPanel(new BorderLayout());
        rules.add(new JScrollPane(rulesList), BorderLayout.CENTER);
        rules.add(buttons, BorderLayout.SOUTH);
        return rules;
    }

    /**
     * Adds (index -1) or edits a rule in the TransformRuleEditor; the rule's own name does not
     * count as taken.
     */
    private void editRule(int index) {
        LOG.trace("editRule(int)");
        // getRules builds a fresh list, so removing from it below leaves rulesModel untouched.
        List<Rule> otherRules = getRules();
        Rule rule = null;
        if (index != -1) {
            // Removing the edited rule both yields the rule to edit and drops it from the names
            // counted as taken; for rules A, B, C and index 1, rule is B and otherRules is A, C.
            rule = otherRules.remove(index);
        }
        TransformRuleEditor editor = new TransformRuleEditor(Application.getInstance().getMainWindow(),
                                                             getString("rules.title"), cfgMgr.getFields(mfgId));
        editor.setExistingRules(otherRules);
        editor.setModel(rule);
        // The option and model are read as soon as setVisible returns.
        editor.setVisible(true);
        // Any option other than Save leaves the list as it was.
        if (editor.getOption() == TransformRuleEditor.Options.Save) {
            Rule saved = editor.getModel();
            if (index == -1) {
                rulesModel.addElement(saved);
            } else {
                // set keeps the edited rule at its old position rather than moving it to the end.
                rulesModel.set(index, saved);
            }
        }
        // The editor is disposed whether or not the rule was saved.
        editor.dispose();
    }

    private List<Rule> getRules() {
        LOG.trace("getRules()");
        List<Rule> rules = new ArrayList<Rule>();
        for (Object rule : rulesModel.toArray()) {
            rules.add((Rule) rule);
        }
        return rules;
    }

    private JComponent createStatus() {
        LOG.trace("createStatus()");
        JPanel form = createForm();
        lastRunLbl = new JLabel();
        // Each status label is named by its run-time properties key.
        lastRunLbl.setName(RunTimePropertiesUtilities.LAST_RUN_KEY);
        addRow(form, getString("status.lastrun"), lastRunLbl);
        lastSuccessfulRunLbl = new JLabel();
        lastSuccessfulRunLbl.setName(RunTimePropertiesUtilities.LAST_SUCCESSFUL_RUN_KEY);
        addRow(form, getString("status.lastsuccessfulrun"), lastSuccessfulRunLbl);
        nextRunLbl = new JLabel();
        nextRunLbl.setName(RunTimePropertiesUtilities.NEXT_RUN_KEY);
        addRow(form, getString("status.nextrun"), nextRunLbl);
        JButton runNowBtn = new JButton(getString("status.runnow"));
        runNowBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                runNow();
            }
        });
        // The empty label keeps the Run Now button in the second column, under the values.
        addRow(form, "", runNowBtn);
        logTxt = new JTextArea();
        logTxt.setEditable(false);
        JScrollPane logScroller = new JScrollPane(logTxt);
        logScroller.setBorder(BorderFactory.createTitledBorder(getString("status.log")));
        JPanel status = new JPanel(new BorderLayout());
        // The form sits at NORTH so the log area in CENTER takes the remaining height.
        status.add(form, BorderLayout.NORTH);
        status.add(logScroller, BorderLayout.CENTER);
        return status;
    }

    /**
     * Registers for the run times and the history log. The listeners hear every manufacturer on
     * the timer thread, so each keeps to this one and updates Swing on the event thread.
     */
    private void addMonitors() {
        LOG.trace("addMonitors()");
        Application app = Application.getInstance();
        app.addRunTimePropertiesChangeListener(new RunTimePropertiesChangeListener() {
            public void stateChanged(RunTimePropertiesChangeEvent e) {
                final RunTimePropertiesModel model = e.getRunTimePropertiesModel();
                // Events for other manufacturers, or with a null id, fail this test and are
                // ignored.
                if (mfgId.equals(model.getManufacturerId())) {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            lastRunLbl.setText(format(model.getLastRun()));
                            lastSuccessfulRunLbl.setText(format(model.getLastSuccessfulRun()));
                            nextRunLbl.setText(format(model.getNextRun()));
                        }
                    });
                }
            }
        });
        app.addLogFileChangeListener(new LogFileChangeListener() {
            public void stateChanged(LogFileChangeEvent e) {
                if (mfgId.equals(e.getManufacturerId())) {
                    // The log file is read on the listener's thread before invokeLater, so only
                    // setText runs on the event thread; contents is final so the Runnable can
                    // capture it.
                    final String contents = LoggerFactory.loadLogFile(mfgId);
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            logTxt.setText(contents);
                        }
                    });
                }
            }
        });
        // Both checks are created for this manufacturer after the two listeners are registered.
        app.createRunTimePropertiesCheck(mfgId);
        app.createLogFileCheck(mfgId);
    }

    private String format(Date date) {
        LOG.trace("format(Date)");
        // A null date gives an empty label; other dates use the default locale's date-time style.
        return date == null ? "" : DateFormat.getDateTimeInstance().format(date);
    }

    /**
     * Sends run to the engine; an engine that cannot be reached gives a message.
     */
    private void runNow() {
        LOG.trace("runNow()");
        SwingWorker worker = new SwingWorker() {

            public Object construct() {
                try {
                    // Only a RuntimeException is turned into FALSE; any other Throwable is not
                    // caught here.
                    new ServiceManager().runManufacturer(mfgId);
                    return Boolean.TRUE;
                } catch (RuntimeException e) {
                    return Boolean.FALSE;
                }
            }

            public void finished() {
                // A FALSE result shows an error dialog over the panel; a successful run shows
                // nothing.
                if (!((Boolean) getValue())) {
                    JOptionPane.showMessageDialog(panel, getString("runnow.error"), getString("runnow.errortitle"),
                                                  JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.start();
    }

    /**
     * Writes each edited value back into the WorkItem and the ScheduleDescription; values the
     * editor does not show stay as they were.
     */
    public void viewToModel() {
        LOG.trace("viewToModel()");
        for (Map.Entry<String, JTextField> entry : textFields.entrySet()) {
            String value = entry.getValue().getText();
            // An empty field leaves an absent key absent.
            if (value.length() > 0 || workItem.getString(entry.getKey()) != null) {
                workItem.setProperty(entry.getKey(), value);
            }
        }
        // The combo always has a selection, so byOrdinal gets an index from 0 up; a stored value
        // that matched no constant is saved as the first constant.
        workItem.setProperty(WorkItemConstants.GENERAL_TRANSFER_MODE,
                             WorkItemConstants.TransferMode.byOrdinal(transferModeCmbx.getSelectedIndex()).toString());
        workItem.setProperty(WorkItemConstants.EXTRACT_TYPE,
                             WorkItemConstants.ExtractType.byOrdinal(extractTypeCmbx.getSelectedIndex()).toString());
        workItem.setProperty(WorkItemConstants.ALERTS_EMAIL_ENCRYPTION,
                             WorkItemConstants.EncryptionType.byOrdinal(encryptionCmbx.getSelectedIndex()).toString());
        // The mapping and the rules are replaced as whole lists, not merged with the WorkItem's
        // old ones.
        workItem.setMappedFields(fieldModel.getMappedFields());
        workItem.setTransformRules(getRules());
        // The day index is zero-based from Sunday, the same base createSchedule used when
        // selecting it.
        scheduleDescription.setCronExpression(Frequency.byOrdinal(frequencyCmbx.getSelectedIndex()),
                                              (Integer) hoursSpnr.getValue(), (Integer) minutesSpnr.getValue(),
                                              dayOfWeekCmbx.getSelectedIndex());
        // Enabled is written separately, so turning the schedule off still keeps the chosen
        // frequency and time.
        scheduleDescription.setEnabled(scheduleEnabledChkbx.isSelected());
    }

    private String getString(String key) {
        LOG.trace("getString(String)");
        // Every UI label goes through here, so label keys are given without the prefix.
        return Application.getInstance().getString(KEY_PREFIX + key);
    }

    private JPanel createForm() {
        LOG.trace("createForm()");
        // GridBagLayout lets addRow and addSection place children by explicit row and column.
        return new JPanel(new GridBagLayout());
    }

    /**
     * Keeps a form at the top left of its tab.
     */
    private JComponent top(JPanel form) {
        LOG.trace("top(JPanel)");
        JPanel holder = new JPanel(new BorderLayout());
        // At NORTH the form keeps its preferred height, and the scroll pane scrolls it when the
        // tab is smaller.
        holder.add(form, BorderLayout.NORTH);
        return new JScrollPane(holder);
    }

    private void addSection(JPanel form, String titleKey, JPanel section) {
        LOG.trace("addSection(JPanel, String, JPanel)");
        section.setBorder(BorderFactory.createTitledBorder(getString(titleKey)));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // Each row adds two components, so after three rows the count is 6 and the section lands
        // at gridy 6; GridBagLayout gives the unused rows no height.
        gbc.gridy = form.getComponentCount();
        // Spanning two columns lets the section cover both the label and value columns of the
        // outer form.
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);
        form.add(section, gbc);
    }

    private void addRow(JPanel form, String label, JComponent component) {
        LOG.trace("addRow(JPanel, String, JComponent)");
        // Rows follow whatever the form already holds.
        int row = form.getComponentCount();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // Label and value share one gridy: in an empty form, row 0 puts the label at column 0 and
        // the component at column 1.
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 5, 3, 10);
        form.add(new JLabel(label), gbc);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 0, 3, 5);
        form.add(component, gbc);
    }

    private void addText(JPanel form, String labelKey, String key, boolean password) {
        LOG.trace("addText(JPanel, String, String, boolean)");
        addTextField(form, getString(labelKey), key, password);
    }

    /**
     * Adds a text field for the WorkItem key.
     */
    private void addTextField(JPanel form, String label, String key, boolean password) {
        LOG.trace("addTextField(JPanel, String, String, boolean)");
        // Both kinds are 25 columns wide; a JPasswordField masks what is typed.
        JTextField field = password ? new JPasswordField(25) : new JTextField(25);
        field.setName(key);
        // setText with null clears the field, so a missing key shows as empty.
        field.setText(workItem.getString(key));
        // A key added twice keeps only the later field in textFields, so only that field is
        // written back, though both stay on screen.
        textFields.put(key, field);
        addRow(form, label, field);
    }

    private JComboBox addCombo(JPanel form, String labelKey, String key, Enum<?>[] values) {
        LOG.trace("addCombo(JPanel, String, String, Enum[])");
        JComboBox combo = new JComboBox(values);
        combo.setName(key);
        // The stored value is the constant's name.
        for (Enum<?> value : values) {
            // The stored value is compared to each constant's name exactly, case included; with no
            // match the combo keeps its default first item.
            if (value.name().equals(workItem.getString(key))) {
                combo.setSelectedItem(value);
            }
        }
        addRow(form, getString(labelKey), combo);
        return combo;
    }

    /**
     * The manufacturer's fields with their source columns (1 for the first); fields with no
     * column are left unmapped.
     */
    private class FieldTableModel extends AbstractTableModel {

        private final List<Field> fields;
        /**
         * Parallel to fields: columns[i] is the one-based source column of fields.get(i), or null
         * when unmapped.
         */
        private final Integer[] columns;

        FieldTableModel(List<Field> fields, List<Field> mappedFields) {
            this.fields = fields;
            this.columns = new Integer[fields.size()];
            Map<String, Integer> positions = new HashMap<String, Integer>();
            for (Field mapped : mappedFields) {
                // If the mapping lists a name twice, the later position wins.
                positions.put(mapped.getName(), mapped.getPosition());
            }
            for (int i = 0; i < fields.size(); i++) {
                Integer position = positions.get(fields.get(i).getName());
                // Stored positions are zero-based, so position 0 shows as column 1.
                columns[i] = position == null ? null : position + 1;
            }
        }

        public int getRowCount() {
            return fields.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return getString(column == 0 ? "fields.name" : "fields.position");
        }

        /**
         * Column -1 gives the row's Field, for the RequiredFieldCellRenderer.
         */
        public Object getValueAt(int row, int column) {
            Field field = fields.get(row);
            // Column 0 gives the name and column 1 the column number, which may be null.
            return column == -1 ? field : column == 0 ? field.getName() : columns[row];
        }

        public boolean isCellEditable(int row, int column) {
            // Only the column number can be edited; the field names are fixed.
            return column == 1;
        }

        public void setValueAt(Object value, int row, int column) {
            String text = value == null ? "" : value.toString().trim();
            try {
                // "3" stores 3 and blank text stores null, unmapping the field; text like "abc"
                // logs a warning and keeps the earlier value.
                columns[row] = text.length() == 0 ? null : Integer.valueOf(text);
            } catch (NumberFormatException e) {
                LOG.warn("Not a column number - " + text);
            }
            // The cell is refreshed even after a rejected entry, so it shows the kept value again.
            fireTableCellUpdated(row, column);
        }

        /**
         * The mapped fields in column order, as the extract and FieldGenerator read them.
         */
        List<Field> getMappedFields() {
            List<Field> mapped = new ArrayList<Field>();
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                if (columns[i] != null) {
                    // The one-based column goes back to a zero-based position, so column 3 becomes
                    // 2; type, format and required come from the declared field.
                    mapped.add(new Field(columns[i] - 1, field.getName(), field.getType(), field.getFormat(),
                                         field.isRequired()));
                }
            }
            // Collections.sort is stable, so fields given the same column stay in table order.
            Collections.sort(mapped, new Comparator<Field>() {
                public int compare(Field a, Field b) {
                    return a.getPosition() - b.getPosition();
                }
            });
            return mapped;
        }
    }
}
