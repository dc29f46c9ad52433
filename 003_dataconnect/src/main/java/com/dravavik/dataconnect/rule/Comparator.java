/*
 * Contract for a case-sensitivity-aware test that returns true or false for an ordered list of
 * Parameters and describes its expected parameters as Metadata.
 */
package com.dravavik.dataconnect.rule;

import java.util.List;

public interface Comparator
{
    public String getDisplayLabel();
    
    public boolean run(List<Parameter> parameters);

    public void setCaseSensitive(boolean caseSensitive);
    
    public boolean isCaseSensitive();
    
    public List<Metadata> getGeneralDescription();
    
    public List<Metadata> getMetadataDescriptions();
    
    public void setMetatdataDescriptions(List<Metadata> conditionMetadataDescriptions);
    
    public boolean isValid();
    
    
}
