package cardstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Stand-in for card-reader hardware (not a real card or PC/SC): the TerminalFactory behind type
 * "CardStub". Its terminals are the readers registered in {@link StubReader}.
 */
public final class StubTerminalFactory extends TerminalFactorySpi {

	/** TerminalFactory.getInstance passes its params object here; it is not used. */
	public StubTerminalFactory(Object params) {
	}

	@Override
	protected CardTerminals engineTerminals() {
		return new Terminals();
	}

	/** The reader list; insertion/removal events are those seen by the last waitForChange. */
	private static final class Terminals extends CardTerminals {

		/** Change count of each reader at the last waitForChange; null before the first call. */
		private Map<StubReader, Integer> seen;
		private final List<CardTerminal> inserted = new ArrayList<>(), removed = new ArrayList<>();

		@Override
		public List<CardTerminal> list(State state) {
			synchronized (StubReader.LOCK) {
				if (state == State.CARD_INSERTION)
					return new ArrayList<>(inserted);
				if (state == State.CARD_REMOVAL)
					return new ArrayList<>(removed);
				List<CardTerminal> l = new ArrayList<>();
				for (StubReader r : StubReader.all())
					if (state == State.ALL || r.isCardPresent() == (state == State.CARD_PRESENT))
						l.add(r);
				return l;
			}
		}

		@Override
		public boolean waitForChange(long timeout) throws CardException {
			if (timeout < 0)
				throw new IllegalArgumentException("timeout < 0");
			long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
			synchronized (StubReader.LOCK) {
				if (seen == null)
					seen = counts();
				Map<StubReader, Integer> now;
				while ((now = counts()).equals(seen))
					if (!StubReader.await(end))
						return false;
				inserted.clear();
				removed.clear();
				for (Map.Entry<StubReader, Integer> e : now.entrySet())
					if (!e.getValue().equals(seen.get(e.getKey())))
						(e.getKey().isCardPresent() ? inserted : removed).add(e.getKey());
				seen = now;
				return true;
			}
		}

		private static Map<StubReader, Integer> counts() {
			Map<StubReader, Integer> m = new LinkedHashMap<>();
			for (StubReader r : StubReader.all())
				m.put(r, r.changes);
			return m;
		}
	}
}
