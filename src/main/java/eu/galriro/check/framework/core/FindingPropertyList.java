package eu.galriro.check.framework.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a dictionary of property-value pairs where the property key is
 * represented by a string value. The value is of type Object, so it is
 * necessary to determine the actual type of the item to be saved.
 */
public class FindingPropertyList {
	/** Hash map to store property-value pairs*/
    private Map<String, Object> propertyList = new HashMap<String, Object>();
    
    /** Returns wrapper object for property-value list with just one single entry. */
    public static FindingPropertyList singleton(String key, String value) {
        FindingPropertyList result = new FindingPropertyList();
        result.addProperty(key, value);
        return result;
    }
    
    /** Adds (new) property to the list*/
    public void addProperty(String propertyName, Object value) {
        // Adding an existing name replaces its value.
        propertyList.put(propertyName, value);
    }
    
    /** Returns property list*/
    public Map<String, Object> getPropertyList() {
        // Returns the live map, so changes to it alter this list.
        return propertyList;
    }
}
