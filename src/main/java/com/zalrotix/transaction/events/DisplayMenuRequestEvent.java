package com.zalrotix.transaction.events;

import com.zalrotix.transaction.TransactionManager;
import com.zalrotix.transaction.commands.DisplayMenuRequest;

import java.io.IOException;
import java.util.List;

/**
 * This event is raised when a menu request is approved and should be displayed
 * for the user to select one of the options. Alternatively, this event can be
 * raised because of an error while waiting for the menu selection, in this case
 * the subType is TIMEOUT.
 */
public class DisplayMenuRequestEvent extends TransactionEvent {

	public enum Type {
		MENU, TIMEOUT
	}

	/**
	 * MENU events carry a title and choices; TIMEOUT events leave both null.
	 */
	private Type subType;
	private String title;
	private List<String> choices;
	/**
	 * Stays null until a reply is sent; -1 marks a cancel, otherwise it is the chosen index.
	 */
	private Integer selectedIndex = null;

	public DisplayMenuRequestEvent(TransactionManager transactionManager, String title, List<String> choices) {
		super(transactionManager);
		this.title = title;
		this.choices = choices;
		subType = Type.MENU;
	}

	public DisplayMenuRequestEvent(TransactionManager transactionManager) {
		super(transactionManager);
		subType = Type.TIMEOUT;
	}

	public Type getSubType() {
		return this.subType;
	}

	public String getTitle() {
		return this.title;
	}

	public List<String> getChoices() {
		return this.choices;
	}

	public void sendCancel() throws IOException {
		this.selectedIndex = -1;
		this.getTransactionManager().send(DisplayMenuRequest.getResponseCancel());
	}

	/**
	 * The index is not checked against the choices here; it is recorded before sending, so it is
	 * set even if the send throws.
	 */
	public void sendSelection(int index) throws IOException {
		this.selectedIndex = index;
		this.getTransactionManager().send(DisplayMenuRequest.getResponse(index));
	}

	public Integer getSelectedIndex() {
		return this.selectedIndex;
	}
}
