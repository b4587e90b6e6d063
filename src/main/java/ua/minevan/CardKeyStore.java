/*
 * Drives a smart-card token through APDU exchanges: it enumerates the token's key slots, reads and
 * rewrites a compressed certificate file, runs a secure-channel handshake, checks, changes and
 * unblocks PINs, and asks the card to process blocks and derive shared secrets. Every exchange
 * stores the command in pendingApdu, sets commandType, notifies waiter and then waits on this
 * until statusWord and responseData are filled. Calls report failure in the shared error field
 * instead of throwing, and on the way out they stamp lastAccessTime before calling checkTimeout().
 * apdus and keyEntries are parallel lists indexed by slot number. enumerateKeys(true) fills them,
 * and readEntries(true) links them to the certificates.
 */
package ua.minevan;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.DataFormatException;

import javax.smartcardio.ATR;
import javax.smartcardio.CardException;

import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;
import ua.jalnedex.author.cryptolib.Gost28147;
import ua.jalnedex.author.cryptolib.Gost34311;

/**
 * Smart-card token backend: implements the key store using a smart card.
 */
class CardKeyStore extends SmartCard {

    // opens the token in the given terminal and loads its keys and certificates
    public CardKeyStore(String terminalName) {
        // error is how every step reports failure. Each method clears it on entry, and callers
        // check it after the call instead of catching exceptions.
        error = null;
        // terminalName is stored before any card access because enumerateKeys passes it into each
        // key object. The PIN methods also use it, together with the card serial, as the PIN cache
        // key.
        this.terminalName = terminalName;
        try {
            try {
                // refreshSession() reports through error, and that result is kept. Only an
                // exception from it is turned into 27.
                refreshSession();
                if (error != null)
                    return;
                // Each operation runs with lastAccessTime at 0 and stamps the current time only on
                // the way out, just before checkTimeout(). The same pattern repeats in the methods
                // below.
                lastAccessTime = 0L;
            } catch (Exception e) {
                error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
                return;
            }
            // connect() also reports through error. Its own code is replaced here by 3.
            connect();
            if (error != null) {
                error = new ErrorResult(3, new CardException(Consts.GetMsgError(3)));
                // Failure paths still stamp the access time and call checkTimeout(), the same exit
                // steps as the success path at the end.
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return;
            }

            // reload() checks the ATR when retryOnSlot is set and selects the applet. It resets
            // the secure channel when the card's reported value no longer matches scratchHeader.
            // Any error it reports is replaced by 3 below.
            reload();
            if (error != null) {
                lastAccessTime = System.currentTimeMillis();
                // The constructor passes -1 to markSlotUnavailable, where the other methods pass
                // openCards.indexOf(this).
                markSlotUnavailable(-1);
                error = new ErrorResult(3, new CardException(Consts.GetMsgError(3)));
                checkTimeout();
                return;
            }

            // apdus has to exist before enumerateKeys(true), which clears it and then appends one
            // entry per slot. readEntries(true) then indexes it by slot number.
            apdus = new ArrayList<>();

            ArrayList tempElements;
            Object[] objectsS1;

            // load keys
            tempElements = enumerateKeys(true);
            // When the first slot already ends the list, the key list is empty and construction
            // stops here with error null.
            if (tempElements.size() == 0) {
                // An empty list means the card reported the end marker before any slot. The slot
                // is marked unavailable, but error stays null, so the caller sees no failure.
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(-1);
                checkTimeout();
                return;
            }
            // This is reached only with a non-null list. A null return from enumerateKeys already
            // threw at size() and went to the outer catch, which keeps the error that
            // enumerateKeys set.
            if (error != null) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(-1);
                error = new ErrorResult(3, new CardException(Consts.GetMsgError(3)));
                checkTimeout();
                return;
            }
            ArrayList certificates;

            // read certificates
            objectsS1 = readEntries(true);
            // readEntries(true) needs apdus and keyEntries filled up to every slot that a
            // certificate record names, and the key enumeration above has just done that.
            if (error != null) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(-1);
                error = new ErrorResult(3, new CardException(Consts.GetMsgError(3)));
                checkTimeout();
                return;
            }
            // Element 0 holds the key certificates and element 1 the chain certificates. Both are
            // lists of CertEntry objects in the order they appear in the card's file.
            certificates = (ArrayList) objectsS1[0];
            ArrayList certificateChain = (ArrayList) objectsS1[1];

