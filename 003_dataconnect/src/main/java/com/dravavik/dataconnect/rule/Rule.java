/*
 * Holds a named rule made of a condition list and an action list and applies it to one row at a
 * time. run evaluates the conditions in order and stops at the first false one; only when all pass
 * are the actions run, in list order. For each condition or action it builds a parameter list from
 * that object's metadata descriptions, drawing on a field of the row, the row itself, the work
 * item or a constant. isValid checks the same lists ahead of time by asking each condition and
 * action to validate itself.
 */
package com.dravavik.dataconnect.rule;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.operation.WorkItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class Rule {

  private static final Logger LOG = Logger.getLogger(Rule.class);
  private String name;
  /**
   * Defaults to false, and only the four-argument constructor or setEnabled changes it; run does
   * not read this flag.
   */
  private boolean enabled;
  private List<Condition> conditions;
  private List<Action> actions;

  public Rule() {
    LOG.trace("Rule()");
  }

  /**
   * Leaves enabled at its default of false; the lists are stored as given, so a null list stays
   * null until addCondition or addAction creates one.
   */
  public Rule(String name, List<Condition> conditions, List<Action> actions) {
    this.name = name;
    this.conditions = conditions;
    this.actions = actions;
  }

  public Rule(String name, boolean enabled, List<Condition> conditions, List<Action> actions) {
    this(name, conditions, actions);
    this.enabled = enabled;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setConditions(List<Condition> conditions) {
    this.conditions = conditions;
  }

  /**
   * Creates an ArrayList on first use, so adding works even after the no-argument constructor left
   * the list null.
   */
  public void addCondition(Condition condition) {
    if (conditions == null) {
      conditions = new ArrayList<Condition>();
    }
    conditions.add(condition);
  }

  public List<Condition> getConditions() {
    return conditions;
  }

  public void setActions(List<Action> actions) {
    this.actions = actions;
  }

  public void addAction(Action action) {
    if (actions == null) {
      actions = new ArrayList<Action>();
    }
    actions.add(action);
  }

  public List<Action> getActions() {
    return actions;
  }

  /**
   * Expects both lists to be set; an empty condition list lets every action run, because no
   * condition can stop it.
   */
  public void run(Row row, WorkItem workItem) {
    LOG.trace("run(Row, WorkItem)");

    // Run any conditions first and exit if they don't match.
    for (Condition cond : getConditions()) {
      List<Parameter> condParams = createParameterList(row, cond, workItem);
      // A false result ends the whole call, so no action runs and later conditions are skipped;
      // the conditions therefore combine as a logical AND.
      if (cond.run(condParams) == false) {
        // If any of the conditions don't match then we exit.
        return;
      }
    }

    // Actions run one after another on the same row, so a later action sees any field values an
    // earlier one changed.
    for (Action action : getActions()) {
      List<Parameter> actionParams = createParameterList(row, action, workItem);
      action.run(actionParams);
      // Check to see if we added any rows to the table and if so run the action
      // against these added rows.
      Table table = row.getContainingTable();
      if (table != null) {
        // The follow-up pass happens only when the action reports that it adds no rows; each row
        // the table has scheduled for addition at this row's number then gets its own parameter
        // list and runs through the same action.
        if (!action.actionAddsRows()) {
          List<Row> rowsToAdd = table.getRowsScheduledForAddition(row.getRowNumber());
          for (Row rowToAdd : rowsToAdd) {
            actionParams = createParameterList(rowToAdd, action, workItem);
            action.run(actionParams);
          }
        }
      }
    }
  }

  public List<Metadata> getDescription() {
    // TODO - do I need to implement this?
    return null;
  }

  /**
   * Null conditions make the rule invalid but null actions do not; otherwise the result is true
   * only if every condition and, when the list exists, every action reports itself valid, so an
   * empty condition list with null actions counts as valid.
   */
  public boolean isValid() {
    boolean valid = false;
    if (conditions == null) {
      return valid;
    }
    else {
      valid = true;
      for (Condition condition : conditions) {
        if (!condition.isValid()) {
          valid = false;
          break;
        }
      }
    }
    if (valid) {
      if (actions != null) {
        for (Action action : actions) {
          if (!action.isValid()) {
            valid = false;
            break;
          }
        }
      }
    }
    return valid;
  }

  /**
   * Builds one Parameter per metadata entry, in metadata order; a null metadata list gives an
   * empty list, and a null row or condition throws IllegalArgumentException, while the work item
   * is passed on without a null check.
   */
  private List<Parameter> createParameterList(Row row, Condition condition, WorkItem workItem) {
    LOG.trace("createParameterList(Row, Condition, WorkItem)");
    if ((row == null) || (condition == null)) {
      String msg = "createParameterList called with a null parameter";
      LOG.error(msg);
      throw new IllegalArgumentException(msg);
    }

    List<Parameter> parameterList = new ArrayList<Parameter>();

    List<Metadata> metadataList = condition.getMetadataDescriptions();
    if (metadataList != null) {
      // Order in list must be a sequence starting with zero incrementing by one.
      int constantOrder = 0;
      int parameterOrder = 0;
      for (Metadata md : metadataList) {
        Parameter p;
        switch (md.getType()) {
        case Field: {
          // The metadata value names the field, so metadata [Field "qty", Row] yields the row's
          // qty field at order 0 and the row itself at order 1.
          Field f = row.getField(md.getValue());
          p = new Parameter(parameterOrder++, f);
          parameterList.add(p);
          break;
        }
        case Constant: {
          Constant c = new Constant(parameterOrder++, md.getValue());
          p = new Parameter(parameterOrder++, c);
          parameterList.add(p);
          break;
        }
        case ConstrainedConstant: {
          Constant c = new ConstrainedConstant(parameterOrder++, md.getValue());
          p = new Parameter(parameterOrder++, c);
          parameterList.add(p);
          break;
        }
        case Row: {
          p = new Parameter(parameterOrder++, row);
          parameterList.add(p);
          break;
        }
        case WorkItem: {
          p = new Parameter(parameterOrder++, workItem);
          parameterList.add(p);
          break;
        }
        // An unrecognised type is only logged and adds no parameter, so the returned list comes
        // out shorter than the metadata list.
        default:
          String msg = "Unknown Metadata type - " + md.getType();
          LOG.error(msg);
          break;
        }
      }
    }
    return parameterList;
  }

  /**
   * Uses the same type mapping as the condition overload, driven by the action's metadata;
   * changing one without the other makes conditions and actions receive differently built
   * parameters.
   */
  private List<Parameter> createParameterList(Row row, Action action, WorkItem workItem) {
    LOG.trace("createParameterList(Row, Action, WorkItem)");
    if ((row == null) || (action == null)) {
      String msg = "createParameterList called with a null parameter";
      LOG.error(msg);
      throw new IllegalArgumentException(msg);
    }

    List<Parameter> parameterList = new ArrayList<Parameter>();

    List<Metadata> metadataList = action.getMetadataDescriptions();
    if (metadataList != null) {
      // Order in list must be a sequence starting with zero incrementing by one.
      int constantOrder = 0;
      int parameterOrder = 0;
      for (Metadata md : metadataList) {
        Parameter p;
        switch (md.getType()) {
        case Field: {
          Field f = row.getField(md.getValue());
          p = new Parameter(parameterOrder++, f);
          parameterList.add(p);
          break;
        }
        case Constant: {
          Constant c = new Constant(parameterOrder++, md.getValue());
          p = new Parameter(parameterOrder++, c);
          parameterList.add(p);
          break;
        }
        case ConstrainedConstant: {
          Constant c = new ConstrainedConstant(parameterOrder++, md.getValue());
          p = new Parameter(parameterOrder++, c);
          parameterList.add(p);
          break;
        }
        case Row: {
          p = new Parameter(parameterOrder++, row);
          parameterList.add(p);
          break;
        }
        case WorkItem: {
          p = new Parameter(parameterOrder++, workItem);
          parameterList.add(p);
          break;
        }
        default:
          String msg = "Unknown Metadata type - " + md.getType();
          LOG.error(msg);
          break;
        }
      }
    }
    return parameterList;
  }

  /**
   * Returns null for a rule made with the no-argument constructor until setName is called.
   */
  @Override
  public String toString() {
    return getName();
  }

}
