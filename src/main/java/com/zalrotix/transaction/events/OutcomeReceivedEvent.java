package com.zalrotix.transaction.events;

import com.zalrotix.connection.Command;
import com.zalrotix.transaction.TransactionManager;
import com.zalrotix.utils.tlv.TlvItem;

import java.util.List;

/**
 * This event is raised when either an OUTCOME command or a MSG command is
 * received.
 */
public class OutcomeReceivedEvent extends TransactionEvent {

	public enum OutcomeType {
		OUTCOME, MSG;
		/**
		 * A missing sub-command counts as OUTCOME; only a sub-command of exactly 127 gives MSG.
		 */
		public static OutcomeType forCommand(Command command) {
			// Sub-command 127 identifies a message instead of an outcome
			if (command.getSubCommandValue() != null && command.getSubCommandValue().intValue() == 127) {
				return OutcomeType.MSG;
			}
			return OutcomeType.OUTCOME;
		}
	}

	private OutcomeType outcomeType;
	private List<TlvItem> outcomeTlv;

	public OutcomeReceivedEvent(TransactionManager context, OutcomeType outcomeType, List<TlvItem> tlvItems) {
		super(context);
		this.outcomeTlv = tlvItems;
		this.outcomeType = outcomeType;
	}

	/**
	 * Keeps the outcome type so callers can tell which command failed; outcomeTlv stays null.
	 */
	public OutcomeReceivedEvent(TransactionManager transactionManager, OutcomeType outcomeType,
			Exception error) {
		super(transactionManager, error);
		this.outcomeType = outcomeType;
	}

	/**
	 * Returns the full list of TLV in the object.
	 */
	public List<TlvItem> getOutcomeTlv() {
		return outcomeTlv;
	}

	/**
	 * Returns the type of the outcome (OUTCOME or MSG).
	 */
	public OutcomeType getOutcomeType() {
		return this.outcomeType;
	}

}
