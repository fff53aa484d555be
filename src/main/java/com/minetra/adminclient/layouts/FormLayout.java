package com.minetra.adminclient.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out a form: the components of the container are taken in pairs, a label and its field,
 * one pair a row. The labels form the left column, as wide as the widest label; the fields fill
 * the rest of the width. A last component without a partner takes a row of its own in the
 * field column.
 */
public class FormLayout implements LayoutManager {
	/**
	 * Space between the label column and the field column.
	 */
	private final int hgap;
	/**
	 * Space between two rows.
	 */
	private final int vgap;

	/**
	 * Creates a form layout with a gap of 5 pixels between the columns and between the rows.
	 */
	public FormLayout() {
		this(5, 5);
	}

	/**
	 * Creates a form layout with the given gaps.
	 *
	 * @param hgap space between the label and the field column
	 * @param vgap space between the rows
	 */
	public FormLayout(int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	/**
	 * Width of the label column: the widest preferred width of the labels.
	 */
	private static int labelWidth(Container parent) {
		int width = 0;
		int count = parent.getComponentCount();
		for (int i = 0; i + 1 < count; i += 2) {
			width = Math.max(width, parent.getComponent(i).getPreferredSize().width);
		}
		return width;
	}

	private Dimension layoutSize(Container parent, boolean preferred) {
		synchronized (parent.getTreeLock()) {
			int count = parent.getComponentCount();
			int labelWidth = labelWidth(parent);
			int fieldWidth = 0;
			int height = 0;
			int rows = 0;
			for (int i = 0; i < count; i += 2) {
				Component label = (i + 1 < count)? parent.getComponent(i): null;
				Component field = parent.getComponent((label == null)? i: i + 1);
				Dimension fieldSize = preferred? field.getPreferredSize(): field.getMinimumSize();
				int rowHeight = fieldSize.height;
				if (label != null) {
					rowHeight = Math.max(rowHeight, label.getPreferredSize().height);
				}
				fieldWidth = Math.max(fieldWidth, fieldSize.width);
				height += rowHeight;
				rows++;
			}
			Insets insets = parent.getInsets();
			int width = labelWidth + fieldWidth + ((labelWidth > 0)? hgap: 0);
			if (rows > 1) {
				height += (rows - 1) * vgap;
			}
			return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
		}
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int count = parent.getComponentCount();
			int labelWidth = labelWidth(parent);
			int fieldX = insets.left + labelWidth + ((labelWidth > 0)? hgap: 0);
			int fieldWidth = Math.max(parent.getWidth() - insets.right - fieldX, 0);
			int y = insets.top;
			for (int i = 0; i < count; i += 2) {
				Component label = (i + 1 < count)? parent.getComponent(i): null;
				Component field = parent.getComponent((label == null)? i: i + 1);
				int rowHeight = field.getPreferredSize().height;
				if (label != null) {
					rowHeight = Math.max(rowHeight, label.getPreferredSize().height);
					label.setBounds(insets.left, y, labelWidth, rowHeight);
				}
				field.setBounds(fieldX, y, fieldWidth, rowHeight);
				y += rowHeight + vgap;
			}
		}
	}
}
