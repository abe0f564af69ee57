package de.syrero.rain.usa;

class MyOverlay$CopyrightHolderSetter implements Runnable {

	final MyOverlay overlay;

	String copyright;

	public MyOverlay$CopyrightHolderSetter(MyOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public void run() {

		String copyright;

		// Read under the same lock setCopyright writes with.
		synchronized (this) {
			copyright = this.copyright;
		}

		overlay.copyrightHolder.setText(copyright);
	}

	public synchronized void setCopyright(String copyright) {
		this.copyright = copyright;
	}
}
