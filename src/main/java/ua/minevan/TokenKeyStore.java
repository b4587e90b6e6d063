/*
 * Drives a smart-card token over APDUs so that it acts as a key store. It loads key records, curve
 * parameters, certificates and a named slot table from the card and keeps them in keyEntries and
 * apdus. Every card call follows one path: refreshSession, then a command placed in pendingApdu,
 * then a hand-off to the waiter object, then a wait on this until statusWord and responseData hold
 * the reply. Failures are reported by setting the shared error field rather than by throwing, so
 * nearly every method clears error first and callers check it after each step. Certificates sit at
 * the start of one card file as 4-byte-headed records, and the slot table sits right after them,
 * so any rewrite through loadEntries has to be followed by writeEntries.
 */
package ua.minevan;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import javax.smartcardio.CardException;

import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * Key store bound to one card terminal. Every method shares the inherited fields: error, apdus,
 * keyEntries, pendingApdu, statusWord, responseData and the rest. Each method therefore reads its
 * reply right after its wait returns and before it issues another command.
 */
class TokenKeyStore extends SmartCard
{
    /**
     * Connects to the card in TerminalName and loads its contents. The steps run in a fixed order
     * because each feeds the next: reload checks the card, readSlots fills the slot table, and
     * readFile(0) and getEcKey(0) give the certificate id and curve that every private key object
     * shares. Key records are then read from number 1 until the card reports none left, and
     * finally certificates are matched to slots. A failing step leaves its code in error and ends
     * construction with whatever was loaded so far.
     */
    TokenKeyStore(String TerminalName)
    {
        error = null;
        terminalName = TerminalName;

        try {
            try {
                refreshSession();
                if(error != null)
                    return;
                // lastAccessTime is held at 0 while the card is in use. Every exit path below
                // stamps the current time before checkTimeout, and the other methods follow the
                // same rule.
                lastAccessTime = 0;
            }
            catch (Exception ex)
            {
                // An exception from refreshSession becomes code 27 and nothing is loaded. Every
                // method in this class maps it the same way and returns before sending any card
                // command.
                error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
                return;
            }

            // A failed connect returns without calling markSlotUnavailable, unlike the failures of
            // the later steps.
            connect();
            if(error != null){
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return;
            }

            reload();
            if(error != null){
                lastAccessTime = System.currentTimeMillis();
                // The constructor passes -1 to markSlotUnavailable, while the other methods pass
                // openCards.indexOf(this), which is also -1 for an instance not in openCards.
                markSlotUnavailable(-1);
                checkTimeout();
                return;
            }

            // readSlots returns an empty list with no error when the card holds no certificates or
            // no slot table.
            ArrayList<ApduBuilder> Slots = readSlots();
            if(error != null) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(-1);
                checkTimeout();
                return;
            }
            // apdus is set as soon as the table is read, so it stays in place even when a later
            // step stops construction.
            apdus = Slots;

            byte[] certID = readFile(0);
            if(error != null){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(-1);
                checkTimeout();
                return;
            }

            // The curve must be read before the key records, because each key object below is
            // built with it.
            Ecc4145 ec = getEcKey(0);
            if(error != null){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(-1);
                checkTimeout();
                return;
            }

            // Key records are numbered from 1 and read until readRecord sets error. For example, a
            // card holding two keys gives records 1 and 2 and then code 4 at record 3, so
            // private_keys ends with the key objects for indexes 1 and 2 at positions 0 and 1.
            int counter = 1;
            ArrayList<byte[]> keys_data = new ArrayList<byte[]>();
            ArrayList<PrivateKey> private_keys = new ArrayList<PrivateKey>();
            while(error == null){
                byte[] key_data = readRecord(counter);
                if(error == null){
                    keys_data.add(key_data);
                    // The record number, cast to byte, becomes the key's index. Slot records refer
                    // to keys by this same 1-based number in headerByte.
                    private_keys.add(new DSTU4145PrivateKey_HW(terminalName, (byte)counter, key_data, certID, ec));
                    ++counter;
                }
            }
            // Code 4 is the normal end of the key records. Any other code means a read failed, and
            // construction stops.
            if(error.errorCode != 4){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(-1);
                checkTimeout();
                return;
            }

            // The expected code 4 is cleared here, so it does not remain in error once
            // construction succeeds.
            error = null;

            // readEntries returns two lists: main certificates at position 0 and chain
            // certificates at position 1. Slot records point into them by index, so their order
            // has to match the order on the card.
            Object[] tempArray = readEntries(false);
            if(error != null){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable(-1);
                checkTimeout();
                return;
            }
            ArrayList<Object> Certificates = (ArrayList<Object>)tempArray[0];
            ArrayList<Object> ChainCertificates = (ArrayList<Object>)tempArray[1];

            // Builds one KeyCertificateEntry per slot, in table order. trailerByte indexes the
            // main certificates, each value in data indexes the chain certificates, and headerByte
            // is the 1-based key index, so headerByte 2 picks private_keys.get(1). A 0xff byte
            // read from the card arrives as -1 and means none.
            for(int i = 0;i < Slots.size();i++){
                Certificate cert = null;
                ArrayList<Certificate> chain = null;
                PrivateKey priv_key = null;
                // A certificate index past the end of Certificates is skipped and leaves cert
                // null, so a slot whose certificate is missing still gets an entry.
                if(Slots.get(i).trailerByte > -1 & Certificates.size() > Slots.get(i).trailerByte)
                    cert = (Certificate)Certificates.get(Slots.get(i).trailerByte);
                // Null or empty data leaves chain null rather than an empty list. Each chain index
                // must exist in ChainCertificates, or the get throws and ends loading.
                if(Slots.get(i).data != null && Slots.get(i).data.size() > 0){
                    chain = new ArrayList<Certificate>();
                    for(int j = 0;j < Slots.get(i).data.size();j++)
                        chain.add((Certificate)ChainCertificates.get(Slots.get(i).data.get(j)));
                }
                // private_keys.size() >= headerByte is the bound for a 1-based index. For example,
                // headerByte 3 with two keys read leaves priv_key null.
                if(Slots.get(i).headerByte > -1 & private_keys.size() >= Slots.get(i).headerByte)
                    priv_key = private_keys.get(Slots.get(i).headerByte - 1);

                KeyCertificateEntry newEntry = new KeyCertificateEntry(Slots.get(i).name, cert, chain, priv_key);
                keyEntries.add(newEntry);
            }
        }
        catch (Exception ex)
        {
            // Any exception while loading, such as an index out of range or a bad cast, ends
            // construction here. error keeps whatever the last step left, which may be null.
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
    }

    /**
     * Reloads the card's contents only when resetPending is set; otherwise it just refreshes the
     * session and stamps the access time. A reload clears every cached field, reconnects and
     * repeats the constructor's loading steps, reporting most failures as code 3 instead of the
     * step's own code. Only after everything has loaded does it clear resetPending, read the
     * serial number and, for a serial not seen before, start a CardRemovalWatcher.
     */
    @Override
    void reopen()
    {
        error = null;
        try
        {
            refreshSession();
            if(error != null) return;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return;
        }
        if(!resetPending){
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return;
        }

        // All card state is dropped before connect, so nothing from the previous card survives.
        // apdus stays null and keyEntries stays empty until the new table and entries are read.
        keyEntries = new ArrayList<KeyCertificateEntry>();
        apdus = null;
        waiter = null;
        card = null;
        channel = null;
        terminal = null;
        pendingApdu = null;
        statusWord = 0;
        responseData = null;
        lastAccessTime = 0;
        lockTicket = 0;

        connect();
        if(error != null){
            // A failed connect is reported as code 3, whatever code connect itself set.
            error = new ErrorResult(3, new CardException(Consts.GetMsgError(3) ));
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return;
        }

        try{
            reload();
            if(error != null) {
                // reload's error is copied before markSlotUnavailable and restored after it. The
                // caller therefore sees reload's own code, such as 19 or 28, rather than the code
                // 3 used for the later steps.
                ErrorResult localErr = new ErrorResult(error.errorCode, error.cause);
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(localErr.errorCode, localErr.cause);
                checkTimeout();
                return;
            }

            ArrayList<ApduBuilder> Slots = readSlots();
            if(error != null) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(3, new CardException(Consts.GetMsgError(3) ));
                checkTimeout();
                return;
            }
            apdus = Slots;

            byte[] certID = readFile(0);
            if(error != null) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(3, new CardException(Consts.GetMsgError(3) ));
                checkTimeout();
                return;
            }

