package de.ixnelin.dc.util;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class GBC extends GridBagConstraints {
	/**
	 * Private so that instances come from std() or eol(), which start with the WEST anchor.
	 */
	private GBC() {
		anchor = WEST;
	}
	
	/**
	 * Create a new GBC. Use the GBC-Methods to manipulate priorties
	 * for example
	 * <pre>
	 * GBC c = GBC.std().fill(GBC.HORIZONTAL).weightx(1.0);
	 * </pre>
	 */
	public static GBC std() {
		return new GBC();
	}
	
	/**
	 * Create a new GBC with gridwidth=REMAINDER (next component is in next row)
	 */
	public static GBC eol() {
		GBC c = std();
		c.gridwidth = GridBagConstraints.REMAINDER;
		return c;
	}
	
	public GBC anchor(int a) {
		anchor = a;
		return this;
	}
	/**
	 * Arguments run left, top, right, bottom, while Insets takes top, left, bottom, right.
	 */
	public GBC insets(int left, int top, int right, int bottom) {
		insets = new Insets(top, left, bottom, right);
		return this;
	}
	/**
	 * Fill both dimensions
	 */
	public GBC fill() {
		return fill(GridBagConstraints.BOTH);
	}
	/**
	 * A filled axis also gets weight 1.0, or the component would not receive extra space; call
	 * weightx/weighty afterwards to override.
	 */
	public GBC fill(int value) {
		fill = value;
		if(value== GridBagConstraints.HORIZONTAL || value==GridBagConstraints.BOTH) {
			weightx = 1.0;
		}
		if(value== GridBagConstraints.VERTICAL || value==GridBagConstraints.BOTH) {
			weighty = 1.0;
		}
		return this;
	}
	public GBC weightx(double value) {
		weightx = value;
		return this;
	}
	public GBC weighty(double value) {
		weighty = value;
		return this;
	}
}
