package cardstub;

/**
 * Stand-in for a smart card (a device that does not exist here): what a stub reader holds.
 * One object is one card; every connection to its reader talks to the same state.
 */
public interface CardModel {

	/** The card's answer to reset. */
	byte[] atr();

	/** Answers one short APDU: the response data followed by SW1 SW2. */
	byte[] transmit(byte[] command);
}