            Ecc4145 ec = getEcKey(0);
            if(error != null) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(3, new CardException(Consts.GetMsgError(3) ));
                checkTimeout();
                return;
            }

            // This is the same key-record loop as in the constructor: code 4 from readRecord ends
            // it normally, and any other code is reported as code 3.
            int counter = 1;
            ArrayList<byte[]> keys_data = new ArrayList<byte[]>();
            ArrayList<PrivateKey> private_keys = new ArrayList<PrivateKey>();
            while(error == null){
                byte[] key_data = readRecord(counter);
                if(error == null){
                    keys_data.add(key_data);
                    private_keys.add(new DSTU4145PrivateKey_HW(terminalName, (byte)counter, key_data, certID, ec));
                    ++counter;
                }
            }
            if(error.errorCode != 4){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(3, new CardException(Consts.GetMsgError(3) ));
                checkTimeout();
                return;
            }

            error = null;

            Object[] tempArray = readEntries(false);
            if(error != null){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(3, new CardException(Consts.GetMsgError(3) ));
                checkTimeout();
                return;
            }
            ArrayList<Object> Certificates = (ArrayList<Object>)tempArray[0];
            ArrayList<Object> ChainCertificates = (ArrayList<Object>)tempArray[1];

            for(int i = 0;i < Slots.size();i++){
                Certificate cert = null;
                ArrayList<Certificate> chain = null;
                PrivateKey priv_key = null;
                // A certificate index past the end of Certificates throws here, and the catch
                // below reports it as code 18.
                if(Slots.get(i).trailerByte > -1)
                    cert = (Certificate)Certificates.get(Slots.get(i).trailerByte);
                if(Slots.get(i).data != null && Slots.get(i).data.size() > 0){
                    chain = new ArrayList<Certificate>();
                    for(int j = 0;j < Slots.get(i).data.size();j++)
                        chain.add((Certificate)ChainCertificates.get(Slots.get(i).data.get(j)));
                }
                if(Slots.get(i).headerByte > -1 & private_keys.size() >= Slots.get(i).headerByte)
                    priv_key = private_keys.get(Slots.get(i).headerByte - 1);
                KeyCertificateEntry newEntry = new KeyCertificateEntry(Slots.get(i).name, cert, chain, priv_key);
                keyEntries.add(newEntry);
            }
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return;
        }

        // resetPending is cleared only after every loading step has succeeded. A reopen that
        // failed above leaves it set, so the next reopen loads again.
        openCards.get(openCards.indexOf(this)).resetPending = false;

        // The serial number identifies the card in knownCardIds. A failure here returns with the
        // card contents already loaded.
        byte[] cardID = readSerial();
        if(error != null){
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return;
        }

        // Serials are compared by content with Arrays.equals because arrays otherwise compare by
        // identity. A serial already in knownCardIds gets no second watcher.
        boolean cardRegistered = false;
        for(int i = 0;i < knownCardIds.size();i++){
            if(Arrays.equals(knownCardIds.get(i), cardID)){
                cardRegistered = true;
                break;
            }
        }
        if(!cardRegistered){
            watcher = new CardRemovalWatcher(terminal, cardID, this);
            knownCardIds.add( cardID );
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
    }

    /**
     * Checks the card before use. When retryOnSlot is set, the ATR must match the reference below.
     * Then a SELECT by path must succeed, and the curve size must lie in 5..509.
     */
    @Override
    void reload()
    {
        error = null;
        try
        {
            refreshSession();
            if(error != null) return;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return;
        }

        // The ATR check runs only while retryOnSlot is set, and this method clears retryOnSlot at
        // its end.
        if(retryOnSlot){
            byte[] ATR = card.getATR().getBytes();
            // Positions 2 and 15 are zeroed in the bytes from getBytes before comparing. The
            // reference holds 0x00 at both places too, so those two bytes never decide the match.
            if(ATR.length > 2){
                ATR[2] = 0x00;
                if(ATR.length > 15)
                    ATR[15] = 0x00;
            }
            // Arrays.equals also needs equal lengths, so only a 16-byte ATR can pass.
            byte[] cT2 = new byte[] {0x3B, (byte)0xB7, 0x00, 0x00, (byte)0x81, 0x31, (byte)0xFE, 0x43, 0x20, 0x28, 0x43, 0x33, 0x31, 0x38, 0x02, 0x00};
            if(!Arrays.equals(ATR, cT2)){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(3, new CardException(Consts.GetMsgError(3) ));
                checkTimeout();
                return;
            }
        }

        try
        {
            // SELECT (INS 0xa4) with P1 0x08, a selection by path, of the path bytes df 42. Lc is
            // 2 and the last byte is Le. A card without this path answers 0x6a82, which is mapped
            // below to code 19.
            byte[] apdu = new byte[] {0x00, (byte)0xa4, 0x08, 0x00, 0x02, (byte)0xdf, 0x42, 0x01};
            pendingApdu = new byte[apdu.length];
            System.arraycopy(apdu, 0, pendingApdu, 0, apdu.length);

            commandType = -1;

            // This is the hand-off used for every card command in this class. pendingApdu holds
            // the command, waiter is notified, and this thread then waits on this until notified,
            // after which it reads statusWord and responseData as the reply. The monitor of this
            // is taken before waiter is notified, so whoever answers cannot call notify on this
            // until wait has released it, and the reply's notify cannot be missed.
            synchronized(this){
    		 	synchronized (waiter)
                {
    		 		waiter.notify();
                }
                wait();
            }

            // Any status other than 0x9000 ends the check and marks the slot unavailable. 0x6a82
            // gets code 19 and every other status gets code 18.
            if(statusWord != 0x9000){
                if(statusWord == 0x6a82){
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable( openCards.indexOf(this) );
                    error = new ErrorResult(19, new CardException(Consts.GetMsgError(19) ));
                    checkTimeout();
                    return;
                }
                else{
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable( openCards.indexOf(this) );
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                    checkTimeout();
                    return;
                }
            }
        }
        catch (Exception ex)
        {
            // An exception during the hand-off, such as an interrupted wait, is reported as code
            // 18.
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return;
        }

        // A curve size outside 5..509 sets code 28. The method still finishes and clears retryOnSlot.
        int curveSize = getCurveSize();
        if(curveSize  < 5 |  curveSize > 509)
        {
            error = new ErrorResult(28, new CardException(Consts.GetMsgError(28) ));
        }
        // retryOnSlot is cleared even when code 28 was just set. The ATR is therefore compared
        // only until the first reload that gets past the SELECT.
        retryOnSlot = false;
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
    }

    /**
     * Gets the card's PIN verified and returns true on success. The PIN comes from PinCache, keyed
     * by terminal name and card serial, or else from a PinDialog whose opCh picks the operation.
     * opCh 0 verifies only, 1 verifies and then changes the PIN, 2 and 3 change it directly with
     * P1/P2 of 1/6 and 0/6, and 4 runs the unblock flow with a challenge and answer. After a
     * change or unblock the new PIN is cached (except for opCh 3), and verifyPin runs again,
     * verifying through the cache when the PIN was stored.
     */
    @Override
    boolean verifyPin()
    {
        int opCh = 0;
        byte pinInfo = 0;
        String Pin = "";
        String NewPin = "";
        error = null;
        byte[] serialNumber = null;

        // The serial is read first because PinCache is keyed on terminal name and serial. A read
        // error returns false, with the error left by readSerial.
        serialNumber = readSerial();

        if(error != null)
            return false;

        try
        {
            refreshSession();
            if(error != null) return false;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return false;
        }

        // A cached PIN skips every dialog and goes straight to the plain verify.
        String CachedPin = PinCache.lookup(terminalName, serialNumber);

        if(CachedPin == null)
        {
            // Silent mode forbids dialogs, so without a cached PIN the call fails with code 48 and
            // nothing is sent to the card.
            if(AvtorJcaProv.SilentMode)
            {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(48, new CardException(Consts.GetMsgError(48) ));
                checkTimeout();
                return false;
            }

            boolean isBlocked = isPinBlocked();
            boolean availablePukUnlock = readStatusFlag((byte)23);
            PinDialog pinPrompt = new PinDialog("PIN", availablePukUnlock, isBlocked);
            pinPrompt.SetInCentre();
            // Only resDlg 1 proceeds. Any other dialog result sets code 26 without any PIN command
            // being sent.
            if(pinPrompt.resDlg != 1)
            {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                checkTimeout();
                error = new ErrorResult(26, new CardException(Consts.GetMsgError(26) ));
                return false;
            }
            // Pin holds the old PIN for opCh 0 to 3. For opCh 4 it is never sent, because the
            // unblock uses only NewPin.
            Pin = pinPrompt.Pin;
            // Unblock: read the PIN info, fetch a challenge, show it, send the answer through
            // externalAuthenticate, then ask for the new PIN.
            if(pinPrompt.opCh == 4)
            {
                // Command 80 f2 80 05 with a zero Le reads PIN information. Byte 7 of the reply is
                // kept as pinInfo to form the unblock command's trial byte.
                byte[] byPinCmdGetInfo = new byte[] {(byte)0x80, (byte)0xf2, (byte)0x80, 0x05, 0x00};
                try
                {
                    pendingApdu = new byte[byPinCmdGetInfo.length];
                    System.arraycopy(byPinCmdGetInfo, 0, pendingApdu, 0, byPinCmdGetInfo.length);
                    commandType = -1;

                    synchronized(this){
                        synchronized (waiter)
                        {
                            waiter.notify();
                        }
                        wait();
                    }

                    if(statusWord != 0x9000){
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable( openCards.indexOf(this) );
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                        checkTimeout();
                        return false;
                    }
                    pinInfo = responseData[7];
                }
                catch (Exception ex)
                {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable( openCards.indexOf(this) );
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                    checkTimeout();
                    return false;
                }

                // getChallenge returns the bytes shown to the user in ChallengeDialog. A null
                // result or a set error ends the flow, keeping getChallenge's error.
                byte[] ucSeed = getChallenge();

                if(ucSeed == null || error != null)
                {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable( openCards.indexOf(this) );
                    checkTimeout();
                    return false;
                }

                ChallengeDialog dlg = new ChallengeDialog("Unlock", ucSeed);
                dlg.SetInCentre();
                // Cancelling the challenge dialog, like cancelling the new-PIN dialog below,
                // starts verifyPin over from the top and returns that call's result instead of
                // failing.
                if(dlg.resDlg != 1)
                {
                    boolean hasKey = verifyPin();
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return hasKey;
                }

                // A false result from externalAuthenticate with no error set becomes code 5.
                if( !externalAuthenticate(dlg.Ans, (byte)23) || error != null)
                {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable( openCards.indexOf(this) );
                    checkTimeout();
                    if (error == null)
                        error = new ErrorResult(5, new DataFormatException(Consts.GetMsgError(5) ));
                    return false;
                }

                NewPinDialog dlg1 = new NewPinDialog("New PIN");
                dlg1.SetInCentre();
                if(dlg1.resDlg != 1)
                {
                    boolean hasKey = verifyPin();
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return hasKey;
                }

                // opCh is set to 4 here, so the unblock path skips the VERIFY below and goes
                // straight to the unblock command with NewPin.
                NewPin = dlg1.NewPin;
                opCh = 4;
            }
            else if(pinPrompt.opCh > 0)
            {
                // Change operations 1, 2 and 3 take the new PIN from the same dialog.
                NewPin = pinPrompt.NewPin;
                opCh = pinPrompt.opCh;
            }
        }
        else
            Pin = CachedPin;

        // The PIN goes into an 8-byte buffer padded with zeros, so aLen is 8 for any PIN of up to
        // 8 characters; PIN 1234 gives passwd 31 32 33 34 00 00 00 00. getBytes uses the platform
        // charset, and the PIN's bytes must fit in 8 or arraycopy throws.
        int aLen = Pin.length();
        byte[] pin_buf = Pin.getBytes();
        byte[] passwd = new byte[8];
        System.arraycopy(pin_buf, 0, passwd, 0, pin_buf.length);
        if(aLen < 8)
        {
            for(int i = aLen;i < 8;i++)
                passwd[i] = 0x00;
            aLen = 8;
        }

        // opCh 0 and 1 first send VERIFY (INS 0x20) with P2 5 and the padded PIN. For PIN 1234 the
        // command is 00 20 00 05 08 followed by the 8 bytes. opCh 2, 3 and 4 skip this step.
        if(opCh < 2)
        {
            byte[] verify_pin = new byte[5 + aLen];
            byte[] header = new byte[] {0, (byte)0x20, 0, 5};
            System.arraycopy(header, 0, verify_pin, 0, header.length);
            verify_pin[4] = (byte)aLen;
            System.arraycopy(passwd, 0, verify_pin, 5, aLen);
            try
            {
                pendingApdu = new byte[verify_pin.length];
                System.arraycopy(verify_pin, 0, pendingApdu, 0, verify_pin.length);

                synchronized(this){
                    synchronized (waiter)
                    {
                        waiter.notify();
                    }
                    wait();
                }

                // A failed verify drops a cached PIN, so the next call asks again. 0x6983 gives
                // code 25, and 0x63C1 to 0x63CF pass their low nibble to Consts.pinErrorCode, so
                // 0x63C2 gives pinErrorCode(2). Any other status, 0x63C0 included, gives code 18.
                if(statusWord != 0x9000) {
                    if( CachedPin != null )
                        PinCache.remove(terminalName, serialNumber);
                    if(statusWord == 0x6983)
                        error = new ErrorResult(25, new CardException(Consts.GetMsgError(25) ));
                    else if(statusWord > 0x63c0 & statusWord < 0x63d0){
                        error = new ErrorResult(Consts.pinErrorCode(statusWord - 0x63c0), new SecurityException(Consts.GetMsgError(Consts.pinErrorCode(statusWord - 0x63c0)) ));
                    }
                    else {
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable( openCards.indexOf(this) );
                        checkTimeout();
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                        return false;
                    }
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable( openCards.indexOf(this) );
                    checkTimeout();
                    return false;
                }
                // Only opCh 0 returns here; opCh 1 goes on to the change command. A PIN typed into
                // the dialog is cached after a successful verify, while a cached PIN is left as it
                // is.
                if(opCh == 0)
                {
                    if( CachedPin == null )
                        PinCache.store( Pin, terminalName, serialNumber);
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return true;
                }
            }
            catch (Exception ex)
            {
                // An exception during the verify also drops a cached PIN before code 18 is
                // reported.
                if( CachedPin != null )
                    PinCache.remove(terminalName, serialNumber);
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                checkTimeout();
                return false;
            }
        }

        // Every path that reaches here changes or unblocks the PIN. An empty NewPin therefore
        // gives code 24, and nothing more is sent.
        if(NewPin.isEmpty())
        {
            error = new ErrorResult(24, new SecurityException(Consts.GetMsgError(24) ));
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            checkTimeout();
            return false;
        }

        int aNLen = NewPin.length();

        // opCh 4 sends the unblock command 80 f4 01 05 with Lc 0x0a. The data is the byte 0x05,
        // the trial byte and the 8-byte padded new PIN, 15 bytes in all.
        if(opCh == 4)
        {
            byte[] newPass = NewPin.getBytes();
            System.arraycopy(newPass, 0, passwd, 0, newPass.length);
            if(aNLen < 8)
            {
                for(int i = aNLen;i < 8;i++)
                    passwd[i] = 0x00;
                aNLen = 8;
            }
            byte[] changePin = new byte[15]; 

            // the trial byte is derived from the upper nibble of the PIN info byte
            byte[] byChangeCl = new byte[] {(byte)0x80, (byte)0xf4, (byte)0x01, (byte)0x05, (byte)0x0a, (byte)0x05, (byte)0x77};
            // Example: pinInfo 0xA5 gives 0xA0 from the mask and 0x0A from the shift, so the trial
            // byte is 0xAA. The & 0x0f after the shift drops the sign bits that a negative byte
            // brings.
            byte pinTrial = (byte)(((int)(pinInfo & 0xf0)) & 0xff);
            pinTrial += (byte)(((int)((pinInfo >> 4) & 0x0f)) & 0xff);
            byChangeCl[6] = pinTrial;

            System.arraycopy(byChangeCl, 0, changePin, 0, 7);
            System.arraycopy(passwd, 0, changePin, 7, 8);
            try
            {
                pendingApdu = new byte[changePin.length];
                System.arraycopy(changePin, 0, pendingApdu, 0, changePin.length);

                synchronized(this){
                    synchronized (waiter)
                    {
                        waiter.notify();
                    }
                    wait();
                }

                if(statusWord != 0x9000){
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable( openCards.indexOf(this) );
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                    checkTimeout();
                    return false;
                }
            }
            catch (Exception ex)
            {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                checkTimeout();
                return false;
            }
        }
        else{
            // Change command for opCh 1 to 3: five header bytes 80 24 P1 P2 10, then the old
            // padded PIN, then the new padded PIN, 21 bytes with Lc 16. opCh 1 keeps P1 0 and P2
            // 5, opCh 2 sets P1 1 and P2 6, and opCh 3 sets P2 6.
            byte[] change_pin = new byte[21];
            byte[] header = new byte[] {(byte)0x80, (byte)0x24, 0, 5, 16};
            if(opCh == 2)
            {
                header[2] = 1;
                header[3] = 6;
            }
            else if(opCh == 3)
                header[3] = 6;
            System.arraycopy(header, 0, change_pin, 0, 5);
            System.arraycopy(passwd, 0, change_pin, 5, aLen);

            // passwd is reused for the new PIN only after the old bytes have been copied into
            // change_pin. The zero fill clears any old bytes past the new PIN's end, so old
            // 12345678 and new 1234 give 31 32 33 34 00 00 00 00.
            byte[] newPass = NewPin.getBytes();
            System.arraycopy(newPass, 0, passwd, 0, newPass.length);

            if(aNLen < 8)
            {
                for(int i = aNLen;i < 8;i++)
                    passwd[i] = 0x00;
                aNLen = 8;
            }
            System.arraycopy(passwd, 0, change_pin, 5 + aLen, aNLen);
            try
            {
                pendingApdu = new byte[change_pin.length];
                System.arraycopy(change_pin, 0, pendingApdu, 0, change_pin.length);

                synchronized(this){
                    synchronized (waiter)
                    {
                        waiter.notify();
                    }
                    wait();
                }

                if(statusWord != 0x9000) {
                    lastAccessTime = System.currentTimeMillis();
                    // 0x6983 maps to code 25 only for opCh 2. Every other failure of the change is
                    // code 18.
                    if(opCh == 2 & statusWord == 0x6983)
                        error = new ErrorResult(25, new CardException(Consts.GetMsgError(25) ));
                    else
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                    markSlotUnavailable( openCards.indexOf(this) );
                    checkTimeout();
                    return false;
                }
            }
            catch (Exception ex)
            {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                checkTimeout();
                return false;
            }
        }

        // From here on, Pin is the new PIN, and that value is cached below.
        Pin = NewPin;

        // After an unblock, the new PIN is verified at once from a fresh 8-byte buffer, with the
        // same status mapping as the first verify.
        if(opCh == 4)
        {
            aNLen = Pin.length();

            byte[] newPass = Pin.getBytes();
            byte[] passwd2 = new byte[8];
            System.arraycopy(newPass, 0, passwd2, 0, newPass.length);

            if(aNLen < 8)
            {
                for(int i = aNLen;i < 8;i++)
                    passwd2[i] = 0x00;
                aNLen = 8;
            }

            byte[] verify_pin = new byte[5 + aNLen];
            byte[] header = new byte[] {0, (byte)0x20, 0, 5};
            System.arraycopy(header, 0, verify_pin, 0, header.length);
            verify_pin[4] = (byte)aNLen;
            System.arraycopy(passwd2, 0, verify_pin, 5, aNLen);

            try
            {
                pendingApdu = new byte[verify_pin.length];
                System.arraycopy(verify_pin, 0, pendingApdu, 0, verify_pin.length);

                synchronized(this){
                    synchronized (waiter)
                    {
                        waiter.notify();
                    }
                    wait();
                }

                if(statusWord != 0x9000) {
                    if(statusWord == 0x6983)
                        error = new ErrorResult(25, new CardException(Consts.GetMsgError(25) ));
                    else if(statusWord > 0x63c0 & statusWord < 0x63d0){
                        error = new ErrorResult(Consts.pinErrorCode(statusWord - 0x63c0), new SecurityException(Consts.GetMsgError(Consts.pinErrorCode(statusWord - 0x63c0)) ));
                    }
                    else {
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable( openCards.indexOf(this) );
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                        checkTimeout();
                        return false;
                    }
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable( openCards.indexOf(this) );
                    checkTimeout();
                    return false;
                }
            }
            catch (Exception ex)
            {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                checkTimeout();
                return false;
            }
        }
        // opCh 3 leaves PinCache untouched. The other change and unblock paths cache the new PIN
        // for this terminal and serial.
        if(opCh != 3 && !(opCh == 0 && CachedPin != null))
            PinCache.store( Pin, terminalName, serialNumber);

        // The recursive call verifies again, through the cache when the new PIN was stored. Its
        // return value is not used and true is returned, but any error it sets stays in error.
        verifyPin();
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return true;
    }

    /**
     * Verifies Pin and then changes it to NewPin, with no dialogs. Any cached PIN for this card is
     * removed first, so a failure leaves nothing cached. NewPin is cached only after the change
     * succeeds; verifyPin then runs once and reads it back from the cache, and its result is not
     * used.
     */
    @Override
    boolean login(String Pin, String NewPin)
    {
        error = null;

        byte[] serialNumber = null;
        serialNumber = readSerial();

        if(error != null)
            return false;

        try
        {
            refreshSession();
            if(error != null) return false;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return false;
        }

        PinCache.remove(terminalName, serialNumber);

        // Uses the same 8-byte zero padding and VERIFY command 00 20 00 05 as verifyPin.
        int aLen = Pin.length();
        byte[] pin_buf = Pin.getBytes();
        byte[] passwd = new byte[8];
        System.arraycopy(pin_buf, 0, passwd, 0, pin_buf.length);
        if(aLen < 8)
        {
            for(int i = aLen;i < 8;i++)
                passwd[i] = 0x00;
            aLen = 8;
        }

        byte[] verify_pin = new byte[5 + aLen];
        byte[] header = new byte[] {0, (byte)0x20, 0, 5};
        System.arraycopy(header, 0, verify_pin, 0, header.length);
        verify_pin[4] = (byte)aLen;
        System.arraycopy(passwd, 0, verify_pin, 5, aLen);
        try
        {
            pendingApdu = new byte[verify_pin.length];
            System.arraycopy(verify_pin, 0, pendingApdu, 0, verify_pin.length);

            synchronized(this){
                synchronized (waiter)
                {
                    waiter.notify();
                }
                wait();
            }

            if(statusWord != 0x9000) {            
                if(statusWord == 0x6983)
                    error = new ErrorResult(25, new CardException(Consts.GetMsgError(25) ));
                else if(statusWord > 0x63c0 & statusWord < 0x63d0){
                    error = new ErrorResult(Consts.pinErrorCode(statusWord - 0x63c0), new SecurityException(Consts.GetMsgError(Consts.pinErrorCode(statusWord - 0x63c0)) ));
                }
                else {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable( openCards.indexOf(this) );
                    checkTimeout();
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                    return false;
                }
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                checkTimeout();
                return false;
            }
        }
        catch (Exception ex)
        {
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            checkTimeout();
            return false;
        }

        // An empty NewPin gives code 24 even though Pin was already verified, so login always ends
        // in a PIN change.
        if(NewPin.isEmpty())
        {
            error = new ErrorResult(24, new SecurityException(Consts.GetMsgError(24) ));
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            checkTimeout();
            return false;
        }

        int aNLen = NewPin.length();

        // Change command 80 24 00 05 10 with the old and new padded PINs, the same form verifyPin
        // uses for opCh 1. passwd is reused for the new PIN only after the old bytes have been
        // copied.
        byte[] change_pin = new byte[21];
        byte[] changeHdr = new byte[] {(byte)0x80, (byte)0x24, 0, 5, 16};
        System.arraycopy(changeHdr, 0, change_pin, 0, 5);
        System.arraycopy(passwd, 0, change_pin, 5, aLen);

        byte[] newPass = NewPin.getBytes();
        System.arraycopy(newPass, 0, passwd, 0, newPass.length);

        if(aNLen < 8)
        {
            for(int i = aNLen;i < 8;i++)
                passwd[i] = 0x00;
            aNLen = 8;
        }
        System.arraycopy(passwd, 0, change_pin, 5 + aLen, aNLen);
        try
        {
            pendingApdu = new byte[change_pin.length];
            System.arraycopy(change_pin, 0, pendingApdu, 0, change_pin.length);

            synchronized(this){
                synchronized (waiter)
                {
                    waiter.notify();
                }
                wait();
            }

            if(statusWord != 0x9000) {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                checkTimeout();
                return false;
            }
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return false;
        }

        PinCache.store( NewPin, terminalName, serialNumber);
        verifyPin();
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return true;
    }

    /**
     * Sends rawData to the card for signing with the selected key and returns the reply data, or
     * null with error set. The command is 80 52 00 00 20 for any keyIndex except 2, and 80 50 02
     * 00 20 for keyIndex 2, followed by rawData and a one-byte Le of signSize. 0x980d gives code
     * 20, 0x6982 code 29, 0x9801 code 28, and any other failure code 18.
     */
    @Override
    byte[] signHash(byte[] rawData, int signSize, byte keyIndex)
    {
        error = null;

        try
        {
            refreshSession();
            if(error != null) return null;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return null;
        }


        // Lc is fixed at 0x20 (32) whatever rawData's length. With a 32-byte rawData and signSize
        // 48, the command is 5 + 32 + 1 = 38 bytes.
        byte[] header = new byte[] {(byte)0x80, (byte)0x52, 00, 00, 0x20};

        if(keyIndex == 2)
        {
            header[1] = 0x50;
            header[2] = keyIndex;
        }

        // Only the low 8 bits of signSize are kept. The value 48, which getSignSize gives for a
        // 191-bit curve, fits.
        byte[] signSizeByte = new byte[]{(byte)signSize};

        byte[] excAPDU = new byte[header.length + rawData.length + signSizeByte.length];
        System.arraycopy(header, 0, excAPDU, 0, header.length);
        System.arraycopy(rawData, 0, excAPDU, header.length, rawData.length);
        System.arraycopy(signSizeByte, 0, excAPDU, header.length + rawData.length, signSizeByte.length);
        try
        {
            pendingApdu = new byte[excAPDU.length];
            System.arraycopy(excAPDU, 0, pendingApdu, 0, excAPDU.length);

            synchronized(this){
                synchronized (waiter)
                {
                    waiter.notify();
                }
                wait();
            }

            if(statusWord != 0x9000){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                switch(statusWord){
                    case 0x980d:
                        error = new ErrorResult(20, new KeyException(Consts.GetMsgError(20) ));
                        break;
                    case 0x6982:
                        error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29) ));
                        break;
                    case 0x9801:
                        error = new ErrorResult(28, new CardException(Consts.GetMsgError(28) ));
                        break;
                    default:
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                }
                checkTimeout();
                return null;
            }
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return null;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        // The shared responseData array itself is returned; no copy is made here.
        return responseData;
    }

    /**
     * Reads every certificate from the card and returns {main certificates, chain certificates} as
     * two ArrayLists, or null with error set. The file starts with a 4-byte header: bytes 0 and 1
     * hold a little-endian length and byte 3 a tag. Tag 0xb0 marks one LZ-packed block holding the
     * records, as loadEntries writes it; any other tag means unpacked records stored one after
     * another. In both forms, a record with tag 0xea goes into the chain list.
     */
    @Override
    Object[] readEntries(boolean noReset)
    {
        error = null;

        try
        {
            refreshSession();
            if(error != null) return null;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return null;
        }

        ArrayList<Object> Certificates = new ArrayList<Object>();
        ArrayList<Object> chainCertificates = new ArrayList<Object>();

        // A zero header ends a record list, and an all-0xff first header is treated as an empty
        // file.
        byte[] emptyRecord = new byte[] { 0, 0, 0, 0 };
        byte[] emptyFlags = new byte[] { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };

        try
        {
            // SELECT (INS 0xa4) of file id 02 02, with Lc 2 and a last byte that is Le.
            // loadEntries, certAreaSize, readSlots and writeEntries select the same id.
            byte[] byApduSelectMF = new byte[] {0, (byte)0xa4, 0, 0, 2 , 2, 2, 1};
            pendingApdu = new byte[byApduSelectMF.length];
            System.arraycopy(byApduSelectMF, 0, pendingApdu, 0, byApduSelectMF.length);

            synchronized(this){
                synchronized (waiter)
                {
                    waiter.notify();
                }
                wait();
            }

            if(statusWord != 0x9000){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                checkTimeout();
                return null;
            }


            byte[] certInfo = new byte[4];
            // READ BINARY (INS 0xb0) of 4 bytes at offset 0. This command array is reused below,
            // with P1/P2 set to the file offset and the last byte set to the length.
            byte[] dummy = new byte[] {0, (byte)0xb0, 0x00, 0x00, 0x04};
            pendingApdu = new byte[dummy.length];
            System.arraycopy(dummy, 0, pendingApdu, 0, dummy.length);

            synchronized(this){
                synchronized (waiter)
                {
                    waiter.notify();
                }
                wait();
            }

            if(statusWord != 0x9000){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                checkTimeout();
                return null;
            }


            System.arraycopy(responseData, 0, certInfo, 0, 4);
            // A first header with tag 0xb2 is the slot table itself, which writeEntries puts at
            // offset 0 when there are no certificates.
            if(Arrays.equals(certInfo, emptyRecord) | Arrays.equals(certInfo, emptyFlags) | certInfo[3] == (byte)0xb2){
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                Object[] ret = new Object[2];
                ret[0] = Certificates;
                ret[1] = chainCertificates;
                return ret;
            }

            byte[] rawFile = null;
            int rawLen = 0;

            if(certInfo[3] == (byte)0xb0){
                // The packed length is little-endian: header bytes 34 02 give 0x34 + 2 * 256 =
                // 564.
                rawLen = (certInfo[0] & 0xff) + (certInfo[1] & 0xff) * 256;
                // rawFile is 3 bytes longer than the packed data. Those bytes stay zero and are
                // passed to the decompressor as well.
                rawFile = new byte[rawLen + 3];
                int len = 4;
                // The packed block is read in pieces of at most 96 bytes, starting at offset 4,
                // just past the header. For 564 bytes that is five reads of 96 at offsets 4, 100,
                // 196, 292 and 388, and one read of 84 at 484. len is the file offset and
                // curOffset the position in rawFile.
                int chunkSize = 96;
                int curOffset = 0;

                // read packed db of certificates
                while (curOffset < rawLen) 
                {
                    // P1 carries the high byte of the file offset and P2 the low byte.
                    dummy[2] = (byte)(len >> 8);
                    dummy[3] = (byte)len;

                    int messageLength = curOffset + chunkSize <= rawLen ? chunkSize : rawLen - curOffset;

                    dummy[4] = (byte)messageLength;
                    pendingApdu = new byte[dummy.length];
                    System.arraycopy(dummy, 0, pendingApdu, 0, dummy.length);

                    synchronized(this){
                        synchronized (waiter)
                        {
                            waiter.notify();
                        }
                        wait();
                    }

                    if(statusWord != 0x9000){
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable( openCards.indexOf(this) );
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                        checkTimeout();
                        return null;
                    }
                    System.arraycopy(responseData, 0, rawFile, curOffset, messageLength);
                    len += messageLength;
                    curOffset += messageLength;
                }
                // The decompressed length sizes rawFile2, so rawFile below holds exactly the
                // unpacked record list.
                LzDecompressor decomp = new LzDecompressor(rawFile);
                byte[] rawFile2 = new byte[decomp.getDecompressedLength()];
                System.arraycopy(decomp.getDecompressed(), 0, rawFile2, 0, decomp.getDecompressedLength());
                rawFile = rawFile2;

                // parse decompressed data
                int curOffset2 = 0;
                int offset2;

                do
                {
                    // Each record is a 4-byte header (length little-endian, tag in byte 3)
                    // followed by that many bytes of DER certificate. A zero header ends the list,
                    // and loadEntries always writes one last.
                    System.arraycopy(rawFile, curOffset2, certInfo, 0, 4);
                    if(Arrays.equals(certInfo, emptyRecord))
                        break;
                    offset2 = (certInfo[0] & 0xff) + (certInfo[1] & 0xff) * 256;

                    // 234 is 0xea, the chain tag that loadEntries uses.
                    boolean addChain = (certInfo[3] & 0xff) == 234;

                    byte[] derCert = new byte[offset2];

                    curOffset2 += 4;

                    // A record whose length runs past the buffer is skipped instead of parsed. The
                    // offset then passes the end of the buffer and the loop stops.
                    if(curOffset2 + offset2 > rawFile.length)
                    {
                        curOffset2 += offset2;
                        continue;
                    }
                    System.arraycopy(rawFile, curOffset2, derCert, 0, offset2);

                    // The DER bytes are parsed as X.509. A parse failure throws
                    // CertificateException, and the catch below reports code 18 for the whole
                    // read.
                    CertificateFactory x509CertFact = CertificateFactory.getInstance("X.509");
                    ByteArrayInputStream stream = new ByteArrayInputStream(derCert);
                    X509Certificate cert = (X509Certificate)x509CertFact.generateCertificate(stream);

                    // Records are added in file order, so a certificate's index in its list is its
                    // position among records of the same kind.
                    if(addChain == false)
                        Certificates.add(cert);
                    else
                        chainCertificates.add(cert);
                    curOffset2 += offset2;
                }
                while(curOffset2 < rawFile.length);
            }
            else{
                // In the unpacked form, records are read straight from the file, one header and
                // one certificate at a time.
                int len = 4;
                int chunkSize = 96;
                boolean addChain = false;

                //read entry by entry
    
                if(Arrays.equals(certInfo, emptyRecord))
                {
                    Object[] ret = new Object[2];
                    ret[0] = Certificates;
                    ret[1] = chainCertificates;
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return ret;
                }
    
                // len is the file offset of the current certificate's data. Each pass reads rdSize
                // bytes at len in 96-byte pieces, reads the next header at len + rdSize, and stops
                // on a zero header. With a first record of 700 bytes, the data is read from 4
                // through 703, the next header at 704, and the next data starts at 708.
                while(true){            
                    int rdSize = (certInfo[0] & 0xff) + (certInfo[1] & 0xff) * 256;
    
                    byte[] tempCertBuf = new byte[rdSize];
                    
                    if((certInfo[3] & 0xff) == 234)
                        addChain = true;
                    else
                        addChain = false;

                    // read certificate
                    for(int i = 0;i < rdSize;)
                    {
                        // P1/P2 carry the absolute file offset len + i, with the high byte in P1.
                        dummy[2] = (byte)((int)(len + i) >> 8);
                        dummy[3] = (byte)(len + i);

                        // The last piece is shorter: 700 bytes give seven reads of 96 and one read
                        // of 28.
                        int rlen = i + chunkSize <= rdSize ? chunkSize : rdSize - i;
    
                        dummy[4] = (byte)rlen;
    
                        pendingApdu = new byte[dummy.length];
                        System.arraycopy(dummy, 0, pendingApdu, 0, dummy.length);
    
                        synchronized(this){
                            synchronized (waiter)
                            {
                                waiter.notify();
                            }
                            wait();
                        }
    
                        if(statusWord != 0x9000){
                            lastAccessTime = System.currentTimeMillis();
                            markSlotUnavailable( openCards.indexOf(this) );
                            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                            checkTimeout();
                            return null;
                        }
                        
                        System.arraycopy(responseData, 0, tempCertBuf, i, rlen);
                        i += rlen;
                    }
                    len += rdSize;
                    CertificateFactory x509CertFact = CertificateFactory.getInstance("X.509");
                    ByteArrayInputStream stream = new ByteArrayInputStream(tempCertBuf);
                    X509Certificate cert = (X509Certificate)x509CertFact.generateCertificate(stream);
                    if(!addChain)
                        Certificates.add(cert);
                    else
                        chainCertificates.add(cert);
    
                    // read next certificate info
                    dummy[2] = (byte)(len >> 8);
                    dummy[3] = (byte)len;
                    dummy[4] = (byte)0x04;
                    pendingApdu = new byte[dummy.length];
                    System.arraycopy(dummy, 0, pendingApdu, 0, dummy.length);
    
                    synchronized(this){
                        synchronized (waiter)
                        {
                            waiter.notify();
                        }
                        wait();
                    }
    
                    if(statusWord != 0x9000){
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable( openCards.indexOf(this) );
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                        checkTimeout();
                        return null;
                    }
    
                    System.arraycopy(responseData, 0, certInfo, 0, 4);
                    // len now points past this header, at the next certificate's data.
                    len += 4;
    
                    if(Arrays.equals(certInfo, emptyRecord))
                        break;
                }
            }
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return null;
        }
        Object[] ret = new Object[2];
        ret[0] = Certificates;
        ret[1] = chainCertificates;
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return ret;
    }

    /**
     * Rewrites the certificate area of the card from certs and chain. The records are built in
     * memory in the form readEntries parses: chain certificates first with tag 0xea, then main
     * certificates with tag 0, each after a 4-byte little-endian length header, with a zero header
     * at the end. The message is LZ-compressed and written as one block headed by tag 0xb0, using
     * UPDATE BINARY (INS 0xd6). Order within each list is kept, so the indexes held by slot
     * records stay valid.
     */
    @Override
    void loadEntries(ArrayList<Object> certs, ArrayList<Object> chain)
    {
        error = null;

        try
        {
            refreshSession();
            if(error != null) return;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return;
        }

        int entriesSize = 0;
        byte[] message;

        try
        {
            // This first pass only sizes the buffer: 4 header bytes plus the DER length of each
            // certificate.
            for(int i = 0;i < certs.size();i++)
                entriesSize = entriesSize + 4 + ((Certificate)certs.get(i)).getEncoded().length;
            for(int i = 0;i < chain.size();i++)
                entriesSize = entriesSize + 4 + ((Certificate)chain.get(i)).getEncoded().length;

            // 4 more bytes are added for the terminating zero header. Two certificates of 800 and
            // 1200 bytes give entriesSize 2008 and a 2012-byte message.
            message = new byte[entriesSize + 4];
            byte[] header = new byte[4];
            int offset = 0;

            // chain certificates go first, tagged with 0xea
            for(int i = 0;i < chain.size();i++)
            {
                int certLen = ((Certificate)chain.get(i)).getEncoded().length;
                // Only the low 16 bits of the length are stored, low byte first. A chain
                // certificate of 1200 bytes (0x04B0) gets the header B0 04 00 EA.
                header[0] = (byte)certLen;
                header[1] = (byte)(certLen >> 8);
                header[2] = 0;
                header[3] = (byte)0xea;
                System.arraycopy(header, 0, message, offset, 4);
                offset += 4;
                System.arraycopy(((Certificate)chain.get(i)).getEncoded(), 0, message, offset, certLen);
                offset += certLen;
            }
            for(int i = 0;i < certs.size();i++)
            {
                int certLen = ((Certificate)certs.get(i)).getEncoded().length;
                header[0] = (byte)certLen;
                header[1] = (byte)(certLen >> 8);
                header[2] = 0;
                // A main certificate with an empty encoding gets tag 0x80 instead of 0.
                if(certLen != 0)
                    header[3] = 0;
                else
                    header[3] = (byte)0x80;
                System.arraycopy(header, 0, message, offset, 4);
                offset += 4;
                System.arraycopy(((Certificate)certs.get(i)).getEncoded(), 0, message, offset, certLen);
                offset += certLen;
            }
            // This zero header is what ends the record list that readEntries parses after
            // decompression.
            byte[] terminator = new byte[] {0, 0, 0, 0};
            System.arraycopy(terminator, 0, message, offset, terminator.length);
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return;
        }

        LzCompressor compressor = new LzCompressor(message);
        if(compressor == null)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return;
        }

        // packed file: 4-byte header tagged 0xb0, compressed data, 4-byte terminator
        int packedLen = compressor.getCompressedLength();
        // The packed file is laid out as header, packed bytes, then 4 zero bytes. packedLen 1500
        // (0x05DC) gives the header DC 05 00 B0 and 1508 bytes in all.
        byte[] fileData = new byte[packedLen + 4 + 4];
        fileData[0] = (byte)packedLen;
        fileData[1] = (byte)(packedLen >> 8);
        fileData[2] = 0;
        fileData[3] = (byte)0xb0;
        byte[] terminator = new byte[] {0, 0, 0, 0};
        System.arraycopy(compressor.getCompressed(), 0, fileData, 4, packedLen);
        System.arraycopy(terminator, 0, fileData, 4 + packedLen, 4);

        try
        {
            // SELECT of file id 02 02, the file readEntries reads; here the trailing Le is 0.
            byte[] byApduSelectMF = new byte[] {0, (byte)0xa4, 0, 0, 2 , 2, 2, 0};
            pendingApdu = new byte[byApduSelectMF.length];
            System.arraycopy(byApduSelectMF, 0, pendingApdu, 0, byApduSelectMF.length);

            synchronized(this){
                synchronized (waiter)
                {
                    waiter.notify();
                }
                wait();
            }

            if(statusWord != 0x9000){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                checkTimeout();
                return;
            }

            // Bytes 4 and 5 of the SELECT reply give the file size, high byte first, unlike the
            // little-endian record lengths. A file smaller than the packed data gives code 9, and
            // nothing is written.
            int fileSize = (responseData[4] & 0xff) * 256 + (responseData[5] & 0xff);
            int totalLen = packedLen + 4 + 4;
            if(totalLen > fileSize)
            {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(9, new CertificateException(Consts.GetMsgError(9) ));
                checkTimeout();
                return;
            }

            int dataOffset = 0;
            int chunkSize = 96;
            // buf holds the 5-byte UPDATE BINARY header plus up to 96 data bytes. P1/P2 are set to
            // the file offset on each pass.
            byte[] buf = new byte[chunkSize + 5];
            buf[0] = 0;
            buf[1] = (byte)0xd6;
            buf[2] = 0;
            buf[3] = 0;
            buf[4] = 0;
            int fileOffset = 0;

            // Writes fileData from offset 0 in 96-byte pieces. With totalLen 1508 that is fifteen
            // writes of 96, up to 1440, then one write of 68. Only the last piece gets a new
            // buffer of exact size, and the loop ends after it.
            while(dataOffset < totalLen)
            {
                int len;
                if(dataOffset + chunkSize <= totalLen)
                    len = chunkSize;
                else
                {
                    buf = new byte[totalLen - dataOffset + 5];
                    buf[0] = 0;
                    buf[1] = (byte)0xd6;
                    len = totalLen - dataOffset;
                }
                buf[2] = (byte)(fileOffset >> 8);
                buf[3] = (byte)fileOffset;
                buf[4] = (byte)len;
                System.arraycopy(fileData, dataOffset, buf, 5, len);

                pendingApdu = new byte[buf.length];
                System.arraycopy(buf, 0, pendingApdu, 0, buf.length);

                synchronized(this){
                    synchronized (waiter)
                    {
                        waiter.notify();
                    }
                    wait();
                }

                // A failed write stops the loop at once, so the file may hold only part of the new
                // data.
                if(statusWord != 0x9000){
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable( openCards.indexOf(this) );
                    switch(statusWord){
                        case 0x6982:
                            error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29) ));
                            break;
                        case 0x9801:
                            error = new ErrorResult(28, new CardException(Consts.GetMsgError(28) ));
                            break;
                        default:
                            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                    }
                    checkTimeout();
                    return;
                }
                dataOffset += len;
                fileOffset += len;
            }
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
    }

    /**
     * Returns the first byte, unsigned, of a 2-byte READ BINARY at offset 0 of the file addressed
     * by P1 0x85, or 0 with error set. getEcKey reads the same byte as the field type and accepts
     * only 0xbf (191). getSignSize and reload both derive from this value.
     */
    @Override
    int getCurveSize()
    {
        error = null;

        try
        {
            refreshSession();
            if(error != null) return 0;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return 0;
        }

        try
        {
            byte[] sizeBuf = new byte[2];

            byte[] byApduSelectMF = new byte[] {0, (byte)0xB0, (byte)0x85, 0, 2};
            pendingApdu = new byte[byApduSelectMF.length];
            System.arraycopy(byApduSelectMF, 0, pendingApdu, 0, byApduSelectMF.length);

            synchronized(this){
                synchronized (waiter)
                {
                    waiter.notify();
                }
                wait();
            }

            if(statusWord != 0x9000){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                checkTimeout();
                return 0;
            }

            System.arraycopy(responseData, 0, sizeBuf, 0, 2);
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return sizeBuf[0] & 0xff;
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return 0;
        }
    }

    /**
     * The signature length in bytes, two field elements: (m + 7) / 8 * 2, so 48 for m = 191. A
     * failed getCurveSize counts as 0 and leaves error set.
     */
    @Override
    int getSignSize()
    {
        return (getCurveSize() + 7) / 8 * 2;
    }

    /**
     * Returns 64 bytes read at P2 0x8a from the file addressed by P1 0x85, the same file that
     * getCurveSize and getEcKey read at P2 0; returns null on error.
     */
    @Override
    byte[] readFile(int fileID)
    {
        error = null;

        try
        {
            refreshSession();
            if(error != null) return null;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return null;
        }

        try
        {
            byte[] certIDBuf = new byte[64];
            byte[] byApduReadFile = new byte[] {0, (byte)0xb0, (byte)0x85, (byte)0x8a, 64};
            pendingApdu = new byte[byApduReadFile.length];
            System.arraycopy(byApduReadFile, 0, pendingApdu, 0, byApduReadFile.length);
        
            synchronized(this){
                synchronized (waiter)
                {
                    waiter.notify();
                }
                wait();
            }
            
            if(statusWord != 0x9000){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                checkTimeout();
                return null;
            }

            // A reply shorter than 64 bytes makes this copy throw, and the catch reports it as
            // code 18.
            System.arraycopy(responseData, 0, certIDBuf, 0, 64);
    
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return certIDBuf;
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return null;
        }
    }
	
    /**
     * Sends 80 4A with P1 set to keyTypes and returns the key index it ended on, or 0 after a
     * session error. When keyTypes is 1 and the card answers 0x980d, it calls itself once with 2
     * and returns 2 if that call succeeds. Failures map 0x9801 to code 28, 0x6982 to 29 and others
     * to 18. The index tried is still returned, so callers must check error.
     */
    int selectKey(int keyTypes)
    {
        int keyUsed = keyTypes;
        error = null;

        try
        {
            refreshSession();
            if(error != null) return 0;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return keyUsed;
        }

        try
        {
            byte[] byTypes = new byte[] {(byte)0x80, (byte)0x4A, 0, 0};
            // Only the low byte of keyTypes goes into P1. The command has no data and no Le.
            byTypes[2] = (byte)keyTypes;
            pendingApdu = new byte[byTypes.length];
            System.arraycopy(byTypes, 0, pendingApdu, 0, byTypes.length);

            synchronized(this){
                synchronized (waiter)
                {
                    waiter.notify();
                }
                wait();
            }

            if(statusWord != 0x9000){
                // The retry with 2 cannot recurse further, because keyTypes is then 2. If the
                // retry fails too, this call goes on to map the status word, which now holds the
                // retry's reply, and returns 2.
                if(statusWord == 0x980d && keyTypes == 1)
                {
                    ++keyUsed;
                    selectKey(keyUsed);
                    if(error == null)
                    {
                        lastAccessTime = System.currentTimeMillis();
                        checkTimeout();
                        return keyUsed;
                    }
                }
                lastAccessTime = System.currentTimeMillis();
                int exceptionCause = statusWord;
                markSlotUnavailable( openCards.indexOf(this) );
                switch(exceptionCause){
                    case 0x9801:
                        error = new ErrorResult(28, new CardException(Consts.GetMsgError(28) ));
                        break;
                    case 0x6982:
                        error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29) ));
                        break;
                    default:
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                }
                checkTimeout();
                return keyUsed;
            }
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return keyUsed;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return keyUsed;
    }

    /**
     * Sends 80 4C 00 00 with no data. generateKeyPair and removeKey call it before activateKey
     * when key 2 takes the place of key 1, and removeKey also calls it after selectKey(2). 0x9801
     * maps to code 28, 0x6982 to 29, and others to 18.
     */
    void clearKeyState()
    {
        error = null;

        try
        {
            refreshSession();
            if(error != null) return;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return;
        }

        try
        {
            byte[] byDeactivateKey = new byte[] {(byte)0x80, (byte)0x4C, 0, 0};
            pendingApdu = new byte[byDeactivateKey.length];
            System.arraycopy(byDeactivateKey, 0, pendingApdu, 0, byDeactivateKey.length);

            synchronized(this){
                synchronized (waiter)
                {
                    waiter.notify();
                }
                wait();
            }

            if(statusWord != 0x9000){
                lastAccessTime = System.currentTimeMillis();
                int exceptionCause = statusWord;
                markSlotUnavailable( openCards.indexOf(this) );
                switch(exceptionCause){
                    case 0x9801:
                        error = new ErrorResult(28, new CardException(Consts.GetMsgError(28) ));
                        break;
                    case 0x6982:
                        error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29) ));
                        break;
                    default:
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                }
                checkTimeout();
                return;
            }
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
    }

    /**
     * Sends 80 4A 01 01, the selectKey command with P1 1 and P2 1. Errors map as in selectKey,
     * plus 0x980d to code 20.
     */
    void activateKey()
    {
        error = null;

        try
        {
            refreshSession();
            if(error != null) return;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return;
        }

        try
        {
            byte[] byActivateKey = new byte[] {(byte)0x80, (byte)0x4A, 1, 1};
            pendingApdu = new byte[byActivateKey.length];
            System.arraycopy(byActivateKey, 0, pendingApdu, 0, byActivateKey.length);

            synchronized(this){
                synchronized (waiter)
                {
                    waiter.notify();
                }
                wait();
            }

            if(statusWord != 0x9000){
                lastAccessTime = System.currentTimeMillis();
                int exceptionCause = statusWord;
                markSlotUnavailable( openCards.indexOf(this) );
                switch(exceptionCause){
                    case 0x6982:
                        error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29) ));
                        break;
                    case 0x9801:
                        error = new ErrorResult(28, new CardException(Consts.GetMsgError(28) ));
                        break;
                    case 0x980d:
                        error = new ErrorResult(20, new KeyException(Consts.GetMsgError(20) ));
                        break;
                    default:
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                }
                checkTimeout();
                return;
            }
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
    }

    /**
     * Prepares a key slot on the card and returns {public key, private key} read from it, or null
     * with error set. The PIN is checked first through verifyPin. The slot is chosen from the
     * key indexes in apdus. None used, or an empty table, gives 1. Only 1 used gives 2. Only 2
     * used moves that key to 1 and uses 2. Both used gives code 9.
     */
    @Override
    Object[] generateKeyPair(Ecc4145 eBaseC, byte[] ephPK)
    {
        Object [] pair = new Object[2];
        error = null;


        // verifyPin may show dialogs. A false result returns null with verifyPin's error.
        if(!verifyPin())
            return null;

        if(error != null)
            return null;

        try
        {
            refreshSession();
            if(error != null) return null;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return null;
        }

        // i is the key index to select. It stays 1 unless the slot table below says otherwise.
        int i = 1;

        if(apdus.size() == 0)
        {
            i = 1;
        }
        else
        {
            // pKeys records which of key indexes 1 and 2 any slot uses, taken from headerByte.
            int[] pKeys = new int[2];
            Arrays.fill(pKeys, -1);
            for(int j = 0;j < apdus.size();j++)
            {
                if(apdus.get(j).headerByte == 1)
                    pKeys[0] = 1;
                if(apdus.get(j).headerByte == 2)
                    pKeys[1] = 2;
            }
        
            if(pKeys[0] == 1 & pKeys[1] == 2)
            {
                // both key slots are taken
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                error = new ErrorResult(9, new KeyException(Consts.GetMsgError(9)));
                return null;
            }
            else if(pKeys[0] == -1 & pKeys[1] == -1)
            {
                i = 1;
            }
            else if(pKeys[1] == -1)
            {
                // key 2 not set
                i = 2;
            }
            else if(pKeys[0] == -1)
            {
                // only key 2 is in use: move it to slot 1
                clearKeyState();
                if(error != null)
                {
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    error = new ErrorResult(9, new KeyException(Consts.GetMsgError(9)));
                    return null;
                }
                activateKey();
                if(error != null)
                {
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    error = new ErrorResult(9, new KeyException(Consts.GetMsgError(9)));
                    return null;
                }
                // correct table here
                for(int k = 0;k < apdus.size();k++)
                    if(apdus.get(k).headerByte == 2)
                        apdus.get(k).headerByte = 1;

                // Every key entry is cast to DSTU4145PrivateKey_HW and read, so each entry must
                // hold such a key. Index 2 becomes 1, matching the renumbered table.
                for(int l = 0;l < keyEntries.size();l++)
                {
                    if((((DSTU4145PrivateKey_HW)keyEntries.get(l).privateKey).indKey == 2))
                        ((DSTU4145PrivateKey_HW)keyEntries.get(l).privateKey).indKey = 1;
                }

                // The renumbered table goes back to the card before index 2 is selected for the
                // new key.
                writeEntries(apdus);
                i = 2;
            }
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        // selectKey may move from 1 to 2 on 0x980d, so the returned indKey, not i, names the
        // record read below.
        int indKey = selectKey(i);
        if(error != null)
            return null;

        // Only index 1 is activated after selection.
        if(indKey == 1)
        {
            activateKey();
            if(error != null)
                return null;
        }

        // The key record is read back after the card has prepared the slot. readFile and getEcKey
        // then give the same certificate id and curve the constructor used.
        byte[] key_data = readRecord(indKey);
        if(error != null)
            return null;

        byte[] certID = readFile(0);
        if(error != null)
            return null;

        Ecc4145 ec = getEcKey(0);
        if(error != null)
            return null;

        byte indType = (byte)indKey;
        // The record holds Qx followed by Qy in equal halves, so a 48-byte record gives two
        // 24-byte coordinates. readRecord has already cleared the top bit of the record's first
        // byte.
        byte[] Q_x = new byte[key_data.length / 2];
        byte[] Q_y = new byte[key_data.length / 2];
        System.arraycopy(key_data, 0, Q_x, 0, Q_x.length);
        System.arraycopy(key_data, Q_x.length, Q_y, 0, Q_y.length);
        EcPoint pub_key = new EcPoint(Q_x, Q_y);
        try{
            DSTU4145PublicKey pubKey = new DSTU4145PublicKey(pub_key, ec, certID);
            // The private key object gets the raw record and the index as a byte, as in the
            // constructor.
            DSTU4145PrivateKey_HW privKey = new DSTU4145PrivateKey_HW(terminalName, indType, key_data, certID, ec);
            pair[0] = pubKey;
            pair[1] = privKey;
            return pair;
        }
        catch(Exception ex){
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            return null;
        }
    }

    /**
     * Reads key record recordID with READ RECORD (INS 0xb2), with P1 the record number, P2 0x4c
     * and Le 0, and returns the reply. 0x6a83 sets code 4, which the loaders treat as the end of
     * the records; 0x6a82 returns null with error still null; 0x6982 gives code 29. Those three do
     * not mark the slot unavailable, while 0x9801 (code 28) and any other status do.
     */
    private byte[] readRecord(int recordID)
    {
        error = null;

        try
        {
            refreshSession();
            if(error != null) return null;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return null;
        }

        try
        {
            byte[] byApduRead = new byte[] {0, (byte)0xb2, 0, 0x4c, 0};
            byApduRead[2] = (byte)recordID;
            pendingApdu = new byte[byApduRead.length];
            System.arraycopy(byApduRead, 0, pendingApdu, 0, byApduRead.length);

            synchronized(this){
                synchronized (waiter)
                {
                    waiter.notify();
                }
                wait();
            }

            if(statusWord != 0x9000){
                switch(statusWord){
                    case 0x6a82:
                        error = null;
                        lastAccessTime = System.currentTimeMillis();
                        checkTimeout();
                        return null;
                    case 0x6a83:
                        error = new ErrorResult(4, new KeyException(Consts.GetMsgError(4) ));
                        lastAccessTime = System.currentTimeMillis();
                        checkTimeout();
                        return null;
                    case 0x6982:
                        error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29) ));
                        lastAccessTime = System.currentTimeMillis(); 
                        checkTimeout();
                        return null;
                    case 0x9801:
                        error = new ErrorResult(28, new CardException(Consts.GetMsgError(28) ));
                        break;
                    default:
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                }
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                checkTimeout();
                return null;
            }

            // The top bit of the first byte is cleared in responseData itself, and that same array
            // is returned.
            responseData[0] &= 0x7f;
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return responseData;
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return null;
        }
    }

    /**
     * Reads 106 bytes of curve parameters from the file addressed by P1 0x85 and builds the curve
     * object. Byte 0 is the field type, byte 1 is l, bytes 2 to 9 form standCurve, and then come
     * four values of (106 - 10) / 4 = 24 bytes each: field polynomial, order, base point x and
     * base point y. Only field type 0xbf with standCurve bytes 5 and 6 equal to 2 and 1 is built.
     * Anything else, or a curve that SetCurve rejects, gives code 28.
     */
    @Override
    Ecc4145 getEcKey(int keyIndex)
    {
        error = null;

        try
        {
            refreshSession();
            if(error != null) return null;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return null;
        }

        try
        {
            byte[] curve_param = new byte[106];
            byte[] apdu = new byte[] {0, (byte)0xb0, (byte)0x85, 0, 106};
            pendingApdu = new byte[apdu.length];
            System.arraycopy(apdu, 0, pendingApdu, 0, apdu.length);
            synchronized(this){
            	synchronized (waiter)
                {
                    waiter.notify();
                }
            	wait();
            }

            if(statusWord != 0x9000){
                lastAccessTime = System.currentTimeMillis();
                switch(statusWord){
                    case 0x6982:
                        error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29) ));
                        break;
                    case 0x9801:
                        error = new ErrorResult(28, new CardException(Consts.GetMsgError(28) ));
                        break;
                    case 0x980d:
                        error = new ErrorResult(20, new KeyException(Consts.GetMsgError(20) ));
                        break;
                    default:
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                }
                markSlotUnavailable( openCards.indexOf(this) );
                checkTimeout();
                return null;
            }
            
            System.arraycopy(responseData, 0, curve_param, 0, 106);

            // fieldType is unsigned and is the same value getCurveSize returns.
            int fieldType = curve_param[0] & 0xff;
            byte l = curve_param[1];
            // nLen is 24, so the four values start at offsets 10, 34, 58 and 82 and end at 106.
            int nLen = (curve_param.length - 10) / 4;
                
            byte[] standCurve = new byte[8];
            byte[] field = new byte[nLen];
            byte[] order = new byte[nLen];
            byte[] x = new byte[nLen];
            byte[] y = new byte[nLen];

            System.arraycopy(curve_param, 2, standCurve, 0, 8);
            System.arraycopy(curve_param, 10, field, 0, nLen);
            System.arraycopy(curve_param, 10 + field.length, order, 0, nLen);
            System.arraycopy(curve_param, 10 + field.length + order.length, x, 0, nLen);
            System.arraycopy(curve_param, 10 + field.length + order.length + x.length, y, 0, nLen);

            int[] f = null;

            // If any one of the three tests fails, the curve is rejected.
            if(fieldType != 0xbf|(standCurve[5] & 0xff) != 2|(standCurve[6] & 0xff) != 1)
            {
                if(fieldType >= 0x00 & fieldType <= 0xff)
                {
                    // other field types are not supported
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable( openCards.indexOf(this) );
                    error = new ErrorResult(28, new CardException(Consts.GetMsgError(28) ));
                    checkTimeout();
                    return null;
                }
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                checkTimeout();
                return null;
            }
            else
            {
                Ecc4145 ec = new Ecc4145();
                ec.SetStdField(fieldType, false);
                // squarePolynomial works least significant byte first. So the field bytes are
                // reversed on the way in, and the 24-byte result is reversed back before
                // fromByteArrayEl.
                Consts.ByteReverse(field, field.length);
                byte[] fArray = squarePolynomial(field);
                Consts.ByteReverse(fArray, fArray.length);
                f = ec.fromByteArrayEl(fArray);

                // BigInteger reads bytes as big-endian two's complement, so the card's order bytes
                // are reversed first. A set top bit in the most significant byte would make the
                // value negative.
                Consts.ByteReverse(order, order.length);
                if(!ec.SetCurve(l, f, new BigInteger(order)))
                {
                    // curve parameters rejected
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable( openCards.indexOf(this) );
                    error = new ErrorResult(28, new CardException(Consts.GetMsgError(28) ));
                    checkTimeout();
                    return null;
                }
                // x and y go to EcPoint in card byte order, not reversed like field and order.
                EcPoint point = new EcPoint(x, y);
                ec.SetBasePoint(point);
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return ec;
            }
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return null;
        }
    }

    /**
     * Takes a 24-byte element, least significant byte first, and returns its square, reduced to 24
     * bytes in the same order. Squaring in characteristic 2 only spreads the bits: bit k of the
     * input goes to bit 2k of a 384-bit result, which is then folded down word by word to 191
     * bits. poly must hold at least 24 bytes.
     */
    byte[] squarePolynomial(byte[] poly)
    {
        // nibbleSquares[n] is n with a zero bit inserted above each bit, so 0b1011 gives
        // 0b01000101 = 0x45.
        byte[] nibbleSquares = new byte[] { 0, 1 , 4 , 5 , 0x10, 0x11, 0x14, 0x15, 0x40, 0x41, 0x44, 0x45, 0x50, 0x51, 0x54, 0x55 };
        // pK holds the 48-byte square. Byte 2k comes from the low nibble of poly[k] and byte 2k+1
        // from its high nibble. The & 0x0f after >> 4 drops sign extension, so poly[0] = 0xB3
        // gives pK[0] = 0x05 and pK[1] = 0x45.
        byte[] pK = new byte[48];

        // d holds the 384-bit square as twelve 32-bit words, least significant first.
        int[] d = new int[12];

        // spread each bit of the input over two bits (squaring in GF(2^m))
        for(int i = 0;i < 48;i++)
            if(i % 2 != 0)
                pK[i] = nibbleSquares[(poly[i / 2] >> 4) & 0x0f];
            else
                pK[i] = nibbleSquares[poly[i / 2] & 0x0f];

        // Every nibbleSquares value is below 0x80, so these bytes never sign-extend when added
        // into an int.
        for(int i = 0;i < 12;i++)
            d[i] = pK[i * 4] + (pK[i * 4 + 1]  << 8) + (pK[i * 4 + 2] << 16) + (pK[i * 4 + 3] << 24);

        // Folds each high word d[6] to d[11] into lower words. Word i sits at bit 32i and six
        // words down is bit 192 less, so its bits are added back shifted left by 1 and by 10 into
        // d[i - 6]. The bits that cross the word boundary, the top 1 and the top 10, go into d[i -
        // 5]. Folding from the top down means bits pushed into d[6] to d[10] are folded again.
        for(int i = d.length - 1;i > 5;i--)
        {
            d[i - 6] = d[i - 6] ^ d[i] << 1;
            d[i - 6] = d[i - 6] ^ d[i] << 10;
            d[i - 5] = d[i - 5] ^ ((d[i] >> 31) & 0x01);
            d[i - 5] = d[i - 5] ^ ((d[i] >> 22) & 0x3ff);
        }
        // Bit 191, the top bit of d[5], is folded last. With M = 0x80000000, (M >> 31) & 1 = 1 and
        // (M >> 22) & 0x3ff = 0x200, so the bit is added back at bits 0 and 9 and then cleared,
        // replacing x^191 by x^9 + 1.
        int M = d[5] & 0x80000000;
        d[0] = d[0] ^ ((M >> 31) & 0x01);
        d[0] = d[0] ^ ((M >> 22) & 0x3ff);
        d[5] = d[5] & 0x7fffffff;

        // Unpacks d[0] to d[5] into 24 bytes, least significant first.
        byte[] square = new byte[24];
        for(int i = 0;i < 24;i++)
            square[i] = (byte)(d[i / 4] >> (((i % 4)) * 8));

        return square;
    }
    
    /**
     * Returns where the slot table begins: the number of bytes the certificate area takes from the
     * start of the file. It returns 0 when the area is empty (a zero, all-0xff or 0xb2 first
     * header) or on error. For the packed form this is 4 plus the packed length, the offset of the
     * terminator loadEntries writes, so the table header takes that terminator's place. For
     * unpacked records it walks the headers and ends just past the zero header.
     */
    int certAreaSize()
    {
        error = null;

        try
        {
            refreshSession();
            if(error != null) return 0;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return 0;
        }

        int entriesSize = 0;

        byte[] emptyRecord = new byte[] { 0, 0, 0, 0 };
        byte[] emptyFlags = new byte[] { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };

        try
        {
            byte[] byApduSelectDir = new byte[] {0, (byte)0xa4, 0, 0, 2 , 2, 2, 1};
            pendingApdu = new byte[byApduSelectDir.length];
            System.arraycopy(byApduSelectDir, 0, pendingApdu, 0, byApduSelectDir.length);

            synchronized(this){
                synchronized (waiter)
                {
                    waiter.notify();
                }
                wait();
            }

            if(statusWord != 0x9000){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                checkTimeout();
                return 0;
            }

            byte[] certInfo = new byte[4];
            byte[] byApduRead = new byte[] {0, (byte)0xb0, 0, 0, 4};
            pendingApdu = new byte[byApduRead.length];
            System.arraycopy(byApduRead, 0, pendingApdu, 0, byApduRead.length);

            synchronized(this){
                synchronized (waiter)
                {
                    waiter.notify();
                }
                wait();
            }

            if(statusWord != 0x9000){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                checkTimeout();
                return 0;
            }
            System.arraycopy(responseData, 0, certInfo, 0, 4);
            if(Arrays.equals(certInfo, emptyRecord) | Arrays.equals(certInfo, emptyFlags) | certInfo[3] == (byte)0xb2){
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return 0;
            }
            
            byte[] dummy = new byte[] {0, (byte)0xb0, 0x00, 0x00, 0x04};
            
            int len = 0;
            if(certInfo[3] == (byte)0xb0){
                // Example: the header 34 02 00 B0 gives 4 + 564 = 568.
                len = 4 + (certInfo[0] & 0xff) + (certInfo[1] & 0xff) * 256;
            }
            else
            {
                len = 4;
                //read entry by entry
    
                if(Arrays.equals(certInfo, emptyRecord))
                {
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return 0;
                }
    
                // Example with records of 700 and 900 bytes: len goes to 704 and the header there
                // is read, len becomes 708 and then 1608, and the zero header at 1608 gives 1612.
                while(true){
                    int rdSize = (certInfo[0] & 0xff) + (certInfo[1] & 0xff) * 256;
    
                    len += rdSize;
    
                    // read next certificate info
                    dummy[2] = (byte)(len >> 8);
                    dummy[3] = (byte)len;
                    dummy[4] = (byte)0x04;
                    pendingApdu = new byte[dummy.length];
                    System.arraycopy(dummy, 0, pendingApdu, 0, dummy.length);
    
                    synchronized(this){
                        synchronized (waiter)
                        {
                            waiter.notify();
                        }
                        wait();
                    }
    
                    if(statusWord != 0x9000){
                        lastAccessTime = System.currentTimeMillis();
                        markSlotUnavailable( openCards.indexOf(this) );
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                        checkTimeout();
                        return 0;
                    }
    
                    System.arraycopy(responseData, 0, certInfo, 0, 4);
                    len += 4;
    
                    if(Arrays.equals(certInfo, emptyRecord))
                        break;
                }
            }
            entriesSize = len;
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return 0;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return entriesSize;
    }
    
    /**
     * Reads the slot table that follows the certificate area. At offset certs_size there is a
     * header {table length, 0, 0, 0xb2}. Each slot record is {alias length, key index, certificate
     * index, chain index or 0xff}, followed by the alias bytes. The table length counts record
     * bytes only, not its own header. A header with another tag gives an empty list and no error.
     * When certAreaSize returns 0 no table is read at all, so slots come back empty whenever the
     * certificate area is empty.
     */
    private ArrayList<ApduBuilder> readSlots()
    {
        error = null;

        ArrayList<ApduBuilder> entries = new ArrayList<ApduBuilder>();
        // certAreaSize fixes the table's offset. A return of 0 covers both an empty area and a
        // failure, and either case ends here with an empty list.
        int certs_size = certAreaSize();
        if(error != null | certs_size == 0)
            return entries;

        try
        {
            refreshSession();
            if(error != null) return null;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return entries;
        }

        try
        {
            byte[] byApduSelectMF = new byte[] {0, (byte)0xa4, 0, 0, 2 , 2, 2, 0};
            pendingApdu = new byte[byApduSelectMF.length];
            System.arraycopy(byApduSelectMF, 0, pendingApdu, 0, byApduSelectMF.length);

            synchronized(this){
            	synchronized (waiter)
                {
                    waiter.notify();
                }
            	wait();
            }

            if(statusWord != 0x9000){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                checkTimeout();
                return entries;
            }


            // Bytes 4 and 5 of the SELECT reply give the file size, high byte first. A certificate
            // area that reaches within 4 bytes of the end leaves no room for the table header and
            // gives code 18.
            if(certs_size >= (responseData[4] & 0xff) * 256 + (responseData[5] & 0xff) - 4)
            {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                checkTimeout();
                return entries;
            }

            byte[] dummy = new byte[] {0, (byte)0xb0, 0x00, 0x00, 0x04};

            // The table header is read at certs_size, with the high byte of the offset in P1.
            dummy[2] = (byte)(certs_size >> 8);
            dummy[3] = (byte)certs_size;
            dummy[4] = 4;
            pendingApdu = new byte[dummy.length];
            System.arraycopy(dummy, 0, pendingApdu, 0, dummy.length);

            synchronized(this){
            	synchronized (waiter)
                {
                    waiter.notify();
                }
            	wait();
            }

            if(statusWord != 0x9000){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                checkTimeout();
                return entries;
            }
            byte[] header = new byte[4];
            System.arraycopy(responseData, 0, header, 0, 4);
            // Byte 1 must be 0, so only header[0] gives the table length. writeEntries puts the
            // high byte of a length over 255 into byte 1, and such a table reads back as no slots.
            if(header[1] != 0 | header[2] != 0 | header[3] != (byte)0xb2){
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return entries;
            }

            int aLen = header[0] & 0xff;
            int offs = 4;
            int offs2 = 0;
            byte byAliasLen = 0;
            byte byKeyFlag = -1;
            byte byTrailerFlag = -1;
            byte byChainFlag = -1;

            while(true)
            {
                // Records start at certs_size + 4, and offs2 counts the record bytes read so far.
                // With certs_size 812 and aliases of 5 and 7 bytes, record headers are read at 816
                // and 825 and aliases at 820 and 829.
                dummy[2] = (byte)((int)(offs2 + offs + certs_size) >> 8);
                dummy[3] = (byte)(offs2 + offs + certs_size);
                dummy[4] = 4;
                pendingApdu = new byte[dummy.length];
                System.arraycopy(dummy, 0, pendingApdu, 0, dummy.length);

                synchronized(this){
                	synchronized (waiter)
                    {
                        waiter.notify();
                    }
                	wait();
                }

                if(statusWord != 0x9000){
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable( openCards.indexOf(this) );
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                    checkTimeout();
                    return entries;
                }
    
                System.arraycopy(responseData, 0, header, 0, 4);
                offs2 += 4;

                // byAliasLen is a signed byte. It is sent as Le unchanged and added to offs2 with
                // & 0xff.
                byAliasLen = header[0];
                byKeyFlag = header[1];
                byTrailerFlag = header[2];
                byChainFlag = header[3];
                // read the alias that follows the record header
                dummy[2] = (byte)((int)(offs2 + offs + certs_size) >> 8);
                dummy[3] = (byte)(offs2 + offs + certs_size);
                dummy[4] = byAliasLen;
                pendingApdu = new byte[dummy.length];
                System.arraycopy(dummy, 0, pendingApdu, 0, dummy.length);

                synchronized(this){
                	synchronized (waiter)
                    {
                        waiter.notify();
                    }
                	wait();
                }

                if(statusWord != 0x9000){
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable( openCards.indexOf(this) );
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                    checkTimeout();
                    return entries;
                }
                
                // The alias is decoded with the platform charset from the whole reply.
                String name2 = new String(responseData);
                byte[] dataBytes = null;
                // The card keeps only one chain index per slot. 0xff means none, and then null is
                // passed as the slot's data.
                if(byChainFlag != (byte)0xff)
                {
                    dataBytes = new byte[1];
                    dataBytes[0] = byChainFlag;
                }
                entries.add(new ApduBuilder(name2, byKeyFlag, byTrailerFlag, dataBytes));
                // Example: a table length of 20 with aliases of 5 and 7 stops the loop after 9 +
                // 11 record bytes.
                offs2 += byAliasLen & 0xff;
                if(offs2 >= aLen)
                    break;
            }
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return entries;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return entries;
    }
    
    /**
     * Rewrites the whole slot table right after the certificate area and, on success, makes
     * Entries the in-memory apdus. Each record takes 4 + alias length bytes, and an empty list
     * writes an all-zero header, which readSlots reads as no slots. Example: aliases of 5 and 7
     * characters give new_size 9 + 11 = 20. With entries_size 812, the header goes to 812 and the
     * records to 816 and 825, and the file must hold at least 836 bytes.
     */
    public void writeEntries(ArrayList<ApduBuilder> Entries)
    {
        error = null;

        // The table goes right after the certificate area as it currently stands, so any
        // certificate rewrite must happen before this call.
        int entries_size = certAreaSize();
        if(error != null)
            return;

        int new_size = 0;

        for(int i = 0;i < Entries.size();i++)
        {
            new_size += 4;
            new_size += Entries.get(i).name.length();
        }

        // An empty list still counts 4 bytes in the space check.
        if(Entries.size() == 0)
            new_size = 4;

        try
        {
            refreshSession();
            if(error != null) return;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return;
        }

        try
        {
            byte[] byApduSelectMF = new byte[] {0, (byte)0xa4, 0, 0, 2 , 2, 2, 0};
            pendingApdu = new byte[byApduSelectMF.length];
            System.arraycopy(byApduSelectMF, 0, pendingApdu, 0, byApduSelectMF.length);

            synchronized(this){
            	synchronized (waiter)
                {
                    waiter.notify();
                }
            	wait();
            }

            if(statusWord != 0x9000){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                checkTimeout();
                return;
            }

            // File size from the SELECT reply, high byte first. The header and records must fit
            // after the certificate area, or code 9 is set and nothing is written; an empty list
            // counts 8 bytes.
            if((responseData[4] & 0xff) * 256 + (responseData[5] & 0xff) < (entries_size + new_size + 4))
            {
            	// not enough space in the file
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(9, new KeyException(Consts.GetMsgError(9) ));
                checkTimeout();
                return;
            }

            // UPDATE BINARY of the 4-byte table header at entries_size: record length low byte,
            // high byte, 0, then tag 0xb2.
            byte[] dummy = new byte[] {0, (byte)0xd6, 0x00, 0x00, 0x04, 0, 0, 0, (byte)0xb2};
            int offs = entries_size;
            dummy[2] = (byte)(offs >> 8);
            dummy[3] = (byte)offs;
            dummy[5] = (byte)new_size;
            dummy[6] = (byte)(new_size >> 8);

            // An empty list writes an all-zero header. readSlots reads that as no table, and when
            // the area is empty readEntries reads it as no certificates.
            if(Entries.size() == 0){
                dummy[5] = 0;
                dummy[6] = 0;
                dummy[7] = 0;
                dummy[8] = 0;
            }
            pendingApdu = new byte[dummy.length];
            System.arraycopy(dummy, 0, pendingApdu, 0, dummy.length);

            synchronized(this){
            	synchronized (waiter)
                {
                    waiter.notify();
                }
            	wait();
            }

            if(statusWord != 0x9000){
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                switch(statusWord){
                    case 0x6982:
                        error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29) ));
                        break;
                    case 0x9801:
                        error = new ErrorResult(28, new CardException(Consts.GetMsgError(28) ));
                        break;
                    default:
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                }
                checkTimeout();
                return;
            }
            
            // Records follow the header, and offs advances by 4 plus the alias length for each
            // one.
            offs += 4;
            for(int i = 0;i < Entries.size();i++)
            {
            	ApduBuilder Entry = Entries.get(i);

                int recSize = 4;
                recSize += Entry.name.length();

                byte[] buf = new byte[5 + recSize];

                buf[0] = (byte)0;
                buf[1] = (byte)0xd6;
                buf[2] = (byte)(offs >> 8);
                buf[3] = (byte)offs;
                buf[4] = (byte)(recSize);
                // Each record is alias length, key index, certificate index, first chain index or
                // 0xff, then the alias bytes. Chain indexes after the first are not written.
                buf[5] = (byte)Entry.name.length();
                buf[6] = Entry.headerByte;
                buf[7] = Entry.trailerByte;

                if(Entry.data != null && Entry.data.size() > 0)
                    buf[8] = Entry.data.get(0).byteValue();
                else
                    buf[8] = (byte)0xff;

                System.arraycopy(Entry.name.getBytes(), 0, buf, 9, Entry.name.length());

                pendingApdu = new byte[buf.length];
                System.arraycopy(buf, 0, pendingApdu, 0, buf.length);

                synchronized(this){
                	synchronized (waiter)
                    {
                        waiter.notify();
                    }
                	wait();
                }

                if(statusWord != 0x9000){
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable( openCards.indexOf(this) );
                    switch(statusWord){
                        case 0x6982:
                            error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29) ));
                            break;
                        case 0x9801:
                            error = new ErrorResult(28, new CardException(Consts.GetMsgError(28) ));
                            break;
                        default:
                            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                    }
                    checkTimeout();
                    return;
                }
                offs += recSize;
            }
        	
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return;
        }
        // apdus becomes Entries only after every record has been written. A failure part-way
        // leaves the earlier records on the card while apdus keeps the old list.
        apdus = Entries;
        lastAccessTime = System.currentTimeMillis();        
        checkTimeout();
        return;
    }

    /**
     * Sends the peer's public point to the card with key indKey and returns 32 bytes of the reply,
     * or null with error set. Only algorithmType 2 and indKey up to 2 are accepted; otherwise
     * codes 11 and 7 are set before any card contact. The point goes out as Qx then Qy in command
     * 80 56 indKey 00 30 with Le 0. 0x980e maps to code 14, 0x9801 to 28 and 0x6982 to 29.
     */
    @Override
    byte[] computeSharedSecret(DSTU4145PublicKey publicKey, int indKey, int algorithmType, byte[] ukm)
    {
        error = null;
        
        if(algorithmType != 2)
        {
            error = new ErrorResult(11, new InvalidAlgorithmParameterException(Consts.GetMsgError(11) ));
            return null;
        }
        
        if(indKey > 2)
        {
            error = new ErrorResult(7, new InvalidKeyException(Consts.GetMsgError(7) ));
            return null;
        }
        
        try
        {
            refreshSession();
            if(error != null) return null;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return null;
        }

        EcPoint Q = publicKey.keyQ;
        Ecc4145 ec = publicKey.ec;
        // Each coordinate takes BaseSize bytes from toByteArray. For a 24-byte base size, pub_key
        // is 48 bytes, matching the fixed Lc of 48.
        byte[] x_bytes = new byte[ec.BaseSize];
        byte[] y_bytes = new byte[ec.BaseSize];
        byte[] pub_key = new byte[ec.BaseSize * 2];

        System.arraycopy(ec.toByteArray(Q.x), 0, x_bytes, 0, ec.BaseSize);
        System.arraycopy(ec.toByteArray(Q.y), 0, y_bytes, 0, ec.BaseSize);

        System.arraycopy(x_bytes, 0, pub_key, 0, ec.BaseSize);
        System.arraycopy(y_bytes, 0, pub_key, ec.BaseSize, ec.BaseSize);

        byte[] byApduSignDigest = new byte[] {(byte)0x80, (byte)0x56, (byte)indKey, 0, 48};
        byte[] tmp = new byte[pub_key.length];
        System.arraycopy(pub_key, 0, tmp, 0, tmp.length);
        // The one trailing byte holds Le 0, so with 48 data bytes the command is 54 bytes.
        byte[] excAPDU = new byte[byApduSignDigest.length + tmp.length + 1];
        System.arraycopy(byApduSignDigest, 0, excAPDU, 0, byApduSignDigest.length);
        System.arraycopy(tmp, 0, excAPDU, byApduSignDigest.length, tmp.length);
        excAPDU[byApduSignDigest.length + tmp.length] = 0;

        try
        {
            pendingApdu = new byte[excAPDU.length];
            System.arraycopy(excAPDU, 0, pendingApdu, 0, excAPDU.length);

            synchronized(this){
            	synchronized (waiter)
                {
                    waiter.notify();
                }
            	wait();
            }

            if(statusWord != 0x9000)
            {
                lastAccessTime = System.currentTimeMillis();
                int exceptionCause = statusWord;
                markSlotUnavailable( openCards.indexOf(this) );
                switch(exceptionCause){
                    case 0x9801:
                        error = new ErrorResult(28, new CardException(Consts.GetMsgError(28) ));
                        break;
                    case 0x6982:
                        error = new ErrorResult(29, new SecurityException(Consts.GetMsgError(29) ));
                        break;
                    case 0x980e:
                        error = new ErrorResult(14, new CardException(Consts.GetMsgError(14) ));
                        break;
                    default:
                        error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                }
                checkTimeout();
                return null;
            }
            
            // The reply must hold at least 64 bytes. Bytes 32 to 63 are returned and the first 32
            // are not.
            byte[] response =  new byte[32];
            System.arraycopy(responseData, 32, response, 0, 32);
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return response;
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return null;
        }
    }

    /**
     * Verifies the given PIN with no dialogs and caches it for this terminal and serial only on
     * success. 0x6983 gives code 25, 0x63C0 through 0x63CF pass their low nibble (0 to 15) to
     * Consts.pinErrorCode, and any other failure is code 18.
     */
    @Override
    void verifyPin(String Pin)
    {
        error = null;
        byte[] serialNumber = readSerial();

        if(error != null)
            return;

        try
        {
            refreshSession();
            if(error != null) return;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return;
        }

        // Uses the same 8-byte zero padding and VERIFY command 00 20 00 05 as the other PIN
        // methods.
        int aLen = Pin.length();
        byte[] pin_buf = Pin.getBytes();
        byte[] passwd = new byte[8];
        System.arraycopy(pin_buf, 0, passwd, 0, pin_buf.length);
        if(aLen < 8)
        {
            for(int i = aLen;i < 8;i++)
                passwd[i] = 0x00;
            aLen = 8;
        }

        byte[] verify_pin = new byte[5 + aLen];
        byte[] header = new byte[] {0, (byte)0x20, 0, 5};
        System.arraycopy(header, 0, verify_pin, 0, header.length);
        verify_pin[4] = (byte)aLen;
        System.arraycopy(passwd, 0, verify_pin, 5, aLen);
        try
        {
            pendingApdu = new byte[verify_pin.length];
            System.arraycopy(verify_pin, 0, pendingApdu, 0, verify_pin.length);

            synchronized(this){
                synchronized (waiter)
                {
                    waiter.notify();
                }
                wait();
            }

            if(statusWord != 0x9000) {
                if(statusWord == 0x6983)
                    error = new ErrorResult(25, new CardException(Consts.GetMsgError(25) ));
                else if(statusWord >= 0x63c0 & statusWord < 0x63d0){
                    error = new ErrorResult(Consts.pinErrorCode(statusWord - 0x63c0), new SecurityException(Consts.GetMsgError(Consts.pinErrorCode(statusWord - 0x63c0)) ));
                }
                else {
                    lastAccessTime = System.currentTimeMillis();
                    markSlotUnavailable( openCards.indexOf(this) );
                    error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                    checkTimeout();
                    return;
                }
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                checkTimeout();
                return;
            }
            PinCache.store( Pin, terminalName, serialNumber);
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return;
        }
        catch (Exception ex)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return;
        }
    }

    /**
     * Adds a key under alias. chain[0], when present, is stored as the main certificate and the
     * rest as chain certificates, each through appendCertificate, which rewrites the whole
     * certificate area and returns the new index. A slot record with the key's index and those
     * certificate indexes is then added to apdus and written. If that write fails, the record is
     * taken out of apdus again and keyEntries is left unchanged.
     */
    @Override
    void storeKey(String alias, Key key, Certificate[] chain)
    {
        error = null;
        
        try
        {
            refreshSession();
            if(error != null) return;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return;
        }

        error = null;

        Certificate mainCert = null;
        ArrayList<Certificate> chain2 = null;

        // 0xff indexes mean none, matching how readSlots reads them back.
        byte byCertIndex = (byte)0xff;
        byte byChainIndex = (byte)0xff;
        // key must be a DSTU4145PrivateKey_HW; this cast is outside any try.
        DSTU4145PrivateKey_HW privKey = (DSTU4145PrivateKey_HW)key;

        byte[] aData = null;

        if(chain != null && chain.length > 0 && chain[0] != null)
        {
            byCertIndex = appendCertificate(chain[0], false);
            mainCert = chain[0];
            if(error != null)
            {
                lastAccessTime = System.currentTimeMillis();
                checkTimeout();
                return;
            }
            if(chain.length > 1)
            {
                // aData holds one chain index per extra certificate, in order. writeEntries puts
                // only the first one on the card.
                aData = new byte[chain.length - 1];
                chain2 = new ArrayList<Certificate>();
                for(int i = 1;i < chain.length;i++){
                    byChainIndex = appendCertificate(chain[i], true);
                    chain2.add(chain[i]);
                    aData[i - 1] = byChainIndex;
                }
                if(error != null)
                {
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return;
                }
            }
        }
        ApduBuilder newEntry = new ApduBuilder(alias, privKey.indKey, byCertIndex, aData);
        apdus.add(newEntry);
        // The table is rewritten because appendCertificate may have grown the certificate area
        // into the old table's place.
        writeEntries(apdus);
        if(error != null){
            apdus.remove(newEntry);
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return;
        }
        KeyCertificateEntry newEntry2 = new KeyCertificateEntry(alias, mainCert, chain2, key);
        keyEntries.add(newEntry2);
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
    }

    /**
     * Replaces all certificates of an existing alias. Its main and chain certificates are removed
     * from the card with removeEntry, and every other slot's indexes above a removed one are
     * shifted down to match. The slot is written with no certificates, then chain[0] goes in as
     * the main certificate and the rest as chain certificates through storeCertificate. alias must
     * match both a slot in apdus and an entry in keyEntries, ignoring case.
     */
    @Override
    void storeCertificateChain(String alias, Certificate[] chain)
    {
        error = null;

        try
        {
            refreshSession();
            if(error != null) return;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return;
        }

        error = null;
        
        KeyCertificateEntry nEntry = null;
        
        // The first matching key entry is used.
        for(int i = 0;i < keyEntries.size();i++)
        {
            if(alias.equalsIgnoreCase(keyEntries.get(i).alias))
            {
                nEntry = keyEntries.get(i);
                break;
            }
        }

        ApduBuilder aEntry = null;
        int entryIndex = -1;

        if(apdus.size() == 0)
        {
            lastAccessTime = System.currentTimeMillis();
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return;
        }
        else
            for(int i = 0;i < apdus.size();i++)
                if(apdus.get(i).name.compareToIgnoreCase(alias) == 0)
                {
                    // There is no break, so with duplicate aliases the last matching slot is the
                    // one changed.
                    aEntry = apdus.get(i);
                    entryIndex = i;
                }
        if(aEntry == null)
        {
            lastAccessTime = System.currentTimeMillis();
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return;
        }
        else
        {
            byte ind = aEntry.trailerByte;
            // The slot's certificate index is reset before removal, so the renumbering below does
            // not touch it.
            apdus.get(entryIndex).trailerByte = (byte)0xff;
            if(ind > -1)
            {
                removeEntry(ind, false);
                if(error != null)
                {
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return;
                }
                else
                {
                    // Certificate indexes above the removed one move down by one. For example,
                    // removing main certificate 1 of three turns a slot's 2 into 1.
                    for(int j = 0;j < apdus.size();j++)
                    {
                        if(apdus.get(j).trailerByte > ind)
                            apdus.get(j).trailerByte--;
                    }
                }
            }
            if(aEntry.data.size() > 0)
            {
                // aEntry is itself in apdus, so its remaining data values are renumbered along
                // with the others before they are removed in turn.
                for(int ii = aEntry.data.size() - 1;ii > -1;ii--)
                {
                    removeEntry(aEntry.data.get(ii).byteValue(), true);
                    if(error != null)
                    {
                        lastAccessTime = System.currentTimeMillis();
                        checkTimeout();
                        return;
                    }
                    else
                    {
                        for(int ii1 = 0;ii1 < apdus.size();ii1++)
                        {
                            for(int ii2 = 0;ii2 < apdus.get(ii1).data.size();ii2++)
                            {
                                if(apdus.get(ii1).data.get(ii2).intValue() > aEntry.data.get(ii).byteValue())
                                {
                                    int tmp = apdus.get(ii1).data.get(ii2).intValue() - 1;
                                    // remove(int) removes by position, so together with add it
                                    // replaces the value at ii2.
                                    apdus.get(ii1).data.remove(ii2);
                                    apdus.get(ii1).data.add(ii2, tmp);
                                }
                            }
                        }
                    }
                }
            }
            // Chain cleared before the table write. storeCertificate adds to the empty list when
            // chain certificates are added back.
            apdus.get(entryIndex).data = new ArrayList<Integer>();
            writeEntries(apdus);
        }
        
        if(error != null)
        {
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return;
        }
        else
        {
            if(error == null)
            {
                // The key entry is emptied before the new certificates go in, and storeCertificate
                // fills it again by alias.
                nEntry.certificate = null;
                nEntry.certificateChain = new ArrayList<Certificate>();
                // chain[0] becomes the main certificate. Only errors while adding chain
                // certificates stop the loop.
                for(int i = 0;i < chain.length;i++)
                {
                    if(i == 0)
                        storeCertificate(alias, chain[i], false);
                    else
                    {
                        storeCertificate(alias, chain[i], true);
                        if(error != null)
                        {
                            lastAccessTime = System.currentTimeMillis();
                            checkTimeout();
                            return;
                        }
                    }
                }
            }
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
    }

    /**
     * Appends one certificate to the card's main or chain list and records its new index under
     * every slot and key entry whose alias matches, then rewrites the slot table.
     * appendCertificate adds at the end, so the indexes other slots hold stay valid. For example,
     * with three chain certificates on the card, a new chain certificate gets index 3, appended to
     * the slot's data.
     */
    @Override
    void storeCertificate(String alias, Certificate certificate, boolean addToChain)
    {
        error = null;
        
        try
        {
            refreshSession();
            if(error != null) return;
            lastAccessTime = 0;
        }
        catch (Exception ex)
        {
            error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
            return;
        }

        int index = -1;
        // The certificate area is rewritten here, which can cover the old slot table. The
        // writeEntries call at the end puts the table back after the new area.
        byte cert_pos = appendCertificate(certificate, addToChain);
        if(error != null)
        {
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return;
        }
        
        // update the slot entry
        for(int i = 0;i < apdus.size();i++)
        {
            ApduBuilder aEntry = apdus.get(i);
            if(aEntry.name != null && aEntry.name.equalsIgnoreCase(alias))
            {
                // A chain index is appended to data, while a main certificate replaces
                // trailerByte.
                if(addToChain)
                {
                    if(aEntry.data == null)
                        aEntry.data = new ArrayList<Integer>();
                    index = aEntry.data.size();
                    aEntry.data.add(index, (int)cert_pos);
                }
                else
                    aEntry.trailerByte = cert_pos;
            }
                
        }

        for(int i = 0;i < keyEntries.size();i++)
        {
            KeyCertificateEntry kEntry = keyEntries.get(i);
            if(kEntry.alias != null && kEntry.alias.equalsIgnoreCase(alias))
                {
                if(addToChain)
                {
                    if(kEntry.certificateChain == null)
                        kEntry.certificateChain = new ArrayList<Certificate>();
                    kEntry.certificateChain.add(certificate);
                }
                else
                    kEntry.certificate = certificate;
            }
        }

        // write the slot table back
        writeEntries(apdus);
        if(error != null)
        {
            lastAccessTime = System.currentTimeMillis();
            checkTimeout();
            return;
        }
        lastAccessTime = System.currentTimeMillis();
        checkTimeout();
    }

    /**
     * Deletes the key stored under alias together with its certificates. The alias needs a slot in
     * apdus and a key entry whose private key index equals the slot's headerByte; otherwise code
     * 18 is set before anything changes. The slot is dropped, its certificates removed and the
     * other slots' indexes shifted down. The card's key slots are then adjusted as the comment
     * below describes, and the table is rewritten.
     */
    @Override
    @SuppressWarnings("unchecked")
	public void removeKey(String alias) 
    {
    	error = null;

    	try
    	{
    		refreshSession();
    		if(error != null) return;
    		lastAccessTime = 0;
    	}
    	catch (Exception ex)
    	{
    		error = new ErrorResult(27, new CardException( Consts.GetMsgError(27) ));
    		return;
    	}

    	KeyCertificateEntry nEntry = null;

    	for(int i = 0;i < keyEntries.size();i++)
    	{
    		if(alias.equalsIgnoreCase(keyEntries.get(i).alias))
    		{
    			nEntry =  keyEntries.get(i);
    			break;
    		}
    	}

        // The key entry's private key must be a DSTU4145PrivateKey_HW for this cast.
        DSTU4145PrivateKey_HW key = nEntry == null ? null : (DSTU4145PrivateKey_HW)nEntry.privateKey;

    	ApduBuilder aEntry = null;
    	int index = -1;

    	// keyIndexesTwisted is true when any slot, the removed one included, uses key index 2. It
    	// is read only when the removed key has index 1, where it means another slot holds key 2.
    	boolean keyIndexesTwisted = false;
    	if(apdus.size() == 0)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return;
        }
    	else
        {
            // check whether key 2 is in use
            for(int r = 0;r < apdus.size();r++)
            {
                if(apdus.get(r).headerByte == 2)
                    keyIndexesTwisted = true;
                if(apdus.get(r).name.compareToIgnoreCase(alias) == 0)
    		{
    			aEntry = apdus.get(r);
    			index = r;
    		}
            }
        }

    	if(aEntry == null)
        {
            lastAccessTime = System.currentTimeMillis();
            markSlotUnavailable( openCards.indexOf(this) );
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            checkTimeout();
            return;
        }

    	byte entryIndKey = aEntry.headerByte;
    	
    	if(key == null || entryIndKey != key.indKey)
            {
                lastAccessTime = System.currentTimeMillis();
                markSlotUnavailable( openCards.indexOf(this) );
                error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
                checkTimeout();
                return;
            }
        else
        {
            byte ind = aEntry.trailerByte;
            // The slot leaves apdus before its certificates are removed, so the renumbering loops
            // below never change aEntry's own indexes.
            apdus.remove(index);
            if(ind > -1)
            {
                removeEntry(ind, false);
                if(error != null)
                {
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return;
                }
                else
                {
                    for(int j = 0;j < apdus.size();j++)
                    {
                        if(apdus.get(j).trailerByte > ind)
                            apdus.get(j).trailerByte--;
                    }
                }
            }
            if(aEntry.data.size() > 0)
            {
                // Chain certificates are removed from the last index back. When the indexes
                // ascend, as storeCertificate appends them, removing the higher one first leaves
                // the lower ones in place.
                for(int ii = aEntry.data.size() - 1;ii > -1;ii--)
                {
                    removeEntry(aEntry.data.get(ii).byteValue(), true);
                    if(error != null)
                    {
                        lastAccessTime = System.currentTimeMillis();
                        checkTimeout();
                        return;
                    }
                    else
                    {
                        for(int ii1 = 0;ii1 < apdus.size();ii1++)
                        {
                            for(int ii2 = 0;ii2 < apdus.get(ii1).data.size();ii2++)
                            {
                                if(apdus.get(ii1).data.get(ii2).intValue() > aEntry.data.get(ii).byteValue())
                                {
                                    int tmp = apdus.get(ii1).data.get(ii2).intValue() - 1;
                                    apdus.get(ii1).data.remove(ii2);
                                    apdus.get(ii1).data.add(ii2, tmp);
                                }
                            }
                        }
                    }
                }
            }
            // Card key handling after the slot is gone. Removing key 2 selects 2. Removing key 1
            // while no slot uses key 2 selects 2 and then clears. Removing key 1 while key 2 is in
            // use clears, activates and renumbers 2 to 1 in the slots and key entries, as
            // generateKeyPair does.
            if(entryIndKey == 2)
            {
                selectKey(entryIndKey);
                if(error != null)
                {
                    lastAccessTime = System.currentTimeMillis();
                    checkTimeout();
                    return;
                }
            }
            else
            {
                if(keyIndexesTwisted == false)
                {
                    selectKey(2);
                    if(error != null)
                    {
                        lastAccessTime = System.currentTimeMillis();
                        checkTimeout();
                        return;
                    }
                    clearKeyState();
                    if(error != null)
                    {
                        lastAccessTime = System.currentTimeMillis();
                        checkTimeout();
                        return;
                    }
                }
                else
                {
                    clearKeyState();
                    if(error != null)
                    {
                        lastAccessTime = System.currentTimeMillis();
                        checkTimeout();
                        return;
                    }
                    activateKey();
                    if(error != null)
                    {
                        lastAccessTime = System.currentTimeMillis();
                        checkTimeout();
                        return;
                    }
                    // correct table here
                    for(int k = 0;k < apdus.size();k++)
                        if(apdus.get(k).headerByte == 2)
                            apdus.get(k).headerByte = 1;

                    for(int l = 0;l < keyEntries.size();l++)
                    {
                        if((((DSTU4145PrivateKey_HW)keyEntries.get(l).privateKey).indKey == 2))
                            ((DSTU4145PrivateKey_HW)keyEntries.get(l).privateKey).indKey = 1;
                    }
                }
            }
            // The table is written in every branch, because slot and certificate indexes have
            // changed even when no key index was renumbered.
            writeEntries(apdus);
        }
    	
    	// Drops the key entry found at the start.
    	keyEntries.remove(nEntry);
    	lastAccessTime = System.currentTimeMillis();
        checkTimeout();
        return;
    }
	
    /**
     * Returns the position of ca in certs, compared with equals, as a byte, or -1 when absent.
     * Positions above 127 come back negative.
     */
    @Override
    @SuppressWarnings("unchecked")
    byte findCertificateIndex(ArrayList<Object> certs, Certificate ca)
    {
    	for(int c = 0;c < certs.size();c++)
        {
            if(ca.equals(certs.get(c)))
                return (byte)c;
        }
    	return (byte)-1;
    }

    /**
     * Replaces the main certificate at index in place, so no slot index changes. The slot table is
     * read before loadEntries because its offset comes from the current certificate area,
     * which the rewrite may resize. writeEntries then writes the table at the new end.
     */
    @Override
    @SuppressWarnings("unchecked")
	void setCertificateSlot(Certificate certificate, byte index)
    {
    	// Reads the current certificates; the returned lists are changed and written back below.
    	Object[] ret = readEntries(false);
    	if(error != null)
            return;
    	
    	ArrayList<Object> certs = null;
    	ArrayList<Object> chain = null;

    	certs = (ArrayList<Object>)ret[0];
    	chain = (ArrayList<Object>)ret[1];
    	
    	if(index > certs.size())
        {
            error = new ErrorResult(18, new CardException(Consts.GetMsgError(18) ));
            return;
        }
    	// set keeps the list length, so every other certificate index is unchanged. old is the
    	// certificate being replaced.
    	Object old = certs.set(index, certificate);
    	ArrayList<ApduBuilder> info = readSlots();
    	loadEntries(certs, chain);
    	writeEntries(info);
    	// Key entries that held the old certificate, by equals, now refer to the new one.
    	for(KeyCertificateEntry e : keyEntries)
    		if(old.equals(e.certificate)) e.certificate = certificate;
    }
	
    /**
     * Adds cert at the end of the main or chain list read from the card, rewrites the whole area
     * with loadEntries, and returns the new index; for example, a chain list of 3 gives index 3. A
     * failed read returns -1 with error set. A failed loadEntries still returns the index but
     * leaves error set, so callers check error rather than the returned value.
     */
    @SuppressWarnings("unchecked")
    private byte appendCertificate(Object cert, boolean addToChain)
    {
    	Object[] ret = readEntries(false);
    	if(error != null)
            return -1;

    	ArrayList<Object> certs = null;
    	ArrayList<Object> chain = null;

    	certs = (ArrayList<Object>)ret[0];
    	chain = (ArrayList<Object>)ret[1];
    	
    	if(!addToChain)
            certs.add((Certificate)cert);
    	else
            chain.add((Certificate)cert);
    	
    	// The whole certificate area is rewritten, possibly longer than before, so the slot table
    	// must be written again afterwards.
    	loadEntries(certs, chain);
        if(!addToChain)
            return (byte)(certs.size() - 1);
        else
            return (byte)(chain.size() - 1);
    }
}
