package cardstub;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Stand-in for card-reader hardware (not a real card or PC/SC): a reader that may hold a
 * {@link CardModel}. The static registry is what TerminalFactory.getDefault().terminals() lists.
 * On first use it holds one reader, {@link #DEFAULT_NAME}, with a new {@link TokenCard}.
 * Tests: {@code StubReader.add(name, card)}, {@code reader.insert(card)}, {@code reader.remove()},
 * {@code StubReader.get(name)}, {@code StubReader.clear()}.
 * Every Card connected to a reader talks to the same CardModel object.
 */
public final class StubReader extends CardTerminal {

	public static final String DEFAULT_NAME = "Stub Token Reader";

	/** Guards the registry and the readers' cards; notified on every change. */
	static final Object LOCK = new Object();
	private static final List<StubReader> READERS = new ArrayList<>();
	private static boolean started;

	private final String name;
	private CardModel card;
	/** Insertions plus removals, for waitForChange. */
	int changes;

	private StubReader(String name, CardModel card) {
		this.name = name;
		this.card = card;
	}

	/** The registered readers (the default one is made on first use). */
	static List<StubReader> all() {
		synchronized (LOCK) {
			if (!started) {
				started = true;
				READERS.add(new StubReader(DEFAULT_NAME, new TokenCard()));
			}
			return new ArrayList<>(READERS);
		}
	}

	/** Adds a reader holding card (null = empty reader). */
	public static StubReader add(String name, CardModel card) {
		synchronized (LOCK) {
			if (get(name) != null)
				throw new IllegalArgumentException("reader exists: " + name);
			StubReader r = new StubReader(name, card);
			READERS.add(r);
			LOCK.notifyAll();
			return r;
		}
	}

	/** The reader with this name, or null. */
	public static StubReader get(String name) {
		for (StubReader r : all())
			if (r.name.equals(name))
				return r;
		return null;
	}

	/** Removes every reader (their cards first); the default reader is not made again. */
	public static void clear() {
		synchronized (LOCK) {
			started = true;
			for (StubReader r : READERS)
				r.remove();
			READERS.clear();
			LOCK.notifyAll();
		}
	}

	/** Puts card into this reader (replacing any card in it). */
	public void insert(CardModel card) {
		if (card == null)
			throw new NullPointerException("card");
		synchronized (LOCK) {
			this.card = card;
			changes++;
			LOCK.notifyAll();
		}
	}

	/** Takes the card out; its open Card objects then fail with CardException. */
	public void remove() {
		synchronized (LOCK) {
			if (card != null) {
				card = null;
				changes++;
				LOCK.notifyAll();
			}
		}
	}

	/** Waits on LOCK (held by the caller) until notified or end (ms); false once end has passed. */
	static boolean await(long end) throws CardException {
		long left = end - System.currentTimeMillis();
		if (left <= 0)
			return false;
		try {
			LOCK.wait(left);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CardException("interrupted", e);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isCardPresent() {
		synchronized (LOCK) {
			return card != null;
		}
	}

	@Override
	public Card connect(String protocol) throws CardException {
		if (!protocol.equals("T=1") && !protocol.equals("*"))
			throw new CardException("unsupported protocol " + protocol);
		synchronized (LOCK) {
			if (card == null)
				throw new CardNotPresentException("no card in " + name);
			return new StubCard(this, card);
		}
	}

	@Override
	public boolean waitForCardPresent(long timeout) throws CardException {
		return waitFor(true, timeout);
	}

	@Override
	public boolean waitForCardAbsent(long timeout) throws CardException {
		return waitFor(false, timeout);
	}

	/** Blocks until the card is (not) present or timeout ms have passed (0 = no limit). */
	private boolean waitFor(boolean present, long timeout) throws CardException {
		if (timeout < 0)
			throw new IllegalArgumentException("timeout < 0");
		long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
		synchronized (LOCK) {
			while ((card != null) != present)
				if (!await(end))
					return false;
			return true;
		}
	}

	@Override
	public String toString() {
		return "StubReader " + name;
	}

	/** One connection to the card that was in the reader at connect time. */
	private static final class StubCard extends Card {
		private final StubReader reader;
		private final CardModel model;
		private final CardChannel channel = new StubChannel(this);
		private volatile boolean open = true;

		StubCard(StubReader reader, CardModel model) {
			this.reader = reader;
			this.model = model;
		}

		@Override
		public ATR getATR() {
			return new ATR(model.atr());
		}

		@Override
		public String getProtocol() {
			return "T=1";
		}

		@Override
		public CardChannel getBasicChannel() {
			checkOpen();
			return channel;
		}

		@Override
		public CardChannel openLogicalChannel() throws CardException {
			throw new CardException("logical channels are not supported");
		}

		@Override
		public void beginExclusive() {
			checkOpen();
		}

		@Override
		public void endExclusive() {
			checkOpen();
		}

		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
			throw new CardException("control commands are not supported");
		}

		@Override
		public void disconnect(boolean reset) {
			open = false;
		}

		/** Sends one APDU to the card, if it is still in the reader. */
		byte[] transmit(byte[] apdu) throws CardException {
			checkOpen();
			synchronized (LOCK) {
				if (reader.card != model)
					throw new CardException("card removed from " + reader.name);
			}
			synchronized (model) {
				return model.transmit(apdu);
			}
		}

		private void checkOpen() {
			if (!open)
				throw new IllegalStateException("card disconnected");
		}
	}

	/** The basic channel: passes the APDU bytes to the CardModel. */
	private static final class StubChannel extends CardChannel {
		private final StubCard card;

		StubChannel(StubCard card) {
			this.card = card;
		}

		@Override
		public Card getCard() {
			return card;
		}

		@Override
		public int getChannelNumber() {
			return 0;
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU command) throws CardException {
			return new ResponseAPDU(card.transmit(command.getBytes()));
		}

		@Override
		public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
			byte[] c = new byte[command.remaining()];
			command.get(c);
			byte[] r = card.transmit(c);
			response.put(r);
			return r.length;
		}

		@Override
		public void close() {
			throw new IllegalStateException("the basic channel cannot be closed");
		}
	}
}
