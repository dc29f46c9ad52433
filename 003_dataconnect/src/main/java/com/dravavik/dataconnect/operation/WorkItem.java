/*
 * Holds the state passed between operations: a free-form result slot and a Properties map of named
 * values, with typed getters that convert strings where needed. Transform rules and mapped fields
 * live in the same map as flat dotted keys, such as
 * dataconnect.rules.0.conditions.1.comparators.value.2 or dataconnect.fields.3.type. The set
 * methods first delete every key under the matching prefix and then write entries by list index.
 * The get methods rebuild objects by reading indices from 0 upward until the first missing name,
 * recreating rule parts through the condition, comparator and action factories, keyed by the
 * stored name.
 */
package com.dravavik.dataconnect.operation;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.rule.Action;
import com.dravavik.dataconnect.rule.ActionFactory;
import com.dravavik.dataconnect.rule.Comparator;
import com.dravavik.dataconnect.rule.ComparatorFactory;
import com.dravavik.dataconnect.rule.Condition;
import com.dravavik.dataconnect.rule.ConditionFactory;
import com.dravavik.dataconnect.rule.Metadata;
import com.dravavik.dataconnect.rule.Rule;
import com.dravavik.dataconnect.utilities.OperationUtilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class WorkItem implements WorkItemConstants {
    private static final Logger LOG = Logger.getLogger(WorkItem.class);

        /**
         * These key segments are appended to "dataconnect" and to each indexed prefix; together
         * they define the stored layout.
         */
        private static final String RULES_KEY = ".rules";
        private static final String CONDITIONS_KEY = ".conditions";
        private static final String ACTIONS_KEY = ".actions";
        private static final String COMPARATORS_KEY = ".comparators";
        private static final String CASE_SENSITIVE_KEY = ".caseSensitive";
        private static final String FIELDS_KEY = ".fields";
        private static final String POSITION_KEY = ".position";
        private static final String TYPE_KEY = ".type";
        private static final String FORMAT_KEY = ".format";
        private static final String REQUIRED_KEY = ".required";

        /**
         * A free-form output slot; in this class only setResult, getResult, toString and clear
         * touch it.
         */
        private Object result;
        /**
         * The backing store for every property, including the serialized rules and fields; as a
         * Hashtable it rejects null keys and values with NullPointerException.
         */
        private final Properties properties = new Properties();

        public WorkItem() {
            result = null;
        }

        public void setResult(Object result) {
            this.result = result;
        }

        public Object getResult() {
            return result;
        }

        public Object getProperty(String key) {
            return properties.get(key);
        }

        public Table getTable(String key) {
            Table table = null;
            Object value = getProperty(key);
            // Any other type, or no value at all, yields null rather than an exception.
            if (value instanceof Table) {
                table = (Table) value;
            }
            return table;
        }

        public String getString(String key) {
            Object value = getProperty(key);
            // A value that is not a String throws ClassCastException.
            return (value == null) ? null : (String) value;
        }

    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

        public Integer getInteger(String key) {
            Integer i = null;
            Object value = getProperty(key);
            if (value == null) {
                return i;
            }

            // Strings are parsed and Integers are returned as they are; any other type yields
            // null. An unparseable string such as "12a" is logged and also yields null.
            if (value instanceof String) {
                try {
                    i = Integer.parseInt((String) value);
                } catch (NumberFormatException nfe) {
                    LOG.error("Error converting value '" + value + "' to an Integer", nfe);
                }
            } else if (value instanceof Integer) {
                i = (Integer) value;
            }
            return i;
        }

        /* Presumes string "true" is 'true' value. */
        public Boolean getBoolean(String key) {
            Boolean b = null;
            Object value = getProperty(key);
            if (value == null) {
                return b;
            }

            // Boolean.parseBoolean treats only "true", in any letter case, as true, so "yes" reads
            // as false. A value that is neither a String nor a Boolean yields null.
            if (value instanceof String) {
                b = Boolean.parseBoolean((String) value);
            } else if (value instanceof Boolean) {
                b = (Boolean) value;
            }
            return b;
        }

        public void setProperty(String key, Object value) {
            properties.put(key, value);
        }

        /**
         * An entry with a key that already exists overwrites the current value.
         */
        public void addProperties(Properties newProperties) {
            properties.putAll(newProperties);
        }

        /**
         * Returns the live store, so changes made through it affect this item.
         */
        public Properties getProperties() {
            return properties;
        }

        public List<Rule> getTransformRules() {
            LOG.trace("getTransformRules(String)");
            return getTransformRules(false);
        }

        /**
         * Loading stops at the first index whose rule has no name, so with rules 0 and 2 but no
         * rule 1, only rule 0 is returned. With validateRules set, only enabled rules are checked,
         * and the first invalid one aborts the load.
         */
        public List<Rule> getTransformRules(boolean validateRules) {
            LOG.trace("getTransformRules(String, boolean)");

            List<Rule> rules = new ArrayList<Rule>();

            try {
                String baseKey = "dataconnect" + RULES_KEY;

                Rule r;
                int ruleCount = 0;

                do {
                    // MessageFormat renders the index with locale grouping, so once the count
                    // reaches 1000 an English locale gives .1,000. Readers and writers both use
                    // this form, so the keys still line up.
                    String ruleKey = baseKey + MessageFormat.format(".{0}", ruleCount++);
                    r = extactRule(ruleKey);

                    if (r != null) {
                        if (validateRules && r.isEnabled() && !r.isValid()) {
                            String msg = "Invalid Rule - '" + r.getName() + "' for manufacturer - " + getProperty("manufacturerId");
                            LOG.error(msg);
                            OperationUtilities.logOperationFooter(this, msg);
                            throw new IllegalArgumentException(msg);
                        }

                        rules.add(r);
                    }

                } while (r != null);

                return rules;
            } catch (Exception e) {
                String msg = "Error loading Transform Rules";
                LOG.error(msg, e);
                throw new RuntimeException(msg, e);
            }
        }

        public void setTransformRules(List<Rule> transformRules) {
            LOG.trace("setTransformRules(List<Rule>)");

            // Old keys are removed first so a shorter list leaves no stale rules: writing two
            // rules over five would otherwise keep rules 2 to 4. A null list just clears them.
            deleteExistingRules();

            if (transformRules == null) {
                return;
            }

            int index = 0;
            for (Rule r : transformRules) {
                addTransformRule(r, index++);
            }
        }

        private void deleteExistingRules() {
            LOG.trace("deleteExistingRules()");

            String rulesBase = "dataconnect" + RULES_KEY;
            deleteValues(rulesBase);
        }

    private void deleteValues(String baseKey) {
        LOG.trace("deleteValues(String)");

        // Matching keys are collected before removal because removing keys while iterating the key
        // set would break the iteration. Every key must be a String, and matching is by plain
        // prefix, so a key such as dataconnect.rulesX is removed too.
        Set<?> keys = properties.keySet();
        if (keys != null) {
            Iterator i = keys.iterator();
            List<String> keysToRemove = new ArrayList<String>();
            while (i.hasNext()) {
                String key = (String) i.next();
                if (key.startsWith(baseKey)) {
                    keysToRemove.add(key);
                }
            }

            for (String k : keysToRemove) {
                LOG.info("     Removing key '" + k + "'");
                properties.remove(k);
            }
        }
    }

    private void addTransformRule(Rule rule, int index) {
            LOG.trace("addTransformRule(Rule)");

            String ruleKey = "dataconnect" + RULES_KEY + MessageFormat.format(".{0}", index);

            // Properties rejects null values, so the rule must have a name. Enabled is stored as
            // "true" or "false" for getBoolean to read back.
            properties.setProperty(ruleKey + ".name", rule.getName());
            properties.setProperty(ruleKey + ".enabled", Boolean.toString(rule.isEnabled()));

            addConditions(rule.getConditions(), ruleKey);
            addActions(rule.getActions(), ruleKey);
        }

        /**
         * Conditions are numbered by their list position. A null list writes none, so the rule
         * reads back with an empty condition list rather than null.
         */
        private void addConditions(List<Condition> conditions, String baseKey) {
            LOG.trace("addConditions(List<Condition>, String)");

            if (conditions == null) {
                return;
            }

            int index = 0;
            for (Condition c : conditions) {
                String key = baseKey + CONDITIONS_KEY + MessageFormat.format(".{0}", index++);
                addCondition(c, key);
            }
        }

        private void addCondition(Condition condition, String baseKey) {
            LOG.trace("addCondition(Condition, String)");

            String key = baseKey + ".name";
            // On load, this stored label is passed to ConditionFactory.getCondition to rebuild the
            // condition.
            properties.setProperty(key, condition.getDisplayLabel());

            addComparator(condition.getComparator(), baseKey);
        }

        private void addComparator(Comparator comparator, String baseKey) {
            LOG.trace("addComparator(Comparator, String)");

            if (comparator == null) {
                return;
            }

            // Each condition holds at most one comparator, so its keys carry no index, for example
            // ...conditions.0.comparators.name.
            String comparatorBase = baseKey + COMPARATORS_KEY;
            String key = comparatorBase + ".name";
            properties.setProperty(key, comparator.getDisplayLabel());

            key = comparatorBase + CASE_SENSITIVE_KEY;
            properties.setProperty(key, String.valueOf(comparator.isCaseSensitive()));       // TODO: what if this is null?

            // Metadata values are stored under comparators.value.N, where extractComparator reads
            // them back by the same index.
            addMetadata(comparator.getMetadataDescriptions(), comparatorBase);
        }

        private void addActions(List<Action> actions, String baseKey) {
            LOG.trace("addActions(List<Action>, String)");

            if (actions == null) {
                return;
            }

            int index = 0;
            for (Action a : actions) {
                String key = baseKey + ACTIONS_KEY + MessageFormat.format(".{0}", index++);
                addAction(a, key);
            }
        }

        private void addAction(Action action, String baseKey) {
            LOG.trace("addAction(Action, String)");

            String key = baseKey + ".name";
            properties.setProperty(key, action.getDisplayLabel());

            addMetadata(action.getMetadataDescriptions(), baseKey);
        }

        private void addMetadata(List<Metadata> metadata, String baseKey) {
            LOG.trace("addMetadata(List<Metadata>, String)");

            if (metadata == null) {
                return;
            }

            int index = 0;
            for (Metadata md : metadata) {
                String key = baseKey + ".value" + MessageFormat.format(".{0}", index++);
                // A null value is stored as an empty string because Properties cannot hold null,
                // so it reads back as "" rather than null.
                properties.setProperty(key, mapNullToEmpty(md.getValue()));
            }
        }

        private String mapNullToEmpty(String s) {
            LOG.trace("mapNullToEmpty(String)");

            if (s == null) {
                return "";
            }

            return s;
        }

        private Rule extactRule(String baseKey) {
            LOG.trace("extractRule(String)");

            Rule r = null;

            // The name alone decides whether a rule exists at this index. It is trimmed, so a name
            // made only of spaces becomes "" and still counts as present.
            String ruleName = getName(baseKey);                                   // Must be Non-null

            if (ruleName != null) {

                // A missing "enabled" value leaves the rule disabled.
                Boolean b = getBoolean(baseKey + ".enabled");
                boolean enabled = (b == null ? false : b);

                List<Condition> conditions = extractConditions(baseKey);
                List<Action> actions = extractActions(baseKey);

                r = new Rule();
                r.setName(ruleName);
                r.setEnabled(enabled);
                r.setConditions(conditions);
                r.setActions(actions);
            }

            return r;
        }

        private String getName(String baseKey) {
            LOG.trace("getName(String)");

            String nameKey = baseKey + ".name";
            String name = (String) getProperty(nameKey);
            name = name == null ? null : name.trim();
            return name;
        }

        /**
         * Reads baseKey.value.N, the layout that addMetadata writes; an absent value returns null.
         */
        private String getValue(String baseKey, int valueCount) {
            LOG.trace("getValue(String, int)");

            String valueKey = baseKey + ".value" + MessageFormat.format(".{0}", valueCount);
            return (String) getProperty(valueKey);
        }

        private List<Condition> extractConditions(String baseKey) {
            LOG.trace("extractConditions(String)");

            List<Condition> conditions = new ArrayList<Condition>();
            Condition c;
            int conditionCount = 0;

            do {
                String conditionKey = baseKey + CONDITIONS_KEY + MessageFormat.format(".{0}", conditionCount++);
                c = extractCondition(conditionKey);

                if (c != null) {
                    conditions.add(c);
                }

            } while (c != null);

            return conditions;
        }

        private Condition extractCondition(String baseKey) {
            LOG.trace("extractCondition(String)");

            Condition condition = null;

            String name = getName(baseKey);

            if (name != null) {
                // The factory builds the condition from its stored name, and the comparator is
                // attached afterwards; if no comparator is stored, it is set to null.
                condition = ConditionFactory.getCondition(name);

                Comparator comparator = extractComparator(baseKey);
                condition.setComparator(comparator);
            }

            return condition;
        }


        private Comparator extractComparator(String baseKey) {
            LOG.trace("extractComparator(String");

            Comparator comparator = null;

            String comparatorKey = baseKey + COMPARATORS_KEY;
            String name = getName(comparatorKey);

            if (name != null) {
                comparator = ComparatorFactory.getComparator(name);

                // A missing case-sensitivity entry parses as false.
                String caseSensitive = (String) getProperty(comparatorKey + CASE_SENSITIVE_KEY);
                comparator.setCaseSensitive(Boolean.parseBoolean(caseSensitive));

                // Get the Metadata out of the properties.
                List<Metadata> metadataList = comparator.getGeneralDescription();
                List<Metadata> newMdList = new ArrayList<Metadata>();
                // The comparator's own general description decides how many values are read and
                // what type each has. Stored values beyond that count are ignored, and missing
                // ones become null.
                for (int i = 0; i < metadataList.size(); i++) {
                    Metadata md = metadataList.get(i);
                    String value = getValue(comparatorKey, i);
                    // Each rebuilt entry keeps its index i, the type from the description and the
                    // stored value.
                    Metadata newMd = new Metadata(i, md.getType(), value);
                    newMdList.add(newMd);
                }
                comparator.setMetatdataDescriptions(newMdList);
            }
            return comparator;
        }

        private List<Action> extractActions(String baseKey) {
            LOG.trace("extractActions(String)");

            List<Action> actions = new ArrayList<Action>();
            Action a;
            int actionCount = 0;

            do {
                String actionKey = baseKey + ACTIONS_KEY + MessageFormat.format(".{0}", actionCount++);
                a = extractAction(actionKey);
                if (a != null) {
                    actions.add(a);
                }

            } while (a != null);

            return actions;
        }

        private Action extractAction(String baseKey) {
            LOG.trace("extractAction(String)");

            Action action = null;

            String name = getName(baseKey);

            if (name != null) {
                action = ActionFactory.getAction(name);

                // Get the Metadata out of the properties.
                List<Metadata> metadataList = action.getGeneralDescription();
                List<Metadata> newMdList = new ArrayList<Metadata>();
                for (int i = 0; i < metadataList.size(); i++) {
                    Metadata md = metadataList.get(i);
                    String value = getValue(baseKey, i);
                    // Unlike comparator metadata, action metadata also carries over md.getValues()
                    // from the description.
                    Metadata newMd = new Metadata(i, md.getType(), value, md.getValues());
                    newMdList.add(newMd);
                }
                action.setMetatdataDescriptions(newMdList);

            }

            return action;
        }

        public List<Field> getMappedFields() {
            LOG.trace("getMappedFields()");

            List<Field> fields = new ArrayList<Field>();
            Field field;
            int count = 0;

            // Fields load from index 0 until the first entry whose name is missing or empty.
            do {
                field = extractMappedField(count++);
                if (field != null) {
                    fields.add(field);
                }

            } while (field != null);

            return fields;
        }

        private Field extractMappedField(int index) {
            LOG.trace("extractMappedField(int)");

            Field field = null;
            String baseKey = createMappedFieldKey(index);

            String name = properties.getProperty(baseKey + ".name");
            if (name == null || name.length() == 0) {          // Must be Non-null and non-empty
                return field;
            }

            // A named field must also have position, type and required entries. A missing position
            // or required value unboxes null and throws NullPointerException, and valueOf throws
            // for a missing or unknown type.
            int position = getInteger(baseKey + POSITION_KEY);
            Field.FieldType type = Field.FieldType.valueOf((String) getProperty(baseKey + TYPE_KEY));
            String format = (String) getProperty(baseKey + FORMAT_KEY);
            boolean required = getBoolean(baseKey + REQUIRED_KEY);

            field = new Field(position, name, type, format, required);

            return field;
        }

        private String createMappedFieldKey(int index) {
            LOG.trace("createMappedFieldKey(int)");

            StringBuilder buf = new StringBuilder();
            buf.append("dataconnect");
            buf.append(FIELDS_KEY);
            buf.append(MessageFormat.format(".{0}", index));

            return buf.toString();
        }

        public void setMappedFields(List<Field> fields) {
            // Like setTransformRules, this clears every dataconnect.fields key first, so a null
            // list leaves no fields.
            LOG.trace("setMappedFields(List<Field>)");

            deleteMappedFields();

            if (fields == null) {
                return;
            }

            int index = 0;
            for (Field f : fields) {
                addMappedField(f, index++);
            }

        }

        private void deleteMappedFields() {
            LOG.trace("deleteMappedFields()");

            String fieldsBase = "dataconnect" + FIELDS_KEY;
            deleteValues(fieldsBase);
        }

    private void addMappedField(Field field, int index) {
            LOG.trace("addMappedFields(Field, int)");

            String baseKey = createMappedFieldKey(index);
            setProperty(baseKey + ".name", field.getName());
            // The position is written from a long but read back through Integer.parseInt, so it
            // must fit in an int. A null format is stored as "" and reads back as "", not null.
            setProperty(baseKey + POSITION_KEY, Long.toString(field.getPosition()));
            // The type is read back with valueOf, which expects the enum constant's name.
            setProperty(baseKey + TYPE_KEY, field.getType().toString());
            setProperty(baseKey + FORMAT_KEY, mapNullToEmpty(field.getFormat()));
            setProperty(baseKey + REQUIRED_KEY, Boolean.toString(field.isRequired()));
        }
        

        @Override
        public String toString() {

            StringBuilder buf = new StringBuilder(100);

            buf.append("Result: ");
            buf.append(result);
            buf.append(" | ");

            // Hashtable key order is unspecified, so the entries appear in no fixed order.
            Iterator<Object> itr = properties.keySet().iterator();
            String key;
            while (itr.hasNext()) {
                key = (String) itr.next();
                buf.append("key=");
                buf.append(key);
                buf.append(",value=");
                buf.append(properties.get(key));
                buf.append(" | ");
            }
            return buf.toString();

        }

        /**
         * Restores this WorkItem to its initial empty state.
         */
        public void clear() {
            // This also removes the serialized rules and fields, since they live in the same
            // store.
            properties.clear();
            result = null;
        }

}
