/*
 * Wraps a rule argument with its order and a ParameterType. The type is fixed once, in the
 * constructor, from the value's runtime class. Each typed getter checks that stored type and
 * throws a ClassCastException with a logged message when the type does not match, rather than
 * casting blindly.
 */
package com.dravavik.dataconnect.rule;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.operation.WorkItem;

import org.apache.log4j.Logger;

public class Parameter
{
    private static final Logger LOG = Logger.getLogger(Parameter.class);
    
    private int order;
    private Object value;
    private ParameterType type;
    
    public Parameter(int order, Object value)
    {
        // The type is set before the fields. A null value fails every instanceof test and reaches
        // value.getClass(), which throws a NullPointerException. An unsupported class throws an
        // IllegalArgumentException.
        determineValueType(value);
        this.order = order;
        this.value = value;
    }
    
    public Object getValue()
    {
        return value;
    }
    
    public Row getValueAsRow()
    {
        Row retc = null;
        
        if (getType() == ParameterType.Row)
        {
            retc = (Row)value;
        }
        else
        {
            String msg = "Unable to convert a Parameter of type " + getType() + " to a Row";
            LOG.error(msg);
            throw new java.lang.ClassCastException(msg);
        }
        
        return retc;
    }
    
    public Field getValueAsField()
    {
        Field retc = null;
        
        if (getType() == ParameterType.Field)
        {
            retc = (Field)value;
        }
        else
        {
            String msg = "Unable to convert a Parameter of type " + getType() + " to a Field";
            LOG.error(msg);
            throw new java.lang.ClassCastException(msg);
        }
        
        return retc;
    }
    
    public Constant getValueAsConstant()
    {
        Constant retc = null;
        
        // A ConstrainedConstant also counts, because it extends Constant.
        if ((getType() == ParameterType.Constant) || (getType() == ParameterType.ConstrainedConstant))
        {
            retc = (Constant)value;
        }
        else
        {
            String msg = "Unable to convert a Parameter of type " + getType() + " to a Constant";
            LOG.error(msg);
            throw new java.lang.ClassCastException(msg);
        }
        
        return retc;
    }
    
    public ParameterType getType()
    {
        return type;
    }
    
    private void determineValueType(Object value)
    {
        if (value instanceof Field)
        {
            type = ParameterType.Field;
        }
        else if (value instanceof ConstrainedConstant)
        {
            type = ParameterType.ConstrainedConstant;
        }
        else if (value instanceof Constant)
        {
            type = ParameterType.Constant;
        }
        else if (value instanceof Row)
        {
            type = ParameterType.Row;
        }
        else if (value instanceof WorkItem)
        {
            type = ParameterType.WorkItem;
        }
        else
        {
            String msg = "Unknown Value Type: " + value.getClass().getName();
            LOG.error(msg);
            throw new IllegalArgumentException(msg);
        }
    }
}
