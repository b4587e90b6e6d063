/*
 * Picks a smart-card reader during initialize and then has the card in that reader generate a DSTU
 * 4145 key pair in generateKeyPair. The fields readerName, cryptoParams and keyData carry state
 * from initialize to generateKeyPair, so initialize should run first. If it does not, readerName
 * stays empty, the first terminal holding a card is used, and the curve and key bytes are null.
 * The reader is resolved in a fixed order: a name given in the spec, then a one-shot provider
 * default (a literal name, or '#' plus a hex card serial), then a scan for supported cards.
 */
package ua.minevan;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import ua.jalnedex.author.cryptolib.Ecc4145;

public class DSTU4145_HWKeyPairGenerator extends KeyPairGeneratorSpi {

	/**
	 * An empty value means no reader has been chosen yet. generateKeyPair matches this name
	 * against terminal names, ignoring case.
	 */
	String readerName = "";
	/**
	 * Taken from the spec and passed unchanged to SmartCard.generateKeyPair together with keyData.
	 * A null spec leaves both fields at their earlier values.
	 */
	Ecc4145 cryptoParams = null;
	byte keyData[] = null;

	/**
	 * Wraps keysize in a hardware parameter spec. A ProviderException from a reader or card
	 * failure passes through unchanged, and any other failure becomes InvalidParameterException.
	 */
	public void initialize(int keysize, SecureRandom random)
			throws InvalidParameterException {
		try {
			initialize(new DSTU4145_HWAlgorithmParameterSpec(keysize),
					random);
		} catch (final ProviderException ex) {
			throw ex;
		} catch (final Exception ex) {
			throw new InvalidParameterException(Consts.GetMsgError(10));
		}
	}

