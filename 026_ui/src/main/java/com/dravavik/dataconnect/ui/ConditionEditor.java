package com.dravavik.dataconnect.ui;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.rule.Condition;
import com.dravavik.dataconnect.rule.ConditionFactory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Simple JPanel that provides a pair of combo boxes
 * to allow for the selection and edtiing of Conditions.
 */
public class ConditionEditor
extends JPanel
{
  private static final Logger LOG = Logger.getLogger(ConditionEditor.class);
  private JPanel conditionEditorPanel;
  private JComboBox conditionCmbx;
  private ComparatorEditor comparatorEditor;
  private List<String> conditionKeys;

  /**
   * Creates a new ConditionEditor.
   */
  public ConditionEditor()
  {
    // Initiailize the GUI.
    $$$setupUI$$$();
    LOG.trace("ConditionEditor()");
    // Add the content to the instance.
    final GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets = new Insets(0, 0, 0, 0);
    add(conditionEditorPanel, gbc);
    // Load the list of domain appropriate conditions 
    // and display the appropriate parameters.
    initialize();
    // Add a listener to the condition selection list.
    // Display the appropriate parameters for the condition
    // selected.
    conditionCmbx.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(final ActionEvent e)
        {
          displayConditionArguments();
        }

      }
    );
    // Display the first item in the condition list.
    conditionCmbx.setSelectedIndex(0);
    // Remove the comparator.
    comparatorEditor.setComparator(null);
  }


  /**
   * This method loads the conditions list and displays
   * the appropriate parameters based on the
   * variable type.
   */
  private void initialize()
  {
    LOG.trace("initialize()");
    // Get the list of conditions applicable to the data domain.
    conditionKeys = ConditionFactory.getConditionDisplayKeys();
    // Get the names of the Conditions for display.
    final String[] names = EditorUtils.getNames(conditionKeys);
    // Display the names of the Conditions to choose.
    conditionCmbx.setModel(new DefaultComboBoxModel(names));
  }

  /**
   * This method allows for the setting of the fields used to generate the
   * field selection field of the Condition component.
   *
   * @param fields the list of Fields used to populate the Field selection
   *        combo box.<br>
   */
  public void setFields(List<Field> fields)
  {
    LOG.trace("setFields(List<Field>)");
    comparatorEditor.setFields(fields);
  }

  /**
   * This method populates the view with the provided condition.
   *
   * @param condition the Condition to be represented.
   */
  public void setCondition(final Condition condition)
  {
    LOG.trace("setCondition(Condition)");
    modelToView(condition);
  }

  /**
   * This method returns an instance of the Condition
   * represented in the view.
   *
   * @return a Condition representing the current view.<br>
   */
  public Condition getCondition()
  {
    LOG.trace("getCondition()");
    return viewToModel();
  }

  /**
   * This method provides a method for displaying specific Condition components.
   * This specific method handles the display of Condition metadata.
   *
   * @param condition the Condition to be represented.
   */
  private void modelToView(final Condition condition)
  {
    LOG.trace("modelToView(Condition)");
    // Return if the Condition is null.
    if (condition == null)
    {
      return;
    }

    // Set the Condition type combo box.
    final int index = EditorUtils.getIndex(condition.getDisplayLabel(), conditionKeys);
    if (index == EditorUtils.NOT_FOUND)
    {
      return;
    }
    conditionCmbx.setSelectedIndex(index);

    // Set the Comparator for this Condition.
    comparatorEditor.setComparator(condition.getComparator());
  }

  /**
   * This method retrieves the current Condition component's Condition.
   *
   * @return returns the Condition represented in this component.<br>
   */
  private Condition viewToModel()
  {
    LOG.trace("viewToModel()");
    // Retrieve the condition type from the label list.
    final String name = conditionKeys.get(conditionCmbx.getSelectedIndex());
    // Create the Condition.
    final Condition c = getConditionInstance(name);
    if (c != null && c.requiredComparator())
    {
      // Set the Comparator for this Condition.
      c.setComparator(comparatorEditor.getComparator());
    }
    return c;
  }

  /**
   * This method handles the selection of a Condition.
   * All Condition specific parameters are displayed
   * after the Condition is determined.  If no
   * parameters apply to a Condition, no fields or
   * labels are displayed.
   */
  private void displayConditionArguments()
  {
    LOG.trace("displayConditionArguments()");
    // Retrieve the index of the selected condition list item.
    final int index = conditionCmbx.getSelectedIndex();
    // Retreive the key of the Condition.
    final String key = conditionKeys.get(index);
    // Instantiate the Condition.
    final Condition c = getConditionInstance(key);
    // Validate the Condition instantiation.
    if (c == null)
    {
      // Remove the invalid Condition
      ((DefaultComboBoxModel)conditionCmbx.getModel()).removeElementAt(index);
      conditionKeys.remove(index);
      return;
    }
    // Show the appropriate elements.
    boolean visable = c.requiredComparator();
    comparatorEditor.setVisible(visable);
    conditionEditorPanel.validate();  // Revalidate the layout and 
                                      // redraw the view to show/hide
                                      // the arguments.
  }

  /**
   * This method instantiates a instance of the Condition
   * corresponding to the label provided.
   *
   * @param name the label name of the desired Condition.
   * @return the desired Condition or null if the name in incorrect.<br>
   */
  private Condition getConditionInstance(final String name)
  {
    LOG.trace("getConditionInstance(String)");
    Condition c = null;
    try
    {
      // Instantiate the Condition through the factory.
      c = ConditionFactory.getCondition(name);
    }
    catch (final RuntimeException re)
    {
      // An invalid name yields null.
    }
    return c;
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    conditionEditorPanel = new JPanel();
    conditionEditorPanel.setLayout(new GridBagLayout());
    conditionCmbx = new JComboBox();
    final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
    conditionCmbx.setModel(defaultComboBoxModel1);
    GridBagConstraints gbc;
    gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0.001;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 0, 10);
    conditionEditorPanel.add(conditionCmbx, gbc);
    comparatorEditor = new ComparatorEditor();
    gbc = new GridBagConstraints();
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.weightx = 0.9;
    gbc.anchor = GridBagConstraints.WEST;
    conditionEditorPanel.add(comparatorEditor.$$$getRootComponent$$$(), gbc);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() { return conditionEditorPanel; }
}
