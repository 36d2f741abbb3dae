package de.ixnelin.dc.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

/**
 * A layout to acchive speperation of rows with a gap
 * in a grid bag layout. Use at the root of a tree struction of Boxes
 */
public class GridBagLayoutWithGaps extends GridBagLayout {
	/**
	 * Modifies the caller's constraints: each call adds 5 to the right inset, so reusing one
	 * constraints object keeps growing the gap.
	 */
	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
		if (constraints instanceof GridBagConstraints) {
			GridBagConstraints c = (GridBagConstraints) constraints;
			if (c.insets == null) c.insets = new Insets(0, 0, 0, 0);
			if (c.gridwidth != GridBagConstraints.REMAINDER) {
				c.insets.right = c.insets.right + 5;
			}
		}
		super.addLayoutComponent(comp, constraints);
		if (constraints instanceof GridBagConstraints) {
			GridBagConstraints c = (GridBagConstraints) constraints;

			if ( (c.gridwidth == GridBagConstraints.REMAINDER) && !(comp instanceof Box.Filler) ) {
				// The component must already have a parent. The strut re-enters this method, but
				// as a Box.Filler it adds no further strut.
				Container parent = comp.getParent();
				parent.add(Box.createVerticalStrut(5), GBC.eol());
			}
		}
	}
	
}
