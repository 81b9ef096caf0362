package com.zalrotix.transaction.events;

import com.zalrotix.transaction.TransactionManager;

/**
 * This event is raised when the reader requests to show some text on the
 * terminal. The subType defines the type of this event: TEXT indicates that the
 * terminal should display the text from this object. CLEAR indicates that the
 * terminal should clear the display.
 */
public class DisplayTextRequestEvent extends TransactionEvent {

	public enum Type {
		TEXT, CLEAR
	}

	/**
	 * TEXT events carry text; CLEAR events leave text null.
	 */
	private Type subType;
	private String text;

	public DisplayTextRequestEvent(TransactionManager transactionManager, String text) {
		super(transactionManager);
		this.text = text;
		subType = Type.TEXT;
	}

	/**
	 * Clears the display, so there is no text to show.
	 */
	public DisplayTextRequestEvent(TransactionManager transactionManager) {
		super(transactionManager);
		subType = Type.CLEAR;
	}

	public String getText() {
		return this.text;
	}

	public Type getSubType() {
		return this.subType;
	}

}
