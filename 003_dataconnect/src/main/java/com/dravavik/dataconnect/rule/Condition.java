/*
 * Contract for a true or false rule test over ordered Parameters that can hold a Comparator and
 * say whether it needs one.
 */
package com.dravavik.dataconnect.rule;

import java.util.List;

public interface Condition
{
    public String getDisplayLabel();
    
    public void setComparator(Comparator comparator);
    
    public Comparator getComparator();
    
    public boolean requiredComparator();
    
    public boolean run(List<Parameter> parameters);
    
    public List<Metadata> getMetadataDescriptions();
    
    public boolean isValid();
}
