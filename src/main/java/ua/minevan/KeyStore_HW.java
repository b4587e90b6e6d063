/*
 * Exposes keys and certificates held on smart cards through the JCA KeyStore SPI. Most engine
 * methods first poll the readers with checkReaders, which opens a SmartCard for each reader
 * holding a card. They then locate the card for an alias with SmartCard.findCard, or walk the
 * shared SmartCard.openCards list. Card calls report failure through the card's error field rather
 * than by throwing. Each such call is therefore followed by an error check that turns the error
 * code into a ProviderException, with its message from Consts.GetMsgError. engineLoad takes no
 * stream; its password carries a command string that sets a default PIN and reader, logs in, or
 * switches silent mode.
 */
package ua.minevan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/**
 * Keystore implementation backed by keys stored on smart cards.
 */

public class KeyStore_HW extends KeyStoreSpi
{
    /**
     * Check if at least one reader has a card.
     * Returns 0 on success, 1 if no terminals are available,
     * 3 if listing the readers failed and 31 if no card was found.
     */
     synchronized int checkReaders() {
        // Only cards that open without an error are counted, so two readers where one card opens
        // with an error and one opens cleanly give a count of 1 and a result of 0.
        int cardPresent = 0;

        TerminalFactory factory = TerminalFactory.getDefault();
        if (factory == null) return 1;

        CardTerminals terminals = factory.terminals();
        if (terminals == null) return 1;

        // Iterate through readers.
        try {
            // The try spans the whole loop as well as the listing, so an exception thrown while
            // opening or probing any card also returns 3, even after another card was already
            // counted.
            List<CardTerminal> terms = terminals.list();
            SmartCard sC = null;
            for (int i = 0; i < terms.size(); i++) {
                CardTerminal terminal = terms.get(i);
                // Check if terminal has card.
                if (terminal.isCardPresent()) {
                    sC = SmartCard.openOnTerminal(terminal);
                    // openOnTerminal may return null; that reader is then passed over without
                    // changing the count.
                    if (sC == null) continue;
                    if (sC.error == null) {
                        cardPresent++;
                        sC.checkTimeout();
                    }
                }
            }
        }
        // Any failure while listing readers.
        catch (Exception e) {
            return 3;
        }
        if (cardPresent > 0) return 0;
        return 31;
    }

    /**
     * The reader status is ignored here, so construction succeeds with no reader or card present;
     * each engine method polls again.
     */
    public KeyStore_HW() {
        checkReaders();
    }

    /**
     * Collects aliases card by card in openCards order, keeping duplicates across cards. Cards
     * left with an error after refreshSession are skipped, and cards awaiting a reset contribute
     * nothing but still get checkTimeout.
     */
    private Vector<String> listAliases() {
        Vector<String> result = new Vector<String>();
        for (int i = 0; i < SmartCard.openCards.size(); i++) {
            SmartCard sC = SmartCard.openCards.get(i);

            sC.refreshSession();
            if (sC.error != null) continue;
            if (sC.resetPending) {
                sC.checkTimeout();
                continue;
            }

            ArrayList<String> subList = sC.listKeyAliases();
            for (int j = 0; j < subList.size(); j++)
                result.add(subList.get(j));

            sC.checkTimeout();
        }
        return result;
    }

