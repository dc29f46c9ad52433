package com.dravavik.dataconnect.ui;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.rule.Action;
import com.dravavik.dataconnect.rule.ActionFactory;
import com.dravavik.dataconnect.rule.Metadata;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class ActionEditor extends JPanel {

    private static final Logger LOG = Logger.getLogger(ActionEditor.class);

    private JPanel actionEditorPanel;
    private JComboBox actionCmbx;
    private JPanel actionArgumentsPanel;

    private List<String> actionKeys;
    private List<Field> fields;
    private List<JPanel> argumentPanels = new ArrayList<JPanel>();
    private List<List<JComponent>> components = new ArrayList<List<JComponent>>();
    private Field[] fieldsArray;

    public ActionEditor(){
        $$$setupUI$$$();
        LOG.trace("ActionEditor()");
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(0,0,0,0);
        add(actionEditorPanel, gbc);

        initialize();

        actionCmbx.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                displayActionArguments();
            }
        });
    }

    private void initialize(){
        LOG.trace("initialize()");
        actionKeys = ActionFactory.getActionDisplayKeys();
        String[] names = EditorUtils.getNames(actionKeys);
        actionCmbx.setModel(new DefaultComboBoxModel<String>(names));
    }

    public void setFields(List<Field> fields){
        LOG.trace("setFields(List<Field>)");
        this.fields = fields;
        fieldsArray = fields.toArray(new Field[fields.size()]);
        createArgumentPanels();
    }    

    public void setAction(Action action){
        LOG.trace("setAction(Action)");
        modelToView(action);
    }

    public Action getAction(){
        LOG.trace("getAction()");
        return viewToModel();
    }

    private void modelToView(Action action){
        LOG.trace("modelToView(Action)");
        if(action == null){
            actionCmbx.setSelectedIndex(0);
            return;
        }
        
        int index = EditorUtils.getIndex(action.getDisplayLabel(), actionKeys);
        if(index == EditorUtils.NOT_FOUND){
            return;
        }

        actionCmbx.setSelectedIndex(index);

        JPanel argPanel = argumentPanels.get(index);
        actionArgumentsPanel.add(argPanel);

        List<Metadata> metadata = action.getMetadataDescriptions();
        if(metadata != null){
            List<JComponent> compList = components.get(index);
            int i=0;           
            for(Metadata md : metadata){
                JComponent component;
                switch(md.getType()){
                    case Field:
                        component = compList.get(i++);
                        index = EditorUtils.getIndex(md.getValue(), fields);
                        ((JComboBox)component).setSelectedIndex(index == EditorUtils.NOT_FOUND ? 0 : index);
                        break;
                    case ConstrainedConstant:
                        component = compList.get(i++);
                        ((JComboBox)component).setSelectedItem(md.getDisplayValue(md.getValue()));
                        break;
                    case Constant:
                        component = compList.get(i++);
                        ((JTextField)component).setText(md.getValue());
                        break;
                    case Row:
                        break;
                    case WorkItem:
                        break;
                    default:
                        LOG.error("Unknown ParameterType in Action - " + action.getDisplayLabel());
                        break;
                }
            }
        }
    }

    private Action viewToModel(){
        LOG.trace("viewToModel()");
        Action a = lookupAction();
        if(a != null){
            List<Metadata> metadata = a.getGeneralDescription();
            if(metadata != null){
                List<Metadata> newList = new ArrayList<Metadata>();
                List<JComponent> compList = components.get(actionCmbx.getSelectedIndex());
                int fieldIndex;
                int i=0;
                int c=0;
                JComponent component;
                Metadata newMetadata;
                for(Metadata md : metadata){
                    switch(md.getType()){
                        case Field:
                            component = compList.get(c++);
                            fieldIndex = ((JComboBox)component).getSelectedIndex();
                            newMetadata = new Metadata(i, md.getType(), fields.get(fieldIndex).getName());
                            newList.add(newMetadata);
                            break;
                        case ConstrainedConstant:
                            component = compList.get(c++);
                            newMetadata = new Metadata(i, md.getType(), md.getValue((String)((JComboBox)component).getSelectedItem()), md.getValues());
                            newList.add(newMetadata);
                            break;
                        case Constant:
                            component = compList.get(c++);
                            newMetadata = new Metadata(i, md.getType(), ((JTextField)component).getText());
                            newList.add(newMetadata);
                            break;
                        case Row:
                            newMetadata = new Metadata(i, md.getType());
                            newList.add(newMetadata);
                            break;
                        case WorkItem:
                            newMetadata = new Metadata(i, md.getType());
                            newList.add(newMetadata);
                            break;
                        default:
                            LOG.error("Unknown ParameterType in Action - " + a.getDisplayLabel());
                            break;
                    }
                    i++;
                }
                a.setMetatdataDescriptions(newList);
            }
        }
        return a;
    }

    private void displayActionArguments(){
        LOG.trace("displayActionArguments()");
        int index = actionCmbx.getSelectedIndex();
        Action a = lookupAction();
        if(a == null){
            ((DefaultComboBoxModel)actionCmbx.getModel()).removeElementAt(index);
            actionKeys.remove(index);
            argumentPanels.remove(index);
            components.remove(index);
            return;
        }
        JPanel argPanel = argumentPanels.get(index);
        actionArgumentsPanel.removeAll();
        actionArgumentsPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(0,0,0,0);
        actionArgumentsPanel.add(argPanel, gbc);
        actionArgumentsPanel.revalidate();
    }

    private Action lookupAction(){
        LOG.trace("lookupAction()");
        int index = actionCmbx.getSelectedIndex();
        String name = actionKeys.get(index);
        return getActionInstance(name);
    }

    private Action getActionInstance(String name){
        LOG.trace("getActionInstance(String)");
        Action a = null;
        try{
            a = ActionFactory.getAction(name);
        }
        catch(RuntimeException re){}
        return a;
    }

    private void createArgumentPanels(){
        LOG.trace("createArgumentPanels()");
        for(String actionKey : actionKeys){
            Action action = getActionInstance(actionKey);
            // Every key gets a panel, an empty one if the action cannot be built or has no
            // metadata, so the panels stay in step with actionKeys and the combo box.
            if(action == null){
                argumentPanels.add(new JPanel());
                components.add(new ArrayList<JComponent>());
                continue;
            }
            List<Metadata> metadata = action.getGeneralDescription();
            if(metadata == null){
                argumentPanels.add(new JPanel());
                components.add(new ArrayList<JComponent>());
                continue;
            }
            LOG.debug("     Action - " + action.toString());
            JPanel panel = new JPanel();
            List<JComponent> componentList = new ArrayList<JComponent>();

            int position = 0;
            for(Metadata md : metadata){
                LOG.debug("          Metadata - " + md.getType().toString());
                JComponent component;
                switch(md.getType()){
                    case Field:
                        component = createField();
                        componentList.add(component);
                        addComponentToPanel(component, panel, position);
                        break;
                    case ConstrainedConstant:
                        component = createConstrainedConstant(md.getDisplayValues());
                        componentList.add(component);
                        addComponentToPanel(component, panel, position);
                        break;
                    case Constant:
                        component = createConstant();
                        componentList.add(component);
                        addComponentToPanel(component, panel, position);
                        break;
                    case Row:
                        break;
                    case WorkItem:
                        break;
                    default:
                        LOG.error("Unknown ParameterType in Action - " + action.getDisplayLabel());
                        break;
                }
                position++;
            }
            argumentPanels.add(panel);
            components.add(componentList);
        }
    }

    private JComboBox createField(){
        LOG.trace("createField()");
        JComboBox fieldCmbx = new JComboBox<Field>();
        DefaultComboBoxModel model = new DefaultComboBoxModel<Field>(fieldsArray);
        fieldCmbx.setModel(model);
        return fieldCmbx;
    }
    private JTextField createConstant(){
        LOG.trace("createConstant()");
        JTextField constantTxt = new JTextField();
        constantTxt.setColumns(10);
        return constantTxt;

    }
    private JComboBox createConstrainedConstant(Vector<String> displayVals){
        LOG.trace("createConstant()");
        JComboBox constantCmb = new JComboBox<String>(displayVals);
        return constantCmb;

    }
    private void addComponentToPanel(JComponent component, JPanel panel, int position){
        LOG.trace("addComponentToPanel(JComponent, JPanel, int)");
        LOG.debug("  Positioning at - " + position);
        panel.add(component);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        actionEditorPanel = new JPanel();
        actionEditorPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        actionCmbx = new JComboBox();
        actionEditorPanel.add(actionCmbx);
        actionArgumentsPanel = new JPanel();
        actionArgumentsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        actionEditorPanel.add(actionArgumentsPanel);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return actionEditorPanel;
    }
}
