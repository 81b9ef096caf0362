package com.zalrotix.transaction.events;

import com.zalrotix.transaction.TransactionManager;
import com.zalrotix.transaction.commands.DekDet;

import java.io.IOException;
import java.util.List;

/**
 * This event is raised when the reader sends a DEK request. The client must
 * respond with a DEK/DET response for each DET value.
 */
public class DekRequestEvent extends TransactionEvent {
	private byte[] dek;
	private List<byte[]> detValues;

	public DekRequestEvent(TransactionManager manager, byte[] dek) {
		super(manager);
		this.dek = dek;
	}

	/**
	 * Sends the DET values towards the reader, as requested by this event.
	 * 
	 * @param detValues
	 *            A list of byte arrays, containing Dynamic Encryption Token
	 *            (DET) values. Each byte array corresponds to one DET.
	 * @throws IOException
	 */
	public void sendDetValues(List<byte[]> detValues) throws IOException {
		// Stored before any send, so getDetValues returns the list even if a send fails partway;
		// it stays null until this is called.
		this.detValues = detValues;
		// An empty list sends nothing. Example: three DETs go out as responses 1/3, 2/3 and 3/3.
		for (int i = 0; i < detValues.size(); i++) {
			// Response IDs start from 1
			this.getTransactionManager().send(DekDet.response(i+1, detValues.size(), detValues.get(i)));
		}
	}

	public byte[] getDekValue() {
		return dek;
	}

	public List<byte[]> getDetValues() {
		return detValues;
	}
}
