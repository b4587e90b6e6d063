package cardstub;

import java.security.Provider;

/**
 * Stand-in for card-reader hardware (not a real card or PC/SC): the security provider that makes
 * TerminalFactory type "CardStub" available (registered by stubs/java.security; chosen as the
 * default by -Djavax.smartcardio.TerminalFactory.DefaultType=CardStub).
 */
public final class CardStubProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public CardStubProvider() {
		super("CardStub", "1.0", "Stand-in card readers for tests (no PC/SC)");
		put("TerminalFactory.CardStub", "cardstub.StubTerminalFactory");
	}
}
