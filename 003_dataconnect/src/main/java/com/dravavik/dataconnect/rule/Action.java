/*
 * Contract for a rule action that runs against an ordered list of Parameters and describes what it
 * expects through Metadata lists.
 */
package com.dravavik.dataconnect.rule;

import java.util.List;

public interface Action
{
    public String getDisplayLabel();
    
    public void run(List<Parameter> parameters);
    
    public List<Metadata> getGeneralDescription();
    
    public List<Metadata> getMetadataDescriptions();
    
    public void setMetatdataDescriptions(List<Metadata> metadataDescriptions);
    
    public boolean isValid();
    
    public boolean actionAddsRows();
}
