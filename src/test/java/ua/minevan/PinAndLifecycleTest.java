/*
 * Drives PIN entry, PIN dialogs and the card life cycle against stub token readers. Each test adds
 * readers under its own name and sets the provider's mode through KeyStore.load commands. Jobs
 * that open dialogs run on daemon threads while the test thread finds the dialog, fills it on the
 * EDT and then collects the job's result or error code. Global settings are replaced per test and
 * restored after each one.
 */
package ua.minevan;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.security.*;
import java.util.HexFormat;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.*;

import cardstub.StubReader;
import cardstub.TokenCard;

/** The PIN, PIN dialogs and card life cycle on the token stand-in; dialogs are driven from the test thread. */
@Timeout(30)
class PinAndLifecycleTest {
	static final String P = "AvtorJcaProv";
	/**
	 * Captured at class load so that tests which replace the global settings can be undone.
	 */
	static final InitFile SETTINGS = AvtorJcaProv.initF;
	static KeyStore ks;

	@BeforeAll
	static void register() throws Exception {
		// Registers the provider only once, even when other test classes have added it.
		if (Security.getProvider(P) == null)
			Security.addProvider(new AvtorJcaProv());
		ks = KeyStore.getInstance("KeyStore_HW", P);
	}

	/**
	 * Runs after every test, passed or failed, so replaced settings, TmpDefPin and open dialogs do
	 * not reach the next test.
	 */
	@AfterEach
	void restore() {
		AvtorJcaProv.initF = SETTINGS;
		AvtorJcaProv.TmpDefPin = "";
		for (Window w : Window.getWindows())
			if (w.isShowing())	// a dialog a failed test left open
				w.dispose();
	}

	static void cfg(String config) throws Exception {
		// The keystore reads the password chars as a command: "sm" and "nm" switch the mode, "sd
		// -p'…'" gives a PIN, and "cp" changes one.
		ks.load(null, config.toCharArray());
	}

	static void settings(String text) {
		// Replaces the global settings with properties text, e.g. "timeoutCachePin=1\n".
		AvtorJcaProv.initF = new InitFile("", new ByteArrayInputStream(text.getBytes()));
	}

	/** A new reader holding a new token card. */
	static StubReader reader(String name) {
		// A fresh card per reader keeps each test's PIN try counters and cache apart.
		return StubReader.add(name, new TokenCard());
	}