    @Override
    public Enumeration<String> engineAliases() {
        // The checkReaders result is ignored here, so the enumeration covers whatever cards are
        // open even when polling failed.
        checkReaders();
        return listAliases().elements();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        // The reserved alias ?UnnamedKey is refused in any letter case with error 6 before any
        // reader is touched; most alias-taking methods open with this guard, and a null alias
        // throws NullPointerException from equalsIgnoreCase.
        if (alias.equalsIgnoreCase("?UnnamedKey")) {
            throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));
        }

        // Unlike the other lookups, a reader failure here answers false instead of throwing.
        int checkResult = checkReaders();
        if (checkResult != 0)
            return false;

        return listAliases().contains(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
       if (alias.equalsIgnoreCase("?UnnamedKey"))
           throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

        // A nonzero checkReaders code is used directly as the message code, e.g. 31 when no reader
        // holds a card.
        int checkResult = checkReaders();
        if (checkResult != 0)
            throw new ProviderException(Consts.GetMsgError(checkResult), new CardException(Consts.GetMsgError(checkResult)));

        // When no open card can be tied to the alias, deletion fails with code 3.
        SmartCard sC = SmartCard.findCard(alias);
        if (sC == null)
            throw new ProviderException(Consts.GetMsgError(3), new CardException(Consts.GetMsgError(3)));

        // A key can only be deleted from a card that reports a private key. The failure code comes
        // from the card's error, or is 4 (key absent) when the card sets none.
        if (!sC.verifyPin()) {
            ErrorResult err = sC.error != null ? sC.error : new ErrorResult(4, new CardException(Consts.GetMsgError(4)));
            ProviderException e = new ProviderException(Consts.GetMsgError(err.errorCode), err.cause);
            sC.checkTimeout();
            throw e;
        }

        // removeKey reports failure only through sC.error, so the error is read right after the
        // call.
        sC.removeKey(alias);
        if (sC.error != null) {
            ProviderException e = new ProviderException(Consts.GetMsgError(sC.error.errorCode), sC.error.cause);
            sC.checkTimeout();
            throw e;
        }
        
        sC.checkTimeout();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        if (alias.equalsIgnoreCase("?UnnamedKey"))
            throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

        int checkResult = checkReaders();
        if (checkResult != 0)
            throw new ProviderException(Consts.GetMsgError(checkResult), new CardException(Consts.GetMsgError(checkResult)));

        Certificate cert;
        SmartCard sC = SmartCard.findCard(alias);
        // A missing card while the alias is still listed gives error 3; an alias that no card
        // lists is simply absent and yields null.
        if (sC == null) {
            if (listAliases().contains(alias))
                throw new ProviderException(Consts.GetMsgError(3), new CardException(Consts.GetMsgError(3)));
            return null;
        }

        cert = sC.getCertificateByAlias(alias);
        if (sC.error != null) {
            ProviderException e = new ProviderException(Consts.GetMsgError(sC.error.errorCode), sC.error.cause);
            sC.checkTimeout();
            throw e;
        }

        sC.checkTimeout();
        return cert;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        int checkResult = checkReaders();
        if (checkResult != 0)
            throw new ProviderException(Consts.GetMsgError(checkResult), new CardException(Consts.GetMsgError(checkResult)));

        String alias = null;
        SmartCard sC = null;
        // Searches open cards in order and returns the first alias found. A card error aborts the
        // whole search with an exception instead of moving on, and cards awaiting a reset are
        // passed over.
        for (int i = 0; i < SmartCard.openCards.size(); i++) {
            sC = SmartCard.openCards.get(i);
            if (sC == null) continue;

            sC.refreshSession();
            if (sC.resetPending) continue;

            alias = sC.getAliasByCertificate(cert);
            if (sC.error != null) {
                ProviderException e = new ProviderException(Consts.GetMsgError(sC.error.errorCode), sC.error.cause);
                sC.checkTimeout();
                throw e;
            }

            sC.checkTimeout();

            if (alias != null) return alias;
        }
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        if (alias.equalsIgnoreCase("?UnnamedKey"))
           throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

        int checkResult = checkReaders();
        if (checkResult != 0)
            throw new ProviderException(Consts.GetMsgError(checkResult), new CardException(Consts.GetMsgError(checkResult)));

        Certificate[] certChain;
        SmartCard sC = SmartCard.findCard(alias);
        if (sC == null) {
             // Same split as engineGetCertificate: listed but unreachable throws code 3, unknown
             // returns null.
             if (listAliases().contains(alias))
                 throw new ProviderException(Consts.GetMsgError(3), new CardException(Consts.GetMsgError(3)));
            return null;
        }

        certChain = sC.getCertificateChain(alias);
         if (sC.error != null) {
             ProviderException e = new ProviderException(Consts.GetMsgError(sC.error.errorCode), sC.error.cause);
             sC.checkTimeout();
             throw e;
         }

        sC.checkTimeout();
        return certChain;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public java.security.Key engineGetKey(String alias, char[] password)
                throws NoSuchAlgorithmException,
                       UnrecoverableKeyException
    {
        if (alias.equalsIgnoreCase("?UnnamedKey"))
            throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

        int checkResult = checkReaders();
        if (checkResult != 0)
            throw new ProviderException(Consts.GetMsgError(checkResult), new CardException(Consts.GetMsgError(checkResult)));

        Key key = null;
        SmartCard sC = SmartCard.findCard(alias);
        if (sC == null) {
            if (listAliases().contains(alias))
                throw new ProviderException(Consts.GetMsgError(3), new CardException(Consts.GetMsgError(3)));
            return null;
        }

        // A non-empty password is the PIN, which the card verifies and caches. A null or empty
        // password skips this and reads the key directly.
        if (password != null && password.length != 0) {
            sC.verifyPin(new String(password));

            if (sC.error != null) {
                UnrecoverableKeyException uE;
                // PIN-related codes from Consts.errInvalidPinC up to 46 become the checked
                // UnrecoverableKeyException, carrying only the message and not the card's cause;
                // any other code stays a ProviderException.
                if (sC.error.errorCode >= Consts.errInvalidPinC &&
                    sC.error.errorCode < 47)
                {
                    uE = new UnrecoverableKeyException(Consts.GetMsgError(sC.error.errorCode));
                    sC.checkTimeout();
                    throw uE;
                }
                ProviderException e = new ProviderException(Consts.GetMsgError(sC.error.errorCode), sC.error.cause);
                sC.checkTimeout();
                throw e;
            }
        }

        // Reached without a PIN check when the password is null or empty; the key object is
        // returned as getKeyByAlias gives it.
        key = sC.getKeyByAlias(alias);

         sC.checkTimeout();
         return key;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        if (alias.equalsIgnoreCase("?UnnamedKey"))
            throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

        int checkResult = checkReaders();
        if (checkResult != 0)
            throw new ProviderException(Consts.GetMsgError(checkResult), new CardException(Consts.GetMsgError(checkResult)));

        SmartCard sC = SmartCard.findCard(alias);
        // No card for the alias answers false rather than throwing.
        if (sC == null) return false;

        Certificate cert = sC.getCertificateByAlias(alias);
        sC.checkTimeout();

        if (cert != null)
            return true;
        else
            return false;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        if (alias.equalsIgnoreCase("?UnnamedKey"))
            throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

        int checkResult = checkReaders();
        if (checkResult != 0)
            throw new ProviderException(Consts.GetMsgError(checkResult), new CardException(Consts.GetMsgError(checkResult)));

        SmartCard sC = SmartCard.findCard(alias);
        // Finding a card for the alias is taken as proof of a key entry; no key is read.
        if (sC == null) return false;

		sC.checkTimeout();
        return true;
    }

    /**
     * This function actually works as a configuration string parser;
     * the configuration is passed in the password argument.
     */

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        String tmpCfg;

        // A non-null stream is rejected with error 6, so callers must pass null and put the
        // command in the password.
        if (stream != null)
            throw new ProviderException(Consts.GetMsgError(6), new IOException(Consts.GetMsgError(6)));

        // A null or empty password loads nothing and leaves all settings unchanged, so load(null,
        // null) has no effect.
        if (password == null || password.length <= 0) return;

        tmpCfg = new String(password);

        parseConfig(tmpCfg);
    }

    /**
     * Parses a command made of a section word followed by options, each a dash, a letter and a
     * quoted value, e.g. cp -p'1234' -n'pw' -r'Reader 1'; any other shape throws error 6. Options
     * fill Pin, Password, SelectKey or Reader, and a repeated option overwrites the earlier one.
     * The two-letter section (sd, cp, sm or nm, any case) then decides which options are allowed
     * and what changes.
     */
    private void parseConfig(final String tmpCfg) {
        // Identify the section: the first word, leading spaces skipped.
        int endIdx, startIdx;
        String section;

        startIdx = 0;
        endIdx = tmpCfg.indexOf(" ");
        // Leading spaces: the loop advances endIdx to the next space for as long as each space
        // directly follows the last one. For "  sd -p'1'", endIdx goes 0, 1, 4 while startIdx
        // reaches 3, and the decrement leaves startIdx at 2, so the section is substring(2, 4) =
        // sd.
        if (endIdx == 0) {
            for (startIdx = 1;
                 endIdx == startIdx - 1;
                 startIdx++)
            {
                // Try to find another one.
                if (tmpCfg.length() > endIdx + 1)
                    endIdx = tmpCfg.indexOf(" ", endIdx + 1);
                 // With one leading space and no later space, as in " sd", endIdx becomes the
                 // length 3, the loop stops and the section is substring(1, 3); for a string of
                 // only spaces, startIdx ends past the last index and the check below rejects it.
                 if (endIdx == -1) endIdx = tmpCfg.length(); 
            }
            startIdx--;
        }
        else if (endIdx == -1)
            endIdx = tmpCfg.length();
        // If no section identifier.
        if (startIdx > tmpCfg.length() - 1)
            throw new ProviderException(Consts.GetMsgError(6), new IOException(Consts.GetMsgError(6)));
        section = tmpCfg.substring(startIdx, endIdx);

        // "sd" passes; "sdx" or a one-letter word fails here, before any option is read.
        if (section.length() != 2)
            throw new ProviderException(Consts.GetMsgError(6), new IOException(Consts.GetMsgError(6)));

        char option;
        String Pin = "";
        String Password = "";
        String SelectKey = "";
        String Reader = "";
        int quoteStart, qEnd;
        // Each pass consumes one option; the loop ends when no dash remains after endIdx, leaving
        // any tail to the trailing-space check.
        while (endIdx < tmpCfg.length()) {
            startIdx = tmpCfg.indexOf("-", endIdx);
            if (startIdx == -1) break;

            // A dash at the very end yields a blank option, which then fails with error 6 because
            // no quote follows it.
            option = startIdx + 1 < tmpCfg.length() ? tmpCfg.charAt(startIdx + 1) : ' ';

            // find next option or end of string
            qEnd = tmpCfg.indexOf("-", startIdx + 1);
            if (qEnd == -1) qEnd = tmpCfg.length();

            // looking for value in quotes
            String quote = "\"";
            // The first quote after the dash, double or single, opens the value.
            quoteStart = tmpCfg.indexOf(quote, startIdx + 1);
            int singleQuote = tmpCfg.indexOf("'", startIdx + 1);
            if (quoteStart == -1 || (singleQuote != -1 && singleQuote < quoteStart)) {
                quote = "'";
                quoteStart = tmpCfg.indexOf(quote, startIdx + 1);
            }

            if ((quoteStart > qEnd) ||
                 (quoteStart == -1))
            {
                throw new ProviderException(Consts.GetMsgError(6), new IOException(Consts.GetMsgError(6)));
            }
            // The closing quote must match the opening kind, so -p"a'b" yields the value a'b.
            endIdx = tmpCfg.indexOf(quote, quoteStart + 1);
            if (endIdx == -1)
            {
                throw new ProviderException(Consts.GetMsgError(6), new IOException(Consts.GetMsgError(6)));
            }
            // The value may hold a '-', so the next option is looked for after the closing quote.
            qEnd = tmpCfg.indexOf("-", endIdx);
            if (qEnd == -1) qEnd = tmpCfg.length();
            String tmpValue = tmpCfg.substring(quoteStart + 1, endIdx);

            switch (option) {
                case 'p':
                    Pin = tmpValue;
                    break;
                case 'n':
                    Password = tmpValue;
                    break;
                case 'a':
                    SelectKey = tmpValue;
                    break;
                case 'r':
                    Reader = tmpValue;
                    break;
                default:
                    throw new ProviderException(Consts.GetMsgError(6), new IOException(Consts.GetMsgError(6)));
            }
            // endIdx jumps to the next dash, or to the length after the last option, so the
            // trailing check below only matters when the loop stops for lack of a dash.
            endIdx = qEnd;
        }
        // Only trailing spaces may remain.
        while (endIdx < tmpCfg.length() && tmpCfg.charAt(endIdx) == ' ')
            endIdx++;
        // For "sm  ", the option loop finds no dash and the spaces are skipped to index 4, so the
        // command is accepted; "sm x" stops at x and fails.
        if (endIdx != tmpCfg.length())
            throw new ProviderException(Consts.GetMsgError(6), new IOException(Consts.GetMsgError(6)));

        // sd stores a default PIN and reader in the static fields TmpDefPin and TmpDefReader; it
        // accepts only -p and -r and needs at least one of them.
        if (section.equalsIgnoreCase("sd")) {
            if ((SelectKey != "") ||
                (Password != "") ||
                (Pin == "" && Reader == ""))
            {
                throw new ProviderException(Consts.GetMsgError(6), new IOException(Consts.GetMsgError(6)));
            }
            AvtorJcaProv.TmpDefPin = Pin;
            AvtorJcaProv.TmpDefReader = Reader;
        }
        else if (section.equalsIgnoreCase("cp")) {
            // cp needs -p and -n plus exactly one target: -a names a key whose card is used, and
            // -r names a reader whose card is opened; giving both or neither fails.
            if ((Pin == "") ||
                (Password == "") ||
                (SelectKey != "") == (Reader != ""))
            {
                throw new ProviderException(Consts.GetMsgError(6), new IOException(Consts.GetMsgError(6)));
            }

            SmartCard sC = null;
            int checkResult = checkReaders();
            // With -a, any reader failure is fatal. With -r, only 31 (no card) fails here,
            // reported as code 3, and other failures fall through to openCardByName.
            if (checkResult != 0) {
                if (SelectKey != "")
                    throw new ProviderException(Consts.GetMsgError(checkResult), new CardException(Consts.GetMsgError(checkResult)));
                if (checkResult == 31)
                    throw new ProviderException(Consts.GetMsgError(3), new CardException(Consts.GetMsgError(3)));
            }

            if (SelectKey != "")
                sC = SmartCard.findCard(SelectKey);
            else
                sC = SmartCard.openCardByName(Reader);
            if (sC == null)
                throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

            // A false login uses the code left in sC.error; a true login that still left an error
            // also fails below.
            if (!sC.login(Pin, Password)) {
                ProviderException e = new ProviderException(Consts.GetMsgError(sC.error.errorCode), sC.error.cause);
                sC.checkTimeout();
                throw e;
            }
            if (sC.error != null) {
                ProviderException e = new ProviderException(Consts.GetMsgError(sC.error.errorCode), sC.error.cause);
                sC.checkTimeout();
                throw e;
            }
            sC.checkTimeout();
        }
        else if (section.equalsIgnoreCase("sm")) {
            if ((SelectKey != "") ||
                (Password != "") ||
                (Pin != "") ||
                (Reader != ""))
                throw new ProviderException(Consts.GetMsgError(6), new IOException(Consts.GetMsgError(6)));

            // sm and nm take no options and only switch the static SilentMode flag on or off, so
            // the change is seen by every instance.
            AvtorJcaProv.SilentMode = true;
        }
        else if (section.equalsIgnoreCase("nm")) {
            if ((SelectKey != "") ||
                (Password != "") ||
                (Pin != "") ||
                (Reader != ""))
                throw new ProviderException(Consts.GetMsgError(6), new IOException(Consts.GetMsgError(6)));

            AvtorJcaProv.SilentMode = false;
        }
        else
            throw new ProviderException(Consts.GetMsgError(6), new IOException(Consts.GetMsgError(6)));
    }

    @Override
    public void engineSetCertificateEntry(String alias,
                                          Certificate cert)
                        throws KeyStoreException
    {
        if (alias.equalsIgnoreCase("?UnnamedKey"))
            throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

        int checkResult = checkReaders();
        if (checkResult != 0)
            throw new ProviderException(Consts.GetMsgError(checkResult), new CardException(Consts.GetMsgError(checkResult)));

        SmartCard sC = SmartCard.findCard(alias);
        // Unlike the read methods, an alias with no card fails here: code 3 when some card still
        // lists it, otherwise 31.
        if (sC == null) {
            if (listAliases().contains(alias))
                throw new ProviderException(Consts.GetMsgError(3), new CardException(Consts.GetMsgError(3)));
            throw new ProviderException(Consts.GetMsgError(31), new CardException(Consts.GetMsgError(31)));
        }

        if (!sC.verifyPin()) {
            // a card that reports no private key may set no error: the key is absent
            ErrorResult err = sC.error != null ? sC.error : new ErrorResult(4, new CardException(Consts.GetMsgError(4)));
            ProviderException e = new ProviderException(Consts.GetMsgError(err.errorCode), err.cause);
            sC.checkTimeout();
            throw e;
        }

        byte certSlot;
        // The read error is checked before branching, so a failed read is not mistaken for a
        // missing certificate.
        Certificate oldCert = sC.getCertificateByAlias(alias);
        if (sC.error != null) {
            ProviderException e = new ProviderException(Consts.GetMsgError(sC.error.errorCode), sC.error.cause);
            sC.checkTimeout();
            throw e;
        }

        // With no certificate under the alias, the new one is stored fresh; otherwise it
        // overwrites the old certificate's slot.
        if (oldCert == null)
            sC.storeCertificate(alias, cert, false);
        else {
            certSlot = sC.indexOfCertificate(oldCert);
            sC.setCertificateSlot(cert, certSlot);
        }

        if (sC.error != null) {
            ProviderException e = new ProviderException(Consts.GetMsgError(sC.error.errorCode), sC.error.cause);
            sC.checkTimeout();
            throw e;
        }

        sC.checkTimeout();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] asn1BERPrivateKey, Certificate[] chain)
        throws KeyStoreException
    {
        // Encoded key bytes are never accepted; this overload always throws code 7.
        throw new KeyStoreException(
            Consts.GetMsgError(7));
    }

    @Override
    public void engineSetKeyEntry(String alias,
                                  java.security.Key key,
                                  char[] password,
                                  Certificate[] chain)
                throws KeyStoreException
    {
        if (alias.equalsIgnoreCase("?UnnamedKey"))
            throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

        int checkResult = checkReaders();
        if (checkResult != 0)
            throw new ProviderException(Consts.GetMsgError(checkResult), new CardException(Consts.GetMsgError(checkResult)));

        boolean certificateOnly = false;
        // Only DSTU4145PrivateKey_HW keys are stored; any other key falls through to code 7 at the
        // end.
        if (key instanceof DSTU4145PrivateKey_HW) {
            SmartCard certCard = null;
            DSTU4145PrivateKey_HW tmpKey = null;
            tmpKey = (DSTU4145PrivateKey_HW)key;

            String tmpReaderName = tmpKey.ReaderName;
            // If a card already holds the alias, its key must equal the given one (otherwise code
            // 21), and only the chain is then written.
            SmartCard sC = SmartCard.findCard(alias);
            if (sC != null) {
                tmpKey = (DSTU4145PrivateKey_HW)sC.getKeyByAlias(alias);
                sC.checkTimeout();
                if (!key.equals(tmpKey))
                    throw new ProviderException(Consts.GetMsgError(21), new KeyStoreException(Consts.GetMsgError(21)));
                certificateOnly = true;
            }

            // The write goes to the card in the reader named by the key, which need not be the
            // card findCard returned.
            certCard = SmartCard.openCardByName(tmpReaderName);
            if (certCard == null)
                throw new ProviderException(Consts.GetMsgError(3), new CardException(Consts.GetMsgError(3)));

            if (certCard.error != null) {
                ProviderException e = new ProviderException(Consts.GetMsgError(certCard.error.errorCode), certCard.error.cause);
                certCard.checkTimeout();
                throw e;
            }
            // A password is verified as the PIN of the target card. Without one, verifyPin takes the
            // cached PIN or asks for it.
            if (password != null) {
                // Unlike engineGetKey, an empty but non-null password is still sent as the PIN.
                certCard.verifyPin(new String(password));
                if (certCard.error != null) {
                    ProviderException e = new ProviderException(Consts.GetMsgError(certCard.error.errorCode), certCard.error.cause);
                    certCard.checkTimeout();
                    throw e;
                }
            }
            else if (!certCard.verifyPin()) {
                // a card that reports no private key may set no error: the key is absent
                ErrorResult err = certCard.error != null ? certCard.error : new ErrorResult(4, new CardException(Consts.GetMsgError(4)));
                ProviderException e = new ProviderException(Consts.GetMsgError(err.errorCode), err.cause);
                certCard.checkTimeout();
                throw e;
            }

            if (certificateOnly)
                certCard.storeCertificateChain(alias, chain);
            else
                certCard.storeKey(alias, key, chain);

            if (certCard.error != null) {
                ProviderException e = new ProviderException(Consts.GetMsgError(certCard.error.errorCode), certCard.error.cause);
                certCard.checkTimeout();
                throw e;
            }
            
            certCard.checkTimeout();
            return;
        }

        throw new KeyStoreException(
            Consts.GetMsgError(7));
    }

    @Override
    public int engineSize() {
        // Unlike engineAliases, a reader failure here throws; the count includes aliases listed by
        // more than one card.
        int checkResult = checkReaders();
        if (checkResult != 0)
            throw new ProviderException(Consts.GetMsgError(checkResult), new CardException(Consts.GetMsgError(checkResult)));

        return listAliases().size();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }

    // Little-endian byte order.
    public static byte[] intToByteArray(int value) {
        // For 0x01020304 the result is {0x04, 0x03, 0x02, 0x01}; byte i holds bits 8i to 8i+7, so
        // -1 gives four 0xFF bytes.
        byte[] b = new byte[4];
        for (int i = 0; i < b.length; i++) {
            int offset = i * 8;
            b[i] = (byte)((value >>> offset) & 0xFF);
        }
        return b;
    }
}
