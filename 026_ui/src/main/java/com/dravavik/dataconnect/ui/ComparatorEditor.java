package com.dravavik.dataconnect.ui;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.rule.Comparator;
import com.dravavik.dataconnect.rule.ComparatorFactory;
import com.dravavik.dataconnect.rule.Metadata;
import com.dravavik.dataconnect.rule.ParameterType;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Simple JPanel that provides a pair of combo boxes
 * to allow for the selection and editing of Comparators.
 */
public class ComparatorEditor
extends JPanel
{
  private static final Logger LOG = Logger.getLogger(ComparatorEditor.class);
  private JPanel comparatorEditorPanel;
  private JComboBox comparatorCmbx;
  private JPanel comparatorArgsPanel;
  private JComboBox fieldCmbx;
  private JTextField constantTxt;
  private JComboBox constrainedConstantCmb;
  private List<String> comparatorKeys;
  private List<Field> fieldList = new ArrayList<Field>();

  /**
   * Creates a new ComparatorEditor.
   */
  public ComparatorEditor()
  {
    // Initialize the GUI
    $$$setupUI$$$();
    LOG.trace("ComparatorEditor()");
    // Add the contents to the instance.
    final GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.insets = new Insets(0, 0, 0, 0);
    add(comparatorEditorPanel, gbc);
    // Load the list of domain appropriate comparators 
    // and display the appropriate parameters.
    initialize();
    // Add a listener to the Comparator selection list.
    // Display the appropriate parameters for the Comparator
    // selected.
    comparatorCmbx.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(final ActionEvent e)
        {
          displayComparatorArguments();
        }
      }
    );
    // Display the first item in the comparator list.
    comparatorCmbx.setSelectedIndex(0);
    // Empty the constants text field.
    constantTxt.setText(null);


    fieldCmbx.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            LOG.info("field selection changed.  index - " +
            fieldCmbx.getSelectedIndex());
          }
        }
    );
  }

  /**
   * This method provides initialization of the view.
   */
  private void initialize()
  {
    LOG.trace("initialize()");
    // Get the list of Comparators applicable to the data domain.
    comparatorKeys = ComparatorFactory.getComparatorDisplayKeys();
    // Get the names of the Comparators for display.
    final String[] names = EditorUtils.getNames(comparatorKeys);
    // Display the names of the Comparators to choose.
    comparatorCmbx.setModel(new DefaultComboBoxModel(names));
  }


  /**
   * This method allows for the setting of the fields used to generate the
   * field selection field of the Comparator component.
   *
   * @param fields the list of Fields used to populate the Field selection
   *        combo box.<br>
   */
  public void setFields(List<Field> fields)
  {
    LOG.trace("setFields(List<Field>)");
    fieldList = new ArrayList<Field>();
    if ( fields != null )
    {
      fieldList = fields;
      DefaultComboBoxModel model = new DefaultComboBoxModel(fields.toArray());
      fieldCmbx.setModel(model);
    }
  }

  /**
   * This method populates the comparator component with the provided data.
   *
   * @param comparator the Comparator used to populate the Comparator Editor panel.
   */
  public void setComparator(final Comparator comparator)
  {
    LOG.trace("setComparator(Comparator)");
    modelToView(comparator);
  }

  /**
   * This method returns the instance of the Comparator created by the GUI.
   *
   * @return the current Comparator in the editor.<br>
   */
  public Comparator getComparator()
  {
    LOG.trace("getComparator()");
    return viewToModel();
  }

  /**
   * @see javax.swing.JComponent#setVisible(boolean)
   */
  public void setVisible(final boolean aFlag)
  {
    LOG.trace("setVisable(boolean)");
    comparatorEditorPanel.setVisible(aFlag);
    super.setVisible(aFlag);
  }

  /**
   * This method displays the proper Comparator values.
   */
  private void modelToView(final Comparator comparator)
  {
    LOG.trace("modelToView(Comparator)");
    // Return if the Comparator is null.
    if (comparator == null)
    {
      return;
    }

    int index;
    // Set the Comparator type displayed.
    index = EditorUtils.getIndex(comparator.getDisplayLabel(), comparatorKeys);
    if (index == EditorUtils.NOT_FOUND)
    {
      return;
    }
    comparatorCmbx.setSelectedIndex(index);
    // Set the Comparator parameters/arguments.
    final java.util.List<Metadata> metadata = comparator.getMetadataDescriptions();
    if (metadata != null)
    {
      for (final Metadata md : metadata)
      {
        switch (md.getType())
        {
          case Field:
            index = EditorUtils.getIndex(md.getValue(), fieldList);
            fieldCmbx.setSelectedIndex(index == EditorUtils.NOT_FOUND ? 0 : index);
            break;
          case ConstrainedConstant:
            // The combo box lists display names, so the stored value is shown by its name.
            constrainedConstantCmb.setSelectedItem(
              comparator.getGeneralDescription().get(md.getPosition()).getDisplayValue(md.getValue())
            );
            break;
          case Constant:
            // Set the text of the constant value in the text field.
            constantTxt.setText(md.getValue());
            break;
          case WorkItem:
          case Row:
            // Ignore the Row and WorkItem metadata.
            break;
          default:
            LOG.error(
              "Unknown ParameterType in Comparator - " + comparator.getDisplayLabel()
            );
            break;
        }
      }
    }
  }

  /**
   * This method retrieves the currently displayed Comparator instance.
   *
   * @return the currently displayed Comparator instance.<br>
   */
  private Comparator viewToModel()
  {
    LOG.trace("viewToModel()");
    // Retrieve the key of the Comparator selected.
    final String name = comparatorKeys.get(comparatorCmbx.getSelectedIndex());
    // Retrieve the Comparator type selected.
    final Comparator c = getComparatorInstance(name);
    if (c != null)
    {
      // Retrieve the Comparator's metadata from the instance.
      List<Metadata> metadata = c.getGeneralDescription();
      if (metadata != null)
      {
        List<Metadata> newList = new ArrayList<Metadata>();
        // Process each of the metadata items.
        for (final Metadata md : metadata)
        {
          Metadata newMetadata;
          switch (md.getType())
          {
            case Field:
              int index = fieldCmbx.getSelectedIndex();
              newMetadata = new Metadata(
                 0,
                 md.getType(),
                 fieldList.get(index).getName()
              );
              newList.add(newMetadata);
              break;
            case ConstrainedConstant:
              newMetadata = new Metadata(
                 1,
                 md.getType(),
                 md.getValue((String) constrainedConstantCmb.getSelectedItem())
              );
              newList.add(newMetadata);
              break;
            case Constant:
              newMetadata = new Metadata(
                 1,
                 md.getType(),
                 constantTxt.getText()
              );
              newList.add(newMetadata);
              break;
            case Row:
              newMetadata = new Metadata(
                 1,
                 md.getType()
              );
              newList.add(newMetadata);
              break;
            case WorkItem:
              newMetadata = new Metadata(
                 1,
                 md.getType()
              );
              newList.add(newMetadata);
              break;
            default:
              LOG.error(
                "Unknown ParameterType in Comparator - " + c.getDisplayLabel()
              );
              break;
          }
        }
        // Set the Comparator's metadata.
        c.setMetatdataDescriptions(newList);
      }
    }
    return c;
  }

  /**
   * This method displays the proper Comparator parameters in the GUI.
   */
  private void displayComparatorArguments()
  {
    LOG.trace("displayComparatorArguments()");
    // Retrieve the index of the selected comparator list item.
    final int index = comparatorCmbx.getSelectedIndex();
    // Retreive the key of the comparator.
    final String key = comparatorKeys.get(index);
    // Instantiate the comparator.
    final Comparator c = getComparatorInstance(key);
    // Validate the Comparator instantiation.
    if (c == null)
    {
      // Remove the invalid Comparator
      ((DefaultComboBoxModel)comparatorCmbx.getModel()).removeElementAt(index);
      comparatorKeys.remove(index);
      return;
    }

    // Show the appropriate elements.
    boolean fieldVisable = false;
    boolean constantVisable = false;
    boolean constrainedConstantVisable = false;
    // Get the metadata describing the Comparator parameters.
    final List<Metadata> metadata = c.getGeneralDescription();
    // Determine if metadata is available.
    if (metadata != null)
    {
      // Determine if the field selection box is necessary.
      fieldVisable =  
          metadata.size() >= 1 && 
          metadata.get(0).getType() == ParameterType.Field;
      // Determine if a constant field is necessary.
      constantVisable =   
          metadata.size() >= 2 && 
          metadata.get(1).getType() == ParameterType.Constant;
      // Determine if a choice of constants is necessary, and list its display names.
      constrainedConstantVisable =
          metadata.size() >= 2 &&
          metadata.get(1).getType() == ParameterType.ConstrainedConstant;
      if (constrainedConstantVisable)
      {
        constrainedConstantCmb.setModel(new DefaultComboBoxModel(metadata.get(1).getDisplayValues()));
      }
    }
    fieldCmbx.setVisible(fieldVisable);
    constantTxt.setVisible(constantVisable);
    constrainedConstantCmb.setVisible(constrainedConstantVisable);
    comparatorArgsPanel.revalidate();
  }

  /**
   * This method returns an instance of the Comparator specified.
   *
   * @param name the name of the Comparator to instatiate.
   * @return the instantiated Comparator or null if the name is invalid.<br>
   */
  private Comparator getComparatorInstance(final String name)
  {
    LOG.trace("getComparatorInstance(String)");
    Comparator c = null;
    try
    {
      // Instantiate the Comparator through the factory.
      c = ComparatorFactory.getComparator(name);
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
    comparatorEditorPanel = new JPanel();
    comparatorEditorPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    comparatorCmbx = new JComboBox();
    comparatorEditorPanel.add(comparatorCmbx);
    comparatorArgsPanel = new JPanel();
    comparatorArgsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    comparatorEditorPanel.add(comparatorArgsPanel);
    fieldCmbx = new JComboBox();
    comparatorArgsPanel.add(fieldCmbx);
    constantTxt = new JTextField();
    constantTxt.setColumns(15);
    comparatorArgsPanel.add(constantTxt);
    constrainedConstantCmb = new JComboBox();
    comparatorArgsPanel.add(constrainedConstantCmb);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() { return comparatorEditorPanel; }
}
