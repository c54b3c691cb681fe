/*
 * Builds a modal dialog for picking a font family, style and size, with a sample label that
 * redraws in the chosen font on every change. getFontSelectionDialog makes the panel, wires OK and
 * Cancel to it and packs the dialog, which it returns unshown. Combo box changes and the two
 * buttons all arrive at actionPerformed, which tells them apart by source. The size spinner
 * reports through stateChanged. Only OK passes a font on, as the source of a new event sent to the
 * listener.
 */
package com.jalroto.Shared;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FontSelectionPanel
	extends JPanel
	implements ActionListener, ChangeListener
{
	/**
	 * In the order of the Font style values: PLAIN 0, BOLD 1, ITALIC 2, both 3.
	 */
	private static final String[] STYLE_NAMES = { "Plain", "Bold", "Italic", "Bold italic" };

	private JComboBox<String> family;
	private JComboBox<String> style;
	private JSpinner size;
	private JLabel sample = new JLabel("Match 12: Smith vs Jones", JLabel.CENTER);
	private JDialog dialog;
	private JButton ok = new JButton("OK");
	private JButton cancel = new JButton("Cancel");
	/**
	 * Set only by getFontSelectionDialog, the one caller of the private constructor, before any
	 * button can be pressed.
	 */
	private ActionListener listener;

	private FontSelectionPanel(Font initial)
	{
		super(new BorderLayout());

		this.family = new JComboBox<String>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		this.family.setSelectedItem(initial.getFamily());
		this.family.addActionListener(this);
		this.style = new JComboBox<String>(STYLE_NAMES);
		this.style.setSelectedIndex(initial.getStyle());
		this.style.addActionListener(this);
		// The initial size must lie between 6 and 72, since SpinnerNumberModel rejects a starting
		// value outside its bounds.
		this.size = new JSpinner(new SpinnerNumberModel(initial.getSize(), 6, 72, 1));
		this.size.addChangeListener(this);

		JPanel choices = new JPanel();
		choices.add(this.family);
		choices.add(this.style);
		choices.add(this.size);
		add(choices, BorderLayout.NORTH);
		add(this.sample, BorderLayout.CENTER);
		// Set last, once all three choices exist, because getSelectedFont reads each of them.
		this.sample.setFont(getSelectedFont());
	}

	private Font getSelectedFont()
	{
		// The style index doubles as the Font style, so index 3 gives BOLD plus ITALIC. The
		// spinner value is an Integer because the model was built from ints.
		return new Font((String)this.family.getSelectedItem(), this.style.getSelectedIndex(), (Integer)this.size.getValue());
	}

	/**
	 * OK hands the listener an event whose source is the chosen Font; Cancel only closes.
	 */
	public static JDialog getFontSelectionDialog(Font initial, String title, Frame owner, ActionListener listener)
	{
		FontSelectionPanel panel = new FontSelectionPanel(initial);
		panel.dialog = new JDialog(owner, title, true);
		panel.listener = listener;
		panel.ok.addActionListener(panel);
		panel.cancel.addActionListener(panel);

		JPanel buttons = new JPanel();
		buttons.add(panel.ok);
		buttons.add(panel.cancel);
		panel.add(buttons, BorderLayout.SOUTH);
		panel.dialog.add(panel);
		WidgetUtils.setDefaultButton(panel.dialog, panel.ok);
		panel.dialog.pack();

		return panel.dialog;
	}

	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == this.ok)
		{
			// The dialog is disposed before the listener runs, so the listener finds it already
			// closed.
			this.dialog.dispose();
			this.listener.actionPerformed(new ActionEvent(getSelectedFont(), ActionEvent.ACTION_PERFORMED, "OK"));
		}
		else if (evt.getSource() == this.cancel) {
			this.dialog.dispose();
		}
		else {
			// Any other source is the family or style combo box changing its selection.
			this.sample.setFont(getSelectedFont());
		}
	}

	public void stateChanged(ChangeEvent evt)
	{
		this.sample.setFont(getSelectedFont());
	}
}
