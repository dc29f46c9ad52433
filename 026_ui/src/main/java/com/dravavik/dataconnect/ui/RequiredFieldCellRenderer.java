/*
 * Wraps Swing's default list and table renderers so that entries holding a required Field are
 * drawn in red, and the first model column shows the name with an asterisk after it. Both entry
 * points let the default renderer build and fill the label first, then pass it to one shared
 * render step that picks the color and text. Entries that are not required Fields get the
 * component's normal or selection foreground.
 */
package com.dravavik.dataconnect.ui;

import com.dravavik.dataconnect.data.Field;

import java.awt.Color;
import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Highlights names of required fields
 */
public class RequiredFieldCellRenderer implements ListCellRenderer, TableCellRenderer {
    /**
     * Delegate that supplies the label for list cells; this class only changes its color and text
     * afterwards.
     */
    private ListCellRenderer defaultListRenderer;
    /**
     * Delegate that supplies the label for table cells.
     */
    private TableCellRenderer defaultTableRenderer;

    /**
     * Constructor.
     */
    public RequiredFieldCellRenderer() {
        this.defaultListRenderer = new DefaultListCellRenderer();
        this.defaultTableRenderer = new DefaultTableCellRenderer();
    }

    /**
     * Renders red text showing that the field is required.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The cast holds because DefaultListCellRenderer is a JLabel and returns itself.
        JLabel cell = (JLabel)defaultListRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // Color used when the entry is not required, so selected rows keep the list's selection
        // contrast.
        Color defaultColor = isSelected ? list.getSelectionForeground() : list.getForeground();
        
        // Lists have no columns, so 0 is passed and a required list entry always gets the
        // asterisk.
        render(cell, value, 0, defaultColor);
        return cell;
    }

    /**
     * Renders red text showing that the field is required.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel cell = (JLabel)defaultTableRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Color defaultColor = isSelected ? table.getSelectionForeground() : table.getForeground();
        
        // Column -1 yields the row's Field object
        Object obj = table.getModel().getValueAt(row, -1);

        // The view column is mapped to the model column, so the asterisk stays on model column 0
        // even if the user drags columns into a new order.
        int modelIndex = table.getColumnModel().getColumn(column).getModelIndex();

        // The row's Field, not the cell's own value, is tested, so every cell of a required row
        // turns red.
        render(cell, obj, modelIndex, defaultColor);
        return cell;
    }

    /**
     * Colors required fields red and marks their name column with an asterisk.
     */
    private void render(JLabel cell, Object value, int column, Color defaultColor) {
        // A null value or any non-Field object fails the instanceof test and takes the default
        // color.
        if (value instanceof Field && ((Field)value).isRequired()) {
            cell.setForeground(new Color(0xFFFF0000));
            if (column == 0) {
                // The cell text is replaced with the Field's toString plus an asterisk, e.g. a
                // field shown as "Email" becomes "Email*".
                cell.setText(MessageFormat.format("{0}*", value.toString())); //$NON-NLS-1$
            }
        } else {
            cell.setForeground(defaultColor);
        }
    }
}
