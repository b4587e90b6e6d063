package ua.minevan;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * The thread that talks to one card. When woken it sends the owner's pendingApdu on the owner's
 * channel, leaves statusWord and responseData in the owner and wakes the owner; with no pending
 * APDU it only wakes the owner. It holds its own monitor except while waiting, so a command cannot
 * be signalled before it waits.
 */
class CardCommandWorker implements Runnable {

	SmartCard owner;

	CardCommandWorker(SmartCard owner) {
		this.owner = owner;
		Thread th = new Thread(this);
		th.setDaemon(true);
		th.start();
	}

	@Override
	public void run() {
		synchronized (this) {
			synchronized (owner) { owner.notify(); }
			while (true) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
				byte[] apdu = owner.pendingApdu;
				if (apdu != null) {
					try {
						ResponseAPDU r = owner.channel.transmit(new CommandAPDU(apdu));
						owner.statusWord = r.getSW();
						owner.responseData = r.getData();
					} catch (Exception e) {
						// A failed transmit must not read as the last command's success.
						owner.statusWord = 0x6F00;
						owner.responseData = new byte[0];
					}
				}
				synchronized (owner) { owner.notify(); }
			}
		}
	}
}
