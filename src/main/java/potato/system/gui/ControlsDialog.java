/*
 * Builds a dialog that lists every button name in sorted order beside a button showing its key.
 * Pressing a key while one of those buttons has focus stores the new key code in the caller's
 * table at once, so OK only disposes the dialog.
 */
package potato.system.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows each button with its key; pressing a key on a button's row gives it that key.
 */
public class ControlsDialog extends JDialog
{
	public ControlsDialog(Frame owner, boolean modal, final Hashtable keys)
	{
		super(owner, "Configure controls", modal);
		JPanel rows = new JPanel(new GridLayout(0, 2));
		// The TreeSet gives alphabetical rows. Each value in keys must be an Integer key code,
		// because it is cast below.
		for (Object name : new TreeSet(keys.keySet()))
		{
			final String button = (String) name;
			final JButton key = new JButton(KeyEvent.getKeyText((Integer) keys.get(button)));
			// Without this, Tab and Shift+Tab would move focus instead of reaching keyPressed, so
			// they could not be assigned as keys.
			key.setFocusTraversalKeysEnabled(false);
			key.addKeyListener(new KeyAdapter()
			{
				public void keyPressed(KeyEvent e)
				{
					// This writes straight into the shared table, and the label is updated to
					// match.
					keys.put(button, e.getKeyCode());
					key.setText(KeyEvent.getKeyText(e.getKeyCode()));
				}
			});
			rows.add(new JLabel(button));
			rows.add(key);
		}
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> dispose());
		getContentPane().add(new JLabel("Select a button, then press its new key."), BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(rows), BorderLayout.CENTER);
		getContentPane().add(ok, BorderLayout.SOUTH);
		setSize(400, 500);
		setLocationRelativeTo(owner);
	}
}