	public void initialize(AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidAlgorithmParameterException {
		if (params == null) {
			readerName = "";
		} else if (params instanceof DSTU4145_HWAlgorithmParameterSpec) {
			final DSTU4145_HWAlgorithmParameterSpec par = (DSTU4145_HWAlgorithmParameterSpec) params;
			readerName = par.GetReaderName();
			cryptoParams = par.getCurve();
			keyData = par.getKeyBytes();
		} else {
			throw new InvalidAlgorithmParameterException(Consts
					.GetMsgError(16));
		}

		// The provider-wide TmpDefReader is consulted only when the spec named no reader. It is
		// emptied after use, so it affects a single initialization.
		if (readerName.isEmpty() && !AvtorJcaProv.TmpDefReader.isEmpty()) {
			// A leading '#' means the rest is a card serial written as two hex digits per byte, so
			// "#0A1B" parses to {0x0A, 0x1B}. This parsing runs outside the try block, so
			// odd-length or non-hex text throws a plain runtime exception.
			if (AvtorJcaProv.TmpDefReader.charAt(0) == '#') {
				final String reader = AvtorJcaProv.TmpDefReader.substring(1);
				byte serials[] = new byte[reader.length() / 2];
				for (int i = 0; i < reader.length(); i += 2) {
					serials[i / 2] = (byte) Integer.parseInt(reader.substring(i, i + 2), 16);
				}
				SmartCard scard = null;
				final TerminalFactory tf = TerminalFactory.getDefault();
				if (tf == null) {
					throw new ProviderException(Consts.GetMsgError(3),
							new CardException(Consts.GetMsgError(3)));
				}
				final CardTerminals terminals = tf.terminals();
				if (terminals == null) {
					throw new ProviderException(Consts.GetMsgError(3),
							new CardException(Consts.GetMsgError(3)));
				}

				try {
					final List<CardTerminal> list = terminals.list();
					// The parsed serial is passed through Consts.ByteReverse in place before any
					// comparison, so the hex text must yield readSerial's bytes after that call.
					Consts.ByteReverse(serials, serials.length);
					Card card = null;
					for (int i = 0; i < list.size(); i++) {
						final CardTerminal terminal = list
								.get(i);
						if (terminal.isCardPresent()) {
							card = terminal.connect("T=1");// T=0;T=1;T=CL;*
							if (card != null) {
								scard = SmartCard.openCardByName(terminal
										.getName());
								// A card that cannot be opened is skipped without a checkTimeout
								// call. Every card that was opened gets checkTimeout before the
								// loop moves on or stops.
								if (scard == null || scard.error != null) {
									continue;
								}
								final byte ser[] = scard.readSerial();
								if (scard.error == null) {
									if (Arrays.equals(serials, ser)) {
										readerName = terminal.getName();
										scard.checkTimeout();
										break;
									}
									scard.checkTimeout();
								} else {
									scard.checkTimeout();
								}
							}
						}
					}
					// No card had a matching serial, so the default is cleared before the
					// not-present error is thrown, and the next initialization will not retry it.
					if (readerName.isEmpty()) {
						AvtorJcaProv.TmpDefReader = "";
						throw new ProviderException(Consts.GetMsgError(2),
								new CardNotPresentException(Consts
										.GetMsgError(2)));
					}
				} catch (final ProviderException ex) {
					throw ex;
				} catch (final Exception e) {
					throw new ProviderException(Consts.GetMsgError(3),
							new CardException(Consts.GetMsgError(3)));
				}
			} else {
				// A default without '#' is used verbatim as the reader name, with no check that a
				// card is present.
				readerName = AvtorJcaProv.TmpDefReader;
			}
			AvtorJcaProv.TmpDefReader = "";
		}

		// Still no reader, so every terminal that holds a card SmartCard.isSupportedCard accepts
		// becomes a candidate.
		if (readerName.isEmpty()) {
			try {
				final TerminalFactory tf = TerminalFactory.getDefault();
				if (tf == null) {
					throw new ProviderException(Consts.GetMsgError(3),
							new CardException(Consts.GetMsgError(3)));
				}
				final CardTerminals terminals = tf.terminals();
				if (terminals == null) {
					throw new ProviderException(Consts.GetMsgError(3),
							new CardException(Consts.GetMsgError(3)));
				}
				final List<CardTerminal> list = terminals.list();
				final List<CardTerminal> val = new ArrayList<CardTerminal>();

				Card card = null;
				final ArrayList<String> vTermNames = new ArrayList<String>();
				for (int i = 0; i < list.size(); i++) {
					final CardTerminal terminal = list.get(i);
					if (terminal.isCardPresent()) {
						card = terminal.connect("T=1");// T=0;T=1;T=CL;*
						if (card == null) {
							continue;
						}
						if (SmartCard.isSupportedCard(card, terminal.getName())) {
							val.add(terminal);
							vTermNames.add(terminal.getName());
						}
					}
				}
				// With zero candidates it throws error 2, and a single candidate is taken
				// silently. With several it throws error 48 in silent mode, or else asks the user.
				if (vTermNames.size() == 0) {
					throw new ProviderException(Consts.GetMsgError(2),
							new CardNotPresentException(Consts.GetMsgError(2)));
				} else if (vTermNames.size() == 1) {
					readerName = val.get(0).getName();
				} else if (AvtorJcaProv.SilentMode) {
					throw new ProviderException(Consts.GetMsgError(48),
							new CardException(Consts.GetMsgError(48)));
				} else {
					final ReaderSelectDialog frm = new ReaderSelectDialog("Select Readers");
					// Code 0 leads to SetInCentre, after which resDlg is read again. Only code 1
					// accepts ReaderNameGen, and any other code throws error 26.
					if (frm.resDlg == 0) {
						frm.SetInCentre();
					}
					if (frm.resDlg == 1) {
						readerName = frm.ReaderNameGen;
					} else {
						throw new ProviderException(Consts.GetMsgError(26),
								new CardException(Consts.GetMsgError(26)));
					}
				}
				// Writes the chosen name back into the caller's spec. Only a null spec or a
				// hardware spec reaches this point, so the cast cannot fail.
				if (params != null) {
					((DSTU4145_HWAlgorithmParameterSpec) params)
							.SetReaderName(readerName);
				}
			} catch (final ProviderException ex) {
				throw ex;
			} catch (final Exception e) {
				throw new ProviderException(Consts.GetMsgError(3),
						new CardException(Consts.GetMsgError(3)));
			}
		}

	}

	/**
	 * Uses the first terminal holding a card whose name equals readerName ignoring case, or the
	 * first with any card when readerName is empty. Only a name is matched here; the card is not
	 * checked again.
	 */
	public KeyPair generateKeyPair() {
		final TerminalFactory tf = TerminalFactory.getDefault();
		if (tf == null) {
			throw new ProviderException(Consts.GetMsgError(3),
					new CardException(Consts.GetMsgError(3)));
		}
		final CardTerminals terminals = tf.terminals();
		if (terminals == null) {
			throw new ProviderException(Consts.GetMsgError(3),
					new CardException(Consts.GetMsgError(3)));
		}
		SmartCard scard = null;
		try {
			final List<CardTerminal> list = terminals.list();
			int i;
			for (i = 0; i < list.size(); i++) {
				final CardTerminal terminal = list.get(i);
				if (terminal.isCardPresent()) {
					final String termName = terminal.getName();
					if (readerName.isEmpty()
							| (readerName.compareToIgnoreCase(termName) == 0)) {
						scard = SmartCard.openCardByName(termName);
						break;
					} else if (i == list.size()) {
						if (scard != null) {
							scard.checkTimeout();
						}
						throw new ProviderException(Consts.GetMsgError(2),
								new CardNotPresentException(Consts
										.GetMsgError(2)));
					}
				}
			}
			// No terminal matched, so it throws error 2. Other failures while listing or opening
			// become error 18.
			if (scard == null) {
				throw new ProviderException(Consts.GetMsgError(2),
						new CardNotPresentException(Consts.GetMsgError(2)));
			}
		} catch (final ProviderException ex) {
			throw ex;
		} catch (final Exception e) {
			throw new ProviderException(Consts.GetMsgError(18),
					new CardException(Consts.GetMsgError(18)));
		}

		// A null result or a set card error throws with the card's own error code, after
		// checkTimeout. On success, index 0 holds the public key and index 1 the hardware private
		// key.
		final Object smres[] = scard.generateKeyPair(cryptoParams, keyData);
		if ((smres == null) | (scard.error != null)) {
			final ErrorResult err = scard.error;
			scard.checkTimeout();
			throw new ProviderException(Consts.GetMsgError(err.errorCode),
					err.cause);
		}

		final DSTU4145PublicKey publicKey = (DSTU4145PublicKey) smres[0];
		final DSTU4145PrivateKey_HW privateKey = (DSTU4145PrivateKey_HW) smres[1];
		scard.checkTimeout();

		return new KeyPair(publicKey, privateKey);
	}

}
