package ua.minevan;

/**
 * Daemon thread started while cards are open: a card left idle longer than the settings'
 * disconnectLatency (ms) is released through markSlotUnavailable, and reopened on its next use.
 */
class IdleTimeoutMonitor implements Runnable {

	static int pollInterval = 100;

	IdleTimeoutMonitor() {
		Thread th = new Thread(this);
		th.setDaemon(true);
		th.start();
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(pollInterval);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			for (int i = 0; i < SmartCard.openCards.size(); i++) {
				SmartCard card = SmartCard.openCards.get(i);
				// lastAccessTime is 0 while an operation runs and -1 before the first one.
				if (card.lastAccessTime > 0 && !card.resetPending && !card.reconnectNeeded
						&& now - card.lastAccessTime > AvtorJcaProv.initF.getDisconnectLatency())
					card.markSlotUnavailable(i);
			}
		}
	}
}
