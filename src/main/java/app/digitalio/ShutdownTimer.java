package app.digitalio;

import app.core.SystemVariables;

import app.pin.PinException;
import app.pin.PlatformRegistry;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Polls every 500 ms, or every 50 ms while counting down, and publishes either the full delay or
 * the seconds remaining.
 */
class ShutdownTimer extends Thread{

	final ShutdownManager manager;
	volatile boolean countingDown = false;
	/**
	 * Long.MAX_VALUE means no deadline is pending.
	 */
	volatile long deadline = Long.MAX_VALUE;
	volatile boolean stopped = false;

	ShutdownTimer( ShutdownManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void run() {
		while( !stopped) {
			int sleepTime = 500;
			if (countingDown) {
				sleepTime = 50; // recalculate timer every 50ms
			}
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException ex) {
				Logger.getLogger(ShutdownManager.class.getName()).log(Level.SEVERE, "Shutdown Timer Died???", ex);
			}
			if( countingDown ) {
				// For example, a deadline 2500 ms away publishes 2.5. At zero or below, it
				// notifies the listener, puts the kill pin in its shutdown state, resets the
				// key-on connector and ends the thread.
				long timeLeft = deadline - System.currentTimeMillis();

				double seconds = timeLeft / 1000.0;
				SystemVariables.getInstance().setValue(ShutdownManager.shutDownTimerName, seconds );
				if( seconds <= 0 ) {
					// currently counting down to 0 timeout
					// time to shut down.
					if(manager.shutdownListener != null) {
						manager.shutdownListener.onShutdown();
					}
					manager.shutdownPin.shutdown();
					try {
						PlatformRegistry.getInstance().resetPin(manager.keyOnPinConfig.getPlatformId(),manager.keyOnPinConfig.getConnectorId());
					} catch (PinException ex) {
						Logger.getLogger(ShutdownManager.class.getName()).log(Level.SEVERE, null, ex);
					}
					stopped = true;
				}
				// if key comes back on we can cancel the count down.
			}else {
				// not counting down: publish the full delay.
				SystemVariables.getInstance().setValue(ShutdownManager.shutDownTimerName, manager.shutdownDelay);
			}

		}

	}



	/**
	 * Starts counting down the manager's shutdown delay.
	 */
	public void startCountdown() {
		// keep the kill pin high until the count down is complete...
		deadline = System.currentTimeMillis() + (manager.shutdownDelay*1000);
		// For example, a delay of 10 sets the deadline 10000 ms from now.
		countingDown = true;
	}
	
	public void cancelCountdown() {
		countingDown = false;
		deadline = Long.MAX_VALUE;
	}

	public boolean isStopped() {
		return stopped;
	}

}
