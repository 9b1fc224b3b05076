/*
 * Menu entry with group, priority, order and label.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

public class MenuOption {
	
	private int group;
	private int priority;
	public int order;
	private String label;
	
	public String getLabel() {
		return label;
	}
	
	@Override
	public boolean equals( Object o) {
		boolean isEqual = false;
		if ( o!=null ) {
			if ( o instanceof MenuOption ) {
				MenuOption n = (MenuOption) o;
				if ( n.group==group && n.priority==priority ) {
					// Labels match only by reference, and a null label never matches, not even
					// another null.
					if ( n.label!=null && n.label==label ) {
						isEqual = true;
					}
				}
			}
		}
		
		return isEqual;
	}
}
