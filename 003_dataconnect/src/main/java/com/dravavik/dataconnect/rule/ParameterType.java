/*
 * Kinds of value a Parameter can hold. Parameter picks one from the value's runtime class.
 */
package com.dravavik.dataconnect.rule;

public enum ParameterType
{
    Row, Field, Constant, ConstrainedConstant, WorkItem;
}
