/*
 * A read-only white combo box filled from a string array with nothing selected at first. It passes
 * itself to a ResultCallback when an action event fires while an item is selected. The public
 * index is stored as given and not used inside this class.
 */
package ObroVia;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

class SelectionComboBox extends JComboBox {

	public int index;
	private ResultCallback selectionListener;


	public SelectionComboBox(int index, String[] items) {
		super();

		this.index = index;
		initItems(items);
	}


	public void setSelectionListener(ResultCallback selectionListener) {
		this.selectionListener = selectionListener;
	}


	public String getSelectedText() {
		return (String)getSelectedItem();
	}


	private void initItems(String[] items) {
		setEditable(false);
		setBackground(Color.WHITE);

		DefaultComboBoxModel model = new DefaultComboBoxModel();
		for (String item: items)
			model.addElement(item);
		setModel(model);

		// Do not select an item by default.
		setSelectedItem(null);

		addActionListener(new SelectionListener());
	}


	/**
	 * Events with no item selected, or before a listener is set, are dropped.
	 */
	private void fireSelection() {
		if ((getSelectedItem() != null) && (selectionListener != null))
			selectionListener.accept(this);
	}


	class SelectionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			fireSelection();
		}
	}
}