            ApduBuilder tempEntry;
            PrivateKey privateKey;
            Certificate certificateM;
            ArrayList chainCertificates;
            // trailerByte is a position in the key-certificate list, and each Integer in data is a
            // position in the chain list. headerByte is the slot number used to index the key
            // list. A position out of range throws and ends construction through the outer catch.
            for (int i = 0; i < apdus.size(); i++) {
                tempEntry = apdus.get(i);
                privateKey = null;
                certificateM = null;
                chainCertificates = null;

                // A -1 in trailerByte or headerByte means the entry has no certificate or no key.
                // Entries made for empty slots carry -1 in both.
                if (tempEntry.trailerByte > -1)
                    certificateM = ((CertEntry) certificates.get(tempEntry.trailerByte)).certificate;

                if ((tempEntry.data != null) && (tempEntry.data.size() > 0)) {
                    chainCertificates = new ArrayList();
                    for (int k = 0; k < tempEntry.data.size(); k++)
                        chainCertificates.add(((CertEntry) certificateChain.get(tempEntry.data.get(k).intValue())).certificate);
                }
                if (tempEntry.headerByte > -1)
                    privateKey = (PrivateKey) tempElements.get(tempEntry.headerByte);
            }
        } catch (Exception e) {
            // An exception anywhere in the load ends construction here. error keeps whatever
            // the last step set.
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return;
        }

        // On the success path error is null here, and only the access time is stamped.
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
    }

    // reconnects the token and reloads its keys and certificates if it was marked resetPending
    @Override
    void reopen() {
        // reopen() repeats the constructor's load, but only when this session is flagged
        // resetPending, and it reports through error in the same way.
        error = null;
        try {
            refreshSession();
            if (error != null)
                return;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return;
        }
        // A session not marked resetPending keeps its loaded state. Only a resetPending one is torn down and
        // reloaded.
        if (!resetPending) {
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return;
        }

        // re-initialize parameters
        keyEntries = new ArrayList<>();
        // Once waiter, channel and terminal are cleared, no command can be sent until
        // connect() has run again.
        apdus = null;
        waiter = null;
        pendingApdu = null;
        statusWord = 0;
        responseData = null;
        card = null;
        channel = null;
        terminal = null;
        watcher = null;
        lastAccessTime = 0L;
        lockTicket = 0;

        // connect() must run after the fields are cleared. If it leaves error set, control skips
        // the reload block and ends with code 3 at the bottom of this method.
        connect();

        if (error == null) {
            try {
                // The constructor always answers 3 for a failed reload, but reopen keeps reload's
                // own error code.
                reload();
                if (error != null) {
                    // The reload error is copied out and restored around markSlotUnavailable, so
                    // it survives whatever that call does to error.
                    ErrorResult errorResult = new ErrorResult(error.errorCode, error.cause);
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    error = new ErrorResult(errorResult.errorCode, errorResult.cause);
                    checkTimeout();
                    return;
                }

                // A fresh apdus list is needed because enumerateKeys(true) clears it. keyEntries
                // was replaced above, so its entries line up with slot numbers again.
                apdus = new ArrayList<>();

                ArrayList vRes;
                Object[] aentries;

                // reload keys
                vRes = enumerateKeys(true);
                // A null or empty key list marks the slot unavailable but leaves the resetPending flag
                // set.
                if ((vRes == null) || (vRes.size() == 0)) {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    checkTimeout();
                    return;
                }
                if (error != null) {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    error = new ErrorResult(3, new CardException(Consts.GetMsgError(3)));
                    checkTimeout();
                    return;
                }
                ArrayList certificates;
                ArrayList certificateChain;

                // reload certificates
                aentries = readEntries(true);
                if (error != null) {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    error = new ErrorResult(3, new CardException(Consts.GetMsgError(3)));
                    checkTimeout();
                    return;
                }
                certificates = (ArrayList) aentries[0];
                certificateChain = (ArrayList) aentries[1];

                ApduBuilder aentry;
                PrivateKey privateKey;
                Certificate certificateM;
                ArrayList chainCertificates;
                // This is the same walk as in the constructor. A link pointing past the
                // certificate or key lists throws and is caught below as code 18.
                for (int i = 0; i < apdus.size(); i++) {
                    aentry = apdus.get(i);
                    privateKey = null;
                    certificateM = null;
                    chainCertificates = null;

                    if (aentry.trailerByte > -1)
                        certificateM = ((CertEntry) certificates.get(aentry.trailerByte)).certificate;

                    if ((aentry.data != null) && (aentry.data.size() > 0)) {
                        chainCertificates = new ArrayList();
                        for (int k = 0; k < aentry.data.size(); k++)
                            chainCertificates.add(((CertEntry) certificateChain.get(aentry.data.get(k).intValue())).certificate);
                    }
                    if (aentry.headerByte > -1)
                        privateKey = (PrivateKey) vRes.get(aentry.headerByte);
                }

            } catch (Exception e) {
                // Any exception in the reload, including a bad index in the walk above, marks the
                // slot unavailable and reports 18. resetPending stays set.
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                checkTimeout();
                return;
            }

            // re-apply watcher
            byte[] cardSerial = readSerial();
            // A failed serial read also leaves resetPending set, so the next reopen() tries the
            // full reload again.
            if (error != null) {
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return;
            }
            // Serials are compared with Arrays.equals because byte arrays compare by identity
            // under equals and contains.
            boolean isKnown = false;
            for (int i = 0; i < knownCardIds.size(); i++)
                if (Arrays.equals(knownCardIds.get(i), cardSerial)) {
                    isKnown = true;
                    break;
                }
            // watcher was cleared above, so a card whose serial is already in knownCardIds comes
            // back with no watcher. A new serial gets one and is recorded, so later reopen() calls
            // skip it.
            if (!isKnown) {
                watcher = new CardRemovalWatcher(terminal, cardSerial, this);
                knownCardIds.add(cardSerial);
            }

            // clear resetPending flag
            openCards.get(openCards.indexOf(this)).resetPending = false;

            // resetPending has just been cleared on the matching entry in openCards, so a further
            // reopen() returns early and keeps the loaded state.
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return;
        }
        // This is reached only when connect() left error set, and its code is replaced by 3.
        error = new ErrorResult(3, new CardException(Consts.GetMsgError(3)));
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
    }

    // reads a record of a key slot
    private byte[] readRecord(int recordByte, int sfi) {
        // readRecord fetches one record of one slot. enumerateKeys, getEcKey, readPublicPoint and
        // readFile all go through it and check error right after.
        error = null;
        try {
            refreshSession();
            if (error != null)
                return null;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return null;
        }
        byte[] arrayOfByte;
        try {
            // The header bytes are CLA 0x80, INS 0x5A, P1 the slot number from recordByte and P2
            // the record number. The fifth byte asks for 66 response bytes.
            arrayOfByte = (new byte[] {(byte) 128, 90, (byte) recordByte, 0, 66});
            // P2 is overwritten with sfi, so readRecord(3, 5) sends 80 5A 03 05 42.
            arrayOfByte[3] = (byte) sfi;
            pendingApdu = new byte[arrayOfByte.length];
            System.arraycopy(arrayOfByte, 0, pendingApdu, 0, arrayOfByte.length);
            // commandType takes these values in this class: 0 for record, file and key-slot
            // commands, -1 for the applet select, status and secure-channel commands, 1 for PIN
            // verify, change and unblock, and 2 for the shared-secret command.
            commandType = 0;
            // This is the command handover used by every exchange in this class. this is locked
            // before waiter is notified. A notifier that has to lock this cannot then reply
            // before wait() releases the monitor, so the reply cannot be missed. statusWord and
            // responseData are read only after wait() returns.
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            // Any status other than 9000 becomes 18 and marks the slot unavailable. Unlike
            // enumerateKeys, there is no per-status mapping here.
            if (statusWord != 0x9000) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                checkTimeout();
                return null;
            }
        } catch (Exception e) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            checkTimeout();
            return null;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        // The array returned is the responseData field itself, not a copy. Callers reverse it in
        // place with ByteReverse.
        return responseData;
    }

    // reads all key slots of the token, optionally filling the key entries (true) or only enumerating them (false)
    private ArrayList<DSTU4145PrivateKey_HW> enumerateKeys(boolean attachKeychain) {
        // The result has one element per slot, in slot order: a key object for a used slot or null
        // for an empty one. On failure the method returns null and sets error.
        error = null;
        try {
            refreshSession();
            if (error != null)
                return null;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return null;
        }
        ArrayList aentries = new ArrayList();

        // apdus must be non-null when attachKeychain is true. keyEntries is only
        // appended to, so it lines up with slots only when it starts empty, as reopen() arranges.
        if (attachKeychain)
            apdus.clear();

        // Slots are probed from 0 upward until the card answers 6A83. Each slot, used or empty,
        // adds one element to the result. With attachKeychain it also adds one entry to
        // apdus. Index in apdus therefore equals slot number, and readEntries(true)
        // relies on that.
        byte bKeyIndex = 0;
        // The loop ends only when error holds code 4, which the 6A83 case sets. Every other
        // failure returns null from inside the loop.
        while ((error == null) || (error.errorCode != 4)) {
            try {
                // This is the read from readRecord with P2 0, and it fetches the slot header. The
                // name, field size, polynomial mask and curve flag are parsed from its response
                // below.
                byte[] arrayOfByte = (new byte[] {(byte) 128, 90, bKeyIndex, 0, 66});
                pendingApdu = new byte[arrayOfByte.length];
                System.arraycopy(arrayOfByte, 0, pendingApdu, 0, arrayOfByte.length);
                commandType = 0;
                synchronized (this) {
                    synchronized (waiter) {
                        waiter.notify();
                    }
                    wait();
                }
            } catch (Exception e) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                checkTimeout();
                return null;
            }
            if (statusWord == 0x9000) {
                // The name is the header's first 48 bytes, up to the first zero byte. "Key1"
                // followed by zeros gives length 4, and a name with no zero byte keeps all 48
                // bytes.
                byte[] keyUAlias = new byte[48];
                System.arraycopy(responseData, 0, keyUAlias, 0, 48);
                int keyUAliasLength = 48;
                for (int i = 0; i < 48; i++) {
                    if (keyUAlias[i] == 0) {
                        keyUAliasLength = i;
                        break;
                    }
                }
                byte[] keyUAliasTemp = new byte[keyUAliasLength];
                System.arraycopy(keyUAlias, 0, keyUAliasTemp, 0, keyUAliasLength);
                // new String(byte[]) decodes with the platform default charset. setKeyName encodes
                // with getBytes(), also the default charset, so names round-trip on one platform.
                String keyName = new String(keyUAliasTemp);

                // The header layout matches what writeCurveParams writes. Bytes 56-57 hold the
                // field size, high byte first, bytes 58-61 the polynomial bit mask, low byte
                // first, and bytes 62-63 the curve flags.
                byte[] fieldSizeBytes = new byte[2];
                System.arraycopy(responseData, 56, fieldSizeBytes, 0, 2);
                byte[] keyParamsArray = new byte[4];
                System.arraycopy(responseData, 58, keyParamsArray, 0, 4);
                byte[] curveFlagBytes = new byte[2];
                System.arraycopy(responseData, 62, curveFlagBytes, 0, 2);
                // Only bit 0 of byte 63 is used. writeCurveParams stores the curve's first
                // parameter there, ORed with 28.
                int expFlag = curveFlagBytes[1] & 0x1;

                // Records 1 to 4 hold the coefficient, the order and the base point's x and y.
                // Record 5 goes to the key object in the same argument position where
                // generateKeyPair passes the S-box bytes it wrote. Record 6 is the compressed
                // public point.
                byte[] coefficientB = readRecord(bKeyIndex, 1);

                // readRecord has already set error and marked the slot where needed. This path
                // only stamps the access time and passes null up, which ends the whole scan.
                if (error != null) {
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return null;
                }

                byte[] orderchange = readRecord(bKeyIndex, 2);

                if (error != null) {
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return null;
                }

                byte[] x = readRecord(bKeyIndex, 3);

                if (error != null) {
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return null;
                }

                byte[] y = readRecord(bKeyIndex, 4);

                if (error != null) {
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return null;
                }

                byte[] keyQ = readRecord(bKeyIndex, 5);

                if (error != null) {
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return null;
                }

                byte[] expandedPoint = readRecord(bKeyIndex, 6);

                if (error != null) {
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return null;
                }

                Ecc4145 ecc4145 = new Ecc4145(RandomSource.getInstance());

                // For example, bytes 01 01 give 1 * 256 + 1 = 257.
                int fieldSize = (fieldSizeBytes[0] & 0xFF) * 256 + (fieldSizeBytes[1] & 0xFF);

                // the three highest set bits below the top one are the exponents of the field polynomial
                int firstP = 0, secondP = 0, thirdP = 0;
                // The mask bytes are read low byte first, so bytes 01 10 00 00 give 0x1001. The
                // loop finds bit 12 as firstP and no other set bit above 0, so secondP and thirdP
                // stay 0.
                int bps = (keyParamsArray[0] & 0xFF) + (keyParamsArray[1] & 0xFF) * 256 + (keyParamsArray[2] & 0xFF) * 256 * 256 + (keyParamsArray[3] & 0xFF) * 256 * 256 * 256;
                // The loop starts at bit 31, never looks at bit 0, and stops after the third set
                // bit. With bits 12, 6, 3 and 0 set it yields 12, 6 and 3.
                for (int bn = keyParamsArray.length * 8 - 1; bn > 0; bn--) {
                    if ((bps & (1 << bn)) != 0) {
                        if (firstP == 0)
                            firstP = bn;
                        else {
                            if (secondP != 0) {
                                thirdP = bn;
                                break;
                            }
                            secondP = bn;
                        }
                    }
                }

                // A false result from SetBaseField ends the scan with 10 and does not mark the
                // slot.
                if (!ecc4145.SetBaseField(fieldSize, firstP, secondP, thirdP)) {
                    error = new ErrorResult(10, new CardException(Consts.GetMsgError(10)));
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return null;
                }

                // Values on the card are stored in the reverse byte order from what Ecc4145 takes.
                // ByteReverse turns them around in place here, and writeCurveParams reverses the
                // other way before writing.
                Consts.ByteReverse(coefficientB, coefficientB.length);
                int[] ai = ecc4145.fromByteArrayEl(coefficientB);
                Consts.ByteReverse(orderchange, orderchange.length);
                // The flag, the coefficient and the order set the curve before SetBasePoint is
                // called on the same object.
                ecc4145.SetCurve(expFlag, ai, new BigInteger(orderchange));

                Consts.ByteReverse(x, x.length);
                Consts.ByteReverse(y, y.length);
                ecc4145.SetBasePoint(new EcPoint(x, y));

                // The compressed point is (fieldSize + 7) / 8 bytes long: 33 for a 257-bit field
                // and 24 for a 191-bit field. Only that many bytes of record 6 are used.
                byte[] ourHGen = new byte[(fieldSize + 7) / 8];
                System.arraycopy(expandedPoint, 0, ourHGen, 0, ourHGen.length);

                Consts.ByteReverse(ourHGen, ourHGen.length);
                // ExpandPoint rebuilds both coordinates from the compressed value. sWhole is the x
                // bytes followed by the y bytes, the same layout readPublicPoint returns.
                EcPoint ecPoint = ecc4145.ExpandPoint(ecc4145.fromByteArrayEl(ourHGen));
                byte[] b = ecc4145.toByteArray(ecPoint.x);
                byte[] keyBBA = ecc4145.toByteArray(ecPoint.y);
                byte[] sWhole = new byte[b.length + keyBBA.length];
                System.arraycopy(b, 0, sWhole, 0, b.length);
                System.arraycopy(keyBBA, 0, sWhole, b.length, keyBBA.length);

                // Each used slot yields one key object that carries the terminal name, the slot
                // number, the expanded point, record 5 and the curve just built.
                DSTU4145PrivateKey_HW dstu4145PrivateKey_hw = new DSTU4145PrivateKey_HW(terminalName, bKeyIndex, sWhole, keyQ, ecc4145);
                aentries.add(dstu4145PrivateKey_hw);
                if (attachKeychain) {
                    // The entry starts with the slot number, -1 for the key-certificate link and
                    // null chain links. readEntries(true) fills in the links later.
                    ApduBuilder aentry = new ApduBuilder(keyName, bKeyIndex, (byte) -1, null);
                    apdus.add(aentry);
                    KeyCertificateEntry entry = new KeyCertificateEntry(keyName, null, null, dstu4145PrivateKey_hw);
                    keyEntries.add(entry);
                }
            } else
                switch (statusWord) {
                    // Status 6982 maps to 29 with a SecurityException. Like every status except
                    // 9000, 6A83 and 6A88, it aborts the whole scan.
                    case 0x6982:
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable(openCards.indexOf(this));
                        error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29)));
                        checkTimeout();
                        return null;
                    case 0x6988:
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable(openCards.indexOf(this));
                        error = new ErrorResult(30, new CardException(Consts.GetMsgError(30)));
                        checkTimeout();
                        return null;
                    case 0x6A83:
                        // end of the key list
                        error = new ErrorResult(4, new KeyException(Consts.GetMsgError(4)));
                        // break only leaves the switch. bKeyIndex still increments, and the while
                        // test then sees code 4 and stops.
                        break;
                    case 0x6A88:
                        // empty key slot
                        error = null;
                        // A null element keeps each result position equal to its slot number.
                        aentries.add(null);
                        // Empty slots also get an apdus entry with -1 links and an all-null key
                        // entry, so both lists stay aligned with slot numbers.
                        if (attachKeychain) {
                            ApduBuilder aentry = new ApduBuilder(null, (byte) -1, (byte) -1, null);
                            apdus.add(aentry);
                            KeyCertificateEntry entry = new KeyCertificateEntry(null, null, null, null);
                            keyEntries.add(entry);
                        }
                        break;
                    case 0x9801:
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable(openCards.indexOf(this));
                        error = new ErrorResult(28, new CardException(Consts.GetMsgError(28)));
                        checkTimeout();
                        return null;
                    default:
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable(openCards.indexOf(this));
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                        checkTimeout();
                        return null;
                }
            // bKeyIndex advances after used and empty slots alike, so the next probe asks for the
            // following slot.
            bKeyIndex++;
        }
        lastAccessTime = System.currentTimeMillis();
        // error is saved around checkTimeout(). Code 4 only marks the end of the list, so it
        // is turned back into null and does not reach callers. Any other saved value is restored
        // as it was.
        ErrorResult le = error;
        checkTimeout();
        if ((le != null) && (le.errorCode == 4))
            error = null;
        else
            error = le;
        return aentries;
    }

    // checks the ATR, selects the applet and resets the secure channel if needed
    @Override
    void reload() {
        // reload() confirms the card type and selects the applet, then decides whether the secure
        // channel must be reset.
        error = null;
        try {
            refreshSession();
            if (error != null)
                return;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return;
        }
        // retryOnSlot gates the ATR check. It is cleared only when the select completes or throws.
        // The early returns leave it set, so a rejected card is checked again on the next
        // reload().
        if (retryOnSlot) {
            ATR atr = card.getATR();
            byte[] res1 = atr.getBytes();
            // Byte 2 is zeroed before the comparison, so any value there matches the reference,
            // which has 0 in that position.
            if (res1.length > 2) {
                res1[2] = 0;
                if (res1.length > 15)
                    res1[15] = 0;
            }
            byte[] res2 = {0x3b, (byte) 0x98, 0x00, (byte) 0x81, 0x31, (byte) 0xfe, 0x43, 0x30, 0x41, 0x56, 0x54};
            byte[] res3 = new byte[11];
            // An ATR shorter than 16 bytes is rejected with 3 before any comparison.
            if (res1.length < 16) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                error = new ErrorResult(3, new CardException(Consts.GetMsgError(3)));
                checkTimeout();
                return;
            }
            // Only the first 11 bytes are compared with the reference. The 16-byte minimum is
            // checked separately above.
            System.arraycopy(res1, 0, res3, 0, 11);

            // Bit 0 of historical byte 7 must also be set. A mismatch in either test gives 3 and
            // marks the slot unavailable.
            if ((!Arrays.equals(res3, res2)) || ((atr.getHistoricalBytes()[7] & 1) != 1)) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                error = new ErrorResult(3, new CardException(Consts.GetMsgError(3)));
                checkTimeout();
                return;
            }
        }
        try {
            // This is SELECT by name: CLA 00, INS A4, P1 04, P2 00, Lc 10, then ten name bytes.
            byte[] arrayOfByte = {0, (byte) 0xa4, 4, 0, 0xa, (byte) 0xfa, 0x41, 0x56, 0x54, 0x53, 0x47, 0x34, 0x31, 0x34, 0x35};
            pendingApdu = new byte[arrayOfByte.length];
            System.arraycopy(arrayOfByte, 0, pendingApdu, 0, arrayOfByte.length);
            commandType = -1;
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                // Status 6A82 marks the slot unavailable and returns 19. Any other non-9000 status
                // returns 18 without marking the slot.
                if (statusWord == 0x6A82) {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    error = new ErrorResult(19, new CardException(Consts.GetMsgError(19)));
                    checkTimeout();
                    return;
                } else {
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return;
                }
            } else {
                byte[] serialNumber = null;
                // A 5-byte answer starting with 2 carries a 4-byte value in bytes 1 to 4. Any
                // other answer leaves serialNumber null, which forces a channel reset.
                if ((responseData != null) && (responseData.length == 5) && (responseData[0] == 2)) {
                    serialNumber = new byte[4];
                    System.arraycopy(responseData, 1, serialNumber, 0, 4);
                }
                // establishSecureChannel copies the first four challenge bytes into scratchHeader.
                // The channel is kept only when the session is open and the card reports those
                // same four bytes. Otherwise initSecureChannel clears sessionOpen and resets the
                // card side.
                if ((serialNumber == null) || (!sessionOpen) || (!Arrays.equals(scratchHeader, serialNumber)))
                    initSecureChannel();
            }
        } catch (Exception e) {
            // An exception is reported as 18, but unlike the early returns it still falls through
            // to clear retryOnSlot.
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
        }
        retryOnSlot = false;

        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
    }

    // resets the secure channel on the card
    private void initSecureChannel() {
        // reload() and the unblock path of verifyPin() call this method, and it leaves sessionOpen
        // false whether or not the command succeeds.
        error = null;
        try {
            refreshSession();
            if (error != null)
                return;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return;
        }
        try {
            // Clearing sessionOpen first makes the next PIN command run establishSecureChannel()
            // again, even if this reset fails.
            sessionOpen = false;
            // Same command as the handshake's first step but with P1 1. Only an exception sets
            // error here, because the status word is not checked.
            byte[] zChallenge = new byte[8];
            // The data is eight zero bytes rather than a random challenge, and a trailing 0
            // follows as the expected length, giving 5 + 8 + 1 = 14 bytes in total.
            byte[] auth1 = new byte[] {(byte) 128, 122, 1, 0, 8};
            pendingApdu = new byte[auth1.length + zChallenge.length + 1];
            System.arraycopy(auth1, 0, pendingApdu, 0, auth1.length);
            System.arraycopy(zChallenge, 0, pendingApdu, auth1.length, zChallenge.length);
            pendingApdu[pendingApdu.length - 1] = 0;
            commandType = -1;
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
        } catch (Exception e) {
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return;
    }

    // returns the key entries of the token as read from the card
    public ArrayList<ApduBuilder> getKeyEntries() {
        error = null;
        try {
            refreshSession();
            if (error != null)
                return null;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return null;
        }
        return apdus;
    }

    // clears the last error and updates the last use time
    public void resetState() {
        error = null;
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
    }

    // authenticates the card and agrees a session key with it
    void establishSecureChannel() {
        // The handshake has three exchanges. First the card's signature over our challenge is
        // checked. Then a session key is agreed through an elliptic-curve exchange and confirmed
        // with a MAC. A final exchange fills scratchBlock.
        error = null;
        try {
            refreshSession();
            if (error != null)
                return;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return;
        }

        byte[] zChallenge = new byte[8];
        // KeyCodec.fillRandom supplies eight random bytes as the challenge. The same bytes enter
        // the signed hash below, and their first four are kept in scratchHeader.
        KeyCodec.fillRandom(zChallenge, 0, 8);
        byte[] auth1 = new byte[] {(byte) 128, 122, 0, 0, 8};
        // The command is 5 header bytes, 8 challenge bytes and a trailing 0 as expected length, 14
        // bytes in all.
        pendingApdu = new byte[auth1.length + zChallenge.length + 1];
        System.arraycopy(auth1, 0, pendingApdu, 0, auth1.length);
        System.arraycopy(zChallenge, 0, pendingApdu, auth1.length, zChallenge.length);
        pendingApdu[pendingApdu.length - 1] = 0;
        commandType = -1;
        try {
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return;
            }
            // The answer holds the card's 24-byte compressed point followed by a 48-byte
            // signature. A shorter answer throws in arraycopy and is reported as 18 by the outer
            // catch.
            byte[] cardPoint = new byte[24];
            byte[] cardSignature = new byte[48];
            System.arraycopy(responseData, 0, cardPoint, 0, 24);
            System.arraycopy(responseData, 24, cardSignature, 0, 48);

            byte[] signedHash;
            try {
                MessageDigest md = MessageDigest.getInstance(Consts.algorithmGost34311, Consts.providerName);
                md.update(Consts.defaultKeyBytesA, -1, 64);
                md.update(cardPoint);
                md.update(zChallenge);

                signedHash = md.digest();
            } catch (Exception e) {
                // Any failure to create or run the digest is reported as 30, the same code as a
                // failed signature check.
                error = new ErrorResult(30, new SecurityException(Consts.GetMsgError(30)));
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return;
            }

            // The curve and base point are the standard 191-bit ones. They are fixed here, not
            // taken from the card.
            Ecc4145 ecc4145 = new Ecc4145();
            ecc4145.SetStdField(191, false);
            ecc4145.SetStdCurve(191, false);
            ecc4145.SetBasePoint(Consts.getStdCurvePoint(191, false));
            // The card point is reversed in place before expansion, the same byte-order change
            // used for every value read from the card.
            Consts.ByteReverse(cardPoint, cardPoint.length);
            EcPoint ecPoint = ecc4145.ExpandPoint(ecc4145.fromByteArrayEl(cardPoint));
            // check the card's signature over its public key and our challenge
            if (!ecc4145.Check(new EcPoint("423FD943D21951E8EFB3E5BD0774513F99BF2DA45DF1822F", "0CBC7460AE75ACE0DB4557FB7ACEF37B98A022DD4FE41CDF"), signedHash, cardSignature)) {
                // The signature is checked against the fixed point given in the call, not against
                // the card's own point. A false result gives 30, and sessionOpen stays false.
                error = new ErrorResult(30, new SecurityException(Consts.GetMsgError(30)));
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return;
            }

            // The first four challenge bytes are kept only after the signature passes. reload()
            // compares the card's reported value with them.
            System.arraycopy(zChallenge, 0, scratchHeader, 0, 4);

            // A new host key pair is generated for each handshake, on a 191-bit curve, by the
            // configured provider. A provider failure throws and is reported as 18.
            KeyPairGenerator kpg4Impl = KeyPairGenerator.getInstance(Consts.algorithmDstu4145, Consts.providerName);
            kpg4Impl.initialize(191);
            KeyPair ourKeyPair = kpg4Impl.generateKeyPair();
            DSTU4145PrivateKey_SW ourPKey = (DSTU4145PrivateKey_SW) ourKeyPair.getPrivate();

            // The card's public key combines the expanded point, this curve and the default S-box
            // bytes. Its fields feed the point checks and the hash below.
            DSTU4145PublicKey pubKeyCard = new DSTU4145PublicKey(ecPoint, ecc4145, Consts.defaultKeyBytesA);
            // 1. check partial public key Q
            if (!ecc4145.VerifyPublicKeyPartial(pubKeyCard.keyQ))
                throw new InvalidKeyException(Consts.GetMsgError(10));
            // 2. check zero
            boolean b = false;
            // The x coordinate is scanned over BaseSize elements. An all-zero x throws
            // InvalidKeyException, which the outer catch turns into 18.
            for (int ii = 0; ii < pubKeyCard.ec.BaseSize; ii++)
                if (pubKeyCard.keyQ.x[ii] != 0) {
                    b = true;
                    break;
                }
            if (!b)
                throw new InvalidKeyException(Consts.GetMsgError(10));

            // (generate shared secret): multiply private key by public key of card
            EcPoint ourResult = ecc4145.ScalarMul(ourPKey.KeyD, pubKeyCard.keyQ);
            // Only the x coordinate of the product is used. Its bytes are reversed and hashed,
            // then the fixed block below is hashed, and HashEnd gives the session key bytes.
            byte[] ourResultX = ecc4145.toByteArray(ourResult.x);
            Consts.ByteReverse(ourResultX, pubKeyCard.ec.BaseSize);
            // hash result
            Gost34311 ctx = new Gost34311(pubKeyCard.uz, null);
            ctx.Hash(ourResultX, pubKeyCard.ec.BaseSize);
            // hash OID of session key
            byte[] derDefKey = new byte[] {0, 0, 0, 1, 0x30, 0x19, 0x30, 0x0F, 0x06, 0x0B, 0x2A, (byte) 0x86, 0x24, 0x02, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x05, 0x05, 0x00, (byte) 0xA2, 0x06, 0x04, 0x04, 0x00, 0x00, 0x01, 0x00};
            ctx.Hash(derDefKey, derDefKey.length);
            // gostKey stays set after this method. It is replaced only by the next handshake.
            gostKey = new GOST28147Key(ctx.HashEnd());
            // (send public key to card)
            byte[] ourPBytes = ecc4145.toByteArray(((DSTU4145PublicKey) ourKeyPair.getPublic()).keyQ.x);
            Consts.ByteReverse(ourPBytes, ourPBytes.length);
            // The MAC runs over those x bytes with the new session key and the default S-box. The
            // first 4 of its 8 output bytes are appended after the x bytes.
            Gost28147 eAlgo = new Gost28147();
            eAlgo.ClearSync();
            eAlgo.SetKey(gostKey.keyData);
            eAlgo.SetSBox(Consts.defaultKeyBytesA);
            eAlgo.MAC(ourPBytes, 0, ourPBytes.length);
            byte[] halfBlock = new byte[4];
            byte[] buffer = new byte[8];
            eAlgo.GetMAC8(buffer);
            System.arraycopy(buffer, 0, halfBlock, 0, 4);
            // Lc 28 covers the x bytes and the 4 MAC bytes, 24 + 4 = 28 for a 24-byte x.
            auth1 = new byte[] {(byte) 128, 124, 0, 0, 28};
            pendingApdu = new byte[auth1.length + halfBlock.length + ourPBytes.length];
            System.arraycopy(auth1, 0, pendingApdu, 0, auth1.length);
            System.arraycopy(ourPBytes, 0, pendingApdu, auth1.length, ourPBytes.length);
            System.arraycopy(halfBlock, 0, pendingApdu, auth1.length + ourPBytes.length, halfBlock.length);
            commandType = -1;
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                error = new ErrorResult(30, new SecurityException(Consts.GetMsgError(30)));
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return;
            }
            // In the third exchange, 4 fresh random bytes go out and the card answers with 4
            // bytes. scratchBlock ends up holding the card's 4 bytes followed by ours.
            halfBlock = new byte[4];
            KeyCodec.fillRandom(halfBlock, 0, 4);
            auth1 = new byte[] {(byte) 128, (byte) 128, 0, 0, 4};
            pendingApdu = new byte[auth1.length + halfBlock.length + 1];
            System.arraycopy(auth1, 0, pendingApdu, 0, auth1.length);
            System.arraycopy(halfBlock, 0, pendingApdu, auth1.length, halfBlock.length);
            pendingApdu[pendingApdu.length - 1] = 0;
            commandType = -1;
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                error = new ErrorResult(30, new SecurityException(Consts.GetMsgError(30)));
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return;
            }

            System.arraycopy(responseData, 0, scratchBlock, 0, 4);
            System.arraycopy(halfBlock, 0, scratchBlock, 4, 4);

            // sessionOpen becomes true only after all three exchanges return 9000 and the
            // signature checks out. Every failure leaves it false.
            sessionOpen = true;
        } catch (Exception e) {
            // Any exception in the handshake, including InvalidKeyException from the point checks,
            // is reported as 18 and leaves sessionOpen false.
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return;
        }

        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return;
    }

    // verifies the PIN on the card, asking the user for it when it is not cached; can also change or unblock the PIN
    @Override
    boolean verifyPin() {
        // newPin stays empty unless a change or unblock is chosen. Reaching the change code with
        // it still empty gives 24.
        String newPin = "";
        byte pinStatusByte = 0;
        // pinBlocked starts at 7 and becomes 17 when bit 0x10 of status byte 5 is set. It is
        // passed to readStatusFlag and externalAuthenticate. The value 17 also adds the channel
        // reset and master-file select to the unblock path.
        byte pinBlocked = 7;
        byte[] cardSerial = null;

        error = null;
        // The serial is read before refreshSession, and together with the terminal name it keys
        // the PIN cache.
        cardSerial = readSerial();
        if (error != null)
            return false;

        try {
            refreshSession();
            if (error != null)
                return false;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return false;
        }

        // initialize secure channel, if needed
        if (!sessionOpen)
            establishSecureChannel();
        // Here error can only come from establishSecureChannel, because an already open session
        // skips that call.
        if (error != null) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            checkTimeout();
            return false;
        }

        // A cached PIN skips the status read and the dialogs and goes straight to verification
        // with pinOp 0.
        String cachedPin = PinCache.lookup(terminalName, cardSerial);
        byte pinOp = 0; // 0 - verify only; 1, 2, 3 - change the PIN; 4 - unblock with a new PIN
        String intPass;
        if (cachedPin == null) {
            // In silent mode no dialog may be shown, so a missing cached PIN ends with 48.
            if (AvtorJcaProv.SilentMode) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                error = new ErrorResult(48, new CardException(Consts.GetMsgError(48)));
                checkTimeout();
                return false;
            }

            // read the PIN status
            byte[] auth1 = new byte[] {(byte) 0x80, (byte) 0xf2, (byte) 0x80, 5, 0};
            try {
                // The status command is 80 F2 80 05 with expected length 0. Byte 7 of its answer
                // is kept for the unblock command, and byte 5 decides pinBlocked.
                pendingApdu = new byte[auth1.length];
                System.arraycopy(auth1, 0, pendingApdu, 0, auth1.length);
                commandType = -1;
                synchronized (this) {
                    synchronized (waiter) {
                        waiter.notify();
                    }
                    wait();
                }
                if (statusWord != 0x9000) {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    checkTimeout();
                    return false;
                }
                // A status answer shorter than 8 bytes throws here and is caught below as 18.
                pinStatusByte = responseData[7];
                if ((responseData[5] & 0x10) != 0)
                    pinBlocked = 17;
            } catch (Exception e) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                checkTimeout();
                return false;
            }
            // ask user for PIN
            boolean isBlocked = isPinBlocked();
            boolean availablePukUnlock = readStatusFlag(pinBlocked);
            PinDialog pinPrompt = new PinDialog("PIN", availablePukUnlock, isBlocked);
            pinPrompt.SetInCentre();
            // Any dialog result other than 1 is treated as a cancel and ends with 26.
            if (pinPrompt.resDlg != 1) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                error = new ErrorResult(26, new CardException(Consts.GetMsgError(26)));
                checkTimeout();
                return false;
            }
            // if user wants we may even change the pin of token
            intPass = pinPrompt.Pin;
            // opCh 4 is the unblock path: get a challenge, run external authentication with the
            // user's answer, then ask for a new PIN. Any other positive opCh is copied into pinOp
            // together with this dialog's new PIN.
            if (pinPrompt.opCh == 4) {
                byte[] intChallenge = getChallenge();
                // A null challenge or an error from getChallenge ends the call and keeps whatever
                // error getChallenge left.
                if ((intChallenge == null) || (error != null)) {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    checkTimeout();
                    return false;
                }
                ChallengeDialog challengeDialog = new ChallengeDialog("Unlock", intChallenge);
                challengeDialog.SetInCentre();
                // Cancelling the challenge dialog starts verifyPin() over. Nothing was cached, so
                // that call shows the PIN dialog again, and its result becomes this call's result.
                if (challengeDialog.resDlg != 1) {
                    boolean res = verifyPin();
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return res;
                }
                byte[] appKeyPUK = challengeDialog.Ans;
                // A failed external authentication that left error null is reported as 5.
                if (!externalAuthenticate(appKeyPUK, pinBlocked) || (error != null)) {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    if (error == null)
                        error = new ErrorResult(5, new DataFormatException(Consts.GetMsgError(5)));
                    checkTimeout();
                    return false;
                }
                NewPinDialog newPinDialog = new NewPinDialog("New PIN");
                newPinDialog.SetInCentre();
                // Cancelling the new-PIN dialog also restarts verifyPin(), even though external
                // authentication has already succeeded.
                if (newPinDialog.resDlg != 1) {
                    boolean res = verifyPin();
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return res;
                }
                newPin = newPinDialog.NewPin;
                pinOp = 4;
            } else if (pinPrompt.opCh > 0) {
                newPin = pinPrompt.NewPin;
                pinOp = (byte) pinPrompt.opCh;
            }
        } else
            intPass = cachedPin;

        // pad pin string
        int intPassLen = intPass.length();
        // getBytes uses the default charset. pinVal holds 8 bytes, so the encoded PIN must be at
        // most 8 bytes. A longer one makes arraycopy throw out of the method, because this code is
        // not inside a try.
        byte[] intPassBuf = intPass.getBytes();
        byte[] pinVal = new byte[8];
        System.arraycopy(intPassBuf, 0, pinVal, 0, intPassBuf.length);
        // add padding as needed
        if (intPassLen < 8) {
            // A short PIN is padded with 0xFF: "1234" becomes 31 32 33 34 FF FF FF FF, and
            // intPassLen becomes 8. An 8-byte PIN is sent as it is.
            for (int i = intPassLen; i < 8; i++)
                pinVal[i] = (byte) 0xff;
            intPassLen = 8;
        }
        // pinOp 0 and 1 verify the current PIN first. pinOp 2, 3 and 4 go straight to the change
        // or unblock command.
        if (pinOp < 2) {
            // verify pin
            byte[] auth1 = new byte[] {0, 0x20, 0, 5};
            // VERIFY is 00 20 00 05 with Lc 8, followed by the 8 PIN bytes, 13 bytes in all.
            byte[] auth2 = new byte[5 + intPassLen];
            System.arraycopy(auth1, 0, auth2, 0, 4);
            auth2[4] = (byte) intPassLen;
            System.arraycopy(pinVal, 0, auth2, 5, intPassLen);
            try {
                pendingApdu = new byte[auth2.length];
                System.arraycopy(auth2, 0, pendingApdu, 0, auth2.length);
                commandType = 1;
                synchronized (this) {
                    synchronized (waiter) {
                        waiter.notify();
                    }
                    wait();
                }
                if (statusWord != 0x9000) {
                    // A rejected cached PIN is dropped, so the next call prompts again. A typed
                    // PIN was never cached and needs no removal.
                    if (cachedPin != null)
                        PinCache.remove(terminalName, cardSerial);
                    // Status 6983 gives 25. Statuses 63C1 to 63CF (25537 to 25551) pass their low
                    // nibble to pinErrorCode. For example, 63C2 is 25538, 25538 - 25536 = 2, and
                    // pinErrorCode(2) becomes the code.
                    if (statusWord == 0x6983)
                        error = new ErrorResult(25, new CardException(Consts.GetMsgError(25)));
                    else if ((statusWord > 25536) && (statusWord < 25552))
                        error = new ErrorResult(Consts.pinErrorCode(statusWord - 25536), new SecurityException(
                                        Consts.GetMsgError(Consts.pinErrorCode(statusWord - 25536))));
                    else {
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable(openCards.indexOf(this));
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                        checkTimeout();
                        return false;
                    }
                    // Both mapped cases end here: the slot is marked unavailable and false is
                    // returned.
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    checkTimeout();
                    return false;
                }
                // pinOp 0 ends here on success. pinOp 1 goes on to the change command using the
                // PIN just verified.
                if (pinOp == 0) {
                    if (cachedPin == null)
                        PinCache.store(intPass, terminalName, cardSerial);
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return true;
                }
            } catch (Exception e) {
                if (cachedPin != null)
                    PinCache.remove(terminalName, cardSerial);
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                checkTimeout();
                return false;
            }
        }

        // if new pin is missing for PIN change operation - error
        if ("".equals(newPin)) {
            // Only pinOp 1 to 4 reach this point, because pinOp 0 has returned above on every
            // path.
            error = new ErrorResult(24, new SecurityException(Consts.GetMsgError(24)));
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            checkTimeout();
            return false;
        }
        int newPassLen = newPin.length();
        // pinOp 1, 2 and 3 send a change command with the old and the new PIN. pinOp 4 sends the
        // unblock command with the new PIN only.
        if (pinOp != 4) {
            // change pin: header, old pin and new pin, both padded to 8 bytes
            byte[] changeCmd = new byte[21];
            // changeCmd is 5 header bytes plus two 8-byte PINs, 21 bytes in all, matching Lc 0x10.
            // P1 P2 are 00 05 for pinOp 1, 01 06 for pinOp 2 and 00 06 for pinOp 3.
            byte[] templateVal = new byte[] {(byte) 128, 0x24, 0x00, 0x05, 0x10};
            if (pinOp == 2) {
                templateVal[2] = 0x01;
                templateVal[3] = 0x06;
            } else if (pinOp == 3) {
                templateVal[3] = 0x06;
            }
            System.arraycopy(templateVal, 0, changeCmd, 0, 5);
            // The old PIN is copied out of pinVal before pinVal is overwritten with the new PIN.
            System.arraycopy(pinVal, 0, changeCmd, 5, intPassLen);
            byte[] newPassBuf = newPin.getBytes();
            // The new PIN overwrites pinVal in place and must also fit in 8 bytes. Bytes past its
            // length are reset to 0xFF just below.
            System.arraycopy(newPassBuf, 0, pinVal, 0, newPassBuf.length);
            if (newPassLen < 8) {
                for (int i = newPassLen; i < 8; i++)
                    pinVal[i] = (byte) 0xff;
                newPassLen = 8;
            }
            System.arraycopy(pinVal, 0, changeCmd, 5 + intPassLen, newPassLen);
            commandType = 1;
            try {
                pendingApdu = new byte[changeCmd.length];
                System.arraycopy(changeCmd, 0, pendingApdu, 0, changeCmd.length);
                synchronized (this) {
                    synchronized (waiter) {
                        waiter.notify();
                    }
                    wait();
                }
                if (statusWord != 0x9000) {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    // Only pinOp 2 maps 6983 to 25. Every other failure status of the change
                    // command gives 18.
                    if ((pinOp == 2) & (statusWord == 0x6983))
                        error = new ErrorResult(25, new CardException(Consts.GetMsgError(25)));
                    else
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    checkTimeout();
                    return false;
                }
            } catch (Exception e) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                checkTimeout();
                return false;
            }
        } else {
            // set the new pin and unblock it
            byte[] newPassBuf = newPin.getBytes();
            // The new PIN is padded to 8 bytes here too. newPassLen is not reset because the
            // unblock command always copies exactly 8 bytes.
            System.arraycopy(newPassBuf, 0, pinVal, 0, newPassBuf.length);
            if (newPassLen < 8) {
                for (int i = newPassLen; i < 8; i++)
                    pinVal[i] = (byte) 0xff;
            }
            if (pinBlocked == 17) {
                // initSecureChannel clears sessionOpen before the master-file select. The channel
                // is rebuilt after the unblock below.
                initSecureChannel();
                // This is SELECT by file identifier: 00 A4 00 00, Lc 2, two identifier bytes and a
                // trailing 0.
                byte[] auth1 = new byte[] {0, (byte) 0xa4, 0, 0, 2, 0x3f, 0, 0};
                commandType = -1;
                try {
                    pendingApdu = new byte[auth1.length];
                    System.arraycopy(auth1, 0, pendingApdu, 0, auth1.length);
                    synchronized (this) {
                        synchronized (waiter) {
                            waiter.notify();
                        }
                        wait();
                    }
                    if (statusWord != 0x9000) {
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable(openCards.indexOf(this));
                        checkTimeout();
                        return false;
                    }
                } catch (Exception e) {
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    checkTimeout();
                    return false;
                }
            }
            // unblockCmd is the 7-byte header block plus the 8-byte new PIN, 15 bytes in all.
            byte[] unblockCmd = new byte[15];
            // the high nibble of the PIN status is repeated in the low nibble
            byte p1 = (byte) (pinStatusByte & 0xf0);
            // Example: pinStatusByte 0xA7 gives p1 0xA0, p2 0xA0 + 0x0A = 0xAA. The & 0xf drops the
            // sign extension of the shift on a negative byte.
            byte p2 = (byte) (p1 + (p1 >> 4 & 0xf));
            // The header is 80 F4 01 05 with Lc 10. The 10 data bytes are the two bytes at
            // positions 5 and 6 and the 8 PIN bytes. Position 6 is replaced by p2 next.
            byte[] templateVal = new byte[] {(byte) 128, (byte) 244, 1, 5, 10, 5, 0x77};
            templateVal[6] = p2;
            System.arraycopy(templateVal, 0, unblockCmd, 0, 7);
            System.arraycopy(pinVal, 0, unblockCmd, 7, 8);
            commandType = 1;
            try {
                pendingApdu = new byte[unblockCmd.length];
                System.arraycopy(unblockCmd, 0, pendingApdu, 0, unblockCmd.length);
                synchronized (this) {
                    synchronized (waiter) {
                        waiter.notify();
                    }
                    wait();
                }
                if (statusWord != 0x9000) {
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    checkTimeout();
                    return false;
                }
            } catch (Exception e) {
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                checkTimeout();
                return false;
            }
            // The master file select left the applet deselected, and initSecureChannel cleared
            // sessionOpen. The applet is therefore reselected and the handshake rerun before the
            // new PIN is verified.
            if (pinBlocked == 17) {
                reload();
                if (error != null) {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    checkTimeout();
                    return false;
                }
                // (perform secure channel establishment again)
                establishSecureChannel();
                if (error != null) {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    checkTimeout();
                    return false;
                }
            }
        }
        // After a change (1, 2) or an unblock (4) the new PIN is verified at once. pinOp 3 skips
        // this and calls verifyPin() again below.
        if ((pinOp == 1) || (pinOp == 2) || (pinOp == 4)) // we asked for pin change operation
            {
            // verify the new pin
            intPassLen = newPin.length();
            // The new PIN is padded and sent with the VERIFY command used above. A failure here
            // leaves it uncached, because cachedPin is null on every path that changes the PIN.
            intPassBuf = newPin.getBytes();
            pinVal = new byte[8];
            System.arraycopy(intPassBuf, 0, pinVal, 0, intPassBuf.length);
            // add padding as needed
            if (intPassLen < 8) {
                for (int i = intPassLen; i < 8; i++)
                    pinVal[i] = (byte) 0xff;
                intPassLen = 8;
            }
            byte[] auth1 = new byte[] {0, 0x20, 0, 5};
            byte[] auth2 = new byte[5 + intPassLen];
            System.arraycopy(auth1, 0, auth2, 0, 4);
            auth2[4] = (byte) intPassLen;
            System.arraycopy(pinVal, 0, auth2, 5, intPassLen);
            try {
                pendingApdu = new byte[auth2.length];
                System.arraycopy(auth2, 0, pendingApdu, 0, auth2.length);
                commandType = 1;
                synchronized (this) {
                    synchronized (waiter) {
                        waiter.notify();
                    }
                    wait();
                }
                if (statusWord != 0x9000) {
                    if (statusWord == 0x6983)
                        error = new ErrorResult(25, new CardException(Consts.GetMsgError(25)));
                    else if ((statusWord > 25536) && (statusWord < 25552))
                        error = new ErrorResult(Consts.pinErrorCode(statusWord - 25536), new SecurityException(
                                        Consts.GetMsgError(Consts.pinErrorCode(statusWord - 25536))));
                    else {
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable(openCards.indexOf(this));
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                        checkTimeout();
                        return false;
                    }
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    checkTimeout();
                    return false;
                }
            } catch (Exception e) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                checkTimeout();
                return false;
            }
        }
        // pinOp 3 calls verifyPin() again and ignores that result, so this call returns true
        // whatever the second call does. pinOp 1, 2 and 4 cache the new PIN.
        if (pinOp != 3) {
            if ((pinOp != 0) || (cachedPin == null))
                PinCache.store(newPin, terminalName, cardSerial);
        } else
            verifyPin();
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return true;
    }

    // verifies the old PIN, changes it to the new one and verifies the new one
    @Override
    boolean login(java.lang.String oldPin, java.lang.String newPin) {
        // login() verifies oldPin and sends the change command used for pinOp 1 in verifyPin. It
        // then verifies newPin and caches it, showing no dialog at any step.
        error = null;
        byte[] cardSerial = readSerial();
        if (error != null)
            return false;

        try {
            refreshSession();
            if (error != null)
                return false;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return false;
        }

        // initialize secure channel, if needed
        if (!sessionOpen)
            establishSecureChannel();
        if (error != null) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            checkTimeout();
            return false;
        }
        // The cached PIN is dropped before the old PIN is checked, so any failure below leaves
        // nothing cached.
        PinCache.remove(terminalName, cardSerial);

        // oldPin is padded to 8 bytes with 0xFF as in verifyPin(). A PIN longer than 8 bytes
        // throws out of the method at arraycopy.
        int intPassLen = oldPin.length();
        byte[] intPassBuf = oldPin.getBytes();
        byte[] pinVal = new byte[8];
        System.arraycopy(intPassBuf, 0, pinVal, 0, intPassBuf.length);
        if (intPassLen < 8) {
            for (int i = intPassLen; i < 8; i++)
                pinVal[i] = (byte) 0xff;
            intPassLen = 8;
        }
        byte[] auth1 = new byte[] {0, 0x20, 0, 5};
        byte[] auth2 = new byte[5 + intPassLen];
        System.arraycopy(auth1, 0, auth2, 0, 4);
        auth2[4] = (byte) intPassLen;
        System.arraycopy(pinVal, 0, auth2, 5, intPassLen);
        try {
            pendingApdu = new byte[auth2.length];
            System.arraycopy(auth2, 0, pendingApdu, 0, auth2.length);
            commandType = 1;
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                if (statusWord == 0x6983)
                    error = new ErrorResult(25, new CardException(Consts.GetMsgError(25)));
                else if ((statusWord > 25536) && (statusWord < 25552))
                    error = new ErrorResult(Consts.pinErrorCode(statusWord - 25536), new SecurityException(
                                    Consts.GetMsgError(Consts.pinErrorCode(statusWord - 25536))));
                else {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    checkTimeout();
                    return false;
                }
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                checkTimeout();
                return false;
            }
        } catch (Exception e) {
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            checkTimeout();
            return false;
        }

        // The empty-new-PIN check runs only after the old PIN has been verified on the card.
        if ("".equals(newPin)) {
            error = new ErrorResult(24, new SecurityException(Consts.GetMsgError(24)));
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            checkTimeout();
            return false;
        }
        int newPassLen = newPin.length();
        byte[] changeCmd = new byte[21];
        // Same change command as pinOp 1 in verifyPin: P1 0, P2 5, Lc 16.
        byte[] templateVal = new byte[] {(byte) 128, 0x24, 0, 5, 0x10};
        System.arraycopy(templateVal, 0, changeCmd, 0, 5);
        System.arraycopy(pinVal, 0, changeCmd, 5, intPassLen);
        byte[] newPassBuf = newPin.getBytes();
        // pinVal is reused for the new PIN after the old one has been copied into changeCmd.
        System.arraycopy(newPassBuf, 0, pinVal, 0, newPassBuf.length);
        if (newPassLen < 8) {
            for (int i = newPassLen; i < 8; i++)
                pinVal[i] = (byte) 0xff;
            newPassLen = 8;
        }
        System.arraycopy(pinVal, 0, changeCmd, 5 + intPassLen, newPassLen);
        commandType = 1;
        try {
            pendingApdu = new byte[changeCmd.length];
            System.arraycopy(changeCmd, 0, pendingApdu, 0, changeCmd.length);
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            // Any failure of the change command gives 18. There is no 6983 case here, unlike pinOp
            // 2 in verifyPin().
            if (statusWord != 0x9000) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                checkTimeout();
                return false;
            }
        } catch (Exception e) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            checkTimeout();
            return false;
        }
        // verify the new pin
        intPassLen = newPin.length();
        intPassBuf = newPin.getBytes();
        pinVal = new byte[8];
        System.arraycopy(intPassBuf, 0, pinVal, 0, intPassBuf.length);
        // add padding as needed
        if (intPassLen < 8) {
            for (int i = intPassLen; i < 8; i++)
                pinVal[i] = (byte) 0xff;
            intPassLen = 8;
        }
        auth1 = new byte[] {0, 0x20, 0, 5};
        auth2 = new byte[5 + intPassLen];
        System.arraycopy(auth1, 0, auth2, 0, 4);
        auth2[4] = (byte) intPassLen;
        System.arraycopy(pinVal, 0, auth2, 5, intPassLen);
        try {
            pendingApdu = new byte[auth2.length];
            System.arraycopy(auth2, 0, pendingApdu, 0, auth2.length);
            commandType = 1;
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                if (statusWord == 0x6983)
                    error = new ErrorResult(25, new CardException(Consts.GetMsgError(25)));
                else if ((statusWord > 25536) && (statusWord < 25552))
                    error = new ErrorResult(Consts.pinErrorCode(statusWord - 25536), new SecurityException(
                                    Consts.GetMsgError(Consts.pinErrorCode(statusWord - 25536))));
                else {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    checkTimeout();
                    return false;
                }
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                checkTimeout();
                return false;
            }
        } catch (Exception e) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            checkTimeout();
            return false;
        }
        // The new PIN is cached for this terminal and card serial only after it verifies.
        PinCache.store(newPin, terminalName, cardSerial);
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return true;
    }

    // processes a block on the card with the given key slot and returns the card's answer
    @Override
    byte[] signHash(byte[] blockBuf, int signSize, byte keyIndex) {
        // signHash sends one block to a key slot and returns the card's answer. A failing status
        // is mapped to a specific code, and the method returns null.
        error = null;
        try {
            refreshSession();
            if (error != null)
                return null;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return null;
        }
        // CLA 0x80, INS 0x52, P1 the key slot, Lc fixed at 32. blockBuf is expected to be 32
        // bytes, and the signature length follows it as Le.
        byte[] auth1 = (new byte[] {(byte) 128, 0x52, keyIndex, 0, 32});
        // signSize is cast to one byte as Le, so it must fit in a byte; 64 is sent as 0x40.
        byte[] auth2 = new byte[] {(byte) signSize};
        // For a 32-byte block the command is 5 + 32 + 1 = 38 bytes.
        byte[] auth3 = new byte[auth1.length + blockBuf.length + auth2.length];
        System.arraycopy(auth1, 0, auth3, 0, auth1.length);
        System.arraycopy(blockBuf, 0, auth3, auth1.length, blockBuf.length);
        System.arraycopy(auth2, 0, auth3, auth1.length + blockBuf.length, auth2.length);
        try {
            pendingApdu = new byte[auth3.length];
            System.arraycopy(auth3, 0, pendingApdu, 0, auth3.length);
            commandType = 0;
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                // 6982 gives 29, 9801 gives 28, 980D gives 20 and any other status 18. The slot is
                // marked unavailable in every case.
                switch (statusWord) {
                case 0x6982:
                    error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29)));
                    break;
                case 0x9801:
                    error = new ErrorResult(28, new CardException(Consts.GetMsgError(28)));
                    break;
                case 0x980D:
                    error = new ErrorResult(20, new KeyException(Consts.GetMsgError(20)));
                    break;
                default:
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    break;
                }
                checkTimeout();
                return null;
            }
        } catch (Exception e) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            checkTimeout();
            return null;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        // The responseData field itself is returned, not a copy.
        return responseData;
    }

    // reads the certificate file from the card; returns the key certificates and the chain certificates
    @Override
    Object[] readEntries(boolean linkToKeys) {
        // readEntries selects the certificate file and reads its 4-byte header. It then reads the
        // compressed body in chunks, decompresses it and parses each record as an X.509
        // certificate.
        error = null;
        try {
            refreshSession();
            if (error != null)
                return null;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return null;
        }
        ArrayList certificates = new ArrayList();
        ArrayList certificateChain = new ArrayList();
        // A header of all zeros or all 0xFF means the file was never written, and both cases
        // return two empty lists.
        byte[] bytesZER = new byte[] {0, 0, 0, 0};
        byte[] bytesEMP = new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        try {
            // This is SELECT by identifier, using the same two identifier bytes that loadEntries
            // selects before writing.
            byte[] select1 = new byte[] {0, (byte) 0xa4, 0, 0, 2, 2, 2, 1};
            pendingApdu = new byte[select1.length];
            System.arraycopy(select1, 0, pendingApdu, 0, select1.length);
            commandType = 0;
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                checkTimeout();
                return null;
            }
            byte[] recordedData = new byte[4];
            // READ BINARY at offset 0 for 4 bytes reads the header that loadEntries writes in
            // front of the compressed data.
            byte[] readBinary = new byte[] {0, (byte) 0xb0, 0, 0, 4};
            pendingApdu = new byte[readBinary.length];
            System.arraycopy(readBinary, 0, pendingApdu, 0, readBinary.length);
            commandType = 0;
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                checkTimeout();
                return null;
            }

            // In the header, bytes 0-1 hold the compressed length, low byte first, and byte 3
            // holds a marker, 0xB0 for data. Byte 2 is not checked.
            System.arraycopy(responseData, 0, recordedData, 0, 4);
            // A 0xB2 marker also counts as empty and returns empty lists with error null.
            if ((Arrays.equals(recordedData, bytesZER)) | (Arrays.equals(recordedData, bytesEMP))
                    | (recordedData[3] == (byte) 0xb2)) {
                Object[] res = new Object[2];
                res[0] = certificates;
                res[1] = certificateChain;
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return res;
            }
            // Any marker other than 0xB0 at this point gives 14.
            if (recordedData[3] != (byte) 0xb0) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                error = new ErrorResult(14, new CardException(Consts.GetMsgError(14)));
                checkTimeout();
                return null;
            }
            // For example, header bytes 2C 01 give 44 + 256 = 300 compressed bytes.
            int totalDataLength = (recordedData[0] & 0xFF) + (recordedData[1] & 0xFF) * 256;
            // finalArray has 3 spare zero bytes after the compressed data when it is handed to
            // LzDecompressor.
            byte[] finalArray = new byte[totalDataLength + 3];
            int maxChunkLength = 96;
            int recordedByte = 0;
            int byteShift = 4;
            byte chunkLength;
            // The data starts at file offset 4, right after the header, and is read in chunks of
            // at most 96 bytes. For 300 bytes that means reads of 96, 96, 96 and 12 at offsets 4,
            // 100, 196 and 292.
            while (recordedByte < totalDataLength) {
                // The file offset goes into P1 and P2, high byte first.
                readBinary[2] = (byte) (byteShift >> 8);
                readBinary[3] = (byte) byteShift;
                if ((recordedByte + maxChunkLength) <= totalDataLength)
                    chunkLength = (byte) maxChunkLength;
                else
                    chunkLength = (byte) (totalDataLength - recordedByte);
                readBinary[4] = chunkLength;
                pendingApdu = new byte[readBinary.length];
                System.arraycopy(readBinary, 0, pendingApdu, 0, readBinary.length);
                commandType = 0;
                synchronized (this) {
                    synchronized (waiter) {
                        waiter.notify();
                    }
                    wait();
                }
                if (statusWord != 0x9000) {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    checkTimeout();
                    return null;
                }
                // Each chunk lands at its own position in finalArray, so the pieces join into the
                // full compressed stream.
                System.arraycopy(responseData, 0, finalArray, recordedByte, chunkLength);
                recordedByte += chunkLength;
                byteShift += chunkLength;
            }
            LzDecompressor decompressor = new LzDecompressor(finalArray);
            byte[] bitbuffer = new byte[decompressor.getDecompressedLength()];
            System.arraycopy(decompressor.getDecompressed(), 0, bitbuffer, 0, decompressor.getDecompressedLength());
            int bitbufferByteShift = 0;
            // enumerate certificates: 2 bytes length, key index with chain flag, reserved byte, data
            if (decompressor.getDecompressedLength() >= 4) {
                do {
                    // Each record header is 4 bytes: the length low byte first, a byte with the
                    // slot and chain flag, and a zero byte. Four zero bytes end the list, as
                    // loadEntries writes them.
                    System.arraycopy(bitbuffer, bitbufferByteShift, recordedData, 0, 4);
                    if (Arrays.equals(recordedData, bytesZER))
                        break;
                    int sbLength = (recordedData[0] & 0xFF) + (recordedData[1] & 0xFF) * 256;
                    // For example, byte 2 = 0x83 means a chain certificate (bit 7 set) for slot 3
                    // (the low 7 bits).
                    boolean secondPart = (recordedData[2] & 0x80) != 0;
                    int indKey = recordedData[2] & 0x7F;
                    byte[] dataBuffer = new byte[sbLength];
                    bitbufferByteShift += 4;
                    System.arraycopy(bitbuffer, bitbufferByteShift, dataBuffer, 0, sbLength);
                    // A record that does not parse as X.509 throws and is caught below as 18, and
                    // the records read so far are discarded.
                    X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(dataBuffer));
                    // Records are appended to their list in file order, so a certificate's
                    // position in its list is the value that links in apdus point to.
                    if (!secondPart)
                        certificates.add(new CertEntry(certificate, indKey));
                    else
                        certificateChain.add(new CertEntry(certificate, indKey));
                    bitbufferByteShift += sbLength;
                    // Linking needs apdus and keyEntries to reach index indKey, which
                    // enumerateKeys(true) provides. An entry whose headerByte is not the slot,
                    // such as an empty slot's -1, gets no link.
                    if (linkToKeys) {
                        // An indKey beyond the end of apdus throws and ends with 18, which is why
                        // linking needs enumerateKeys(true) to have run first.
                        ApduBuilder tempEntry = apdus.get(indKey);
                        if (tempEntry.headerByte == indKey) {
                            if (secondPart)
                                tempEntry.appendByte((byte) (certificateChain.size() - 1));
                            else
                                tempEntry.setTrailerByte((byte) (certificates.size() - 1));

                            KeyCertificateEntry certificateEntry = keyEntries.get(indKey);
                            if (secondPart) {
                                if (certificateEntry.certificateChain == null)
                                    certificateEntry.certificateChain = new ArrayList<>();
                                certificateEntry.certificateChain.add(certificate);
                            } else
                                certificateEntry.certificate = certificate;
                        }
                    }
                } while (bitbufferByteShift < bitbuffer.length);
            }
        } catch (Exception e) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            checkTimeout();
            return null;
        }
        Object[] res = new Object[2];
        res[0] = certificates;
        res[1] = certificateChain;
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return res;
    }

    // compresses the certificates and writes them to the card
    @Override
    void loadEntries(ArrayList<Object> certificates, ArrayList<Object> certificateChain) {
        // loadEntries serialises both lists into one record stream and compresses it. It then
        // checks the file size and rewrites the whole file from offset 0.
        error = null;
        try {
            refreshSession();
            if (error != null)
                return;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return;
        }
        int pairDataLength = 0;
        byte[] recordedData;
        try {
            // Each certificate takes a 4-byte record header plus its encoded length, and 4 more
            // bytes end the stream. For example, certificates of 700 and 900 bytes give 4 + 700 +
            // 4 + 900 = 1608 and an array of 1612 bytes.
            for (int i = 0; i < certificates.size(); i++)
                pairDataLength += 4 + ((CertEntry) certificates.get(i)).certificate.getEncoded().length;
            for (int i = 0; (i < certificateChain.size()); i++)
                pairDataLength += 4 + ((CertEntry) certificateChain.get(i)).certificate.getEncoded().length;
            recordedData = new byte[pairDataLength + 4];
            byte[] byteL = new byte[4];

            // Chain certificates are written before key certificates. Within each list the order
            // is kept, so the positions that apdus links refer to stay valid.
            int eo = 0;
            // chain certificates first, flagged with 0x80
            for (int i = 0; i < certificateChain.size(); i++) {
                int length = ((CertEntry) certificateChain.get(i)).certificate.getEncoded().length;

                // The length is stored low byte first in two bytes, so an encoded certificate must
                // be under 65536 bytes; 700 is stored as BC 02.
                byteL[0] = (byte) length;
                byteL[1] = (byte) (length >> 8);
                // Chain records carry the slot in the low 7 bits with bit 7 set, so slot 3 becomes
                // 0x83.
                byteL[2] = (byte) ((((CertEntry) certificateChain.get(i)).keyIndex & 0x7f) | 0x80);
                byteL[3] = 0;

                System.arraycopy(byteL, 0, recordedData, eo, 4);
                eo += 4;

                System.arraycopy(((CertEntry) certificateChain.get(i)).certificate.getEncoded(), 0, recordedData, eo, length);
                eo += length;
            }
            for (int i = 0; i < certificates.size(); i++) {
                int length = ((CertEntry) certificates.get(i)).certificate.getEncoded().length;

                byteL[0] = (byte) length;
                byteL[1] = (byte) (length >> 8);
                // Key-certificate records carry the slot without the flag. byteL is reused from
                // the chain loop, and byte 3 is still 0, either from there or from creation.
                byteL[2] = (byte) (((CertEntry) certificates.get(i)).keyIndex & 0x7f);
                if (length != 0)
                    byteL[3] = 0;

                System.arraycopy(byteL, 0, recordedData, eo, 4);
                eo += 4;

                System.arraycopy(((CertEntry) certificates.get(i)).certificate.getEncoded(), 0, recordedData, eo, length);
                eo += length;
            }
            byte[] x0000 = new byte[] {0, 0, 0, 0};
            // These 4 zero bytes are the end marker that readEntries stops on.
            System.arraycopy(x0000, 0, recordedData, eo, x0000.length);
        } catch (Exception e) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            checkTimeout();
            return;
        }
        LzCompressor compressor = new LzCompressor(recordedData);
        if (compressor == null) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            checkTimeout();
            return;
        }
        // The outer header is the compressed length low byte first, a zero byte, and the 0xB0
        // marker that readEntries checks. Four zero bytes follow the data.
        int lengthSource = compressor.getCompressedLength();
        // For example, 1000 compressed bytes give a buffer of 4 + 1000 + 4 = 1008 bytes, all of
        // which is written.
        byte[] AllDataBuf = new byte[4 + lengthSource + 4];
        AllDataBuf[0] = (byte) lengthSource;
        AllDataBuf[1] = (byte) (lengthSource >> 8);
        AllDataBuf[2] = 0;
        AllDataBuf[3] = (byte) 0xb0;
        byte[] intArray_0_0_0_0 = (new byte[] {0, 0, 0, 0});

        System.arraycopy(compressor.getCompressed(), 0, AllDataBuf, 4, lengthSource);

        System.arraycopy(intArray_0_0_0_0, 0, AllDataBuf, 4 + lengthSource, 4);

        // get file size
        try {
            // This selects the certificate file, and bytes 4 and 5 of the answer give its size.
            byte[] auth1 = new byte[] {0x00, (byte) 0xa4, 0, 0, 0x02, 0x02, 0x02, 0};
            pendingApdu = new byte[auth1.length];
            System.arraycopy(auth1, 0, pendingApdu, 0, auth1.length);
            commandType = 0;

            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                checkTimeout();
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                return;
            } else {
                int fileSize = responseData[4] * 256 + responseData[5];
                int endNo = 4 + lengthSource + 4;
                // If the data does not fit in the file, 9 is reported and nothing is written.
                if (endNo > fileSize) {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    error = new ErrorResult(9, new CertificateException(Consts.GetMsgError(9)));
                    checkTimeout();
                    return;
                }
                byte chunkLength;
                // The file is written from offset 0 in UPDATE BINARY chunks of up to 96 bytes, so
                // 1008 bytes go out as ten chunks of 96 and one of 48.
                int currentIdx = 0;
                int defaultChunkSize = 96;
                auth1 = new byte[defaultChunkSize + 5];
                auth1[0] = 0x00;
                auth1[1] = (byte) 0xd6;
                auth1[2] = 0;
                auth1[3] = 0;
                auth1[4] = 0;
                int currentOffset = 0;
                // write the file in chunks
                while (currentIdx < endNo) {
                    if ((currentIdx + defaultChunkSize) <= endNo)
                        chunkLength = (byte) defaultChunkSize;
                    else {
                        // The last, shorter chunk gets a smaller command array, so its Lc matches
                        // the bytes that follow.
                        auth1 = new byte[(endNo - currentIdx) + 5];
                        auth1[0] = 0x00;
                        auth1[1] = (byte) 0xd6;
                        chunkLength = (byte) (endNo - currentIdx);
                    }
                    auth1[2] = (byte) (currentOffset >> 8);
                    auth1[3] = (byte) currentOffset;
                    auth1[4] = chunkLength;
                    System.arraycopy(AllDataBuf, currentIdx, auth1, 5, chunkLength);
                    pendingApdu = new byte[auth1.length];
                    System.arraycopy(auth1, 0, pendingApdu, 0, auth1.length);
                    commandType = 0;
                    synchronized (this) {
                        synchronized (waiter) {
                            waiter.notify();
                        }
                        wait();
                    }
                    if (statusWord != 0x9000) {
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable(openCards.indexOf(this));
                        // 6982 gives 29, 9801 gives 28 and anything else 18. Chunks already sent
                        // stay written on the card.
                        switch (statusWord) {
                        case 0x6982:
                            error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29)));
                            break;
                        case 0x9801:
                            error = new ErrorResult(28, new CardException(Consts.GetMsgError(28)));
                            break;
                        default:
                            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                            break;
                        }
                        checkTimeout();
                        return;
                    }
                    currentIdx += chunkLength;
                    currentOffset += chunkLength;
                }
            }
        } catch (Exception e) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            checkTimeout();
            return;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return;
    }

    // puts a new certificate to smart card and returns its index
    private byte addCertificate(Object certEntry, boolean additional) {
        // Every call reads, rewrites and recompresses the whole certificate file. The returned
        // index is the new certificate's position in its list. error still has to be checked
        // after the call.
        Object[] v = readEntries(false);
        if (error != null)
            return -1;

        ArrayList certificates = (ArrayList) v[0];
        ArrayList certificateChain = (ArrayList) v[1];
        if (!additional)
            certificates.add((CertEntry) certEntry);
        else
            certificateChain.add((CertEntry) certEntry);
        // loadEntries sets error on failure, but the index below is returned either way.
        loadEntries(certificates, certificateChain);
        // The result is the new certificate's position in its list, cast to byte.
        if (!additional)
            return (byte) (certificates.size() - 1);
        return (byte) (certificateChain.size() - 1);
    }

    // replaces a certificate on the card, keeping its key index
    @Override
    void setCertificateSlot(Certificate certificate, byte keyIndex) {
        // This reads, changes and rewrites the whole certificate file. The keyIndex parameter is
        // used as a position in the key-certificate list, not as a slot number.
        Object[] v = readEntries(false);
        if (error != null)
            return;

        ArrayList certificates = (ArrayList) v[0];
        ArrayList certificateChain = (ArrayList) v[1];
        CertEntry tempEntry = (CertEntry) certificates.get(keyIndex);
        // The replacement keeps the slot number of the entry it replaces, and that slot number
        // indexes keyEntries below.
        certificates.set(keyIndex, new CertEntry(certificate, tempEntry.keyIndex));
        loadEntries(certificates, certificateChain);
        keyEntries.get(tempEntry.keyIndex).certificate = certificate;
    }

    // removes a certificate from the card
    @Override
    void removeEntry(byte keyIndex, boolean additional) {
        Object[] v = readEntries(false);
        if (error != null)
            return;
        ArrayList certificates = (ArrayList) v[0];
        ArrayList certificateChain = (ArrayList) v[1];
        // keyIndex is a byte, so certificates.remove(keyIndex) widens it to int and removes by
        // position, not by value.
        if (!additional)
            certificates.remove(keyIndex);
        else
            certificateChain.remove(keyIndex);
        // Every certificate after the removed one moves down one position in the rewritten file.
        // The callers adjust the links in apdus to match.
        loadEntries(certificates, certificateChain);
    }

    // not supported by this token
    @Override
    int getCurveSize() {
        // This class always reports 11 here and returns 0, so callers must check error.
        error = new ErrorResult(11, new NoSuchAlgorithmException(Consts.GetMsgError(11)));
        return 0;
    }

    // not supported by this token
    @Override
    int getSignSize() {
        error = new ErrorResult(11, new NoSuchAlgorithmException(Consts.GetMsgError(11)));
        return 0;
    }

    // reads record 5 of a key slot
    @Override
    byte[] readFile(int fileId) {
        error = null;
        try {
            refreshSession();
            if (error != null)
                return null;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return null;
        }
        // fileId is used as the slot number, and record 5 of that slot is read and returned.
        byte[] result = readRecord(fileId, 5);
        if (error != null) {
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return null;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return result;
    }

    // writes the key header, the curve parameters and the S-box to a key slot
    void writeCurveParams(int indKey, Ecc4145 ec, byte[] keyBytes) {
        // writeCurveParams writes six 64-byte blocks to a slot: the header, then the coefficient,
        // the order, the base point's x and y, and the S-box.
        error = null;
        Ecc4145 ec4Impl = new Ecc4145();
        try {
            refreshSession();
            if (error != null)
                return;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return;
        }

        // A null curve means the standard 257-bit field, curve and base point.
        if (ec == null) {
            ec4Impl.SetStdField(257, false);
            ec4Impl.SetStdCurve(257, false);
            ec4Impl.SetBasePoint(Consts.getStdCurvePoint(257, false));
        } else
            ec4Impl = ec;

        // A null S-box means Consts.defaultKeyBytesA. Exactly 64 bytes are copied from whichever
        // one is used, so it must hold at least 64.
        if (keyBytes == null)
            keyBytes = Consts.defaultKeyBytesA;
        try {
            // The header write is CLA 0x80, INS 0x4A, P1 the slot, P2 0 and Lc 64, so the command
            // is 69 bytes long.
            byte[] arrayOfByte = (new byte[] {(byte) 128, 74, 0, 0, 64});
            byte[] intArray_64_0 = (new byte[64]);
            // A new key is named "?UnnamedKey". generateKeyPair looks for this name when no slot is
            // empty.
            byte[] nameBytes = Consts.unnamedKeyAlias.getBytes();
            // The name may take up to 48 bytes, the span enumerateKeys reads as the alias, and the
            // bytes after it stay zero.
            System.arraycopy(nameBytes, 0, intArray_64_0, 0, nameBytes.length);
            // days passed since 2000-01-01
            GregorianCalendar gc1, gc2;
            gc1 = new GregorianCalendar(2000, 0, 1);
            gc2 = new GregorianCalendar();
            // The count starts with the length of 2000. For each later year up to the current one
            // it adds that year's length, or today's day of year for the current year. With only
            // 2000's 366 days before the current year and day 10, the sum is 366 + 10 = 376.
            int daysPassed = gc1.getActualMaximum(Calendar.DAY_OF_YEAR);
            do {
                gc1.add(Calendar.YEAR, 1);
                if (Math.abs(gc2.get(Calendar.YEAR) - gc1.get(Calendar.YEAR)) > 0)
                    daysPassed += gc1.getActualMaximum(Calendar.DAY_OF_YEAR);
                else
                    daysPassed += gc2.get(Calendar.DAY_OF_YEAR);
            } while (Math.abs(gc2.get(Calendar.YEAR) - gc1.get(Calendar.YEAR)) > 0);
            // The day count is stored high byte first at bytes 52-53.
            intArray_64_0[52] = (byte) (daysPassed >> 8);
            intArray_64_0[53] = (byte) daysPassed;
            // GetBaseField returns the field size followed by three exponents. The size goes to
            // bytes 56-57, high byte first, as enumerateKeys reads it.
            int[] intP = ec4Impl.GetBaseField();
            int fieldSize = intP[0];
            intArray_64_0[56] = (byte) (fieldSize >> 8);
            intArray_64_0[57] = (byte) (fieldSize);
            // The mask has bit 0 set plus one bit per exponent. Exponents 12, 0, 0 give 1 | 4096 |
            // 1 | 1 = 0x1001, stored low byte first as 01 10 00 00, and enumerateKeys reads back
            // firstP 12 with the others 0.
            int bps = 1 | ((1 << intP[1]) | (1 << intP[2]) | (1 << intP[3]));
            intArray_64_0[58] = (byte) (bps);
            intArray_64_0[59] = (byte) (bps >> 8);
            intArray_64_0[60] = (byte) (bps >> 16);
            intArray_64_0[61] = (byte) (bps >> 24);
            // Byte 63 is the curve's first parameter ORed with 28, and enumerateKeys reads bit 0
            // of it back as expFlag. For example, 1 | 28 = 29, which has bit 0 set.
            byte byteRes = (byte) (((Integer) ec4Impl.GetCurve()[0]).byteValue() | 28);
            intArray_64_0[62] = 0;
            intArray_64_0[63] = byteRes;
            // P1 carries the slot number for all six writes.
            arrayOfByte[2] = (byte) indKey;
            pendingApdu = new byte[arrayOfByte.length + intArray_64_0.length];
            System.arraycopy(arrayOfByte, 0, pendingApdu, 0, arrayOfByte.length);
            System.arraycopy(intArray_64_0, 0, pendingApdu, arrayOfByte.length, intArray_64_0.length);
            commandType = 0;
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            // 6982 gives 29, 9801 gives 28 and other statuses 18. The slot is marked unavailable,
            // and the later blocks are not written.
            if (statusWord != 0x9000) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                switch (statusWord) {
                case 0x6982:
                    error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29)));
                    break;
                case 0x9801:
                    error = new ErrorResult(28, new CardException(Consts.GetMsgError(28)));
                    break;
                default:
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    break;
                }
                checkTimeout();
                return;
            }
            // write reversed curve coefficient
            arrayOfByte[3] = 1;
            // pendingApdu keeps its 69-byte length. Only its 5-byte header and 64-byte body are
            // refilled for each write.
            System.arraycopy(arrayOfByte, 0, pendingApdu, 0, arrayOfByte.length);
            byte[] intArray = ec4Impl.toByteArray((int[]) ec4Impl.GetCurve()[1]);
            Consts.ByteReverse(intArray, intArray.length);
            // A value shorter than 64 bytes is zero-padded at the end after reversal. A value
            // longer than 64 bytes would throw in arraycopy and be reported as 18.
            byte[] padded = new byte[64];
            System.arraycopy(intArray, 0, padded, 0, intArray.length);
            // Copying all 64 bytes replaces the whole header block, including the name and day
            // count.
            System.arraycopy(padded, 0, intArray_64_0, 0, 64);
            System.arraycopy(intArray_64_0, 0, pendingApdu, arrayOfByte.length, intArray_64_0.length);
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                switch (statusWord) {
                case 0x6982:
                    error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29)));
                    break;
                case 0x9801:
                    error = new ErrorResult(28, new CardException(Consts.GetMsgError(28)));
                    break;
                default:
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    break;
                }
                checkTimeout();
                return;
            }
            // write reversed base order
            System.arraycopy(arrayOfByte, 0, pendingApdu, 0, arrayOfByte.length);
            // The order is element 2 of GetCurve(), a BigInteger. The coefficient above came from
            // element 1, and the flag byte from element 0.
            intArray = ec4Impl.toByteArray((BigInteger) ec4Impl.GetCurve()[2]);
            Consts.ByteReverse(intArray, intArray.length);
            padded = new byte[64];
            System.arraycopy(intArray, 0, padded, 0, intArray.length);
            System.arraycopy(padded, 0, intArray_64_0, 0, 64);
            System.arraycopy(intArray_64_0, 0, pendingApdu, arrayOfByte.length, intArray_64_0.length);
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                switch (statusWord) {
                case 0x6982:
                    error = new ErrorResult(29, new CardException(Consts.GetMsgError(29)));
                    break;
                case 0x9801:
                    error = new ErrorResult(28, new CardException(Consts.GetMsgError(28)));
                    break;
                default:
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    break;
                }
                checkTimeout();
                return;
            }
            // write base point X
            System.arraycopy(arrayOfByte, 0, pendingApdu, 0, arrayOfByte.length);
            // The base point is fetched once and used for both the x and the y write.
            EcPoint eP = ec4Impl.GetBasePoint();
            intArray = ec4Impl.toByteArray(eP.x);
            Consts.ByteReverse(intArray, intArray.length);
            padded = new byte[64];
            System.arraycopy(intArray, 0, padded, 0, intArray.length);
            System.arraycopy(padded, 0, intArray_64_0, 0, 64);
            System.arraycopy(intArray_64_0, 0, pendingApdu, arrayOfByte.length, intArray_64_0.length);
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                switch (statusWord) {
                case 0x6982:
                    error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29)));
                    break;
                case 0x9801:
                    error = new ErrorResult(28, new CardException(Consts.GetMsgError(28)));
                    break;
                default:
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    break;
                }
                checkTimeout();
                return;
            }
            // write base point Y
            System.arraycopy(arrayOfByte, 0, pendingApdu, 0, arrayOfByte.length);
            intArray = ec4Impl.toByteArray(eP.y);
            Consts.ByteReverse(intArray, intArray.length);
            padded = new byte[64];
            System.arraycopy(intArray, 0, padded, 0, intArray.length);
            System.arraycopy(padded, 0, intArray_64_0, 0, intArray.length);
            System.arraycopy(intArray_64_0, 0, pendingApdu, arrayOfByte.length, intArray_64_0.length);
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                switch (statusWord) {
                case 0x6982:
                    error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29)));
                    break;
                case 0x9801:
                    error = new ErrorResult(28, new CardException(Consts.GetMsgError(28)));
                    break;
                default:
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    break;
                }
                checkTimeout();
                return;
            }
            // write S-box
            System.arraycopy(arrayOfByte, 0, pendingApdu, 0, arrayOfByte.length);
            // The S-box block is written as given, without reversal.
            System.arraycopy(keyBytes, 0, intArray_64_0, 0, 64);
            System.arraycopy(intArray_64_0, 0, pendingApdu, arrayOfByte.length, intArray_64_0.length);
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                switch (statusWord) {
                case 0x6982:
                    error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29)));
                    break;
                case 0x9801:
                    error = new ErrorResult(28, new CardException(Consts.GetMsgError(28)));
                    break;
                default:
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    break;
                }
                checkTimeout();
                return;
            }
        } catch (Exception e) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            checkTimeout();
            return;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return;
    }

    // generates a key pair in a free or unnamed key slot; returns the public and the private key
    @Override
    Object[] generateKeyPair(Ecc4145 ourPublicKey, byte[] userKEK) {
        // generateKeyPair checks the PIN, picks a slot and writes curve parameters to it. It then
        // reads back the public point and returns the public key and the key object, updating
        // apdus and keyEntries for that slot.
        Object[] result;
        DSTU4145PublicKey pubKey;
        DSTU4145PrivateKey_HW privKey;
        byte indKey = -1;
        // The two initial arrays are replaced by the keys on success. Every failure returns null
        // instead.
        Object[] intRes = new Object[3];
        Object[] intArray_3_3 = new Object[3];
        result = new Object[2];
        result[0] = intRes;
        result[1] = intArray_3_3;

        error = null;
        try {
            refreshSession();
            if (error != null)
                return null;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return null;
        }

        try {
            // verifyPin() may show dialogs and establish the secure channel. A false result
            // returns null and keeps its error.
            if (!verifyPin()) {
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return null;
            }
            boolean found;
            if (error != null) {
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return null;
            }
            // enumerate keys to find a free slot or the first key named UnnamedKey
            found = false;
            int intFirstUnnamed = -1;
            // Slots are probed from 0 upward. indKey starts at -1 and is incremented before each
            // probe.
            while ((error == null) & (!found)) {
                indKey++;
                try {
                    // This is the header read from enumerateKeys, but it asks for only 48 bytes,
                    // the name.
                    byte[] arrayOfByte = (new byte[] {(byte) 128, 90, indKey, 0, 48});
                    pendingApdu = new byte[arrayOfByte.length];
                    System.arraycopy(arrayOfByte, 0, pendingApdu, 0, arrayOfByte.length);
                    commandType = 0;
                    synchronized (this) {
                        synchronized (waiter) {
                            waiter.notify();
                        }
                        wait();
                    }
                } catch (Exception e) {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    checkTimeout();
                    return null;
                }
                if (statusWord == 0x9000) {
                    byte[] keyUAlias = new byte[48];
                    System.arraycopy(responseData, 0, keyUAlias, 0, 48);
                    // Here trailing zero bytes are trimmed from the end, so an inner zero stays in
                    // the name. enumerateKeys instead cuts at the first zero.
                    int keyUAliasLength = 0;
                    for (int i = 47; i >= 0; i--) {
                        if (keyUAlias[i] != 0) {
                            keyUAliasLength = i + 1;
                            break;
                        }
                    }
                    byte[] keyUAliasTemp = new byte[keyUAliasLength];
                    System.arraycopy(keyUAlias, 0, keyUAliasTemp, 0, keyUAliasLength);
                    String keyName = new String(keyUAliasTemp);
                    // The name is compared ignoring case. Each matching slot overwrites
                    // intFirstUnnamed, so the highest-numbered unnamed slot seen before the end is
                    // the one kept.
                    if (Consts.unnamedKeyAlias.equalsIgnoreCase(keyName))
                        intFirstUnnamed = indKey;
                } else {
                    switch (statusWord) {
                    case 0x6982:
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable(openCards.indexOf(this));
                        error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29)));
                        checkTimeout();
                        return null;
                    case 0x6A83:
                        // end of the key list: use the first unnamed key
                        if (intFirstUnnamed == -1) {
                            lastAccessTime = System.currentTimeMillis();
                            markSlotUnavailable(openCards.indexOf(this));
                            error = new ErrorResult(9, new KeyException(Consts.GetMsgError(9)));
                            checkTimeout();
                            return null;
                        }
                        indKey = (byte) intFirstUnnamed;
                        found = true;
                        break;
                    case 0x6A88:
                        // free slot found
                        found = true;
                        break;
                    case 0x9801:
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable(openCards.indexOf(this));
                        error = new ErrorResult(28, new CardException(Consts.GetMsgError(28)));
                        checkTimeout();
                        return null;
                    default:
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable(openCards.indexOf(this));
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                        checkTimeout();
                        return null;
                    }
                }
            }
            error = null;

            Ecc4145 ourkey;
            // A null curve means the standard 257-bit curve, the same default that
            // writeCurveParams uses.
            if (ourPublicKey == null) {
                ourkey = new Ecc4145();
                ourkey.SetStdField(257, false);
                ourkey.SetStdCurve(257, false);
                ourkey.SetBasePoint(Consts.getStdCurvePoint(257, false));
            } else
                ourkey = ourPublicKey;
            byte[] ourkeyBytes;
            if (userKEK != null)
                ourkeyBytes = userKEK;
            else
                ourkeyBytes = Consts.defaultKeyBytesA;
            // writeCurveParams sends the header and parameters. The public point is then read from
            // record 6 of the same slot.
            writeCurveParams(indKey, ourkey, ourkeyBytes);

            if (error != null) {
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return null;
            }
            // retrieve expanded point
            byte[] intQ = readPublicPoint(indKey, ourkey);
            if (error != null) {
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return null;
            }

            // The expanded point is split in halves: the first half is x and the second y.
            byte[] intX = new byte[intQ.length / 2];
            byte[] intY = new byte[intQ.length / 2];
            System.arraycopy(intQ, 0, intX, 0, intX.length);
            System.arraycopy(intQ, intX.length, intY, 0, intY.length);
            EcPoint keyQ = new EcPoint(intX, intY);
            try {
                pubKey = new DSTU4145PublicKey(keyQ, ourkey, ourkeyBytes);
                // The key object gets the slot, the expanded point and the S-box bytes.
                // enumerateKeys passes record 5 in that same argument position.
                privKey = new DSTU4145PrivateKey_HW(terminalName, indKey, intQ, ourkeyBytes, ourkey);
                result[0] = pubKey;
                result[1] = privKey;
                // adds keyIndex to the key entries
                ApduBuilder tempEntry;
                // A slot at or beyond the end of apdus gets one entry appended at position
                // apdus.size(). That position equals the slot number only when the slot was the
                // next one.
                if (indKey >= apdus.size()) {
                    tempEntry = new ApduBuilder(null, (byte) -1, (byte) -1, null);
                    apdus.add(tempEntry);
                } else
                    tempEntry = apdus.get(indKey);
                // Only headerByte is set here. The name and certificate links stay as they were,
                // so a new slot remains unnamed until setKeyName runs.
                tempEntry.headerByte = indKey;
                // adds the private key to the container entries
                KeyCertificateEntry certificateEntry;
                if (indKey >= keyEntries.size()) {
                    certificateEntry = new KeyCertificateEntry(null, null, null, null);
                    keyEntries.add(certificateEntry);
                } else
                    certificateEntry = keyEntries.get(indKey);
                certificateEntry.privateKey = privKey;
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return result;
            } catch (Exception e) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                checkTimeout();
                return null;
            }
        } catch (Exception e) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            checkTimeout();
            return null;
        }
    }

    // reads the compressed public point of a key slot and expands it
    private byte[] readPublicPoint(int indKey, Ecc4145 ourPublicKey) {
        error = null;
        try {
            refreshSession();
            if (error != null)
                return null;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return null;
        }
        byte[] array = readRecord(indKey, 6);
        if (error != null) {
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return null;
        }
        // The compressed point is (m + 7) / 8 bytes for field size m, 33 for 257. It is reversed
        // and expanded, and the x bytes followed by the y bytes are returned.
        byte[] intQ = new byte[(ourPublicKey.GetBaseField()[0] + 7) / 8];
        System.arraycopy(array, 0, intQ, 0, intQ.length);
        Consts.ByteReverse(intQ, intQ.length);
        EcPoint eP = ourPublicKey.ExpandPoint(ourPublicKey.fromByteArrayEl(intQ));
        byte[] intX = ourPublicKey.toByteArray(eP.x);
        byte[] intY = ourPublicKey.toByteArray(eP.y);
        byte[] bRes = new byte[intX.length + intY.length];
        System.arraycopy(intX, 0, bRes, 0, intX.length);
        System.arraycopy(intY, 0, bRes, intX.length, intY.length);
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return bRes;
    }

    // builds the curve of a key slot from the last key header and the slot's records
    @Override
    Ecc4145 getEcKey(int indKey) {
        error = null;
        try {
            refreshSession();
            if (error != null)
                return null;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return null;
        }
        // The header fields are read from responseData as the last command left it. This method
        // does not read the slot header itself, so the caller's previous command must have been
        // that slot's header read.
        byte[] fieldSizeBytes = new byte[2];
        System.arraycopy(responseData, 56, fieldSizeBytes, 0, 2);
        byte[] keyParamsArray = new byte[4];
        System.arraycopy(responseData, 58, keyParamsArray, 0, 4);
        byte[] curveFlagBytes = new byte[2];
        System.arraycopy(responseData, 62, curveFlagBytes, 0, 2);

        // The curve flag follows the enumerateKeys rule: bit 0 of header byte 63.
        int expFlag = curveFlagBytes[1] & 0x1;
        // read params from card
        byte[] coefficientB = readRecord(indKey, 1);
        if (error != null) {
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return null;
        }
        byte[] orderchange = readRecord(indKey, 2);
        if (error != null) {
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return null;
        }
        byte[] x = readRecord(indKey, 3);
        if (error != null) {
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return null;
        }
        byte[] y = readRecord(indKey, 4);
        if (error != null) {
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return null;
        }
        Ecc4145 ecc4145 = new Ecc4145(RandomSource.getInstance());

        int fieldSize = (fieldSizeBytes[0] & 0xFF) * 256 + (fieldSizeBytes[1] & 0xFF);

        // the three highest set bits below the top one are the exponents of the field polynomial
        int firstP = 0, secondP = 0, thirdP = 0;
        // The field-size and mask decoding matches enumerateKeys: bytes 01 10 00 00 give firstP 12
        // and the others 0.
        int bps = (keyParamsArray[0] & 0xFF) + (keyParamsArray[1] & 0xFF) * 256 + (keyParamsArray[2] & 0xFF) * 256 * 256 + (keyParamsArray[3] & 0xFF) * 256 * 256 * 256;
        for (int bn = keyParamsArray.length * 8 - 1; bn > 0; bn--) {
            if ((bps & (1 << bn)) != 0) {
                if (firstP == 0)
                    firstP = bn;
                else {
                    if (secondP != 0) {
                        thirdP = bn;
                        break;
                    }
                    secondP = bn;
                }
            }
        }

        // set base field
        if (!ecc4145.SetBaseField(fieldSize, firstP, secondP, thirdP)) {
            // A field the library rejects gives 10 without marking the slot.
            error = new ErrorResult(10, new CardException(Consts.GetMsgError(10)));
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return null;
        }

        Consts.ByteReverse(coefficientB, coefficientB.length);
        int[] ai = ecc4145.fromByteArrayEl(coefficientB);
        Consts.ByteReverse(orderchange, orderchange.length);
        ecc4145.SetCurve(expFlag, ai, new BigInteger(orderchange));

        Consts.ByteReverse(x, x.length);
        Consts.ByteReverse(y, y.length);
        // Records 5 and 6 are not read. The returned object holds only the curve and the base
        // point.
        ecc4145.SetBasePoint(new EcPoint(x, y));
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return ecc4145;
    }

    // squares an element of GF(2^191) and reduces the result
    byte[] squarePolynomial(byte[] p) {
        // This squares a 191-bit element given as 24 bytes, low byte first, and returns 24 bytes.
        // It uses no card state.
        byte[] nibbleSquares = (new byte[] {0, 1, 4, 5, 16, 17, 20, 21, 64, 65, 68, 69, 80, 81, 84, 85});
        // k holds the 48 spread bytes. Each input byte becomes two, low nibble first, so input
        // byte i lands at output bytes 2i and 2i + 1.
        byte[] k = new byte[48];
        int[] u = new int[12];
        // spread the bits of each nibble (squaring)
        for (int i = 0; i < 48; i++) {
            // Even i takes the low nibble of p[i / 2] and odd i the high nibble. Masking with 0xf
            // after the shift removes the sign extension of negative bytes.
            if ((i % 2) != 0)
                k[i] = nibbleSquares[(p[i / 2] >> 4) & 0xf];
            else
                k[i] = nibbleSquares[p[i / 2] & 0xf];
        }
        for (int i = 0; i < 12; i++) {
            // The bytes are packed into 12 ints low byte first, so word i holds bits 32i to 32i +
            // 31.
            u[i] = k[i * 4] + (k[i * 4 + 1] << 8) + (k[i * 4 + 2] << 16) + (k[i * 4 + 3] << 24);
        }
        // reduce the upper words
        for (int i = 11; i > 5; i--) {
            // The descending order matters, because folding word 11 changes word 6, which is
            // folded afterwards. Bit j of word i is bit 192 + 32(i - 6) + j. Shifts of 1 and 10
            // move it to 32(i - 6) + j + 1 and 32(i - 6) + j + 10, which is reduction with x^191 =
            // x^9 + 1.
            int d0 = u[i];
            u[i - 6] = u[i - 6] ^ (d0 << 1) ^ (d0 << 10);
            // Bits shifted past the top of word i - 6 carry into word i - 5: bit 31 through the
            // shift of 1, and the top 10 bits through the shift of 10. The 10-bit mask drops sign
            // extension.
            u[i - 5] = u[i - 5] ^ ((d0 >> 31) & 1) ^ ((d0 >> 22) & ((1 << 10) - 1));
        }
        {
            // Bit 191 is the last bit above the field. It folds to bit 0, and through the
            // arithmetic shift and the 10-bit mask to bit 9, before it is cleared below.
            int d0 = u[5] & (1 << 31);
            u[0] = u[0] ^ ((d0 >> 31) & 1) ^ ((d0 >> 22) & ((1 << 10) - 1));
        }
        u[5] &= (1 << 31) - 1;
        // pack bits back to bytes
        byte[] result = new byte[24];
        for (int i = 0; i < result.length; i++) {
            // The words are unpacked low byte first into 24 bytes (192 bits), with bit 191
            // cleared.
            result[i] = (byte) (u[i / 4] >> ((i % 4) * 8));
        }
        return result;
    }

    // asks the card for the secret the given key slot shares with the public key; in mode 1 the
    // UKM is sent along
    @Override
    byte[] computeSharedSecret(DSTU4145PublicKey dstuPubKey, int indKey, int mode, byte[] ukm) {
        error = null;
        try {
            refreshSession();
            if (error != null)
                return null;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return null;
        }
        // APDU command units
        EcPoint keyQ = dstuPubKey.keyQ;
        Ecc4145 ec = dstuPubKey.ec;
        // The data is x then y, each BaseSize bytes and reversed, plus the UKM in mode 1. With
        // BaseSize 33 that is 66 bytes, and the total must fit the one-byte Lc.
        int dataLength = 2 * ec.BaseSize;
        if (mode == 1)
            dataLength += ukm.length;
        byte[] databuf = new byte[dataLength];
        byte[] xQ = new byte[ec.BaseSize];
        byte[] yQ = new byte[ec.BaseSize];
        System.arraycopy(ec.toByteArray(keyQ.x), 0, xQ, 0, ec.BaseSize);
        System.arraycopy(ec.toByteArray(keyQ.y), 0, yQ, 0, ec.BaseSize);
        Consts.ByteReverse(xQ, xQ.length);
        Consts.ByteReverse(yQ, yQ.length);
        System.arraycopy(xQ, 0, databuf, 0, ec.BaseSize);
        System.arraycopy(yQ, 0, databuf, xQ.length, ec.BaseSize);
        if (mode == 1)
            System.arraycopy(ukm, 0, databuf, 2 * ec.BaseSize, ukm.length);
        // P1 is the slot and P2 the mode. The byte after the data, 32, is the expected answer
        // length.
        byte[] arrayOfByte = (new byte[] {(byte) 128, 86, (byte) indKey, (byte) mode, (byte) databuf.length});
        byte[] intArray = new byte[databuf.length];
        System.arraycopy(databuf, 0, intArray, 0, intArray.length);
        // concatenate header and data
        byte[] intFullArray = new byte[arrayOfByte.length + intArray.length + 1];
        System.arraycopy(arrayOfByte, 0, intFullArray, 0, arrayOfByte.length);
        System.arraycopy(intArray, 0, intFullArray, arrayOfByte.length, intArray.length);
        intFullArray[arrayOfByte.length + intArray.length] = 32;
        try {
            pendingApdu = new byte[intFullArray.length];
            System.arraycopy(intFullArray, 0, pendingApdu, 0, intFullArray.length);
            commandType = 2;
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                switch (statusWord) {
                case 0x6982:
                    error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29)));
                    break;
                case 0x9801:
                    error = new ErrorResult(28, new CardException(Consts.GetMsgError(28)));
                    break;
                // 980E gives 14 here, while 6982 and 9801 map to 29 and 28 as elsewhere.
                case 0x980E:
                    error = new ErrorResult(14, new CardException(Consts.GetMsgError(14)));
                    break;
                default:
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    break;
                }
                checkTimeout();
                return null;
            }
            // Unlike signHash, this method copies out the first 32 bytes, so later exchanges do
            // not change the returned array.
            byte[] intResultArray = new byte[32];
            System.arraycopy(responseData, 0, intResultArray, 0, 32);
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return intResultArray;
        } catch (Exception e) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            checkTimeout();
            return null;
        }
    }

    // verifies the given PIN and caches it
    @Override
    void verifyPin(java.lang.String pin) {
        // This variant checks the given PIN once, with no dialog, status read or cache lookup.
        error = null;
        byte[] cardSerial = readSerial();
        if (error != null)
            return;

        try {
            refreshSession();
            if (error != null)
                return;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return;
        }

        // initialize secure channel, if needed
        if (!sessionOpen)
            establishSecureChannel();
        if (error != null) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            checkTimeout();
            return;
        }

        // pad pin string
        int intPassLen = pin.length();
        // pin is padded with 0xFF to 8 bytes like the other verify paths. It
        // is cached only when the card answers 9000.
        byte[] intPassBuf = pin.getBytes();
        byte[] pinVal = new byte[8];
        System.arraycopy(intPassBuf, 0, pinVal, 0, intPassBuf.length);
        // add padding as needed
        if (intPassLen < 8) {
            for (int i = intPassLen; i < 8; i++)
                pinVal[i] = (byte) 0xff;
            intPassLen = 8;
        }
        // verify pin
        byte[] auth1 = new byte[] {0x00, 0x20, 0x00, 0x05};
        byte[] auth2 = new byte[5 + intPassLen];
        System.arraycopy(auth1, 0, auth2, 0, 4);
        auth2[4] = (byte) intPassLen;
        System.arraycopy(pinVal, 0, auth2, 5, intPassLen);
        try {
            pendingApdu = new byte[auth2.length];
            System.arraycopy(auth2, 0, pendingApdu, 0, auth2.length);
            commandType = 1;
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            // The status mapping matches the other verify paths: 6983 gives 25, 63C1 to 63CF go
            // through pinErrorCode, and anything else gives 18.
            if (statusWord != 0x9000) {
                if (statusWord == 0x6983)
                    error = new ErrorResult(25, new CardException(Consts.GetMsgError(25)));
                else if ((statusWord > 25536) && (statusWord < 25552))
                    error = new ErrorResult(Consts.pinErrorCode(statusWord - 25536), new SecurityException(
                                    Consts.GetMsgError(Consts.pinErrorCode(statusWord - 25536))));
                else {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable(openCards.indexOf(this));
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    checkTimeout();
                    return;
                }
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                checkTimeout();
                return;
            } else
                PinCache.store(pin, terminalName, cardSerial);
        } catch (Exception e) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            checkTimeout();
            return;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
    }

    // sets the name of the key
    void setKeyName(String keyName, int indKey) {
        error = null;
        try {
            refreshSession();
            if (error != null)
                return;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return;
        }
        // The name is zero-padded to 48 bytes. More than 48 encoded bytes would throw out of the
        // method, since this copy is not inside a try.
        byte[] kA = new byte[48];
        byte[] nBA = keyName.getBytes();
        System.arraycopy(nBA, 0, kA, 0, nBA.length);

        // The command is CLA 0x80, INS 0x4C, P1 the slot, P2 0 and Lc 48.
        byte[] auth1 = new byte[] {(byte) 128, 76, (byte) indKey, 0x00, 48};

        try {
            pendingApdu = new byte[kA.length + auth1.length];
            System.arraycopy(auth1, 0, pendingApdu, 0, auth1.length);
            System.arraycopy(kA, 0, pendingApdu, auth1.length, kA.length);
            commandType = 0;
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            if (statusWord != 0x9000) {
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(openCards.indexOf(this));
                checkTimeout();
                return;
            } else {
                // update name of existing key
                for (int i = 0; i < apdus.size(); i++) {
                    ApduBuilder tempEntry = apdus.get(i);
                    // apdus and keyEntries share positions, so the matching container
                    // entry is renamed at the same index.
                    if (tempEntry.headerByte == indKey) {
                        tempEntry.name = keyName;
                        keyEntries.get(i).alias = keyName;
                    }
                }
            }
        } catch (Exception e) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            checkTimeout();
            return;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return;
    }

    // adds a certificate for an alias, either as the key certificate or as a chain certificate (additional)
    @Override
    void storeCertificate(String alias, Certificate certificate, boolean additional) {
        error = null;
        try {
            refreshSession();
            if (error != null)
                return;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return;
        }
        byte keyIndex = -1;
        ApduBuilder tempEntry = null;
        KeyCertificateEntry certificateEntry = null;
        // look in key entries for given alias and keyIndex
        for (int i = 0; i < apdus.size(); i++) {
            tempEntry = apdus.get(i);
            if ((tempEntry.name != null) && (tempEntry.name.equalsIgnoreCase(alias))) {
                keyIndex = tempEntry.headerByte;
                certificateEntry = keyEntries.get(i);
                break;
            }
        }
        // An unknown alias sets 18 and returns without stamping lastAccessTime.
        if (keyIndex == -1) {
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            return;
        }
        CertEntry tempCertificateEntry = new CertEntry(certificate, keyIndex);
        // addCertificate rewrites the whole file and returns the new position in the chosen list.
        byte result = addCertificate(tempCertificateEntry, additional);
        if (error != null) {
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return;
        } else if (additional) {
            if (tempEntry.data == null)
                tempEntry.data = new ArrayList<>();
            // The chain link is appended at the end of data, matching the order that readEntries
            // rebuilds from the file.
            tempEntry.data.add(tempEntry.data.size(), Integer.valueOf(result));
            if (certificateEntry.certificateChain == null)
                certificateEntry.certificateChain = new ArrayList<>();
            certificateEntry.certificateChain.add(certificate);
        } else {
            tempEntry.trailerByte = result;
            certificateEntry.certificate = certificate;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
    }

    // names a key slot after the alias and stores the key's certificates
    @Override
    void storeKey(String alias, Key key, Certificate[] chainCertificates) {
        error = null;
        try {
            refreshSession();
            if (error != null)
                return;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return;
        }
        byte trailerByteIndex = -1;
        byte[] intArray = null;

        // we support DSTU4145 keys only
        DSTU4145PrivateKey_HW dstuPrivateKey = (DSTU4145PrivateKey_HW) key;
        // setKeyName renames the slot on the card and stores alias itself in the matching apdus
        // and keyEntries entries.
        setKeyName(alias, dstuPrivateKey.indKey);
        if (error != null) {
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return;
        }
        if ((chainCertificates != null) && (chainCertificates.length > 0) && (chainCertificates[0] != null)) {
            // The first certificate becomes the key certificate, and each further one is added as
            // a chain certificate. Each addCertificate call rewrites the whole file.
            trailerByteIndex = addCertificate(new CertEntry(chainCertificates[0], dstuPrivateKey.indKey), false);

            if (error != null) {
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return;
            }
            // insert sub-certificates
            if (chainCertificates.length > 1) {
                // intArray collects the chain positions returned for certificates 1 onward, one
                // byte each.
                intArray = new byte[chainCertificates.length - 1];
                ArrayList subVec = new ArrayList();
                for (int i = 1; i < chainCertificates.length; i++) {
                    byte result = addCertificate(new CertEntry(chainCertificates[i], dstuPrivateKey.indKey), true);
                    if (error != null) {
                        lastAccessTime = System.currentTimeMillis();
                        checkTimeout();
                        return;
                    }
                    subVec.add(chainCertificates[i]);
                    intArray[i - 1] = result;
                }
            }
        }
        // edit the key entry
        ApduBuilder tempEntry = apdus.get(dstuPrivateKey.indKey);
        // This is a reference comparison. setKeyName stored alias itself in name, so it holds
        // exactly when setKeyName renamed the entry at this slot.
        if (tempEntry.name == alias) {
            // With no certificates given, trailerByteIndex stays -1 and the key-certificate link
            // is cleared.
            tempEntry.trailerByte = trailerByteIndex;
            KeyCertificateEntry certificateEntry = keyEntries.get(dstuPrivateKey.indKey);
            if (certificateEntry.alias == alias) {
                certificateEntry.privateKey = dstuPrivateKey;
                // if new first certificate given - place it to the entry
                if ((chainCertificates != null) && (chainCertificates.length > 0) && (chainCertificates[0] != null)) {
                    certificateEntry.certificate = chainCertificates[0];
                    if (chainCertificates.length > 1) {
                        // link chain certificates to their indexes
                        ArrayList subList = new ArrayList();
                        for (int i = 0; i < intArray.length; i++)
                            subList.add(Integer.valueOf(intArray[i]));
                        // data is replaced with the new positions only and is not merged with
                        // earlier links.
                        tempEntry.data = subList;
                        certificateEntry.certificateChain = new ArrayList<>();
                        for (int i = 1; i < chainCertificates.length; i++)
                            certificateEntry.certificateChain.add(chainCertificates[i]);
                    }
                }
            } else {
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return;
            }
        } else {
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return;
    }

    // replaces the certificate chain of an alias
    @Override
    void storeCertificateChain(String alias, Certificate[] chainCertificates) {
        error = null;

        try {
            refreshSession();
            if (error != null)
                return;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return;
        }

        // Only the first keyEntries match is cleared in memory, before the card is changed.
        for (int i = 0; i < keyEntries.size(); i++) {
            if (alias.equalsIgnoreCase(keyEntries.get(i).alias)) {
                keyEntries.get(i).certificate = null;
                keyEntries.get(i).certificateChain = new ArrayList<>();
                break;
            }
        }
        // look through key entries for given alias, if found - remove its certificates from the card
        for (int i = 0; i < apdus.size(); i++) {
            ApduBuilder tempEntry = apdus.get(i);
            if ((tempEntry.name != null) && (tempEntry.name.equalsIgnoreCase(alias))) {
                // (remove key certificate)
                if (tempEntry.trailerByte > -1) {
                    removeEntry(tempEntry.trailerByte, false);
                    if (error != null) {
                        lastAccessTime = System.currentTimeMillis();
                        checkTimeout();
                        return;
                    }
                    // shift the indexes of the following certificates
                    for (int ix = 0; ix < apdus.size(); ix++) {
                        // tempEntry is the same object as apdus.get(i), so its own trailerByte is
                        // compared with itself and left alone. It is set to -1 after the loop.
                        if (apdus.get(ix).trailerByte > tempEntry.trailerByte)
                            apdus.get(ix).trailerByte--;
                    }
                    apdus.get(i).trailerByte = -1;
                }
                // (remove all chain certificates)
                for (int ie = 0; ie < tempEntry.data.size(); ie++) {
                    removeEntry(tempEntry.data.get(ie).byteValue(), true);
                    if (error != null) {
                        lastAccessTime = System.currentTimeMillis();
                        checkTimeout();
                        return;
                    }
                    // decrement the linked indexes above the removed one
                    for (int je = 0; je < apdus.size(); je++) {
                        for (int k = 0; k < apdus.get(je).data.size(); k++) {
                            if (apdus.get(je).data.get(k).intValue() > tempEntry.data.get(ie).byteValue()) {
                                int updateVal = apdus.get(je).data.get(k).intValue() - 1;
                                apdus.get(je).data.remove(k);
                                apdus.get(je).data.add(k, Integer.valueOf(updateVal));
                            }
                        }
                    }
                }
                // All chain links of this entry are cleared before the new certificates are added.
                apdus.get(i).data = new ArrayList<>();
                break;
            }
        }
        // Element 0 becomes the key certificate and the rest become chain certificates. Each
        // storeCertificate call clears error on entry, so after the loop error reflects only the
        // last call.
        for (int i = 0; i < chainCertificates.length; i++) {
            if (i == 0)
                storeCertificate(alias, chainCertificates[i], false);
            else
                storeCertificate(alias, chainCertificates[i], true);
        }

        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return;
    }

    // clears a key slot
    void clearKeySlot(int indKey) {
        error = null;

        try {
            refreshSession();
            if (error != null)
                return;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return;
        }

        try {
            // This is the header write from the first block of writeCurveParams, but with 64 zero
            // bytes as data.
            byte[] arrayOfByte = (new byte[] {(byte) 128, 74, 0, 0, 64});
            byte[] intArray_64_0 = (new byte[64]);
            arrayOfByte[2] = (byte) indKey;
            pendingApdu = new byte[arrayOfByte.length + intArray_64_0.length];
            System.arraycopy(arrayOfByte, 0, pendingApdu, 0, arrayOfByte.length);
            System.arraycopy(intArray_64_0, 0, pendingApdu, arrayOfByte.length, intArray_64_0.length);
            commandType = 0;
            synchronized (this) {
                synchronized (waiter) {
                    waiter.notify();
                }
                wait();
            }
            // A failing status sets the mapped code without marking the slot unavailable. Only an
            // exception marks it.
            if (statusWord != 0x9000) {
                switch (statusWord) {
                case 0x6982:
                    error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29)));
                    break;
                case 0x9801:
                    error = new ErrorResult(28, new CardException(Consts.GetMsgError(28)));
                    break;
                default:
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
                    break;
                }
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return;
            }
        } catch (Exception e) {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable(openCards.indexOf(this));
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
            checkTimeout();
            return;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return;
    }

    // removes a certificate (and key) entry based on given alias
    @Override
    public void removeKey(String alias) {
        error = null;
        try {
            refreshSession();
            if (error != null)
                return;
            lastAccessTime = 0L;
        } catch (Exception e) {
            error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
            return;
        }

        // Only the first matching keyEntries entry is cleared. apdus is searched separately below.
        for (int i = 0; i < keyEntries.size(); i++) {
            if (alias.equalsIgnoreCase(keyEntries.get(i).alias)) {
                keyEntries.get(i).alias = null;
                keyEntries.get(i).certificate = null;
                keyEntries.get(i).privateKey = null;
                keyEntries.get(i).certificateChain = new ArrayList<>();
                break;
            }
        }
        for (int i = 0; i < apdus.size(); i++) {
            ApduBuilder tempEntry = apdus.get(i);
            if ((tempEntry.name != null) && (tempEntry.name.equalsIgnoreCase(alias))) {
                byte intKeyIndex = tempEntry.headerByte;
                // A negative headerByte means there is no key on the card to clear.
                if (intKeyIndex > -1) {
                    clearKeySlot(intKeyIndex);
                    if (error != null) {
                        lastAccessTime = System.currentTimeMillis();
                        checkTimeout();
                        return;
                    }
                }
                // (remove entry)
                apdus.set(i, new ApduBuilder(null, (byte) -1, (byte) -1, null));
                // (remove key certificate)
                if (tempEntry.trailerByte > -1) {
                    removeEntry(tempEntry.trailerByte, false);
                    if (error != null) {
                        lastAccessTime = System.currentTimeMillis();
                        checkTimeout();
                        return;
                    }
                    // shift the indexes of the following certificates
                    for (int ix = 0; ix < apdus.size(); ix++) {
                        if (apdus.get(ix).trailerByte > tempEntry.trailerByte)
                            apdus.get(ix).trailerByte--;
                    }
                }
                // (remove all chain certificates)
                for (int ie = tempEntry.data.size() - 1; ie >= 0; ie--) {
                    removeEntry(tempEntry.data.get(ie).byteValue(), true);
                    if (error != null) {
                        lastAccessTime = System.currentTimeMillis();
                        checkTimeout();
                        return;
                    }
                    // decrement the linked indexes above the removed one
                    for (int je = 0; je < apdus.size(); je++) {
                        for (int k = 0; k < apdus.get(je).data.size(); k++) {
                            if (apdus.get(je).data.get(k).intValue() > tempEntry.data.get(ie).byteValue()) {
                                int updateVal = apdus.get(je).data.get(k).intValue() - 1;
                                apdus.get(je).data.remove(k);
                                apdus.get(je).data.add(k, Integer.valueOf(updateVal));
                            }
                        }
                    }
                }
                break;
            }
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return;
    }

    // returns index of certificate in dictionary if it exists, or -1 if doesn't exist
    @Override
    byte findCertificateIndex(ArrayList<Object> dictionary, Certificate certificate) {
        // Certificate.equals compares encoded forms, so an equal certificate held in a different
        // object still matches. The first match wins.
        for (int i = 0; i < dictionary.size(); i++) {
            if (certificate.equals(((CertEntry) dictionary.get(i)).certificate))
                return (byte) i;
        }
        return -1;
    }

    // certificate with the index of its key slot
    class CertEntry {

        /**
         * This is the certificate as parsed from the file or as handed in for writing.
         */
        Certificate certificate = null;

        /**
         * This is the slot number. loadEntries keeps only its low 7 bits in the file, so only
         * slots 0 to 127 round-trip.
         */
        int keyIndex = -1;

        public CertEntry(Certificate certificate, int keyIndex) {
            this.certificate = certificate;
            this.keyIndex = keyIndex;
        }
    }

}