	/** Key generation on the card in reader r: a job that needs the PIN. */
	static KeyPair keygen(String r) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSTU4145_HW", P);
		g.initialize(new DSTU4145_HWAlgorithmParameterSpec(r, 191));
		return g.generateKeyPair();
	}

	/** Key generation with no reader named: the reader is chosen by dialog or settings. */
	static KeyPair keygenAnyReader() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSTU4145_HW", P);
		g.initialize(new DSTU4145_HWAlgorithmParameterSpec(191));
		return g.generateKeyPair();
	}

	static String message(Executable e) {
		// Fails the test unless the job throws ProviderException.
		return assertThrows(ProviderException.class, e::run).getMessage();
	}

	/** The provider's error code (the message starts with 4176 and the code in hex). */
	static int code(Executable e) {
		String m = message(e);
		// The two characters after the four-character prefix are read as hex. For example,
		// "417630: …" gives "30", which is 48, the code for a PIN needed with no dialog allowed.
		return Integer.parseInt(m.substring(4, m.indexOf(':')), 16);
	}

	/**
	 * Like Runnable, but lets the job lambdas throw checked exceptions.
	 */
	interface Executable {
		void run() throws Exception;
	}

	static <T> Future<T> async(Callable<T> c) {
		// The job runs on its own daemon thread so the test thread stays free to answer dialogs,
		// and a stuck job does not keep the JVM alive.
		FutureTask<T> f = new FutureTask<>(c);
		Thread t = new Thread(f);
		t.setDaemon(true);
		t.start();
		return f;
	}

	static void waitUntil(BooleanSupplier cond, String what) throws InterruptedException {
		// Polls every 20 ms for up to 10 s, then fails naming what it waited for.
		for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
	}

	/** The visible dialog of exactly this class. */
	static <T extends Window> T dialog(Class<T> type) throws InterruptedException {
		// A one-element array because the lambda cannot assign a local. If several windows match,
		// the last showing one wins.
		Window[] found = new Window[1];
		waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (w.getClass() == type && w.isShowing())
					found[0] = w;
			return found[0] != null;
		}, type.getSimpleName());
		return type.cast(found[0]);
	}

	static void onEdt(Runnable r) throws Exception {
		// invokeAndWait returns only after the Swing work is done, so the assertions that follow
		// see its effects.
		SwingUtilities.invokeAndWait(r);
	}

	/** Answers the PIN dialog: mode button (or null for plain entry), PIN, new value. */
	static void answerPin(String mode, String pin, String newPin) throws Exception {
		PinDialog d = dialog(PinDialog.class);
		onEdt(() -> {
			// "change", "unlock" and "puk" pick rb1, rb2 and rb3; any other mode leaves plain
			// entry. The new value goes into both new-PIN fields.
			if ("change".equals(mode)) d.rb1.doClick();
			if ("unlock".equals(mode)) d.rb2.doClick();
			if ("puk".equals(mode)) d.rb3.doClick();
			d.editPin.setText(pin);
			d.editNewPin.setText(newPin);
			d.editNewPin2.setText(newPin);
			d.jButtonOk.doClick();
		});
	}

	static <T> T done(Future<T> f) throws Exception {
		try {
			// Unwraps ExecutionException so assertThrows in code() sees the job's own
			// ProviderException.
			return f.get(15, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	static void block(String r) throws Exception {
		// Three wrong PINs in silent mode block the card's PIN. Switching back to "nm" lets the
		// next job open the unlock dialog.
		cfg("sm");
		for (int i = 0; i < 3; i++) {
			cfg("sd -p'0000'");
			code(() -> keygen(r));
		}
		cfg("nm");
	}

	// ---- PIN ----

	@Test
	void cachedPinIsUsedWithoutAskingUntilSettingsTimeout() throws Exception {
		reader("Cache Reader");
		// The 1.3 s sleep below must outlast this cache timeout.
		settings("timeoutCachePin=1\n");
		cfg("sm");
		// Changes 1111, the fresh card's PIN as the later steps show, to 2468 and caches the new
		// one.
		cfg("cp -p'1111' -n'2468' -r'Cache Reader'");
		assertNotNull(keygen("Cache Reader"));	// silent: the cached new PIN is used
		Thread.sleep(1300);
		assertEquals(48, code(() -> keygen("Cache Reader")));	// expired, and no dialog allowed
		cfg("sd -p'2468'");
		assertNotNull(keygen("Cache Reader"));	// cp changed the card's PIN
	}

	@Test
	void wrongPinTellsTriesLeftThenCardBlocks() throws Exception {
		reader("Wrong Pin Reader");
		cfg("sm");
		String[] m = new String[4];
		for (int i = 0; i < 4; i++) {
			cfg(i < 3 ? "sd -p'9999'" : "sd -p'1111'");	// the last one is the right PIN
			m[i] = message(() -> keygen("Wrong Pin Reader"));
		}
		assertTrue(m[0].startsWith("417622") && m[0].contains("2 attempts remain"), m[0]);
		assertTrue(m[1].startsWith("417621") && m[1].contains("1 attempts remain"), m[1]);
		for (int i = 2; i < 4; i++)
			assertTrue(m[i].startsWith("417619") && m[i].contains("blocked"), m[i]);
	}

	// ---- dialogs ----

	@Test
	void pinDialogPinIsUsedAndCached() throws Exception {
		reader("Dialog Reader");
		cfg("nm");
		Future<KeyPair> f = async(() -> keygen("Dialog Reader"));
		answerPin(null, TokenCard.PIN, "");
		assertNotNull(done(f));
		cfg("sm");
		assertNotNull(keygen("Dialog Reader"));	// cached
		cfg("sd -p'1111'");
		assertNotNull(keygen("Dialog Reader"));	// plain entry left the PIN as it was
	}

	@Test
	void pinDialogChangesPin() throws Exception {
		reader("Change Reader");
		cfg("nm");
		Future<KeyPair> f = async(() -> keygen("Change Reader"));
		answerPin("change", TokenCard.PIN, "3579");
		assertNotNull(done(f));
		cfg("sm");
		cfg("sd -p'3579'");
		assertNotNull(keygen("Change Reader"));
	}

	@Test
	void pinDialogChangesPukThenUnlocksWithIt() throws Exception {
		reader("Puk Reader");
		// The first dialog changes the PUK. The job then shows the dialog again, where unlock with
		// the new PUK sets PIN 1234 and caches it.
		block("Puk Reader");
		Future<KeyPair> f = async(() -> keygen("Puk Reader"));
		answerPin("puk", TokenCard.PUK, "13572468");
		answerPin("unlock", "13572468", "1234");
		assertNotNull(done(f));
		cfg("sm");
		assertNotNull(keygen("Puk Reader"));	// the new PIN is cached
	}

	@Test
	void adminUnlockAnswersChallengeAndSetsNewPin() throws Exception {
		reader("Admin Reader");
		block("Admin Reader");
		Future<KeyPair> f = async(() -> keygen("Admin Reader"));
		PinDialog d = dialog(PinDialog.class);
		onEdt(() -> d.jButtonAdminUnlock.doClick());
		ChallengeDialog c = dialog(ChallengeDialog.class);
		onEdt(() -> {
			// The last character is not hex, so OK must leave the dialog open with an error text
			// and resDlg 0.
			c.editAnswer.setText("0123456789abcdeg");	// not hex: the dialog says so and stays open
			c.jButtonOk.doClick();
		});
		assertTrue(c.isShowing() && c.resDlg == 0 && !c.LabelErr.getText().isEmpty());
		// The correct answer is computed by the stub card from the challenge the dialog shows.
		byte[] answer = TokenCard.adminAnswer(HexFormat.of().parseHex(c.editChallenge.getText()));
		onEdt(() -> {
			c.editAnswer.setText(HexFormat.of().formatHex(answer));
			c.jButtonOk.doClick();
		});
		NewPinDialog n = dialog(NewPinDialog.class);
		onEdt(() -> {
			n.editNewPin.setText("8642");
			n.editNewPin2.setText("8642");
			n.jButtonOk.doClick();
		});
		assertNotNull(done(f));
		cfg("sm");
		assertNotNull(keygen("Admin Reader"));
	}

	// ---- life cycle ----

	static SmartCard open(String r) {
		// Locked on openCards while iterating; returns null when no open card uses that reader.
		synchronized (SmartCard.openCards) {
			for (SmartCard c : SmartCard.openCards)
				if (c.terminalName.equals(r))
					return c;
		}
		return null;
	}

	@Test
	void pullingCardDropsCachedPinAndSession() throws Exception {
		TokenCard card = new TokenCard();
		StubReader r = StubReader.add("Pull Reader", card);
		cfg("sm");
		cfg("cp -p'1111' -n'1111' -r'Pull Reader'");
		assertNotNull(keygen("Pull Reader"));
		SmartCard sc = open("Pull Reader");
		// Removal ends the watcher thread and sets resetPending. After reinsertion the cached PIN
		// is gone, so a silent job fails with 48.
		r.remove();
		sc.watcher.th.join(5000);
		assertFalse(sc.watcher.th.isAlive());
		assertTrue(sc.resetPending);	// the session is reset: the next use reopens the card
		r.insert(card);
		assertEquals(48, code(() -> keygen("Pull Reader")));
		cfg("sd -p'1111'");
		assertNotNull(keygen("Pull Reader"));
	}

	@Test
	void failingWaitForRemovalStillDropsCachedPin() throws Exception {
		reader("Unplug Reader");
		cfg("sm");
		cfg("cp -p'1111' -n'1111' -r'Unplug Reader'");
		SmartCard sc = open("Unplug Reader");
		// An interrupted wait counts as removal: the cached PIN is dropped just the same.
		sc.watcher.th.interrupt();	// the wait for the card's removal fails
		sc.watcher.th.join(5000);
		assertFalse(sc.watcher.th.isAlive());
		assertEquals(48, code(() -> keygen("Unplug Reader")));	// no cached PIN, and no dialog allowed
		cfg("sd -p'1111'");
		assertNotNull(keygen("Unplug Reader"));
	}

	@Test
	void idleCardIsReleasedAndReopenedOnNextUse() throws Exception {
		reader("Idle Reader");
		// With a 300 ms latency and 100 ms polling, the monitor releases the card. The bound below
		// is 200 ms rather than 300 because the last access came before t0.
		settings("disconnectLatency=300\n");
		cfg("sm");
		cfg("cp -p'1111' -n'1111' -r'Idle Reader'");
		long t0 = System.currentTimeMillis();
		SmartCard sc = open("Idle Reader");
		waitUntil(() -> sc.resetPending, "idle release");
		assertTrue(System.currentTimeMillis() - t0 >= 200);
		assertNotNull(keygen("Idle Reader"));
		assertFalse(sc.resetPending);
	}

	@Test
	void readerSelectDialogFollowsCardsComingAndGoing() throws Exception {
		reader("Select A");
		StubReader b = reader("Select B");
		Callable<KeyPair> anyReader = PinAndLifecycleTest::keygenAnyReader;
		cfg("sm");
		// More than one card with dialogs forbidden fails with 48 instead of choosing one.
		assertEquals(48, code(anyReader::call));	// several cards, and no dialog allowed
		cfg("nm");
		cfg("sd -p'1111'");
		Future<KeyPair> f = async(anyReader);
		ReaderSelectDialog d = dialog(ReaderSelectDialog.class);
		assertTrue(items(d).contains("Select A") && items(d).contains("Select B"));
		reader("Select C");
		// The open dialog must add newly inserted cards and drop pulled ones without being
		// reopened.
		waitUntil(() -> items(d).contains("Select C"), "new card listed");
		b.remove();
		waitUntil(() -> !items(d).contains("Select B"), "pulled card unlisted");
		onEdt(() -> {
			d.cmReaders.setSelectedItem("Select C");
			d.jButtonOk.doClick();
		});
		assertEquals("Select C", ((DSTU4145PrivateKey_HW) done(f).getPrivate()).ReaderName);
	}

	// ---- faults on these paths ----

	@Test
	void changeToEmptyPinIsRefused() throws Exception {
		reader("Empty Pin Reader");
		cfg("nm");
		Future<KeyPair> f = async(() -> keygen("Empty Pin Reader"));
		answerPin("change", TokenCard.PIN, "");
		// An empty new PIN is refused with code 24, and the card keeps PIN 1111.
		assertEquals(24, code(() -> done(f)));
		cfg("sm");
		cfg("sd -p'1111'");
		assertNotNull(keygen("Empty Pin Reader"));
	}

	/** The slot reset after a refusal sends its own command; the refusal's status must still choose the code. */
	@Test
	void refusalsKeepTheirCodeAcrossTheSlotReset() throws Exception {
		reader("Refusal Reader");
		cfg("nm");
		Future<KeyPair> f = async(() -> keygen("Refusal Reader"));
		PinDialog d = dialog(PinDialog.class);
		onEdt(() -> d.jButtonAdminUnlock.doClick());
		ChallengeDialog c = dialog(ChallengeDialog.class);
		onEdt(() -> {
			c.editAnswer.setText("0011223344556677");
			c.jButtonOk.doClick();
		});
		// A wrong admin answer must give code 5, not a code from the reset's own command.
		assertEquals(5, code(() -> done(f)));	// wrong admin answer

		TokenCard card = new TokenCard();
		StubReader.add("Puk Refusal Reader", card);
		for (int i = 0; i < 4; i++)	// the PUK is left one try
			card.transmit(HexFormat.of().parseHex("00200006083030303030303030"));
		Future<KeyPair> g = async(() -> keygen("Puk Refusal Reader"));
		// The wrong PUK uses its last try, so the refusal must come out as 25, blocked.
		answerPin("unlock", "00000000", "5555");
		assertEquals(25, code(() -> done(g)));	// last PUK try: blocked
	}

	@Test
	void readerDialogCancelsWhenAllCardsArePulled() throws Exception {
		StubReader a = reader("Gone A");
		reader("Gone B");
		cfg("nm");
		Future<KeyPair> f = async(PinAndLifecycleTest::keygenAnyReader);
		ReaderSelectDialog d = dialog(ReaderSelectDialog.class);
		// The first pull is confirmed in the list before the rest go, so the dialog handles both a
		// single pull and an emptied reader list.
		a.remove();	// first a pull the monitor has seen, then all the others
		waitUntil(() -> !items(d).contains("Gone A"), "pulled card unlisted");
		for (javax.smartcardio.CardTerminal t : javax.smartcardio.TerminalFactory.getDefault().terminals().list())
			((StubReader) t).remove();
		waitUntil(() -> items(d).isEmpty(), "empty list");
		// With no readers listed, OK leaves the dialog open; only Cancel ends the job, with code
		// 26.
		onEdt(() -> d.jButtonOk.doClick());	// nothing to choose: the dialog stays open
		assertTrue(d.isShowing() && d.resDlg == 0);
		onEdt(() -> d.jButtonCancel.doClick());
		assertEquals(26, code(() -> done(f)));
	}

	@Test
	void readerDialogClosedFromItsFrameLeavesTheMonitor() throws Exception {
		reader("Frame A");
		reader("Frame B");
		cfg("nm");
		Future<KeyPair> f = async(PinAndLifecycleTest::keygenAnyReader);
		ReaderSelectDialog d = dialog(ReaderSelectDialog.class);
		// Closing from the frame is a cancel, code 26, and the reader monitor must then stop and
		// become null.
		onEdt(() -> d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		assertEquals(26, code(() -> done(f)));
		waitUntil(() -> SmartCard.readerMonitor == null, "the monitor to drop the closed dialog and end");
	}

	static java.util.List<Object> items(ReaderSelectDialog d) {
		// Reads the combo box on the EDT. Checked errors become AssertionError so this can run
		// inside waitUntil's BooleanSupplier.
		java.util.List<Object> l = new java.util.ArrayList<>();
		try {
			onEdt(() -> {
				for (int i = 0; i < d.cmReaders.getItemCount(); i++)
					l.add(d.cmReaders.getItemAt(i));
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return l;
	}
}
